package com.belraria.oasis.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Implementation of Formatter for java. Generates strings to put in the
 * the persistent log that contain the timecode prepended.
 * 
 * Sample properties file entry: 
 * java.util.logging.FileHandler.formatter = com.belraria.oasis.util.JavaFileFormatter
 */

public class JavaFileFormatter extends Formatter {

	private DateFormat df;

	@Override
    public String format(LogRecord rec) {

        // Created on the first format call and reused for every later record. Pattern letter S is
        // milliseconds, so five of them zero-pad, e.g. 45 ms prints as 00045.
        if (df == null) {
        	// Could be expensive to create, so build it here
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSS");
        }
        
        StringBuffer sb = new StringBuffer(180);

        // Date in current locale, not UTC in number of ms
		sb.append(df.format(new Date(rec.getMillis())));

        // Nano timer, in seconds
        sb.append(" [");
        // Taken at format time, not when the record was made, and truncated to whole seconds from
        // nanoTime's arbitrary origin, e.g. 12345678901 ns prints 12.
        sb.append((System.nanoTime() / 1000000000));
        sb.append("] ");

		sb.append(formatMessage(rec));
        sb.append('\n');
        // The stack trace follows the newline, so it starts on its own line.
        if (rec.getThrown() != null) {
            StringWriter sw = new StringWriter();
            rec.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }

        return sb.toString();
    }
	
}
