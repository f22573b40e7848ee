package com.belraria.oasis.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void javaHelpers() {
		assertEquals("Hello", StringUtils.capitalize("hello"));
		assertEquals("", StringUtils.capitalize(""));
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtils.Split("a,,b,", ','));
		assertEquals(" a b\tc", StringUtils.squeeze("   a   b\tc"));
		assertEquals("a b c", StringUtils.squeezeWhiteSpaceAndLimitTo("a \t b\n\nc", 20));
		assertEquals("one two...", StringUtils.squeezeWhiteSpaceAndLimitTo("one two three four", 6));
		assertEquals("x-y-z", StringUtils.replace("x::y::z", "::", "-"));
		assertEquals("xyz", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> StringUtils.replace("xyz", "", "-")));
	}

	@Test
	void quoteGivesJsonStringLiteral() {
		String text = "say \"hi\" \\ \b\f\n\r\t\u0001\u0000 caf\u00e9 \ud83d\ude00";
		String quoted = StringUtils.quote(text);
		assertTrue(quoted.contains("\\u0001"), quoted);
		assertEquals(text, new JSONArray("[" + quoted + "]").getString(0));
		assertEquals("\"\"", StringUtils.quote(null));
		assertEquals("\"\"", StringUtils.quote(""));
	}

	@Test
	void encryptThenDecrypt() {
		String secret = "p\u00e4ssw\u00f6rd\u0000\ud83d\ude00";
		String cipher = StringUtils.encrypt(secret, "salt");
		assertNotEquals(secret, cipher);
		assertEquals(32, Base64.getDecoder().decode(cipher).length);
		assertNotEquals(cipher, StringUtils.encrypt(secret, "salt"));
		assertEquals(secret, StringUtils.decrypt(cipher, "salt"));
		assertNotEquals(secret, StringUtils.decrypt(cipher, "other salt"));
		assertNotEquals(secret, StringUtils.decrypt(StringUtils.encrypt(secret, "salt\u0000x"), "salt"));
		assertNull(StringUtils.decrypt("not base64!", "salt"));
		assertNull(StringUtils.decrypt("QUJD", "salt"));
	}
}
