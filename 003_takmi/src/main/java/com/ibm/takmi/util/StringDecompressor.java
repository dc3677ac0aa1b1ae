package com.ibm.takmi.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * StringDecompressor decompresses the specified bytes which consist of GZIP format.<br><br>
 *
 * <b>Examples:</b><br>
 * <pre>
 * --String-to-Compressed---
 * byte[] bytes = stringCompressor.compress("This is test.");
 * 
 * --Compressed-to-String---
 * String content = stringDecompressor.decompress(bytes);
 * </pre>
 * 
 */ 
public class StringDecompressor 
{
    /**
     * Must match the encoding the data was compressed with.
     */
    public static final String DEFAULT_DECOMPRESSED_ENCODING = "UTF-8";

    /**
     * A size of the decompressed buffer.
     */ 
    private static final int DECOMPRESSED_BUFFER_SIZE     = 1024 * 1024;
    private String encoding;

    /** 
     * Constructs StringDecompressor instance with {@link #DEFAULT_DECOMPRESSED_ENCODING}.
     */
    
    public StringDecompressor(){
        this(DEFAULT_DECOMPRESSED_ENCODING);
    }
      
    /**
     * Constructs StringDecompressor instance with specified encoding.
     * 
     * @param encoding The encoding of the specified string.
     */
    
    public StringDecompressor(String encoding)
    {    
        this.encoding = encoding;
    }
    
    /*
     * Decompresses the bytes that consist of GZIP format. 
     * @param zin An input stream of compressed bytes.
     * @return Decompressed string.
     * @throws IOException 
     */ 
    
    public String decompress(InputStream zin) throws IOException
    {
        GZIPInputStream ginput = null;
        // available() is only an initial size hint; the buffer grows as chunks are appended.
        ByteBuffer bb = new ByteBuffer(zin.available());
        try{
            ginput = new GZIPInputStream(zin);
            byte[] buf = new byte[DECOMPRESSED_BUFFER_SIZE];
            int len    = 0;
            // Reads until end of stream in chunks of up to 1 MiB.
            while((len = ginput.read(buf)) != -1){
                bb.append(buf, 0, len);
            }
        } finally{
            if(ginput != null){
                // Closing the GZIP stream also closes zin. If the GZIPInputStream constructor
                // fails on a bad header, zin is left open.
                ginput.close();
            }
        }
        // Decodes only after all bytes are collected, so multibyte characters split across chunks
        // still decode correctly.
        return new String(bb.toByteArray(), encoding);
    }
    
    /**
     * Decompresses the bytes which are stored in the specified file.
     * @param file A file which contains compressed bytes.
     * @return Decompressed string.
     * @throws IOException 
     */
    public String decompress(File file) throws IOException
    {
        // The file stream is closed through decompress once the GZIP stream has been created.
        return decompress(new FileInputStream(file));
    }
    
    /*
     * Decompresses the specified bytes.
     * @param zbuf Compressed bytes.
     * @return Decompressed string.
     * @throws IOException 
     */
    public String decompress(byte[] zbuf) throws IOException
    {
        return decompress(new ByteArrayInputStream(zbuf));
    }
}
