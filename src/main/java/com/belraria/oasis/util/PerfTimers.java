/*
 * Sums wall-clock durations for named timers and reports them on standard output and by appending
 * lines to PerfTimer.log in the working directory. Each PerfTimer adds up start/stop intervals and
 * counts iterations, and a PerfTimers groups several so they can be reset and displayed together.
 * A static loop count divides the displayed totals, and a static run counter numbers each group
 * display.
 */
package com.belraria.oasis.util;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfTimers {

	public static class PerfTimer {

		private final String name;
		private long sum = 0;
		private long iters = 0;
		private long start;
		
		public PerfTimer(String name) {
			this.name = name;
		}
		
		public void reset() {
			sum = 0;
			iters = 0;
		}

		public void start() {
			start = System.currentTimeMillis();
		}
		
		public void stop() {
			sum += System.currentTimeMillis() - start;
			iters++;
		}
		
		public void display(String label) {
			String summary = name + "  (" + iters + "): ";
			System.out.println(label + " " + summary);
			if (iters > 0) {
				// Both totals are divided by the shared loop count with integer division: a sum of
				// 1000 ms over 10 iterations with loopCount 5 prints "200 / 2 = 100.0", where the
				// last figure is the plain per-iteration mean.
				long avgSum = sum / loopCount;
				long avgIters = iters / loopCount;
				String average = ""+avgSum+" / "+avgIters+" = "+((double)sum/iters);
				System.out.println(label + " Average: " + average);
				summary += average;
			}
			System.out.println(label);
			outputToLog(summary);
		}
	}

	private static int runCount = 1;
	private static int loopCount = 1;
	
	private String highlighter = "******";
	private PerfTimer[] timers;

	private static final int MAX_HIGHLIGHTER_LEN = 60;

	public PerfTimers(PerfTimer... timers) {
		this.timers = timers;
	}

	public static void setLoopCount(JSONObject params) throws JSONException {
		// A missing key throws JSONException, and a count of zero or less is ignored, so the
		// divisor used in display stays at least 1.
		int count = params.getInt("count");
		if (count > 0) {
			loopCount = count;
		}
	}

	public void setHighlighter(String s) {
		int len = s.length();
		if (0 < len && len <= MAX_HIGHLIGHTER_LEN) {
			highlighter = s;
		}
	}

	public void reset() {
		for (int i=0; i< timers.length; i++) {
			timers[i].reset();
		}
	}

	public void display() {
		outputToLog(highlighter+" "+runCount++);
		for (int i=0; i<timers.length; i++) {
			timers[i].display(highlighter);
		}
	}
	
	private static void outputToLog(String str) {
		try (FileWriter fw = new FileWriter("PerfTimer.log", true)) {
			fw.write(str + "\n");
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
