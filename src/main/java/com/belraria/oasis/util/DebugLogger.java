package com.belraria.oasis.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Debug logger that checks the cached loggability flags before
 * passing messages on to the underlying log call.
 *
 */
final public class DebugLogger extends ServiceLogger {

/**
 * Wraps Logger.global, so that logger's handlers and level apply here.
 */
public final static DebugLogger global = new DebugLogger(Logger.global);

/**
 * Caller lookup is skipped only when java.vendor equals this exact string; then every record goes
 * to ServiceLogger as is.
 */
private final static boolean needSetClassAndMethod = (!System.getProperty(
		    "java.vendor").equals("iventor.com")); 

public DebugLogger(Logger logger) {
	super(logger);
	}

public DebugLogger(java.lang.Class<?> aClass)
    {
      super(aClass.getName());
    }

public DebugLogger(String aName)
    {
      super(aName);
    }

    
/**
 * get the logger for given name
 * @param name String logger name
 * @return DebugLogger instance
 */
public static DebugLogger getLogger(String name){
        // Each call builds a new DebugLogger; nothing here caches it by name.
        return (new DebugLogger(name));
}

//////////////////////////////////////////////////////////////////
// Macro style methods
// The varargs forms avoid string concatenation at the call site.
//////////////////////////////////////////////////////////////////

public void log(String msg)
{
    // Gated on the cached FINE flag, whatever level defaultLogLevel holds.
    if(isFineLoggable) uncheckedLogCall(defaultLogLevel,msg,null,null,null);
}

public void log(String msg, Object... params){
    if(isFineLoggable) uncheckedLogCall(defaultLogLevel,msg,null,null,params);
}

/**
 * helper func to check for loggability and call underlying log if appropriate.
 * @param level Level of message to log.
 * @param msg Message in MessageFormat
 */
public void log(Level level, String msg){
    if(isLoggable(level)) uncheckedLogCall(level,msg,null,null,null);
}

/**
 * helper func to check for loggability and call underlying log if appropriate.
 * @param level Level of message to log.
 * @param msg Message in MessageFormat
 * @param t throwable
 */
public void log(Level level, String msg, Throwable t){
    if(isLoggable(level)) uncheckedLogCall(level,msg,t,null,null);
}

public void finest(String msg){
    if(isFinestLoggable) uncheckedLogCall(Level.FINEST,msg,null,null,null);
}

public void finer(String msg){
    if(isFinerLoggable) uncheckedLogCall(Level.FINER,msg,null,null,null);
}

public void fine(String msg){
    if(isFineLoggable) uncheckedLogCall(Level.FINE,msg,null,null,null);
}

public void info(String msg){
    if(isInfoLoggable) uncheckedLogCall(Level.INFO,msg,null,null,null);
}

public void warning(String msg){
    if(isWarningLoggable) uncheckedLogCall(Level.WARNING,msg,null,null,null);
}

public void config(String msg){
    if(isConfigLoggable) uncheckedLogCall(Level.CONFIG,msg,null,null,null);
}

public void severe(String msg){
    if(isSevereLoggable) uncheckedLogCall(Level.SEVERE,msg,null,null,null);
}

//////////////////////////////////////////////////////////////////
// Private methods
//////////////////////////////////////////////////////////////////

private static final String dbgLoggerPrefix = DebugLogger.class.getName() + ".";
private static final String debugPrefix = Debug.class.getName() + '.';
private static final String serviceLoggerPrefix = ServiceLogger.class.getName() + ".";

/**
 * Reads the caller's class and method from the printed stack trace. The first line is the
 * Throwable itself. Frames are then skipped up to the first DebugLogger frame (this method's own),
 * past all DebugLogger and ServiceLogger frames, then past Debug frames. Debug's prefix ends in a
 * dot, so it never matches DebugLogger frames. If the trace runs out or a frame doesn't parse, the
 * exception is dropped and no source is set here.
 */
private static void setClassAndMethod(LogRecord record) {
try {
    // Construct a stack trace so we can get source class & method
    // from the first frame outside the logging classes.
    Throwable t = new Throwable();
    t.fillInStackTrace();
    // First convert the stacktrace to a string and strip
    // away unnecessary frames
    StringWriter w = new StringWriter();
    PrintWriter pw = new PrintWriter(w);
    t.printStackTrace(pw);
    StringTokenizer tokenizer = new StringTokenizer(w.getBuffer().toString(), "\n");
    tokenizer.nextToken(); // Skip past first line

    // Skip everything until we get to a DebugLogger frame.
    String line = tokenizer.nextToken();
    while (line.indexOf(dbgLoggerPrefix) == -1) line = tokenizer.nextToken();

    // Then skip all DebugLogger frames, and the ServiceLogger frames of inherited calls.
    while (line.indexOf(dbgLoggerPrefix) >=0 || line.indexOf(serviceLoggerPrefix) >=0) line = tokenizer.nextToken();
    
    // do a similar thing for Debug
    while (line.indexOf(debugPrefix) >=0) line = tokenizer.nextToken();
    
    // E.g. "\tat com.x.Foo.bar(Foo.java:12)" gives class "com.x.Foo" and method "bar"; an inner
    // class keeps its "$" part.
    int start = line.indexOf("at ") + "at ".length();
    int end = line.indexOf('(');
    String classAndMethod = line.substring(start, end);
    int lastPeriod = classAndMethod.lastIndexOf('.');
    record.setSourceClassName(classAndMethod.substring(0,lastPeriod));
    record.setSourceMethodName(classAndMethod.substring(lastPeriod+1));
    } catch (Exception e) {
    // Failed to set class and method
	}
}

/**
 * helper func to call underlying log if appropriate.
 * @param level Level of message to log.
 * @param msg Op's constant format string in MessageFormat
 * @param params Parameters for the formats
 */
public void log(Level level, String msg, Object... params){
    // A lone Throwable argument selects log(Level, String, Throwable) instead, since Java tries
    // non-varargs overloads first.
    if(isLoggable(level)) uncheckedLogCall(level,msg,null,null,params);
}

/**
 * Logs a record with the source class and method of the caller; a zoned
 * record keeps its zone as ServiceLogger logs it.
 */
@Override
protected void uncheckedLogCall(Level level, String msg, Throwable t,
				String zone, Object[] params) {
    // Zoned records go to ServiceLogger so the zone is kept; the path below only adds the caller's
    // class and method.
    if (!needSetClassAndMethod || zone != null) {
	super.uncheckedLogCall(level, msg, t, zone, params);
	return;
    }
    LogRecord record = new LogRecord(level, msg);
    // Set explicitly because a hand-built record carries no logger name, and formatters such as
    // OasisLoggingFormatter print it.
    record.setLoggerName(getLogger().getName());
    record.setThrown(t);
    record.setParameters(params);
    // Must be reached through a DebugLogger method, since the frame skipping expects a DebugLogger
    // frame above the caller.
    setClassAndMethod(record);
    getLogger().log(record);
}

} // class
