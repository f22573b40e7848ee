/*
 * No-op implementation of every SAXHandler callback, so a subclass overrides only the events it
 * needs and ignores the rest.
 */
package com.belraria.parser;

/**
 * The default sax handler.
 */
public class DefaultSAXHandler implements SAXHandler {
    /**
     * constructor.
     */
    public DefaultSAXHandler() {
      
    }
    
    /**
     * The attribute array is ignored here, as are the arguments of every other callback.
     */
    public void startElement(String name, Attribute[] attributes) {
    }
 
    public void endElement(String name) {
    }

    public void characters(char[] ch, int start, int length) {
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void processingInstruction(String target, String data) {
    }

    public void skippedEntity(String name) {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }
} // DefaultSAXHandler
