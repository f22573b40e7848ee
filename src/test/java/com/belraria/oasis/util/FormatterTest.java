/*
 * Checks two log formatters by building one fixed LogRecord and comparing the text each produces.
 * The OasisLoggingFormatter layout is picked by its format property, which the helper loads into
 * the global LogManager before building the formatter, so each call replaces the logging
 * configuration of the whole JVM. JavaFileFormatter needs no property and is checked only by
 * pattern, so its date and bracketed number may vary.
 */
package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class FormatterTest {

	/**
	 * The message has one placeholder, so "hi x" in the output shows the formatter filled in the
	 * parameters; the logger, source class and method names are the fields the layouts choose
	 * from.
	 */
	private static LogRecord record(long millis) {
		LogRecord r = new LogRecord(Level.INFO, "hi {0}");
		r.setParameters(new Object[] { "x" });
		r.setLoggerName("app.Log");
		r.setSourceClassName("pkg.Src");
		r.setSourceMethodName("m");
		r.setMillis(millis);
		return r;
	}

	/**
	 * The formatter is created only after the configuration is read, so it sees the new format
	 * value.
	 */
	private static String format(String format, LogRecord r) throws Exception {
		String props = "com.belraria.oasis.util.OasisLoggingFormatter.format=" + format;
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes()));
		return new OasisLoggingFormatter().format(r);
	}

	@Test
	void oasisFormatsFollowTheFormatProperty() throws Exception {
		// With millis 1234567890123 each stamped layout starts with 890123, its last six digits;
		// the empty format shows the logger name after its last dot, "Log".
		LogRecord r = record(1234567890123L);
		assertEquals("890123 hi x [Log | INFO]\n", format("", r));
		assertEquals("890123 hi x [Src | m | INFO]\n", format("SHORT", r));
		assertEquals("890123 INFO: hi x\n", format("SHORTER", r));
		assertEquals("hi x\n", format("SHORTEST", r));
		assertTrue(format("ALL", r).matches("890123 INFO: hi x \\[Src \\| m \\| .+ \\| pkg \\| "
			+ Thread.currentThread().getName() + "\\]\n"));
		// With no source class the ALL layout leaves that field blank instead of printing null.
		r.setSourceClassName(null);
		assertTrue(format("ALL", r).startsWith("890123 INFO: hi x [ | m | "));
		assertEquals("890123 hi x [Log | INFO | @" + UptimeClock.convertMillisToUptime(1234567890123L) + "]\n",
			format("UPTIME", r));
		// Millis 42 shows the stamp is zero-padded to six digits, and a thrown exception follows
		// the message line.
		LogRecord early = record(42);
		early.setThrown(new IllegalStateException("boom"));
		String text = format("SHORTER", early);
		assertTrue(text.startsWith("000042 INFO: hi x\njava.lang.IllegalStateException: boom\n"), text);
	}

	@Test
	void javaFileFormatterPrefixesDateAndSeconds() {
		LogRecord r = record(0);
		String line = new JavaFileFormatter().format(r);
		assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{5} \\[\\d+\\] hi x\n"), line);
		r.setThrown(new IllegalStateException("boom"));
		assertTrue(new JavaFileFormatter().format(r).contains(" hi x\njava.lang.IllegalStateException: boom\n\tat "));
	}
}
