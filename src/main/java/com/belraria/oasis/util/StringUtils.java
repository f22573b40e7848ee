package com.belraria.oasis.util;

import java.util.Vector;

/**
 * The native library loads when the class initializes, so if it is absent, the pure-Java helpers
 * fail too.
 */
public class StringUtils {
	static {
		System.loadLibrary("OasisUtilJni");
	}

	public static native String quote(String s);
	public static native String encrypt(String value, String salt);
	public static native String decrypt(String value, String salt);
	
	/**
	 * Null and empty strings are returned unchanged. Only the first char is title-cased, so
	 * "hello" becomes "Hello".
	 */
	public static String capitalize(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return str;
		}
		return new StringBuffer(strLen).append(Character
				.toTitleCase(str.charAt(0))).append(str.substring(1)).toString();
	}

	/**
	 * Split the specified <code>String</code> into its constituent parts (as delimited by the <code>delim</code>
	 * <code>char</code>).
	 *
	 * @param string the <code>String</code> to split.
	 * @param delim the <code>char</code> used to split the string.
	 *
	 * @return an array of <code>String</code>s.
	 */
	public static String[] Split(String string, char delim) {
		Vector<String> vector = new Vector<String>();

		// could put in optimization: get length, count # of chars,
		//    if zero, return same string

		int start = 0;
		// Every delimiter ends a piece, and the tail after the last one is always added. So
		// "a,,b," becomes ["a","","b",""] and "" becomes [""].
		for (int i; (i = string.indexOf(delim, start)) >= 0; start = i + 1) {
			vector.addElement(string.substring(start, i));
		}

		vector.addElement(string.substring(start));

		String[] result = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			result[i] = vector.elementAt(i);
		}

		return result;
	}

	/**
	 * Collapse multiple consecutive spaces (different from whitespace) into a single space.
	 *
	 * @param text the input text
	 *
	 * @return the text with whitespace reduced.
	 */
	public static String squeeze(String text) {

		StringBuffer buffer = new StringBuffer(text.length());
		char[] chars = text.toCharArray();
		int size = chars.length;

		char lastChar = ' ';
		char ch = ' ';
		for (int i = 0; i < size; ++i) {
			ch = chars[i];
			// A space is dropped only when the last kept char was a space. The i == 0 test keeps a
			// leading space, which the initial lastChar would otherwise suppress.
			if ((ch != ' ') || (ch != lastChar) || (i == 0)) {
				buffer.append(ch);
				lastChar = ch;
			}
		}

		return buffer.toString();
	}

	/**
	 * Reduces all sequences of whitespace to a single space and cuts the text off with "..."
	 * once it runs past the limit.
	 *
	 * @param text the input text
	 * @param limit the index after which the text is cut off
	 *
	 * @return the text with whitespace reduced, possibly truncated with "..." appended.
	 */
	public static String squeezeWhiteSpaceAndLimitTo(String text, int limit) {
		StringBuffer buffer = new StringBuffer(text.length());
		char[] chars = text.toCharArray();
		int size = chars.length;

		char ch = ' ';
		boolean white = false;
		for (int i = 0; i < size; ++i) {
			ch = chars[i];
			if ((ch == ' ') || (ch == '\r') || (ch == '\t') || (ch == '\n')) {
				// Past the limit, the text is cut at the next whitespace. With limit 10,
				// whitespace at index 11 ends the output with "...".
				if (i > limit) {
					buffer.append("...");
					break;
				} else if (white) {
					continue;
				} else {
					white = true;
					ch = ' ';
				}
			} else {
				white = false;
			}

			// Without whitespace, this hard stop applies: with limit 10, indexes 0 through 16 are
			// kept before the "...".
			if (i > (limit + 6)) {
				buffer.append("...");
				break;
			}
			buffer.append(ch);
			}

		return buffer.toString();
	}

	/**
	 * Finds all occurrances of one pattern (<code>from</code>) in the specified <code>target</code> and replaces
	 * them with the (<code>to</code>). This does not use regular expressions.
	 *
	 * @param target the target <code>String</code>.
	 * @param from the string to find in the <code>target</code>.
	 * @param to the string to replace.
	 *
	 * @return the newly modified string.
	 */
	public static String replace(String target, String from, String to) {

		int start = 0;
		int copyFrom = 0;
		int lenFrom = from.length();
		// An empty pattern returns the target unchanged, since indexOf would otherwise match
		// forever.
		if (lenFrom == 0) {
			return target;
		}
		char[] targetChars = target.toCharArray();
		StringBuffer buffer = new StringBuffer();
		while ((start = target.indexOf(from, copyFrom)) >= 0) {
			buffer.append(targetChars, copyFrom, start - copyFrom);
			buffer.append(to);
			// The scan resumes after the match, so matches never overlap: "aaa" with "aa" is
			// replaced once.
			copyFrom = start + lenFrom;
		}
		buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);

		return buffer.toString();
	}

}
