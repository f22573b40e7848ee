/*
 * Checks the SQLiteJSONHelper paging calls against an in-memory SQLite database, refilled before
 * each test with five rows: id 1 to 5, JSON {"n":id}, and sort key k plus the id. Each call
 * returns a JSON object with count, offset, subscriberId and the page's JSON rows in a list, and
 * can also fill a cache with the ids, JSON texts or sort keys of that page.
 */
package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLiteJSONHelperTest {

	private Connection conn;

	@BeforeEach
	void database() throws Exception {
		// Each test gets a fresh memory database, so rows never carry over between tests.
		conn = DriverManager.getConnection("jdbc:sqlite::memory:");
		try (Statement st = conn.createStatement()) {
			st.execute("create table r (id integer, json text, sortKey text)");
			for (int i = 1; i <= 5; i++) {
				st.execute("insert into r values (" + i + ", '{\"n\":" + i + "}', 'k" + i + "')");
			}
		}
	}

	@Test
	void pagesRecordsAsJson() throws Exception {
		SQLiteJSONHelper.RecordCache cache = new SQLiteJSONHelper.RecordCache();
		// Offset 1 with limit 2 gives ids 2 and 3. The count query "select 42" supplies the count,
		// so it comes from that query, not from the rows. Without a count query the count is all
		// five rows, and limit 0 returns every row from the offset on.
		assertEquals("{\"count\":42,\"offset\":1,\"subscriberId\":7,\"list\":[{\"n\":2},{\"n\":3}]}",
			SQLiteJSONHelper.SQLQueryToJSONString(conn, "select id, json from r order by id",
				"select 42", 7, 1, 2, cache));
		assertArrayEquals(new long[] { 2, 3 }, cache.getIds());
		assertArrayEquals(new String[] { "{\"n\":2}", "{\"n\":3}" }, cache.getJSON());
		assertEquals("{\"count\":5,\"offset\":3,\"subscriberId\":7,\"list\":[{\"n\":4},{\"n\":5}]}",
			SQLiteJSONHelper.SQLQueryToJSONString(conn, "select id, json from r order by id", null, 7, 3, 0, null));
	}

	@Test
	void pagesRecordsWithSortKeys() throws Exception {
		try (PreparedStatement st = conn.prepareStatement("select id, json, sortKey from r order by id desc")) {
			SQLiteJSONHelper.SortKeyRecordCache keys = new SQLiteJSONHelper.SortKeyRecordCache();
			// The statement orders by id descending, so offset 0 with limit 1 yields id 5 and key
			// k5. With the final argument true the call returns null but still fills the cache:
			// offset 2 with limit 2 gives k3 and k2.
			assertEquals("{\"count\":5,\"offset\":0,\"subscriberId\":1,\"list\":[{\"n\":5}]}",
				SQLiteJSONHelper.SQLQueryToJSONStringSortKey(conn, st, 1, 0, 1, keys, false));
			assertArrayEquals(new String[] { "k5" }, keys.getSortKeys());
			assertNull(SQLiteJSONHelper.SQLQueryToJSONStringSortKey(conn, st, 1, 2, 2, keys, true));
			assertArrayEquals(new String[] { "k3", "k2" }, keys.getSortKeys());
		}
	}

	@Test
	void missingTableGivesSqlException() {
		// A query on a missing table is thrown as SQLException rather than giving an empty page.
		assertThrows(SQLException.class, () -> SQLiteJSONHelper.SQLQueryToJSONString(conn,
			"select id, json from missing", null, 1, 0, 0, null));
	}
}
