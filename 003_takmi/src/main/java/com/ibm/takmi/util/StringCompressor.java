package com.ibm.takmi.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * StringCompressor compresses the specified string into GZIP format.<br><br>
 * 
 */ 
public class StringCompressor 
{
    /**
     * Used when no encoding is given; it must match the decompressor's encoding to round-trip.
     */
    public static final String DEFAULT_COMPRESSED_ENCODING = "UTF-8";

    /**
     * A size of the compressed buffer.
     */ 
    private static final int COMPRESSED_BUFFER_SIZE     = 1024 * 1024;
    private String encoding;

    /**
     * Constructs StringCompressor instance with specified encoding.
     * 
     * @param encoding The encoding of the specified string.
     */
      
    public StringCompressor(String encoding){
        this.encoding = encoding;
    }
    
    /** 
     * Constructs StringCompressor instance with {@link #DEFAULT_COMPRESSED_ENCODING}.
     */
    public StringCompressor()
    {
        this(DEFAULT_COMPRESSED_ENCODING);    
    }
    
    /**
     * Compresses the specified string into GZIP format.
     * @param str The string to compress.
     * @return Compressed bytes.
     * @throws IOException 
     */
    public byte[] compress(String str) throws IOException
    {
        // Output starts at a 1 MiB capacity whatever the input size.
        ByteArrayOutputStream zipbufs = new ByteArrayOutputStream(COMPRESSED_BUFFER_SIZE);
        GZIPOutputStream zos = null;
        try{
            zos = new GZIPOutputStream(zipbufs);
            // An unknown charset name surfaces here and is rethrown as IOException, so callers
            // handle a single exception type.
            byte[] strbuf = str.getBytes(encoding);
            zos.write(strbuf, 0, strbuf.length);
            // finish writes the GZIP trailer; close in finally also releases the deflater when
            // writing fails.
            zos.finish();
        } catch(UnsupportedEncodingException ee){
            throw new IOException(ee.getMessage());
        } finally {
            if(zos != null){
                // Closing the GZIP stream also closes the caller's stream "out" in the
                // stream-writing overload.
                zos.close();
            }
        }
        return zipbufs.toByteArray();
    }
    
    /**
     * Compresses the specified string into GZIP format and writes the result into
     * the specified output stream.
     * @param str The string to compress.
     * @param out Resulted compressed bytes are written into this stream. 
     * @throws IOException 
     */
    public void compress(String str, OutputStream out) throws IOException
    {
        GZIPOutputStream zos = null;
        try{
            zos = new GZIPOutputStream(out);
            byte[] strbuf = str.getBytes(encoding);
            zos.write(strbuf, 0, strbuf.length);
            zos.finish();
        } catch(UnsupportedEncodingException ee){
            throw new IOException(ee.getMessage());
        } finally {
            if(zos != null){
                zos.close();
            }
        }
    }
}
