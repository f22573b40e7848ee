/*
 * Checks SAXParser's event stream by recording each callback as a string. Recorder joins
 * consecutive character callbacks into one quoted entry, so the expected lists do not depend on
 * how the parser splits text. The shared document covers a doctype, default and prefixed
 * namespaces, a processing instruction, a predefined entity, CDATA and an undeclared entity.
 */
package com.belraria.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SAXParserTest {

	static class Recorder extends DefaultSAXHandler {
		final List<String> events = new ArrayList<String>();
		public void startDocument() { events.add("startDocument"); }
		public void endDocument() { events.add("endDocument"); }
		public void startPrefixMapping(String prefix, String uri) { events.add("prefix " + prefix + "=" + uri); }
		public void endPrefixMapping(String prefix) { events.add("end prefix " + prefix); }
		/**
		 * Attributes print as prefix:name=value, and an unprefixed attribute shows null as its
		 * prefix. The xmlns declarations come as prefix mappings, not attributes.
		 */
		public void startElement(String name, Attribute[] attributes) {
			StringBuilder sb = new StringBuilder("<" + name);
			for (Attribute a : attributes) {
				sb.append(' ').append(a.prefix).append(':').append(a.name).append('=').append(a.value);
			}
			events.add(sb.append('>').toString());
		}
		public void endElement(String name) { events.add("</" + name + ">"); }
		public void characters(char[] ch, int start, int length) {
			String text = new String(ch, start, length);
			// Expects at least one event to be recorded already, which startDocument provides.
			int last = events.size() - 1;
			if (events.get(last).startsWith("\"")) {
				events.set(last, events.get(last).replaceAll("\"$", "") + text + "\"");
			} else {
				events.add("\"" + text + "\"");
			}
		}
		public void processingInstruction(String target, String data) { events.add("?" + target + " " + data); }
		public void skippedEntity(String name) { events.add("&" + name); }
	}

	private static final String DOC = "<!DOCTYPE r SYSTEM \"r.dtd\"><r xmlns=\"urn:d\" xmlns:p=\"urn:p\" id=\"1\" p:k=\"v\">"
		+ "<?go now?><p:a>x &amp; y</p:a><b><![CDATA[<c>]]>&unknown;</b></r>";

	private static List<String> parse(Recorder recorder, String xml, String... tags) throws ParseException {
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(recorder);
		if (tags.length == 0) {
			parser.parse(new ByteArrayInputStream(xml.getBytes()));
		} else {
			parser.parse(new ByteArrayInputStream(xml.getBytes()), tags);
		}
		return recorder.events;
	}

	@Test
	void reportsEventsInDocumentOrder() throws Exception {
		// The doctype gives no event, &amp; becomes text, and CDATA content arrives as plain
		// characters. The undeclared entity comes as skippedEntity. Prefix mappings end after the
		// root's end tag, in the order they began.
		assertEquals(List.of("startDocument", "prefix null=urn:d", "prefix p=urn:p", "<r null:id=1 p:k=v>",
			"?go now", "<p:a>", "\"x & y\"", "</p:a>", "<b>", "\"<c>\"", "&unknown", "</b>", "</r>",
			"end prefix null", "end prefix p", "endDocument"), parse(new Recorder(), DOC));
	}

	@Test
	void tagFilterReportsOnlyNamedElements() throws Exception {
		// With a tag list, only p:a gets element and text events. Document, prefix-mapping,
		// processing-instruction and skipped-entity events still come through, while the text
		// inside b, the CDATA included, is dropped.
		assertEquals(List.of("startDocument", "prefix null=urn:d", "prefix p=urn:p", "?go now",
			"<p:a>", "\"x & y\"", "</p:a>", "&unknown", "end prefix null", "end prefix p", "endDocument"),
			parse(new Recorder(), DOC, "p:a"));
	}

	@Test
	void malformedXmlThrowsWithLineAndStopsEvents() {
		Recorder recorder = new Recorder();
		ParseException e = assertThrows(ParseException.class, () -> parse(recorder, "<r>\n<a>\n</r><x/>"));
		assertEquals(3, e.line());
		assertEquals(List.of("startDocument", "<r>", "\"\n\"", "<a>", "\"\n\""), recorder.events);
		// A null stream with a tag list throws NullPointerException rather than ParseException.
		assertThrows(NullPointerException.class, () -> new SAXParser().parse(null, new String[] { "r" }));
	}
}
