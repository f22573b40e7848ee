package com.belraria.parser;

import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

/**
 * Loads an XML feed through an XSL stylesheet into a tree of nodes, each holding typed properties
 * and child nodes.
 */
public class XmlHttpHelper {

	protected static class Property {
		String name;

		Object value;

		public Property(String name, Object value) {
			this.name = name;
			this.value = value;
		}
	}

	private DOMParser domParser = new DOMParser();
	private String styleSheet;
	private String xml;
	private static final DebugLogger logger = new DebugLogger(
			XmlHttpHelper.class);
	/**
	 * -1 until a count is known; set from a "totalChildrenAvailable" control property or raised to
	 * the largest root child count seen.
	 */
	private int totalChildren = -1;
	protected Hashtable<String, Object> properties = new Hashtable<String, Object>();
	private List<XmlHttpHelper> children;
	private Hashtable<String, Object> params = new Hashtable<String, Object>();
	/**
	 * Compared case-insensitively in getStream; it is the only remote scheme accepted.
	 */
	private final String http = "http://";

	/**
	 * Set the XSL stylesheet URL or resource.
	 * 
	 * @param styleSheet
	 */
	public void setStyleSheet(String styleSheet) {
		this.styleSheet = styleSheet;
	}

	/**
	 * Set a parameter to be used with a parameterized query.
	 * 
	 * @param key
	 * @param value
	 */
	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	/**
	 * Set the XML url, which can have parameters in braces {}.
	 * 
	 * @param xml
	 */
	public void setXML(String xml) {
		this.xml = xml;
	}

	/**
	 * If the return value at this node is an xml object, this will
	 * return the respective child node.
	 *
	 * @param selection
	 * @return
	 */
	public XmlHttpHelper getChild(int selection) {
		// Null for indexes at or past the end. children is set only on nodes built from child
		// elements; the list from load is returned, not stored here.
		if (children != null && children.size() > selection) {
			return children.get(selection);
		}

		return null;
	}

	public int size() {
		if (children != null) {
			return (children.size());
		}

		return (0);
	}

	/**
	 * Support routine to replace text in a string formatted with these macros.
	 * 
	 * e.g. if the 'input' string is: "http://host.example/userprofile?userid={userId}" the
	 * 'macro' string is "{userId}" and the 'text' string is "someuser..." then the resulting
	 * string is:
	 * 		"http://host.example/userprofile?userid=someuser..."
	 * 
	 * @param input
	 * @param macro
	 * @param text
	 * @return
	 */
	private String expandMacroText(String input, String macro, String text) {
		// An empty macro would match at every index without advancing, so it returns the input as
		// is; a null input returns null.
		if (macro.equals("") || input == null) {
			return (input);
		}

		StringBuffer result = new StringBuffer();
		int startIdx = 0, idxOld = 0;
		
		while (macro != null && (idxOld = input.indexOf(macro, startIdx)) >= 0) {
			// store part of string up to replacement part
			result.append(input.substring(startIdx, idxOld));

			// append text to replace part of string
			result.append(text);

			// Searching resumes after the macro, so inserted text is never expanded again; e.g.
			// "a{x}b{x}" with "{x}" to "1" gives "a1b1".
			startIdx = idxOld + macro.length(); // reset the startIdx to just after the macro found
		}

		result.append(input.substring(startIdx)); // reached the end, append the remaining str

		return (result.toString());
	}

	/**
	 * Executes the stored query xml and stylesheet and returns the resulting nodes.
	 * 
	 * @return the nodes resulting from the xsl parse.
	 */
	public List<XmlHttpHelper> parseXmlFeed() throws IOException,
			ParseException {

		String xmlUrl = xml;
		if (params != null) {
			Enumeration<String> e = params.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				// Hashtable holds no null values, so toString has a receiver; values are encoded
				// as UTF-8 form data, e.g. "a b" becomes "a+b".
				String value = params.get(name).toString();
				xmlUrl = expandMacroText(xmlUrl, "{" + name + "}", URLEncoder.encode(value, "UTF-8"));
			}
		}

		InputStream xmlStream = getStream(xmlUrl);
		if (xmlStream == null) {
			throw new IOException("null input stream from URL: " + xmlUrl);
		}

		InputStream xsltStream = getStream(styleSheet);
		if (xsltStream == null) {
			// The XML stream is closed before throwing.
			xmlStream.close();
			throw new IllegalArgumentException("XSL Not found: " + styleSheet);
		}

		return (load(xmlStream, xsltStream));
	}

	protected List<XmlHttpHelper> processRoot(Element root) {
		List<XmlHttpHelper> children = loadNodes(root);
		// Only raises the count, never lowers it.
		if (children != null && children.size() > totalChildren) {
			totalChildren = children.size();
		}
		return children;
	}

	protected List<XmlHttpHelper> loadNodes(Element root) {

		ArrayList<XmlHttpHelper> children = new ArrayList<XmlHttpHelper>();
		for (Element cur = root.firstChild; cur != null; cur = cur.next) {
			if (cur.name.equals("property")) {
				Attribute a = null;
				String propertyName = null;
				String propertyType = null;
				String propertyData = null;

				// If an attribute repeats, the last one in the list wins.
				for (a = cur.attribute; a != null; a = a.next) {
					if (a != null) {
						if (a.name.equals("type")) {
							propertyType = a.value;
						} else if (a.name.equals("name")) {
							propertyName = a.value;
						}
					}
				}

				if (cur.firstChild != null) {
					// Only the first child's cdata is used; null when there are no children.
					propertyData = cur.firstChild.cdata;
				}

				if ("control".equals(propertyType)) {
					if (propertyName.equals("totalChildrenAvailable")) {
						int newNum = -1;
						try {
							// Missing or non-numeric data leaves -1, and negatives never replace
							// the count.
							newNum = Integer.parseInt(propertyData);
						} catch (NumberFormatException e) {
							// no count given: keep the one we have
						}
						if (newNum != totalChildren) { // if some sort of change
							// happened from the last xml feed
							// retrieved
							if (newNum >= 0) {
								totalChildren = newNum;
							}
						}
					}
				} else {
					// An unknown type or failed conversion gives null, which setProperty drops.
					setProperty(propertyName, valueOfProperty(propertyType,
							propertyData));
				}
			} else if (cur.name.equals("child")) {
				// Built recursively; each nested node keeps its own properties and count.
				XmlHttpHelper model = new XmlHttpHelper();
				model.children = model.loadNodes(cur);
				children.add(model);
			}
		}
		
		return (children);
	}
	
	public List<XmlHttpHelper> load(InputStream xmlStream, InputStream xsltStream)
	throws IOException, ParseException {
		if (xmlStream == null) {
			throw new IllegalArgumentException("null XML input stream");
		}

		if (xsltStream == null) {
			throw new IllegalArgumentException("XSL Not found");
		}
		Element root = domParser.parse(xmlStream, xsltStream);
		if (root != null) {
			return processRoot(root);
		}
		// Null when native parsing is unavailable or failed.
		return null;
	}

	public void setProperty(String name, Object value) {
		// Hashtable rejects null values, so a null leaves any earlier value in place.
		if (value != null) {
			properties.put(name, value);
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Returns a stream for the given href: a system class loader resource
	 * if it has no scheme, otherwise the body of an http GET.
	 * 
	 * @return
	 * @throws IOException
	 */
	protected InputStream getStream(String href) throws IOException {
		// No scheme: a system class loader resource, null if not found.
		if (href.indexOf("://") == -1) { // assume this is a local resource
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			return (loader.getResourceAsStream(href));
			
		} else if (href.substring(0, http.length()).equalsIgnoreCase(http)) { 
			URL u = new URL(href);

			HttpURLConnection conn = getURLConnection(u);
			if (conn == null) {
				throw new IOException(
						"couldn't open url connection for url: " + href);
			}

			conn.connect();

			// Any status but 200 fails, including other 2xx codes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("bad response from url: " + href);
			}

			return (conn.getInputStream());
			
		} else { // has "://" but isn't "http"
			// E.g. https or ftp hrefs are rejected.
			throw new IllegalArgumentException("bad XML feed URL: "	+ href);
		}
	}

	/**
	 * A null type or bad data throws inside the try, is logged, and returns null. "boolean" never
	 * throws: anything but "true", ignoring case, is false. "char" takes the first character.
	 */
	protected Object valueOfProperty(String type, String data) {
		Object obj = null;
		try {

			if (type.equals("string")) {
				obj = data;
			} else if (type.equals("boolean")) {
				obj = new Boolean(data);

			} else if (type.equals("byte")) {
				obj = new Byte(data);

			} else if (type.equals("char") || type.equals("character")) {
				obj = new Character(data.charAt(0));

			} else if (type.equals("short")) {
				obj = new Short(data);

			} else if (type.equals("int") || type.equals("integer")) {
				obj = new Integer(data);

			} else if (type.equals("long")) {
				obj = new Long(data);

			} else if (type.equals("float")) {
				obj = new Float(data);

			} else if (type.equals("double")) {
				obj = new Double(data);

			}

		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage());
		}

		return obj;
	}

	/**
	 * Helper function to get an HttpURLConnection to a URL.
	 * 
	 * @param u
	 * @return
	 */
	public HttpURLConnection getURLConnection(URL u) throws IOException {
		// Static setting: it applies to every HttpURLConnection created afterwards in the JVM.
		HttpURLConnection.setFollowRedirects(true);
		return HttpHelper.getConnection(u);
	}
}
