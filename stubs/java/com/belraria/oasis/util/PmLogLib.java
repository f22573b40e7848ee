/*
 * Stand-in for the device's PmLog system log, which these machines do not
 * have: each message goes to standard error as "<priority>loggerName: message",
 * with the priorities of syslog (0 emergency to 7 debug).
 */
package com.belraria.oasis.util;

public class PmLogLib {

	public static void Print(String loggerName, int priority, String message) {
		System.err.println("<" + priority + ">" + loggerName + ": " + message);
	}
}
