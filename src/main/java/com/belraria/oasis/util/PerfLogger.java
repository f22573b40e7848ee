package com.belraria.oasis.util;

import com.belraria.oasis.boot.ConfigRoot;

import java.util.StringTokenizer;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Times one region of code in milliseconds and logs milestone and completion records to a
 * java.util.logging Logger. It also forwards the standard Logger calls to that logger.
 */
public final class PerfLogger
{

	/**
	 * Built once, when the class initializes, from LogManager properties keyed on this class's own
	 * name.
	 */
	public static final Logger global = setupDefaultLogger();

	/**
	 * Skips adding a handler when the logger already holds the same instance or any handler of
	 * exactly the same class, so running setup again does not duplicate output. A subclass counts
	 * as a different class.
	 */
	static void addHandlerToLoggerOnce(final Logger l, final Handler newhandler)
	{
		final Handler[] currenthandlers = l.getHandlers();
		boolean found = false;

		for (final Handler h : currenthandlers)
		{
			if ((h == newhandler) || (h.getClass() == newhandler.getClass()))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			l.addHandler(newhandler);
		}
	}

	static Logger setupDefaultLogger()
	{
		// Create a local logger with the name we will be using for all logging
		Logger l = Logger.getLogger("com.belraria.oasis.util.PerfLogger");

		// Create the handlers from the system logging manager
		String handlers, useParentHandlers;
		handlers = LogManager.getLogManager().getProperty("com.belraria.oasis.util.PerfLogger.handlers");
		useParentHandlers = LogManager.getLogManager().getProperty("com.belraria.oasis.util.PerfLogger.useParentHandlers");
		if (handlers != null)
		{
			// The handlers property is a list of class names separated by spaces, tabs, newlines
			// or commas.
			StringTokenizer tokens = new StringTokenizer(handlers, " \t\n\r,");
			while (tokens.hasMoreTokens())
			{
				final String token = tokens.nextToken();
				try
				{
					// Each class needs a public no-argument constructor. If one name fails, the
					// failure is reported on the global logger and the remaining names are still
					// tried.
					final Class klass = ClassLoader.getSystemClassLoader().loadClass(token);
					final Handler handler = (Handler)klass.newInstance();
					addHandlerToLoggerOnce(l, handler);
				}
				catch (Exception e)
				{
					// Log that we could not add a given handler type
					Logger.global.severe("Unable to add handler of class " + token + " to com.belraria.oasis.util.PerfLogger, due to: " + e.getLocalizedMessage());
				}
			}
		}

		// Determine if the handler(s) of the parent logger should be used as
		// well or not.
		if (useParentHandlers != null)
		{
			// Any value other than "true" (case ignored) turns parent handlers off. If the
			// property is absent, the logger keeps its default.
			l.setUseParentHandlers(Boolean.valueOf(useParentHandlers));
		}

		return l;
	}

	public static final void log(String msg)
	{
		global.log(Level.INFO, msg);
	}

	/**
	 * All timing records go out at INFO, so they are dropped when the logger's level is set above
	 * INFO.
	 */
	static final Level PerfLevel = Level.INFO;

	// the low-level start time
	long startTime;
	// the low-level time of the last milestone
	long lapTime;
	/** how much we spent logging performance time */
	long overhead;
	
	/** The name of the thing we are timing, passed to start() and saved for convenience */
	String name;

	/** The name of the last milestone */
	String lastMilestoneName;

	/** The actual logging object we will log to */
	Logger logInstance;
	/** Is logging enabled */
	final boolean enabled;

	/**
	 * Create a perf logger that logs to the global logger
	 */
	public PerfLogger()
	{
		this.logInstance = global;
		enabled = true;
		// The timer runs from construction, named "?" until start() is called with a real name.
		start("?");
	}

	public PerfLogger(Logger l)
	{
		this.logInstance = l;
		enabled = true;
		start("?");
	}

	public PerfLogger(String name)
	{
		this.logInstance = Logger.getLogger(name);
		enabled = true;
		start(name);
	}

	public PerfLogger(Class klass)
	{
		// Logger name and timer name are both "perf." plus the class name, e.g. "perf.com.x.Foo".
		this("perf." + klass.getName());
	}
	
	public static final PerfLogger getLogger(String logName)
	{
		return new PerfLogger(logName);
	}

	public static final PerfLogger getLogger(Class klass)
	{
		return new PerfLogger(klass);
	}
	
	/**
	 * Start the timer using the given message
	 * 
	 * @param message
	 *            verbal context of what the timer is timing
	 */
	public void start(String message)
	{
		if (!enabled)
			return;
		name = message;
		// Only differences between these values are meaningful. They come from nanoTime, which is
		// monotonic, not wall clock.
		startTime = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		lapTime = startTime;
		lastMilestoneName = null;
		overhead = 0;
	}
	
	/**
	 * Set a "milestone" in the log with the given name. Milestones can be used to help find time sinks within the method or region of code being logged
	 * @param message A verbal name of the milestone
	 */
	public void milestone(String message)
	{
		// Read before any record is built, so the lap excludes formatting and logging cost.
		long now = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		if (!enabled)
			return;
		LogRecord record = logMilestone(PerfLevel, message, now - lapTime, lastMilestoneName);
		record.setMillis(now);
		logInstance.log(record);
		// do this after the log so that logging time is not counted in the
		// milestone data
		lastMilestoneName = message;
		// The next lap starts after logging, and the logging time is added to overhead so stop()
		// can subtract it. Example: milestone at 100 whose logging takes 3 gives lapTime 103 and
		// overhead 3; stop at 150 then reports 147 total and a 47 ms last lap.
		lapTime = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		// add log duration to overhead
		overhead += lapTime - now;
	}

	/**
	 * Stop the timer and log that we are done 
	 */
	public long stop()
	{
		long now = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		if (!enabled)
			return 0;
		// The total excludes time spent logging milestones.
		long elapsed = (now - startTime) - overhead;
		LogRecord record;
		if (lastMilestoneName != null)
		{
			// looks like the current lap is a new milestone so do NOT count the overhead 
			record = logMilestoneResult(PerfLevel, elapsed, (now - lapTime), lastMilestoneName);
		}
		else
		{
			// inner duration is same as entire duration
			record = logResult(PerfLevel, elapsed);
		}
		record.setMillis(now);
		logInstance.log(record);
		return elapsed;
	}

	/**
	 * Return the total elapsed time for this perf log without logging anything
	 * @return long elapsed time in ms
	 */
	public long stopTime()
	{
		// Logs nothing, resets nothing and ignores enabled, so it can be called repeatedly while
		// timing goes on.
		long stopTime = System.nanoTime() / ConfigRoot.NANO_TO_MILLI;
		long elapsed = (stopTime - startTime) - overhead;
		return elapsed;
	}
	
	public LogRecord logResult(Level level, long elapsed)
	{
		return new LogRecord(level, name + " (completed in " + elapsed + "ms)");
	}

	public LogRecord logMilestone(Level level, String milestone, long lap, String lastMilestone)
	{
		// With no earlier milestone the lap is measured from start().
		if (lastMilestone == null)
		{
			return new LogRecord(level, name + " reached milestone " + milestone + " (" + lap + "ms since start)");
		}
		else
		{
			return new LogRecord(level, name + " reached milestone " + milestone + " (" + lap + "ms since milestone " + lastMilestone + ")");
		}
	}

	public LogRecord logMilestoneResult(Level level, long total, long lap, String lastMilestone)
	{
		// keep the format in sync with logResult and logMilestone by showing both values
		return new LogRecord(level, name + " (" + lap + "ms since milestone " + lastMilestone +", completed in " + total + "ms)");
	}
	
										  
//------------------------------------------------------------
// the wrapper functions
//------------------------------------------------------------
										  
	/**
	 * Returns the actual Logger object in use
	 */
	public final Logger getLogger()
	{
		return logInstance;
	}

	/**
	 * Everything below delegates unchanged to logInstance.
	 */
	public Logger getParent()
	{
		return logInstance.getParent();
	}

	public void setParent(Logger aParent)
	{
		logInstance.setParent(aParent);
	}

	public void addHandler(Handler handler)
	{
		logInstance.addHandler(handler);
	}

	public void config(String msg)
	{
		logInstance.config(msg);
	}

	public void entering(String sourceClass, String sourceMethod)
	{
		logInstance.entering(sourceClass, sourceMethod);
	}

	public void entering(String sourceClass, String sourceMethod, Object param)
	{
		logInstance.entering(sourceClass, sourceMethod, param);
	}

	public void entering(String sourceClass, String sourceMethod, Object[] params)
	{
		logInstance.entering(sourceClass, sourceMethod, params);
	}

	public void exiting(String sourceClass, String sourceMethod)
	{
		logInstance.exiting(sourceClass, sourceMethod);
	}

	public void exiting(String sourceClass, String sourceMethod, Object result)
	{
		logInstance.exiting(sourceClass, sourceMethod, result);
	}

	public void fine(String msg)
	{
		logInstance.fine(msg);
	}

	public void finer(String msg)
	{
		logInstance.finer(msg);
	}

	public void finest(String msg)
	{
		logInstance.finest(msg);
	}

	public Filter getFilter()
	{
		return logInstance.getFilter();
	}

	public Handler[] getHandlers()
	{
		return logInstance.getHandlers();
	}

	public Level getLevel()
	{
		return logInstance.getLevel();
	}

	public String getName()
	{
		return logInstance.getName();
	}

	public boolean getUseParentHandlers()
	{
		return logInstance.getUseParentHandlers();
	}

	public void info(String msg)
	{
		logInstance.info(msg);
	}

	public boolean isLoggable(Level level)
	{
		return logInstance.isLoggable(level);
	}

	public void log(Level level, String msg)
	{
		logInstance.log(level, msg);
	}

	public void log(Level level, String msg, Object param)
	{
		logInstance.log(level, msg, param);
	}

	public void log(Level level, String msg, Object[] params)
	{
		logInstance.log(level, msg, params);
	}

	public void log(Level level, String msg, Throwable thrown)
	{
		logInstance.log(level, msg, thrown);
	}

	public void log(LogRecord record)
	{
		logInstance.log(record);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, String msg)
	{
		logInstance.logp(level, sourceClass, sourceMethod, msg);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object param)
	{
		logInstance.logp(level, sourceClass, sourceMethod, msg, param);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params)
	{
		logInstance.logp(level, sourceClass, sourceMethod, msg, params);
	}

	public void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown)
	{
		logInstance.logp(level, sourceClass, sourceMethod, msg, thrown);
	}

	public void removeHandler(Handler handler)
	{
		logInstance.removeHandler(handler);
	}

	public void setFilter(Filter newFilter)
	{
		logInstance.setFilter(newFilter);
	}

	public void setLevel(Level newLevel)
	{
		logInstance.setLevel(newLevel);
	}

	public void setUseParentHandlers(boolean useParentHandlers)
	{
		logInstance.setUseParentHandlers(useParentHandlers);
	}

	public void severe(String msg)
	{
		logInstance.severe(msg);
	}

	public void throwing(String sourceClass, String sourceMethod, Throwable thrown)
	{
		logInstance.throwing(sourceClass, sourceMethod, thrown);
	}

	public void warning(String msg)
	{
		logInstance.warning(msg);
	}

										  
}
