/*
 * Reads and writes simple key=value text files in UTF-8 as Properties, without the escaping and
 * comment rules of Properties.load and store.
 */
package com.belraria.oasis.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;

public class PropertiesReader
{
    public static Properties LoadProperties(String filename) throws IOException
    {
        Properties p = new Properties();
        int ix;
        BufferedReader rdr = new BufferedReader(new InputStreamReader( new FileInputStream(filename), "UTF8"));
        try
        {
            while( true )
            {
                String l = rdr.readLine();
                if( l == null ) break;
                // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; lines without
                // '=' are skipped, both sides are trimmed, and a later duplicate key replaces the
                // earlier one.
                ix = l.indexOf('=');
                if( ix < 0 ) continue;
                String left = l.substring(0,ix).trim();
                String right = l.substring(ix+1).trim();
                p.put(left,right);
            }
        }
        finally
        {
            rdr.close();
        }
        return p;
    }
    public static void SaveProperties(String filename, Properties p) throws IOException
    {
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(filename), "UTF8"));
        try
        {
            // Entries are written in the enumeration order of the Properties table, not in file
            // order, and any key or value that is not a String raises ClassCastException.
            for( final Enumeration<Object> e = p.keys(); e.hasMoreElements(); )
            {
                final String key = (String)e.nextElement();
                String value = (String)p.get(key);
                wr.write(key + "=" + value);
                wr.newLine();
            }
            wr.flush();
        }
        finally
        {
            wr.close();
        }
    }

    /**
     * Loads a fixed data file, lists it to standard output and writes it back out to a second file
     * in the same directory.
     */
    public static void main(String[] args)
    {
        try
        {
            Properties p = LoadProperties("/mnt/app/usr/OasisData/Oasis.dat.txt");
            p.list(System.out);
            SaveProperties("/mnt/app/usr/OasisData/Oasis.new.txt", p);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
