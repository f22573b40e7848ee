/*
 * Checks PerfLogger, OfficialResults and PerfTimers by reading back the files they write. A
 * configuration read once routes the PerfLogger logger to a PerfFileHandler writing perf.txt in a
 * JUnit temporary folder, with parent handlers off. Each test deletes that file first so lines
 * from earlier tests do not mix in. PerfTimers does not use that file: its display writes
 * PerfTimer.log in the working directory, which the test removes before and after.
 */
package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfTest {

	@TempDir
	static Path dir;
	static Path perfFile;

	@BeforeAll
	static void configure() throws Exception {
		perfFile = dir.resolve("perf.txt");
		String props = "com.belraria.oasis.util.PerfLogger.handlers=com.belraria.oasis.util.PerfFileHandler\n"
			+ "com.belraria.oasis.util.PerfLogger.useParentHandlers=false\n"
			+ "com.belraria.oasis.util.PerfFileHandler.filename=" + perfFile + "\n";
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes()));
	}

	@BeforeEach
	void clear() throws Exception {
		Files.deleteIfExists(perfFile);
	}

	@Test
	void perfLoggerWritesStartMilestonesAndStop() throws Exception {
		// start names a run, each milestone logs the time since start or since the previous
		// milestone, and stop logs the last interval plus the total, which it also returns. A run
		// with no milestones logs only its completion time.
		PerfLogger p = new PerfLogger();
		p.start("load");
		p.milestone("parsed");
		p.milestone("built");
		long total = p.stop();
		p.start("quick");
		p.stop();
		// A logger obtained with getLogger and never started names its lines after the logger. Six
		// lines come out, but the line between quick and the named stop is not checked.
		PerfLogger named = PerfLogger.getLogger("com.belraria.oasis.util.PerfLogger.named");
		named.milestone("half");
		named.stop();
		List<String> lines = Files.readAllLines(perfFile);
		assertEquals(6, lines.size());
		assertTrue(lines.get(0).matches("load reached milestone parsed \\(\\d+ms since start\\)"));
		assertTrue(lines.get(1).matches("load reached milestone built \\(\\d+ms since milestone parsed\\)"));
		assertTrue(lines.get(2).matches("load \\(\\d+ms since milestone built, completed in " + total + "ms\\)"));
		assertTrue(lines.get(3).matches("quick \\(completed in \\d+ms\\)"));
		assertTrue(lines.get(5).matches("com.belraria.oasis.util.PerfLogger.named \\(\\d+ms since milestone half, completed in \\d+ms\\)"), lines.get(5));
	}

	@Test
	void officialResultsLogOneJsonArray() throws Exception {
		// The samples 1, 2, 3 and 6 give a mean of 12 / 4 = 3 and a standard deviation of sqrt((4
		// + 1 + 0 + 9) / 4) = sqrt(3.5), which divides by the sample count. By type, FIRST gives
		// 1, LAST 6, MAX 6 and MIN 1.
		double[] samples = { 1, 2, 3, 6 };
		OfficialResults results = new OfficialResults().timeResults("one", 5.0, "fast")
			.timeResults("avg", samples, OfficialResults.Type.AVERAGE, null)
			.timeResults(null, samples, OfficialResults.Type.FIRST, null)
			.timeResults(null, samples, OfficialResults.Type.LAST, null)
			.timeResults(null, samples, OfficialResults.Type.MAX, null)
			.timeResults(null, samples, OfficialResults.Type.MIN, null)
			.timeResults("zeros", new double[] { 0, 0 }, OfficialResults.Type.MAX, null)
			.timeResults("none", new double[0], OfficialResults.Type.AVERAGE, null);
		// log writes every result as one JSON array on the first line of perf.txt. The
		// single-value entry has no data field, all zeros still give a value and max of 0, and an
		// empty sample array gives an entry with no value.
		results.log();
		JSONArray a = new JSONArray(Files.readAllLines(perfFile).get(0));
		JSONObject one = a.getJSONObject(0);
		assertEquals("one", one.getString("TestID"));
		assertEquals(5.0, one.getDouble("value"));
		assertEquals("fast", one.getString("goal"));
		assertFalse(one.has("data"));
		JSONObject avg = a.getJSONObject(1);
		assertEquals(3.0, avg.getDouble("value"));
		assertEquals("average", avg.getString("valuetype"));
		assertEquals(Math.sqrt(3.5), avg.getDouble("stddev"), 1e-9);
		assertEquals(1.0, avg.getDouble("min"));
		assertEquals(6.0, avg.getDouble("max"));
		assertEquals(4, avg.getInt("samples"));
		assertEquals("[1,2,3,6]", avg.getJSONArray("data").toString().replace(".0", ""));
		double[] byType = { 1, 6, 6, 1 };
		for (int i = 0; i < byType.length; i++) {
			assertEquals(byType[i], a.getJSONObject(2 + i).getDouble("value"));
		}
		JSONObject zeros = a.getJSONObject(6);
		assertEquals(0.0, zeros.getDouble("value"));
		assertEquals(0.0, zeros.getDouble("max"));
		assertFalse(a.getJSONObject(7).has("value"));
	}

	@Test
	void perfTimersDisplayWritesSummaryToLog() throws Exception {
		Path log = Path.of("PerfTimer.log");
		Files.deleteIfExists(log);
		// Two start and stop pairs count as two runs, so the summary shows the name, the count in
		// parentheses, and the total divided by that count.
		PerfTimers.PerfTimer timer = new PerfTimers.PerfTimer("parse");
		timer.start();
		timer.stop();
		timer.start();
		timer.stop();
		PerfTimers timers = new PerfTimers(timer);
		// The highlighter opens the first line that display writes.
		timers.setHighlighter("==");
		try {
			timers.display();
			List<String> lines = Files.readAllLines(log);
			assertEquals("== 1", lines.get(0));
			assertTrue(lines.get(1).matches("parse  \\(2\\): \\d+ / 2 = [\\d.]+"), lines.get(1));
		} finally {
			Files.deleteIfExists(log);
		}
	}
}
