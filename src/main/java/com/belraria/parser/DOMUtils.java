/*
 * Static helpers for the Element tree that the native parser returns. Children are walked through
 * firstChild and next links, and a node named "text" carries its text in cdata. Lookups search
 * that tree depth first. The two writers turn a subtree into XML markup, one into a String and one
 * onto a stream, using the same tag rules. parseFromStream hands its input to one DOMParser that
 * all callers share.
 */
package com.belraria.parser;

import com.belraria.oasis.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class DOMUtils {

	    public static final int PARSE_CHUNKSIZE = 4096;
	    
	    /**
	     * Shared by every parseFromStream call; its parse logs and returns null instead of
	     * throwing when the native library is missing or the native call fails.
	     */
	    private static DOMParser domParser = new DOMParser();
	    
	    /**
	     * getNodeType returns this for elements named "text" and -1 for every other element.
	     */
	    private static final int ELEMENT_TEXT = 1;
	    
	    private DOMUtils() {
	    }
	    
	    public static ArrayList<Element> getElementsByTagName(Element root, String tagName) {
	    	ArrayList<Element> nodes = new ArrayList<Element>();
	        return getElementsByTagName(root, tagName, nodes);
	    }
	    
	    /**
	     * Pre-order walk: a node is added before its descendants, so matches come back in document
	     * order, and the root itself counts when its name matches; e.g. <a><b/><c><b/></c></a>
	     * searched for "b" yields the outer b first.
	     */
	    protected static ArrayList<Element> getElementsByTagName(Element root, String tagName, ArrayList<Element> matches) {
	    	if (root.name.equals(tagName)) {
	    		matches.add(root);
	    	}
	    	
		    for (Element curChild = root.firstChild; curChild != null; curChild = curChild.next) {
		    	getElementsByTagName(curChild, tagName, matches);
		    }
	    	
	    	return matches;
	    }
	    
	    public static boolean hasChildNodes(Element e) {
	    	return e.firstChild != null;
	    }
	    
	    public static Element getFirstChild(Element e) {
	    	return e.firstChild;
	    }
	    
	    public static int getNodeType(Element e) {
	    	if (e.name.equals("text")) {
	    		return ELEMENT_TEXT;
	    	}
	    	else {
	    		return -1;
	    	}
	    }
	    
	    /**
	     * A text node gives its own cdata; otherwise only the first child is checked, so an
	     * element whose first child is another element gives null even if a later child is text.
	     */
	    public static String getTextContent(Element e) {
	    	if (getNodeType(e) == ELEMENT_TEXT) {
	    		return e.cdata;
	    	}
	    	else if (e.firstChild == null) {
	    		return null;
	    	}
	    	else if (getNodeType(e.firstChild) == ELEMENT_TEXT) {
	    		return e.firstChild.cdata;
	    	}
	    	
	    	return null;
	    }
	   	    
	    /**
	     * Given a dom element, in a tree of elements, containing data, find an element representing
	     * the singleton type (possibly null) and return the data String from that node.
	     * @param element the DOM element to search
	     * @param type the type to look for and retrieve data
	     * @return the data String, or null if the data is null or node is not found.
	     */
		public static String getSingletonCData(Element element, String type) {
			String val = null;
			// Only the first pre-order match is read; null results when nothing matches or that
			// match's first child is not a text node.
			ArrayList<Element> list = DOMUtils.getElementsByTagName(element, type);
			if (list.size() > 0) {
				Element n = list.get(0);
				if (DOMUtils.hasChildNodes(n)) {
					Element child = DOMUtils.getFirstChild(n);
					if (DOMUtils.getNodeType(child) == ELEMENT_TEXT) {
						val = child.cdata;
						Debug.println(type + "=" + val);
					}
				}
			}
			return val;
		}
		
	    public static Element parseFromStream(InputStream stream, String docType) throws ParseException, IOException {
	        return domParser.parse(stream);
	    }
	    
	    /**
		 * Writes XML String from the tree of elements given
		 * @param root
		 * @return
		 */
		public static String writeTreeToXml(Element root) {
			return writeTreeToXml(root, "");
		}
		
	    /**
	     * Recursive: each child call receives the markup built so far and returns it extended, so
	     * the root's call returns the whole subtree; a null output counts as empty, and a null
	     * root gives null.
	     */
	    public static String writeTreeToXml(Element root, String output) {
	    	String out = output != null ? output : "";
	    	if(null != root) {
	    		
				Element cur = root;
				// Text and unnamed nodes get no tags, only their attributes, cdata and children.
				boolean printName = cur.name != null && !cur.name.equals("text");
				/*
				 * Print beginning tag
				 */
				if (printName) {
					out += "<";
					
					if (cur.prefix != null) {
						out += cur.prefix + ":";
					}
					if (cur.name != null) {
						out += cur.name;
					}
				}
				
				Attribute p = null;
				/*
				 * Print attributes
				 */
				for (p = cur.attribute; p != null; p = p.next) {
					
					if (p != null) {
						if (p.prefix != null) {
							// A prefixed attribute is written as " prefix:name"; the colon is left
							// out when name is null.
							out += " " + p.prefix;
							if (p.name != null)
								out += ":";
						} else {
							out += " ";
						}
						
						if (p.name != null) {
							out += p.name;
						}
						if (p.value != null) {
							out += "=\"" + p.value + "\"";
						}
						
					}
				}
				
				/*
				 * Print end tag
				 */
				if (printName && (cur.cdata != null || root.firstChild != null)) {
					out += ">";
				} else if (printName){
					// A named node with no cdata and no children closes itself and returns here,
					// e.g. name "a" with attribute x="1" gives <a x="1"/>.
					out += "/>";
					return out;
				}
				
				if (cur.cdata != null) {
					out += cur.cdata;
				}
				
				for (Element curChild = root.firstChild; curChild != null; curChild = curChild.next) {
					out = writeTreeToXml(curChild, out);
				}
				
				if (printName && (cur.cdata != null || root.firstChild != null)) {
					out += "</";
					if (cur.prefix != null) {
						out += cur.prefix + ":";
					}
					if (cur.name != null) {
						out += cur.name + ">";
					}
				}
	    	}
	    	else {
	    		return null;
	    	}
		    
		    return out;
	    }
	    
	    /**
	     * Same output rules as writeTreeToXml, written to os through String.getBytes() in the
	     * platform default charset; the same stream is returned.
	     */
	    public static OutputStream printTreeToXml(Element root, OutputStream os) throws IOException {
	    	Element cur = root;
			boolean printName = cur.name != null && !cur.name.equals("text");
			/*
			 * Print beginning tag
			 */
			if (printName) {
				os.write("<".getBytes());
				
				if (cur.prefix != null) {
					os.write((cur.prefix + ":").getBytes());
				}
				if (cur.name != null) {
					os.write(cur.name.getBytes());
				}
			}
			
			Attribute p = null;
			/*
			 * Print attributes
			 */
			for (p = cur.attribute; p != null; p = p.next) {
				
				if (p != null) {
					if (p.prefix != null) {
						os.write((" " + p.prefix).getBytes());
						if (p.name != null)
							os.write(":".getBytes());
					} else {
						os.write(" ".getBytes());
					}
					
					if (p.name != null) {
						os.write(p.name.getBytes());
					}
					if (p.value != null) {
						os.write(("=\"" + p.value + "\"").getBytes());
					}
					
				}
			}
			
			/*
			 * Print end tag
			 */
			if (printName && (cur.cdata != null || root.firstChild != null)) {
				os.write(">".getBytes());
			} else if (printName){
				os.write("/>".getBytes());
				return os;
			}
			
			if (cur.cdata != null) {
				os.write(cur.cdata.getBytes());
			}
			
			for (Element curChild = root.firstChild; curChild != null; curChild = curChild.next) {
				printTreeToXml(curChild, os);
			}
			
			if (printName && (cur.cdata != null || root.firstChild != null)) {
				os.write("</".getBytes());
				if (cur.prefix != null) {
					os.write((cur.prefix + ":").getBytes());
				}
				if (cur.name != null) {
					os.write((cur.name + ">").getBytes());
				}
			}
		    
		    return os;
	    }
	    
	    public static Element newEmptyDocument() {
	    	Element root = new Element();
	    	root.name = "xml";
	    	return root;
	    }
	    
	    public static Element createElement(String name) {
	        Element e = new Element();
	        e.name = name;
	        return e;
	    }
	    
	    public static String getAttribute(Element e, String attribute) {
	    	// First match wins; Element.setAttribute puts new attributes at the head, so a name
	    	// set twice returns its latest value.
	    	for (Attribute a = e.attribute; a != null; a = a.next) {
	    		if (a.name.equals(attribute)) {
	    			return a.value;
	    		}
	    	}
	    	
	    	return null;
	    }
	    	    
	    public static ArrayList<Element> getChildNodes(Element e) {
	    	// Copies the sibling chain into a new list, so changing the list leaves the tree as it
	    	// is.
	    	Element child = e.firstChild;
	    	ArrayList<Element> children = new ArrayList<Element>();
	    	
	    	while (child != null) {
	    		children.add(child);
	    		child = child.next;
	    	}
	    	
	    	return children;
	    }
	}
