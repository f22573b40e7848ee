package com.belraria.oasis.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Implementation of Formatter for PerfLogger. Generates strings to put in the PerfLogger log file.
 * Simply returns the log string provided by someone else.
 * 
 * Configured via properties file. E.g.:
 * 
 * com.belraria.oasis.util.PerfFileHandler.formatter=com.belraria.oasis.util.PerfFileFormatter
 */

public class PerfFileFormatter extends Formatter {

	public PerfFileFormatter() {
	}
	
    @Override public String format(LogRecord record) {
        // Only the raw message is written. Record parameters are not substituted, and no level or
        // time is added.
        String msg = record.getMessage(); 
        StringBuilder b = new StringBuilder(msg.length()+1);

        b.append(msg);
        b.append('\n');

        return b.toString();
    }
}
