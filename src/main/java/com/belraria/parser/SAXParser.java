package com.belraria.parser;

import java.io.InputStream;

/**
 * The sax parser class.
 */
public final class SAXParser {

    /** Holds our callback implementation object. */
    private SAXHandler saxCallbackModel = null;
    /**
     * Static, so all instances share it; set only after a successful load, so a failed load is
     * retried on every parse call.
     */
    private static boolean initialized = false;
    /**
     * Constructor.
     */
    public SAXParser() {
    }
    
    /**
     * Does the native parsing.
     */
    private native void parseNative(InputStream xml, Object[] tags)
        throws ParseException;

    /**
     * The parser calls this function to report that it has encountered
     * an XML element.
     * @param name The name of the element.
     * @param attributes An array of name value / pairs.
     */
    public void startElement(String name, Attribute[] attributes) {
        // The native parser calls these methods, and each forwards to the handler, so
        // setSAXHandler must be called before parsing or they throw NullPointerException.
        saxCallbackModel.startElement(name, attributes);
    }
    
   /**
    * Called at the end of a tag
    *
    * @param name The name of the tag that ended
    */
    public void endElement(String name) {
        saxCallbackModel.endElement(name);
    }

    /**
     * The parser reached a chunk of CDATA within the document. It 
     * reports this data in this form: 
     *
     * @param ch The character array containing the CDATA for this event.
     * @param start Start of CDATA in array.
     * @param length Length of CDATA in array.
     */
    public void characters(char[] ch, int start, int length) {
        saxCallbackModel.characters(ch, start, length);
    }

   /**
    * Called at the start of the document
    */
   public void startDocument() {
       saxCallbackModel.startDocument();
   }
  
   /**
    * Called at the end of the document
    */
   public void endDocument() {
       saxCallbackModel.endDocument();
   }
  
   public void endPrefixMapping(String prefix) {
       saxCallbackModel.endPrefixMapping(prefix);
   }
  
   public void processingInstruction(String target, String data) {
       saxCallbackModel.processingInstruction(target, data);
   }
  
   public void skippedEntity(String name) {
       saxCallbackModel.skippedEntity(name);
   }
   
   public void startPrefixMapping(String prefix, String uri) {
       saxCallbackModel.startPrefixMapping(prefix, uri);
   }
   
 
   /**
     * Parse from given input stream.
     *
     * @param xml
     * The InputStream.
     * @throws
     * ParseException 
     * The ParseException.
     */
   public void parse(InputStream xml) throws ParseException {
       // Class lock because initialized is shared by all instances.
       synchronized (SAXParser.class) {
           if (!initialized) {
               try {
                   System.loadLibrary("saxparse");
                   initialized = true;
               } catch (UnsatisfiedLinkError e) {
                   // native library not available
               }
           }
       }
		if(xml == null) {
			throw new NullPointerException
			("SAXParser.parse() called with null input stream!");
		}
       // A null filter reports all elements. If the library did not load, this call throws
       // UnsatisfiedLinkError.
       parseNative(xml, null);
   }
  
   /**
     * Parse from given input stream and use the filter.
     *
     * @param xml
     * The InputStream.
     * @param tags
     * The tag names.
     * @throws
     * ParseException 
     * The ParseException.
     */
   public void parse(InputStream xml, String[] tags) throws ParseException {
       synchronized (SAXParser.class) {
           if (!initialized) {
               try {
                   System.loadLibrary("saxparse");
                   initialized = true;
               } catch (UnsatisfiedLinkError e) {
                   // native library not available
               }
           }
       }
 
       // xml is passed to native code without a null check here.
       parseNative(xml, tags);
   }
    /**
     * set SAXHandler.
     *
     * @param h
     * The SAXHandler.
     */
    public void setSAXHandler(SAXHandler h) {
	   // Replaces any earlier handler for all later callbacks.
	   this.saxCallbackModel = h;
    }

} // SAXParser
