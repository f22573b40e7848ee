package com.belraria.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceTest {

	private static final String EXECUTE = "palm://com.belraria.sqlite/execute";

	private static String invoke(String db, String sql, Object... params) {
		JSONObject request = new JSONObject().put("database", db).put("sql", sql).put("params", new JSONArray(params));
		return Service.InvokeMethod(EXECUTE, request.toString());
	}

	private static JSONObject execute(String db, String sql, Object... params) {
		return new JSONObject(invoke(db, sql, params));
	}

	@Test
	void startRunExecuteAndStop(@TempDir Path dir) {
		String db = dir.resolve("t.db").toString();
		assertEquals(0, Service.Start());
		assertEquals(-1, Service.Start());
		assertEquals(1, Service.Running());
		try {
			assertEquals(0, execute(db, "create table t (id integer, name text, score real)").getInt("changes"));
			JSONObject insert = execute(db, "insert into t values (?, ?, ?), (?, ?, ?)", 1, "a/b", 2.5, 2, JSONObject.NULL, 3);
			assertEquals(2, insert.getInt("changes"));
			assertEquals("{\"returnValue\":true,\"rows\":[{\"id\":1,\"name\":\"a/b\",\"score\":2.5},"
				+ "{\"id\":2,\"name\":null,\"score\":3.0}],\"changes\":0}", invoke(db, "select * from t order by id"));
			execute(db, "create table files (id integer, data blob)");
			execute(db, "insert into files values (1, x'000000e8')");
			JSONObject row = execute(db, "select id, data, 'end' as tail from files").getJSONArray("rows").getJSONObject(0);
			assertEquals("\u0000\u0000\u0000\ufffd", row.getString("data"));
			assertEquals("end", row.getString("tail"));
		} finally {
			assertEquals(0, Service.Stop());
		}
		assertEquals(-1, Service.Stop());
		assertEquals(0, Service.Running());
	}

	@Test
	void errorAnswers(@TempDir Path dir) {
		String db = dir.resolve("e.db").toString();
		assertEquals("service is not running", execute(db, "select 1").getString("errorText"));
		Service.Start();
		try {
			String[][] cases = {
				{ "palm://com.belraria.sqlite/drop", "{}", "unknown method" },
				{ EXECUTE, "[1]", "params are not a JSON object" },
				{ EXECUTE, "{\"database\":\"" + db + "\"}", "params need \"database\" and \"sql\"" },
				{ EXECUTE, "{\"database\":\"" + db + "\",\"sql\":\"selec 1\"}", "near \"selec\": syntax error" },
			};
			for (String[] c : cases) {
				JSONObject answer = new JSONObject(Service.InvokeMethod(c[0], c[1]));
				assertFalse(answer.getBoolean("returnValue"));
				assertEquals(c[2], answer.getString("errorText"));
			}
		} finally {
			Service.Stop();
		}
	}
}
