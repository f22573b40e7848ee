package com.belraria.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DOMParser class is a wrapper class around the native DOM parser
 * library.
 */
public final class DOMParser {
	
	/**
	 * initialized is set once whatever the load outcome, so a failed load is never retried;
	 * useNative records whether it succeeded.
	 */
	private static boolean initialized = false;
	private static boolean useNative = false;
	private static Logger logger = Logger
			.getLogger("com.belraria.oasis.parser.DOMParser");
	
	/**
	 * Loads the native library on the first call; without it, useNative
	 * stays false and the parse methods warn.
	 */
	private static synchronized void loadNative() {
		if (!initialized) {
			try {
				System.loadLibrary("domparse");
				useNative = true;
			} catch (UnsatisfiedLinkError e) {
				// native library not available: the caller warns
			}
			// Set even when loading fails, so later calls skip the load and useNative stays false
			// for the life of the class.
			initialized = true;
		}
	}

	/**
	 * Parse from the passed in input stream.   The xsl stream can be null,
	 * in which case no transformation will occur.
	 * @param xml
	 * @param xsl
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public Element parse(InputStream xml, InputStream xsl)
			throws ParseException, IOException {
		loadNative();

		// Stays null when native parsing is unavailable or the native call throws; the exception
		// is logged, not rethrown, so callers must check for null.
		Element el = null;
		if (useNative) {
			try {
				if (xsl != null) {
					el = nativeDomParse(xml, xsl);  // parse with xsl before doing DOM parse.
				}
				else { // don't use xsl
					el = nativeCreateDocumentFromStream(xml);  // just do DOM parse.
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "", e);
			}
		} else {
			logger.log(Level.WARNING, "Native DOM parse not available on windows");
		}
		return el;
	}
  
	/**
	 * Same as parse(xml, null): no stylesheet, null on failure.
	 */
	public Element parse(InputStream xml)
	  throws ParseException, IOException {
	loadNative();
	
	Element el = null;
	if (useNative) {
	  try {
	      el = nativeCreateDocumentFromStream(xml);
	  }
	  catch (Exception e) {
		  logger.log(Level.WARNING, "", e);
	  }
	}
	else {
	      logger.log(Level.WARNING, "Native DOM parse not available on windows");
	}
	return el;
	}
	
	/**
	 * Returns one Element from the native call, or null when native parsing is unavailable or
	 * fails.
	 */
	public Element getElementsByTagName(InputStream xml, String tagName)
	  throws ParseException, IOException {
		loadNative();

		Element el = null;
		if (useNative) {
			try {
				el = nativeGetElementsByTagName(xml, tagName);
			} catch (Exception e) {
				logger.log(Level.WARNING, "", e);
			}
		} else {
			logger.log(Level.WARNING, "Native DOM parse not available on windows");
		}
		return el;
	}
	
	/**
	 * Call the native DOM parser.
	 * @param xml
	 * @param xsl
	 * @return
	 */
	private static native Element nativeDomParse(InputStream xml,
			InputStream xsl) throws Exception;
	private static native Element nativeCreateDocumentFromStream(
			InputStream xmlStream) throws Exception;
	private static native Element nativeGetElementsByTagName(InputStream xmlStream,
			String tagName) throws Exception;

}
