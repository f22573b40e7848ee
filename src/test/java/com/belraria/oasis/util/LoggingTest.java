/*
 * Drives DebugLogger, ZoneLogger, ServiceLogger and PmMemoryHandler through the JVM-wide
 * LogManager and checks where their output lands. A configuration read once before all tests sets
 * the root level to INFO, attaches Recorder to the ServiceLogger logger, and sets a buffer size of
 * three for the buffered and other prefixes, with push levels WARNING and SEVERE. Each test swaps
 * System.out and System.err for byte buffers and clears Recorder, and afterwards the streams are
 * put back and hosted mode is set to true again, because the device test switches it off.
 */
package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belraria.oasis.boot.ConfigRoot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoggingTest {

	/** A handler named in the logging configuration. */
	public static class Recorder extends Handler {
		/**
		 * Static, so records from every logger and handler instance land in one list; capture
		 * clears it before each test.
		 */
		static final List<String> messages = new ArrayList<String>();
		@Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
		@Override public void flush() { }
		@Override public void close() { }
	}

	/**
	 * JUnit builds a new instance for each test, so each test gets empty buffers.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private PrintStream oldOut, oldErr;

	@BeforeAll
	static void configure() throws Exception {
		String props = ".level=INFO\n"
			+ "com.belraria.oasis.util.ServiceLogger.handlers=" + Recorder.class.getName() + "\n"
			+ "buffered.bufferSize=3\nbuffered.pushLevel=WARNING\nother.bufferSize=3\nother.pushLevel=SEVERE\n";
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes()));
		// The hosted test asserts that hosted mode is on before anything switches it.
		System.setProperty("hosted", "true");
	}

	@BeforeEach
	void capture() {
		oldOut = System.out;
		oldErr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		Recorder.messages.clear();
	}

	@AfterEach
	void restore() {
		System.setOut(oldOut);
		System.setErr(oldErr);
		// Test order is not fixed, so hosted mode is restored here rather than in the device test
		// itself.
		ConfigRoot.setHosted(true);
	}

	@Test
	void levelsGateEachCall() {
		// With the root level at INFO, fine and the level-less log call are dropped, so only
		// "kept" and the severe message reach Recorder. Recorder stores the raw pattern "failed
		// {0}", while standard error shows it with the parameter filled in. After
		// setLevel(WARNING), both the logger's own info and a ZoneLogger wrapping it are dropped.
		DebugLogger logger = new DebugLogger("gate");
		logger.fine("dropped");
		logger.log("dropped too");
		logger.info("kept");
		logger.log(Level.SEVERE, "failed {0}", (Object) "x");
		logger.setLevel(Level.WARNING);
		logger.info("dropped at warning");
		new ZoneLogger(logger, "z").info("dropped zoned");
		assertEquals(List.of("kept", "failed {0}"), Recorder.messages);
		assertTrue(err.toString().contains("failed x"));
	}

	@Test
	void hostedOutputNamesMethodClassAndZone() {
		assertTrue(ConfigRoot.isHosted());
		// In hosted mode each line names the calling test method in square brackets and the
		// logger's class in braces. Info goes to standard out, warning and above to standard
		// error, and a ZoneLogger shows its zone in braces.
		DebugLogger logger = new DebugLogger(LoggingTest.class);
		logger.info("to out");
		logger.warning("to err");
		logger.severe("thrown", new IllegalStateException("x"));
		new ZoneLogger(logger, "net").severe("zoned");
		assertEquals("[hostedOutputNamesMethodClassAndZone] {" + LoggingTest.class.getName() + "} to out\n", out.toString());
		assertTrue(err.toString().startsWith("[hostedOutputNamesMethodClassAndZone] {" + LoggingTest.class.getName() + "} to err\n"));
		assertTrue(err.toString().contains("[hostedOutputNamesMethodClassAndZone] {" + LoggingTest.class.getName() + "} thrown"));
		assertTrue(err.toString().endsWith("{net} zoned\n"));
	}

	@Test
	void deviceOutputMapsLevelsToPmLogPriorities() {
		// On the device path every level goes to standard error with a priority: finest 7, fine
		// and info 6, warning 4, severe 0.
		ConfigRoot.setHosted(false);
		ServiceLogger logger = new ServiceLogger("device");
		logger.setLevel(Level.ALL);
		logger.finest("a");
		logger.fine("b");
		logger.info("c");
		logger.warning("d");
		logger.severe("e");
		assertEquals("<7>device: a\n<6>device: b\n<6>device: c\n<4>device: d\n<0>device: e\n", err.toString());
		assertEquals("", out.toString());
	}

	@Test
	void memoryHandlerHoldsRecordsUntilPushLevel() {
		// Info records reach Recorder at once but are held back from standard out. The WARNING on
		// buffered then pushes all three held lines, other's o1 included, each prefixed by a
		// bracketed number, while b3 itself appears on standard error.
		ServiceLogger other = new ServiceLogger("other");
		ServiceLogger buffered = new ServiceLogger("buffered");
		other.info("o1");
		buffered.info("b1");
		buffered.info("b2");
		assertEquals("", out.toString());
		assertEquals(List.of("o1", "b1", "b2"), Recorder.messages);
		buffered.warning("b3");
		assertTrue(out.toString().matches("\\[\\d+\\] o1\n\\[\\d+\\] b1\n\\[\\d+\\] b2\n"), out.toString());
		assertTrue(err.toString().endsWith("b3\n"));
	}

	@Test
	void memoryHandlersCanBeCreatedWhileOnePushes() throws Exception {
		// Races 5000 handler creations on a second thread against 5000 publishes on this one. With
		// a buffer size of one and push level SEVERE, each SEVERE record is pushed to target at
		// once, so the counts show no record was lost, and the join returning shows neither side
		// got stuck.
		Recorder target = new Recorder();
		PmMemoryHandler pushing = PmMemoryHandler.createMemoryHandler(target, 1, Level.SEVERE);
		List<PmMemoryHandler> created = new ArrayList<PmMemoryHandler>();
		Thread creator = new Thread(() -> {
			for (int i = 0; i < 5000; i++) {
				created.add(PmMemoryHandler.createMemoryHandler(target, 1, Level.SEVERE));
			}
		});
		creator.start();
		for (int i = 0; i < 5000; i++) {
			pushing.publish(new LogRecord(Level.SEVERE, "s"));
		}
		creator.join();
		assertEquals(5000, Recorder.messages.size());
		assertEquals(5000, created.size());
	}
}
