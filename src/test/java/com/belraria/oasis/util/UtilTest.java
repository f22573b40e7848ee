/*
 * Checks the round trip of PropertiesReader's load and save, and the SqlUtils helpers that
 * recognise SQLite corruption messages and turn corruption reports into JSON.
 */
package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@Test
	void propertiesRoundTrip(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.txt");
		// Of three lines, the middle has no = and is skipped, leaving two properties. Spaces
		// around keys and values are trimmed, and only the first = splits, so the url keeps its
		// second =.
		Files.writeString(in, "name = Oasis\nno separator\n url=http://x/?a=b \n");
		Properties p = PropertiesReader.LoadProperties(in.toString());
		assertEquals(2, p.size());
		assertEquals("Oasis", p.getProperty("name"));
		assertEquals("http://x/?a=b", p.getProperty("url"));
		String out = dir.resolve("out.txt").toString();
		PropertiesReader.SaveProperties(out, p);
		// Saving and loading back must give an equal set of properties.
		assertEquals(p, PropertiesReader.LoadProperties(out));
	}

	@Test
	void sqlUtilsRecognisesCorruptionAndWritesMessages() {
		assertTrue(SqlUtils.isDatabaseCorruptException("database disk image is malformed"));
		assertTrue(SqlUtils.isDatabaseCorruptException("java.sql.SQLException: file is encrypted or is not a database"));
		assertTrue(SqlUtils.isDatabaseCorruptException("malformed database schema (t)"));
		// An ordinary SQL error such as a missing table does not count as corruption, even with
		// the SQLException prefix.
		assertFalse(SqlUtils.isDatabaseCorruptException("java.sql.SQLException: no such table: t"));
		SqlUtils.DatabaseCorruptionMsg db = new SqlUtils.DatabaseCorruptionMsg();
		db.deletedDB = true;
		db.message = "malformed";
		db.dBPath = "/data/a.db";
		JSONObject json = new JSONObject(db.toJSONString());
		assertTrue(json.getBoolean("deletedDB"));
		assertEquals("malformed", json.getString("message"));
		assertEquals("/data/a.db", json.getString("dBPath"));
		SqlUtils.FileSystemCorruptionMsg fs = new SqlUtils.FileSystemCorruptionMsg();
		fs.fsckError = true;
		// With only fsckError set, the message serialises to a one-key object.
		assertEquals("{\"fsckError\":true}", fs.toJSONString());
	}
}
