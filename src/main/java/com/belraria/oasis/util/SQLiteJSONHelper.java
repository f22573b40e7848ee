/*
 * Links JDBC queries to native code that renders SQLite query results as JSON strings. The static
 * initializer loads the sqlitejdbc and OasisUtilJni libraries and calls Init once when the class
 * loads, so the native methods can be used once the class is initialized. Native code reports
 * failures by calling back into throwSQL or throwOOM.
 */
package com.belraria.oasis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SQLiteJSONHelper
{
    /**
     * Holds the id and JSON arrays that are handed to the native query method; the no-argument
     * constructor leaves both arrays null.
     */
    public static class RecordCache
    {
        long[] id;
        String[] JSON;
        public RecordCache() { id = null; JSON=null; }
        public RecordCache(long[] id, String[] JSON) { this.id = id; this.JSON = JSON; }
        public long[] getIds() { return id; }
        public String[] getJSON() { return JSON; }
    }

    public static class SortKeyRecordCache
    {
        String[] sortKey;
        public SortKeyRecordCache() { sortKey = null; }
        public SortKeyRecordCache(String[] sortKey) { this.sortKey = sortKey; }
        public String[] getSortKeys() { return sortKey; }
    }

    public static native String SQLQueryToJSONString(Connection conn, PreparedStatement recordStatement, PreparedStatement countStatement, long subscriberId, int offset, int limit, RecordCache recordCache) throws SQLException;
    public static native String SQLQueryToJSONStringSortKey(Connection conn, PreparedStatement recordStatement, long subscriberId, int offset, int limit, SortKeyRecordCache sortKeyCache, boolean noJsonBuild) throws SQLException;
    /**
     * Prepares a statement only for each non-null query string and passes null for the other, then
     * closes whatever it prepared in the finally block, so the statements last only for the single
     * native call.
     */
    public static String SQLQueryToJSONString(Connection conn, String recordQuery, String countQuery, long subscriberId, int offset, int limit, RecordCache recordCache) throws SQLException
    {
        PreparedStatement rq = null;
        PreparedStatement cq = null;
        try
        {
            if( recordQuery != null )
                rq = conn.prepareStatement(recordQuery);
            if( countQuery != null )
                cq = conn.prepareStatement(countQuery);

            return SQLQueryToJSONString(conn, rq, cq, subscriberId, offset, limit, recordCache);
        }
        finally
        {
            if( rq != null )
                rq.close();
            if( cq != null )
                cq.close();
        }
    }
    public static native void Init();
    
    // helper methods which get called from C code to throw specific java exceptions
    public static void throwSQL(String errmsg) throws SQLException
    {
        // Called from native code to raise a checked SQLException through JNI.
        throw new SQLException(errmsg);
    }
    public static void throwOOM(String errmsg)
    {
        throw new OutOfMemoryError(errmsg);
    }
    
    // start the load of our native libs
    static
    {
        System.loadLibrary("sqlitejdbc");
        System.loadLibrary("OasisUtilJni");
        Init();
    }
}
