/*
 * Sends log records to the native PmLog library or, when ConfigRoot reports a hosted run, to the
 * Java console streams. Each record is formatted by the shared PmLogFormatter set in the
 * constructor, and one shared instance is available through getInstance.
 */
package com.belraria.oasis.util;

import com.belraria.oasis.boot.ConfigRoot;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class PmLogHandler extends Handler
{
	private static PmLogHandler instance = new PmLogHandler();

	protected PmLogHandler()
	{
		setFormatter(PmLogFormatter.getInstance());
	}

	public static PmLogHandler getInstance()
	{
		return instance;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void publish(LogRecord record)
	{
		if (!ConfigRoot.isHosted())
		{
			// output to the PmLog subsystem for logging to the logfile
			int level = record.getLevel().intValue();

			// map the java level to a PmLog priority
			int platformLevel = 6;
			// Bands are tested from the lowest level up by intValue: FINEST and below give 7,
			// FINER through INFO give 6, WARNING gives 4 and SEVERE gives 0, so a custom level of
			// 950 lands in the SEVERE band and maps to 0.
			if (level <= Level.FINEST.intValue())
			{
				platformLevel = 7;
			}
			else if (level <= Level.FINER.intValue())
			{
				platformLevel = 6;
			}
			else if (level <= Level.FINE.intValue())
			{
				platformLevel = 6;
			}
			else if (level <= Level.CONFIG.intValue())
			{
				platformLevel = 6;
			}
			else if (level <= Level.INFO.intValue())
			{
				platformLevel = 6;
			}
			else if (level <= Level.WARNING.intValue())
			{
				platformLevel = 4;
			}
			else if (level <= Level.SEVERE.intValue())
			{
				platformLevel = 0;
			}
			else if (level == Level.OFF.intValue())
			{
				platformLevel = 2;
			}
			else
			{
				platformLevel = 6;
			}

			String formattedMessage = getFormatter().format(record);
			PmLogLib.Print(record.getLoggerName(), platformLevel, formattedMessage);
		}
		else
		{
			// output to java print streams
			if (record.getLevel().intValue() >= Level.WARNING.intValue())
				System.err.println(getFormatter().format(record));
			else
				System.out.println(getFormatter().format(record));
		}
	}

}
