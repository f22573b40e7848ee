package com.belraria.oasis.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Implementation of JDK FileHandler for PerfLogger. Appends to a text file.
 * The file name is configured via properties file. E.g.:
 * 
 * com.belraria.oasis.util.PerfFileHandler.filename=/PerfLogfile.txt
 */
public class PerfFileHandler extends Handler {

	final static String DEFAULT_FILENAME = "perfdata.txt";
	
	/**
	 * Read once per handler instance, so later LogManager changes don't move the file. A relative
	 * name such as the default resolves against the working directory.
	 */
	String filename = obtainFilename();
	
	static String obtainFilename() {
		LogManager m = LogManager.getLogManager();
		String filename = m.getProperty("com.belraria.oasis.util.PerfFileHandler.filename");
		if (filename == null) {
			filename = DEFAULT_FILENAME;
		}
		
		Logger.global.fine("PerfFileHandler filename is " + filename);
		return filename;
	}
	
	/**
	 * Writes record.getMessage directly; this handler's formatter, level and filter are not
	 * consulted. Synchronized, so writes through one handler don't interleave.
	 */
	@Override
	public synchronized void publish(LogRecord record) {
		try {
			// Open for read/write, so we can seek and write (and not truncate)
			File theFile = new File(filename);
			RandomAccessFile raf;
		
			try {
				// Mode "rw" creates a missing file and keeps existing contents. If the retry below
				// also fails, its FileNotFoundException reaches the outer IOException handler.
				raf = new RandomAccessFile(theFile, "rw"); 
			} 
			catch (FileNotFoundException fnf) {
				// Try once more, keeping what the file holds; if it didn't
				// work now, just let the exception handle it
				raf = new RandomAccessFile(theFile, "rw");
			}

			try {
		    	// Should have opened the file. Seek to the end, then
		    	// create a Writer and write to it. 
		    	raf.seek(raf.length());
		    	// The writer shares the file descriptor, so it writes at the position the seek
		    	// left, after the existing content.
		    	FileWriter writer = new FileWriter(raf.getFD());
				writer.write(record.getMessage());
				writer.write('\n');
				writer.close();
			} finally {
				raf.close();
			}
		} 
		catch (IOException e) {
			// The name is read again from LogManager here, so it can differ from the file actually
			// tried.
			Logger.global.severe("Unable to write message to perflogger file " + 
								  obtainFilename() + ": " + record.getMessage());
		}		
	}

	// Each publish opens and closes the file itself, so there is nothing
	// to flush or close here.
	
	@Override
	public void close() {
	}
	
	@Override
	public void flush() {
	}
}
