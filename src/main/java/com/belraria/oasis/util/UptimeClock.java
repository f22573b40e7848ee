/*
 * Converts millisecond readings from System.nanoTime into seconds since system boot. On first use,
 * it reads the uptime from /proc/uptime and stores the monotonic millisecond value matching uptime
 * zero as a shared static basis. If the file can't be read, the basis is 0 and results are just
 * the clock's value divided by 1000.
 */
package com.belraria.oasis.util;

import com.belraria.oasis.boot.ConfigRoot;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class UptimeClock {
	private static boolean set = false;
	private static long basis;

	public static double currentTimeUptime() {
		return convertMillisToUptime(System.nanoTime() / ConfigRoot.NANO_TO_MILLI);
	}

	public static double convertMillisToUptime(long millis) {
		if (!set) {
			basis = getBasis();
			set = true;
		}
		return (millis - basis) / 1000.0;
	}

	/**
	 * The file is read between two clock samples, and their midpoint stands for the read time.
	 * With samples of 10000 and 10004 and an uptime of 5.25 s, the basis is 10002 − 5250 = 4752,
	 * so a later reading of 6752 converts to 2.0.
	 */
	private static long getBasis() {
		long before_millis = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		double now_uptime = readUptime();
		long after_millis = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		long now_millis = (before_millis + after_millis) / 2;
		if(Double.isNaN(now_uptime)) {
			return(0);
		}
		return now_millis - (long)(now_uptime * 1000.0);
	}

	private static double readUptime() {
		String uptime_str = readUptimeFile();
		if(uptime_str==null) {
			return(Double.NaN);
		}
		StringTokenizer t = new StringTokenizer(uptime_str);
		return Double.parseDouble(t.nextToken());
	}

    public static String readUptimeFile() {
	    String uptime_str;
		try {
		    final String LINUX_UPTIME_FILE = "/proc/uptime";
		    byte buffer[] = new byte[64];
			FileInputStream input = new FileInputStream(LINUX_UPTIME_FILE);
			int length = input.read(buffer);
			input.close();
			uptime_str = new String(buffer,0,length);
		} catch(IOException e) {
			return(null);
		}
	    return uptime_str;
    }
}
