/*
 * Wraps a java.util.logging Logger so that messages go only to handlers named in the logging
 * configuration plus a PmLogHandler, optionally buffered. When the class loads, it picks a logging
 * properties file and instantiates the configured handler classes once. Those handler instances
 * are then attached to every logger this class builds. Per-level boolean flags, refreshed by
 * setLevel, let each level method skip work cheaply. uncheckedLogCall then records the optional
 * zone and an uptime-in-seconds string in the record's source fields.
 */
package com.belraria.oasis.util;

import com.belraria.oasis.boot.ConfigRoot;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class ServiceLogger {

	/**
	 * Every handler it had on entry to the constructor is removed and parent handlers are
	 * disabled, so records reach only the handlers attached here.
	 */
	private Logger syslogLogger;
	
	public static final boolean isDebugLoggingEnabled = false;
	public static final boolean isLoggingEnabled = true;

	/**
	 * Cached level checks that only setLevel keeps in step with the Logger's level; ZoneLogger
	 * reads them directly, so assigning them by hand changes filtering here without touching the
	 * Logger.
	 */
	public boolean isSevereLoggable = false;
	public boolean isWarningLoggable = false;
	public boolean isInfoLoggable = false;
	public boolean isConfigLoggable = false;
	public boolean isFineLoggable = false;
	public boolean isFinerLoggable = false;
	public boolean isFinestLoggable = false;

	/**
	 * Integer values of the standard levels, used as thresholds by isLoggable and setLevel.
	 */
	private static final int FINEST_INT  = Level.FINEST.intValue();
	private static final int FINE_INT    = Level.FINE.intValue();
	private static final int FINER_INT   = Level.FINER.intValue();
	private static final int CONFIG_INT  = Level.CONFIG.intValue();
	private static final int INFO_INT    = Level.INFO.intValue();
	private static final int WARNING_INT = Level.WARNING.intValue();
	private static final int SEVERE_INT  = Level.SEVERE.intValue();
	
	/**
	 * True only when a positive bufferSize property wrapped the handler in a PmMemoryHandler; it
	 * makes every record carry a seconds timestamp.
	 */
	private boolean storeTime;

	/**
	 * Static initializers run in textual order, so this must stay above initialized: if declared
	 * below it, this null initializer would erase the array init() just filled.
	 */
	private static Handler confHandlers[] = null;

	/**
	 * Hosted and device builds read different base file names, both in the working directory.
	 */
	public static String GetLoggingPropFile() {
		// Assumes base property file is in current working directory
		if ( ConfigRoot.isHosted() ) {
			return System.getProperty("user.dir")+File.separator+"logging.properties";
		} else {
			return System.getProperty("user.dir")+File.separator+"logging.properties.device";
		}
	}
	
	public static String GetUserLoggingPropFile() {
		// Assumes base property file is in current working directory
		if ( ConfigRoot.isHosted() ) {
			return System.getProperty("user.dir")+File.separator+"UserData"+File.separator+"logging.properties.user";
		} else {
			return System.getProperty("user.dir")+File.separator+"UserData"+File.separator+"logging.properties.device.user";
		}
	}

	/**
	 * Runs once, from the static initializer of initialized, while that field still holds its
	 * default false. The properties file is chosen before handlers are read, because
	 * SetLogHandlers asks LogManager for a property from that file.
	 */
	private static boolean init() {
		if (!initialized) {
			SetLoggingPropFile();
			SetLogHandlers();
		}
		return true;
	}
	
	private static void SetLogHandlers() {
		String handlerProp=
			LogManager.getLogManager().getProperty(
					ServiceLogger.class.getName()+".handlers");
		int i=0;
		if (handlerProp!=null){
			// Names may be separated by spaces, tabs, newlines or commas, and the array gets one
			// slot per name.
			StringTokenizer tokens = new StringTokenizer(handlerProp, " \t\n\r,");
			confHandlers = new Handler[tokens.countTokens()];
			while (tokens.hasMoreTokens()){
				String token = tokens.nextToken();
				try {
					// Each class must be visible to the system class loader and have a public
					// no-argument constructor.
					Class klass = ClassLoader.getSystemClassLoader().loadClass(token);
					Handler handler=(Handler) klass.newInstance();
					confHandlers[i] = handler;
				} catch (Exception e) {
					Logger.global.severe(
							"Unable to add handler of class "+token+
							" to com.belraria.oasis.util.PerfLogger, due to: "+
							e.getLocalizedMessage());
				}
				// The index advances even after a failed load, leaving a null slot that the
				// constructor skips.
				i++;
			}
		}
	}

	private static void SetLoggingPropFile() {
		if (!initialized) {

			// Precedence: the user file if present, else an existing java.util.logging.config.file
			// setting, else the base file; a setting that names a missing file falls back to the
			// JRE default and then the base file.
			String configFile = GetUserLoggingPropFile();
			if ( (new File(configFile)).exists() ) {
				System.setProperty("java.util.logging.config.file", configFile);
			} else {
				if (System.getProperty("java.util.logging.config.file")==null){
					configFile = GetLoggingPropFile();
					if ( (new File(configFile)).exists() ) {
						System.setProperty("java.util.logging.config.file", configFile);
					}
				} else {
					if (!(new File(System.getProperty(
												"java.util.logging.config.file")))
							.exists()) {
						// Used the default in this case (the Java default)
						String javaHome=System.getProperty("java.home");
						configFile = javaHome + File.separator + "lib" + File.separator +
											"logging.properties";
						System.setProperty("java.util.logging.config.file",
																configFile);

						// Now reinit so that the default file is read first
						try {
							// Reloads LogManager from the JRE default file just assigned to the
							// property.
							LogManager.getLogManager().readConfiguration();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// The property is then repointed to the base file, but no second
						// readConfiguration call follows here.
						configFile = GetLoggingPropFile();
						if ( (new File(configFile)).exists() ) {
							System.setProperty("java.util.logging.config.file",
																	configFile);
						}
					}
				}
			}
		}
	}

	private static final boolean initialized = init();

	protected static final Level defaultLogLevel = Level.FINE;

	public ServiceLogger(String cn){
		this(Logger.getLogger(cn));
	}
	
	public ServiceLogger(Logger syslogger) {
		if (syslogger==null){
			throw new IllegalArgumentException();
		}
		syslogLogger = syslogger;
		// Clearing first means building a second ServiceLogger for the same name does not attach
		// the handlers twice.
		syslogLogger.setUseParentHandlers(false);
		Handler lhandlers[] = syslogger.getHandlers();
		for (Handler h : lhandlers){
			if (h!=null){
				syslogLogger.removeHandler(h);
			}
		}
		if (confHandlers != null) {
			// The same handler objects are shared by every ServiceLogger, not copied per logger.
			for (Handler h : confHandlers){
				if (h!=null){
					syslogLogger.addHandler(h);
				}
			}
		}
		Handler pmh = PmLogHandler.getInstance();
		
		int bufferSize=0;
		Level pushLevel=Level.FINEST;
		// Keys are the logger name plus a suffix, such as "com.x.pushLevel" and "com.x.bufferSize"
		// for a logger named com.x. A malformed value throws out of this constructor.
		String tmp=LogManager.getLogManager()
			.getProperty(syslogger.getName()+".pushLevel");	
		if (tmp!=null){
			pushLevel=Level.parse(tmp);
		}
		tmp=LogManager.getLogManager().getProperty(syslogger.getName()+".bufferSize");
		if (tmp!=null){
			bufferSize=Integer.parseInt(tmp);
		}
		if (bufferSize>0){
			storeTime=true;
			pmh=PmMemoryHandler.createMemoryHandler(pmh,
bufferSize, pushLevel);
		}
		
		syslogLogger.addHandler(pmh);
		
		// The level falls back from the Logger's own level, to the root ".level" property (ignored
		// if unparseable), to INFO.
		Level lev = syslogLogger.getLevel();
		if (lev==null){
			String ln = LogManager.getLogManager().getProperty(".level");
			if (ln!=null){
				try{
					lev = Level.parse(ln);
				}catch(Exception ex){
					
				}
			}
		}
		if (lev==null){
			lev=Level.INFO;
		}
		// Must run last so that the flags match the level just resolved.
		setLevel(lev);
	}
	
	public Logger getLogger(){
		return syslogLogger;
	}
	
	public void finest(String msg) {
		if (isFinestLoggable) {
			uncheckedLogCall(Level.FINEST, msg, null, null, null);
		}
	}

	public void finer(String msg) {
		if (isFinerLoggable) {
			uncheckedLogCall(Level.FINER, msg, null, null, null);
		}
	}

	public void finer(String msg, Object[] params) {
		if (isFinerLoggable) {
			uncheckedLogCall(Level.FINER, msg, null, null, params);
		}
	}

	public void fine(String msg) {
		if (isFineLoggable) {
			uncheckedLogCall(Level.FINE, msg, null, null, null);
		}
	}

	public void info(String msg) {
		if (isInfoLoggable) {
			uncheckedLogCall(Level.INFO, msg, null, null, null);
		}
	}

	public void info(String msg, Object[] params) {
		if (isInfoLoggable) {
			uncheckedLogCall(Level.INFO, msg, null, null, params);
		}
	}
	
	public void warning(String msg) {
		if (isWarningLoggable) {
			uncheckedLogCall(Level.WARNING, msg, null, null, null);
		}
	}

	public void config(String msg) {
		if (isConfigLoggable) {
			uncheckedLogCall(Level.CONFIG, msg, null, null, null);
		}
	}

	public void warning(String msg, Throwable t) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.WARNING, msg, t, null, null);
		}
	}

	public void warning(String msg, Object[] params) {
		if (isWarningLoggable) {
			uncheckedLogCall(Level.WARNING, msg, null, null, params);
		}
	}

	public void severe(String msg) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.SEVERE, msg, null, null, null);
		}
	}

	public void severe(String msg, Throwable t) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.SEVERE, msg, t, null, null);
		}
	}

	public void severe(String msg, Object[] params) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.SEVERE, msg, null, null, params);
		}
	}

	public void finest_zoned(String msg, String zone) {
		if (isFinestLoggable) {
			uncheckedLogCall(Level.FINEST, msg, null, zone, null);
		}
	}

	public void finer_zoned(String msg, String zone) {
		if (isFinerLoggable) {
			uncheckedLogCall(Level.FINER, msg, null, zone, null);
		}
	}

	public void fine_zoned(String msg, String zone) {
		if (isFineLoggable) {
			uncheckedLogCall(Level.FINE, msg, null, zone, null);
		}
	}

	public void info_zoned(String msg, String zone) {
		if (isInfoLoggable) {
			uncheckedLogCall(Level.INFO, msg, null, zone, null);
		}
	}

	public void config_zoned(String msg, String zone) {
		if (isConfigLoggable) {
			uncheckedLogCall(Level.CONFIG, msg, null, zone, null);
		}
	}

	public void warning_zoned(String msg, String zone) {
		if (isWarningLoggable) {
			uncheckedLogCall(Level.WARNING, msg, null, zone, null);
		}
	}

	public void warning_zoned(String msg, Throwable t, String zone) {
		if (isWarningLoggable) {
			uncheckedLogCall(Level.WARNING, msg, t, zone, null);
		}
	}

	public void severe_zoned(String msg, String zone) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.SEVERE, msg, null, zone, null);
		}
	}

	public void severe_zoned(String msg, Throwable t, String zone) {
		if (isSevereLoggable) {
			uncheckedLogCall(Level.SEVERE, msg, t, zone, null);
		}
	}

	public void log(Level level, String msg) {
		if (isLoggable(level))
			uncheckedLogCall(level, msg, null, null, null);
	}

	public void log(Level level, String msg, Throwable t) {
		if (isLoggable(level))
			uncheckedLogCall(level, msg, t, null, null);
	}

	public void log(Level level, String msg, Object[] params) {
		if (isLoggable(level))
			uncheckedLogCall(level, msg, null, null, params);
	}

	public void log(Level level, String msg1, String msg2) {
		if (isLoggable(level))
			uncheckedLogCall(level, msg1 + msg2, null, null, null);
	}

	/**
	 * Skips the flag check, so callers must have checked already. The zone goes into the
	 * source-class slot and the timestamp into the source-method slot. A throwable takes
	 * precedence over params, so when both are given, params are dropped.
	 */
	protected void uncheckedLogCall(Level level, String msg, Throwable t,
																	String zone, Object[] params) {
		String nanoTime=null;
		if (storeTime){
			// Integer division truncates, so for example 3,700,000,000 ns becomes "3".
			nanoTime = Long.toString(System.nanoTime()/1000000000); // nanoseconds to seconds
		}
		if (null!=t){
			syslogLogger.logp(level, zone, nanoTime, msg, t);
		} else {
			if (null!=params){
				syslogLogger.logp(level, zone, nanoTime, msg, params);
			} else {
				syslogLogger.logp(level, zone, nanoTime, msg);
			}
		}
	}

	/**
	 * Maps any level to the flag of the highest standard threshold it reaches. A custom level of
	 * 850 lies between INFO (800) and WARNING (900), so it uses isInfoLoggable, and OFF uses
	 * isSevereLoggable.
	 */
	public boolean isLoggable(Level level) {
		int l = level.intValue();

		if (l >= SEVERE_INT)
			return isSevereLoggable;
		if (l >= WARNING_INT)
			return isWarningLoggable;
		if (l >= INFO_INT)
			return isInfoLoggable;
		if (l >= CONFIG_INT)
			return isConfigLoggable;
		if (l >= FINE_INT)
			return isFineLoggable;
		if (l >= FINER_INT)
			return isFinerLoggable;
		if (l >= FINEST_INT)
			return isFinestLoggable;

		// Reached only for values below FINEST, such as Level.ALL.
		System.out.println("SeviceLogger: Unrecognized level " + level.getName());
		return false;
	}

	/**
	 * A flag is true when the new level's value is at or below that threshold. For INFO (800), the
	 * info, warning and severe flags become true and the rest false; OFF clears all of them and
	 * ALL sets all of them.
	 */
	public void setLevel(Level lev) {
		syslogLogger.setLevel(lev);
		int l = lev.intValue();
		isFinestLoggable = (l <= FINEST_INT);
		isFinerLoggable = (l <= FINER_INT);
		isFineLoggable = (l <= FINE_INT);
		isConfigLoggable = (l <= CONFIG_INT);
		isInfoLoggable = (l <= INFO_INT);
		isWarningLoggable = (l <= WARNING_INT);
		isSevereLoggable = (l <= SEVERE_INT);
	}
	
	public Level getLevel(){
		return syslogLogger.getLevel();
	}

	/**
	 * Returns null when the Logger has no level of its own, which the constructor prevents unless
	 * the level is later cleared on the Logger directly.
	 */
	public String getLevelName() {
		if(syslogLogger==null){
			return(null);
		}
		Level lev=syslogLogger.getLevel();
		if(lev==null){
			return(null);
		} else {
			return(lev.getName());
		}
	}
}
