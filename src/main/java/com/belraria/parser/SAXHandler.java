package com.belraria.parser;

/**
 * SAXHandler interface.
 */
public interface SAXHandler {

	/**
	 * Called at each opening tag with its name and attributes.
	 */
	public void startElement(String name, Attribute[] attributes);
		
	/**
	 * Called at the end of a tag
	 * 
	 * @param name The name of the tag that ended
	 */
	public void endElement(String name);

	/**
	 * The parser reached a chunk of CDATA within the document. It reports this data in this form:
	 * 
	 * @param ch The character array containing the CDATA for this event.
	 * @param start Start of CDATA in array.
	 * @param length Length of CDATA in array.
	 */
	public void characters(char[] ch, int start, int length);
	
	/**
	 * These callbacks mirror the standard SAX ContentHandler events of the same names.
	 */
	public void startDocument();
	
	public void endDocument();
	
	public void endPrefixMapping(String prefix);
	
	public void processingInstruction(String target, String data);
	
	public void skippedEntity(String name);
	
	public void startPrefixMapping(String prefix, String uri);
	
}
