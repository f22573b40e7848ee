/*
 * Binds a ServiceLogger to a fixed zone string and forwards each call to the matching _zoned
 * method, which records the zone as the record's source class. Each method first reads the wrapped
 * logger's public level flag, avoiding the call when that level is off. The logger must be
 * non-null before any logging call, and the setters affect later calls.
 */
package com.belraria.oasis.util;

public class ZoneLogger {
	private ServiceLogger logger;
	private String zone;

	public ZoneLogger(ServiceLogger logger, String zone) {
		this.logger = logger;
		this.zone = zone;
	}

	public ServiceLogger getLogger() {
		return logger;
	}

	public void setLogger(ServiceLogger logger) {
		this.logger = logger;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void finest(String msg) {
		if (logger.isFinestLoggable) {
			logger.finest_zoned(msg, zone);
		}
	}

	public void finer(String msg) {
		if (logger.isFinerLoggable) {
			logger.finer_zoned(msg, zone);
		}
	}

	public void fine(String msg) {
		if (logger.isFineLoggable) {
			logger.fine_zoned(msg, zone);
		}
	}

	public void info(String msg) {
		if (logger.isInfoLoggable) {
			logger.info_zoned(msg, zone);
		}
	}

	public void config(String msg) {
		if (logger.isConfigLoggable) {
			logger.config_zoned(msg, zone);
		}
	}

	public void warning(String msg) {
		if (logger.isWarningLoggable) {
			logger.warning_zoned(msg, zone);
		}
	}

	/**
	 * Checks the warning flag and forwards the throwable to warning_zoned.
	 */
	public void warning(String msg, Throwable t) {
		if (logger.isWarningLoggable) {
			logger.warning_zoned(msg, t, zone);
		}
	}

	public void severe(String msg) {
		if (logger.isSevereLoggable) {
			logger.severe_zoned(msg, zone);
		}
	}

	public void severe(String msg, Throwable t) {
		if (logger.isSevereLoggable) {
			logger.severe_zoned(msg, t, zone);
		}
	}
}
