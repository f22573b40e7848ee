package com.belraria.parser;

/**
 * The parse exception class.
 */
public class ParseException extends Exception {
    /** 
     * Generated serialVersionUID 
     */
    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 when the one-argument constructor is used.
     */
    int            line;
    String fileName = null;

    /**
     * The constructor.
     *
     * @param what the exception message.
     */
    public ParseException(final String what) {
        super(what);
    }
	/**
	 * The constructor.
	 * 
	 * @param what
	 *            the exception message.
	 * @param line
	 *            the line of the parse exception.
	 */
	public ParseException(String what, int line) {
		super(what);
		this.line = line;
	}

	/**
     * Set the filename (URL) associated with the parse error.
     * Only the first file name set is kept.
     */
    public void setFileName(String fileName) {
        // Later calls are ignored once a name is set.
        if (this.fileName == null) {
            this.fileName = fileName;
        }
    }

    /** 
     * Return the line number where the error occurred.
     */
    public int line() {
        return line;
    }

    /** 
     * Return the exception information.
     */
    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.getMessage());
        sb.append(" in ");
        
        if (fileName != null)
            sb.append(fileName);
        else
            sb.append("<unknown file>");
        
        sb.append(":");
        sb.append(line);
        
        return sb.toString();
    }
}
