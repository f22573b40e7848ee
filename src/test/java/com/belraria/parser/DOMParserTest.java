/*
 * Checks the DOM side of the parser package: DOMParser and DOMUtils on text streams, the ParseXml
 * example run in a separate JVM without its native library, and XmlHttpHelper against a local HTTP
 * server. Parsed trees are Elements linked by parent, firstChild and lastChild. Writing one back
 * drops the prolog, doctype, comments and whitespace-only text, expands entities, and writes CDATA
 * content raw. Failures give a null root rather than an exception, except in the HTTP helper,
 * which throws IOException on an error status.
 */
package com.belraria.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DOMParserTest {

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	void parseAndWriteBack() throws Exception {
		String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE root [<!ENTITY who \"world\">]>\n"
			+ "<root xmlns=\"urn:d\" xmlns:p=\"urn:p\" id=\"1\" p:kind=\"k\">\n"
			+ "  <p:item>hello &who;</p:item>\n  <!-- note -->\n  <note><![CDATA[x < y]]></note>\n  <empty/>\n</root>";
		Element root = DOMUtils.parseFromStream(stream(xml), null);
		String text = DOMUtils.writeTreeToXml(root);
		assertEquals("<root xmlns=\"urn:d\" xmlns:p=\"urn:p\" id=\"1\" p:kind=\"k\"><p:item>hello world</p:item>"
			+ "<note>x < y</note><empty/></root>", text);
		// A prolog string passed in is written unchanged in front of the tree.
		assertEquals("<?xml version=\"1.0\"?>" + text, DOMUtils.writeTreeToXml(root, "<?xml version=\"1.0\"?>"));
		assertEquals("1", DOMUtils.getAttribute(root, "id"));
		assertEquals("hello world", DOMUtils.getSingletonCData(root, "item"));
		Element note = DOMUtils.getElementsByTagName(root, "note").get(0);
		assertEquals("x < y", DOMUtils.getTextContent(note));
		// parent points back to the enclosing element, and the newline after empty does not become
		// a child, so lastChild is the empty element.
		assertEquals(root, note.parent);
		assertEquals("empty", root.lastChild.name);
	}

	@Test
	void nativeGetElementsByTagNameFindsNestedAndSiblingMatches() throws Exception {
		// The native search returns an element named xml whose children are every b in document
		// order, nested ones included. Each match keeps its subtree: id 1 still holds id 2 as its
		// first child.
		Element list = new DOMParser().getElementsByTagName(
			stream("<a><b id=\"1\"><b id=\"2\"/></b><c><b id=\"3\">t</b></c></a>"), "b");
		assertEquals("xml", list.name);
		List<Element> found = DOMUtils.getChildNodes(list);
		assertEquals(3, found.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(String.valueOf(i + 1), DOMUtils.getAttribute(found.get(i), "id"));
		}
		assertEquals("2", DOMUtils.getAttribute(found.get(0).firstChild, "id"));
		assertEquals("t", DOMUtils.getTextContent(found.get(2)));
	}

	@Test
	void malformedXmlOrStylesheetGivesNull() throws Exception {
		DOMParser parser = new DOMParser();
		// Mismatched tags, a null stream, and a stylesheet with an unknown XSL element all give
		// null.
		assertNull(parser.parse(stream("<a><b></a>")));
		assertNull(parser.parse(null));
		assertNull(parser.parse(stream("<a/>"), stream("<xsl:stylesheet version=\"1.0\" "
			+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:bogus/></xsl:stylesheet>")));
	}

	@Test
	void missingNativeLibraryWarnsAndGivesNull(@TempDir Path dir) throws Exception {
		Path xml = Files.writeString(dir.resolve("a.xml"), "<a/>");
		Process example = new ProcessBuilder(ProcessHandle.current().info().command().get(),
			"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + dir,
			"examples/ParseXml.java", xml.toString()).redirectErrorStream(true).start();
		String output = new String(example.getInputStream().readAllBytes());
		assertEquals(1, example.waitFor(), output);
		assertTrue(output.contains("WARNING: Native DOM parse not available"), output);
		assertTrue(output.endsWith("a.xml: not well-formed XML\n"), output);
	}

	@Test
	void xmlHttpHelperLoadsTypedModelFromFeed() throws Exception {
		// Port 0 lets the system choose a free port. The handler answers 200 only when the raw
		// query is q=a+b, so the helper must fill {query} with "a b" in URL form encoding, where
		// the space becomes +.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			boolean ok = "q=a+b".equals(exchange.getRequestURI().getRawQuery());
			byte[] body = ("<feed><title>News</title><total>7</total>"
				+ "<entry n=\"1\" ok=\"true\"><sub d=\"2.5\"/></entry><entry n=\"2\" ok=\"false\"/></feed>").getBytes();
			exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed?q=";
			XmlHttpHelper helper = new XmlHttpHelper();
			helper.setXML(base + "{query}");
			helper.setParam("query", "a b");
			helper.setStyleSheet("feed.xsl");
			// The helper takes its own properties from the feed's child elements and returns one
			// child helper per entry. Attribute text becomes typed values: 1 an Integer, true a
			// Boolean, 2.5 a Double. The total element does not set totalChildrenAvailable.
			List<XmlHttpHelper> children = helper.parseXmlFeed();
			assertEquals("News", helper.getProperty("title"));
			assertNull(helper.getProperty("totalChildrenAvailable"));
			assertEquals(2, children.size());
			assertEquals(1, children.get(0).getProperty("n"));
			assertEquals(true, children.get(0).getProperty("ok"));
			assertEquals(1, children.get(0).size());
			assertEquals(2.5, children.get(0).getChild(0).getProperty("d"));
			assertEquals(false, children.get(1).getProperty("ok"));
			// A URL without the expected query gets status 404, which is thrown as IOException.
			helper.setXML(base + "other");
			assertThrows(IOException.class, helper::parseXmlFeed);
		} finally {
			server.stop(0);
		}
	}
}
