package com.belraria.oasis.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * OasisLoggingFormatter is a concrete formatter that builds on the
 * abstract Formatter class.
 */

public class OasisLoggingFormatter extends Formatter {

    static final String STRING_FORMAT_ALL      = "ALL";
    static final String STRING_FORMAT_SHORT    = "SHORT";
    static final String STRING_FORMAT_SHORTER  = "SHORTER";
    static final String STRING_FORMAT_SHORTEST = "SHORTEST";
    static final String STRING_FORMAT_UPTIME   = "UPTIME";

    static final int FORMAT_DEFAULT  = 0;
    static final int FORMAT_ALL      = 1;
    static final int FORMAT_SHORT    = 2;
    static final int FORMAT_SHORTER  = 3;
    static final int FORMAT_SHORTEST = 4;
    static final int FORMAT_UPTIME   = 5;

    int format;
    DateFormat dateFormatter;
    /**
     * Holds the most recently constructed formatter; it is null until one is built, and each new
     * one replaces it.
     */
    static OasisLoggingFormatter instance = null;

    static void setInstance(OasisLoggingFormatter singleton) {
	instance = singleton;
    }

    /**
     * Accessor method to return singleton instance of this class
     */
    public static OasisLoggingFormatter getInstance() {
	return instance;
    }

    /**
     * Derives the package name from the entire class name.
     * Returns the original string if there is no package.
     */
    String getPackageName(String fullClassName) {
        if(fullClassName == null) {
            return "";
        }
	int dot = fullClassName.lastIndexOf('.');
	if(dot == -1) {
	    return fullClassName;
	}
	return fullClassName.substring(0,dot);
    }

    /**
     * Extracts the simple class name from a fully qualified class name
     * If there is no package, the original string is returned.
     *
     * Sample inputs and outputs:
     * <tt>null</tt> => 										<tt>""</tt>
     * <tt>com.belraria.oasis.util.OasisLoggingFormatter</tt> =>	<tt>OasisLoggingFormatter</tt>
     * <tt>OasisLoggingFormatter</tt> => 						<tt>OasisLoggingFormatter</tt>
     */
    String getSimpleClassName(String fullClassName) {
        if(fullClassName == null) {
            return "";
        }
	int dot = fullClassName.lastIndexOf('.');
	if(dot == -1) {
	    return fullClassName;
	}
	return fullClassName.substring(dot+1);
    }

    /**
     * Looks up a LogManager property prefixed with this class's name.
     */

    public String getProperty(String name) {
        // The key uses the runtime class, so a subclass reads its own keys, e.g.
        // "com.belraria.oasis.util.OasisLoggingFormatter.format".
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName());
        sb.append('.');
        sb.append(name);

        return LogManager.getLogManager().getProperty(sb.toString());
    }



    /**
     * Registers itself as the instance before reading the format. A missing value, an unknown
     * value or a different case such as "short" leaves FORMAT_DEFAULT.
     */
    public OasisLoggingFormatter() {
	// Default format
	format = FORMAT_DEFAULT;

	// Set the singleton
	setInstance(this);

	// Determine the desired format for logging
	String stringFormat = getProperty("format");
	if(stringFormat != null) {
	    if(stringFormat.equals(STRING_FORMAT_ALL)) {
		format = FORMAT_ALL;
	    } else if(stringFormat.equals(STRING_FORMAT_SHORT)) {
		format = FORMAT_SHORT;
	    } else if(stringFormat.equals(STRING_FORMAT_SHORTER)) {
		format = FORMAT_SHORTER;
	    } else if(stringFormat.equals(STRING_FORMAT_SHORTEST)) {
		format = FORMAT_SHORTEST;
	    } else if(stringFormat.equals(STRING_FORMAT_UPTIME)) {
		format = FORMAT_UPTIME;
	    }
	}
    }

    /**
     * Formats a LogRecord's message with its loggerName into a string.
     */
    public String format(LogRecord record) {
	StringBuilder sb = new StringBuilder();
	StringBuilder msSb = new StringBuilder();

	// We don't use the millis on shortest
	if(format != FORMAT_SHORTEST) {
        // The millis field is always six digits. For example, 1234567890123 keeps "890123", so the
        // field wraps every 1000000 ms, and 42 pads to "000042".
        String msStr = Long.toString(record.getMillis());
        int len = msStr.length();
        if(len > 6) {
	        // only keep the last 6 digits
            msStr = msStr.substring(len - 6, len);
        } else {
	        // Add 0's if the length of the string is less than 6
    	    while (len++ < 6) {
        	    msSb.append('0');
	        }
	    }
	    msSb.append(msStr);
	}

	switch(format) {
	case FORMAT_DEFAULT:
	    sb.append(msSb.toString());
	    sb.append(' ');
	    sb.append(formatMessage(record));
	    sb.append(" [");
	    // DEFAULT and UPTIME show the logger name, while ALL and SHORT show the source class,
	    // which DebugLogger fills from the caller's frame.
	    sb.append(getSimpleClassName(record.getLoggerName()));
	    sb.append(" | ");
	    sb.append(record.getLevel().getLocalizedName());
	    sb.append("]");
	    break;
	case FORMAT_ALL:
	    if(dateFormatter == null) {
		dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
	    }
	    sb.append(msSb.toString());
    	sb.append(' ');
    	sb.append(record.getLevel().getLocalizedName());
	    sb.append(": ");
	    sb.append(formatMessage(record));
	    sb.append(" [");
	    sb.append(getSimpleClassName(record.getSourceClassName()));
	    sb.append(" | ");
	    sb.append(record.getSourceMethodName());
    	sb.append(" | ");
	    if(dateFormatter == null) {
		dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
	    }
	    sb.append(dateFormatter.format(new Date(record.getMillis())));
	    sb.append(" | ");
	    sb.append(getPackageName(record.getSourceClassName()));
	    sb.append(" | ");
	    // This is the thread doing the formatting; LogRecord does not store a thread name.
	    sb.append(Thread.currentThread().getName());
	    sb.append("]");
	    break;
	case FORMAT_SHORT:
	    sb.append(msSb.toString());
	    sb.append(' ');
	    sb.append(formatMessage(record));
	    sb.append(" [");
	    sb.append(getSimpleClassName(record.getSourceClassName()));
	    sb.append(" | ");
	    sb.append(record.getSourceMethodName());
    	sb.append(" | ");
    	sb.append(record.getLevel().getLocalizedName());
	    sb.append("]");
	    break;
	case FORMAT_SHORTER:
	    sb.append(msSb.toString());
	    sb.append(" ");
    	sb.append(record.getLevel().getLocalizedName());
	    sb.append(": ");
	    sb.append(formatMessage(record));
	    break;
	case FORMAT_SHORTEST:
	    sb.append(formatMessage(record));
	    break;
	case FORMAT_UPTIME:
	    sb.append(msSb.toString());
	    sb.append(' ');
	    sb.append(formatMessage(record));
	    sb.append(" [");
	    sb.append(getSimpleClassName(record.getLoggerName()));
	    sb.append(" | ");
	    sb.append(record.getLevel().getLocalizedName());
    	sb.append(" | @");
    	sb.append(UptimeClock.convertMillisToUptime(record.getMillis()));
	    sb.append("]");
	    break;
	// Any other format value leaves only the newline and any stack trace.
	default:
	    break;
	}

	sb.append("\n");

	// Format throwable, if there is one
	Throwable thrown = record.getThrown();
	// If printing the trace throws, none of it is appended, because the append comes last.
	if (thrown != null) {
	    try {
		StringWriter sw = new StringWriter();
		PrintWriter w = new PrintWriter(sw);
		thrown.printStackTrace(w);
		w.close();
		sb.append(sw.toString());
	    } catch (Exception ex) {}
	}
	
	return sb.toString();
    }
}
