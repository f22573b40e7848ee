package com.belraria.oasis.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Contains static methods and data structures for working with SQL databases.
 *
 */
public class SqlUtils {
	private static DebugLogger logger = new DebugLogger(SqlUtils.class);

	/**
	 * These three are matched as prefixes of the driver's error message.
	 */
	final static String MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG = "malformed database schema";
	final static String MALFORMED_DATABASE_IMAGE_ERROR_MSG = "database disk image is malformed";
	final static String NOT_A_DATABASE_ERROR_MSG   = "file is encrypted or is not a database";

	// in J2SE, prefix "java.sql.SQLException: " will precede the messages above
    final static String SQL_EXCEPTION_PREFIX = "java.sql.SQLException: ";
    /**
     * Structure for passing Corruption event types and info back to
     * high level functions.
     * 
     */
	public static class DatabaseCorruptionMsg implements JSONString  {
		public boolean deletedDB;  // indicates that db was deleted if true, false if it was corrupted
		public String message;  // JDBC error message
		public String dBPath; // full path of db with problems
		
		public DatabaseCorruptionMsg()  {
			deletedDB = false;
			message = null;
			dBPath = null;
		}
		/**
		 * If a put fails, the warning is logged and the partly filled object is still returned.
		 */
		public String toJSONString() {
			JSONObject json = new JSONObject();
		    try {
				json.put("deletedDB",deletedDB);
				json.put("message",message);
				json.put("dBPath",dBPath);
			} catch (JSONException e) {
				logger.warning("",e);
			} 
		    return json.toString();
		}
	}
	/**
	 * Structure for passing Corruption event types and info back to
	 * high level functions.
	 *
	 */
	public static class FileSystemCorruptionMsg implements JSONString  {
		public boolean fsckError;  // indicates a failed fsck
		
		public FileSystemCorruptionMsg()  {
			fsckError = false;
		}
		public String toJSONString() {
			JSONObject json = new JSONObject();
		    try {
				json.put("fsckError",fsckError);
			} catch (JSONException e) {
				logger.warning("",e);
			} 
		    return json.toString();
		}
	}
	
	/**
	 * The message must not be null. The J2SE prefix is stripped first so that both message forms
	 * match. Matching is case-sensitive.
	 */
	public static boolean isDatabaseCorruptException(String message) {
		
		if (message.startsWith(SQL_EXCEPTION_PREFIX))  {
			message = message.substring(SQL_EXCEPTION_PREFIX.length());
		}

		if ((message.startsWith(NOT_A_DATABASE_ERROR_MSG)) ||
			(message.startsWith(MALFORMED_DATABASE_SCHEMA_PREFIX_ERROR_MSG)) ||
			(message.startsWith(MALFORMED_DATABASE_IMAGE_ERROR_MSG))) {
					return true;
		 } else {
			 return false;
		 }
	}


}
