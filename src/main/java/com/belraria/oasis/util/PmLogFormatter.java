/*
 * Formats log records as "[method] {class} message", leaving out either bracketed part when the
 * record has no source method or class, and appending the stack trace of any thrown exception
 * right after the message text.
 */
package com.belraria.oasis.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class PmLogFormatter extends Formatter
{
	/** Singleton */
	private static PmLogFormatter instance = new PmLogFormatter();

	private PmLogFormatter()
	{
	}

	public static PmLogFormatter getInstance()
	{
		return instance;
	}

	@Override
	public String format(LogRecord record)
	{
		StringBuffer buf = new StringBuffer(180);

		String sourceClass = record.getSourceClassName();
		String sourceMethod = record.getSourceMethodName();
		Throwable thrown = record.getThrown();

		if (sourceMethod != null)
		{
			buf.append('[');
			buf.append(sourceMethod);
			buf.append("] ");
		}
		if (null != sourceClass)
		{
			buf.append('{');
			buf.append(sourceClass);
			buf.append("} ");
		}

		// formatMessage applies localization and parameter substitution, and no newline is added,
		// so method run, class a.B and text x give "[run] {a.B} x".
		buf.append(formatMessage(record));

		if (thrown != null)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter w = new PrintWriter(sw);
				thrown.printStackTrace(w);
				w.close();
				buf.append(sw.toString());
			}
			catch (Exception ex)
			{
			}
		}

		return buf.toString();
	}
}
