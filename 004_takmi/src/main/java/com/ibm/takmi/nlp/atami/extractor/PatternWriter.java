/*
 * Writes Pattern objects back out as XML in the <pattern-list> format that the reader parses. Each
 * constructor ends in the four-argument one, which builds a serializer over the stream. Calls must
 * come in order: open() writes the document start and the <pattern-list> tag with the current
 * lang, write() passes each pattern to Pattern.serialize on the shared serializer, and close()
 * ends the list and document and closes the stream. setLang has effect only if called before
 * open().
 */
package com.ibm.takmi.nlp.atami.extractor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class PatternWriter
{
   private static final String COPYRIGHT =
   "Northwind Confidential " +
   "OCO Source Materials " +
   "Program Number: 5724-V36 " +
   "(c) Copyright Northwind Ltd. 2006, 2008. " +
   "All Rights Reserved." + 
   "The source code for this program is not published or otherwise " +
   "divested of its trade secrets, irrespective of what has been " +
   "deposited with the U.S. Copyright Office.";

   private OutputStream outputStream;
   private final XMLSerializer xmlSerializer;
   /**
    * Null namespace, so elements and attributes are written unqualified, matching the local names
    * the reader checks.
    */
   public static final String PATTERN_NS = null;
   
   /**
    * Written as the lang attribute; the reader turns on normalization only for "ja".
    */
   private String lang = "en";
   
   public PatternWriter(String fileName)
         throws PatternMatcherException, FileNotFoundException
   {
      this(new FileOutputStream(fileName));
   }
   
   public PatternWriter(OutputStream outputStream)
         throws PatternMatcherException
   {
      // Encoding comes from the takmi.default.encoding system property, or UTF-8 if it is unset.
      this(outputStream, System.getProperty("takmi.default.encoding", "UTF-8"));
   }
   
   public PatternWriter(OutputStream outputStream, String encoding)
         throws PatternMatcherException
   {
      this(outputStream,encoding,true);
   }
   
   public PatternWriter(OutputStream outputStream, String encoding, boolean indent)
         throws PatternMatcherException
   {
      OutputFormat oformat = new OutputFormat("xml", encoding, indent);
      // A line width of 0 turns off line wrapping, so long attribute values stay on one line.
      oformat.setLineWidth(0);
      this.outputStream = outputStream;
      this.xmlSerializer = new XMLSerializer(this.outputStream, oformat);
   }

   /**
    * Starts the document and opens <pattern-list>, which close() later ends; it must run once
    * before any write().
    */
   public void open()
         throws PatternMatcherException
   {
      try
      {
         xmlSerializer.startDocument();
         AttributesImpl attrs = new AttributesImpl();
         attrs.addAttribute(PATTERN_NS, null, "lang", null, getLang());
         xmlSerializer.startElement(PATTERN_NS, "pattern-list", null, attrs);
      }
      catch(SAXException e)
      {
         throw new PatternMatcherException(e);
      }
   }

   public void write(Pattern pattern)
         throws PatternMatcherException
   {
      pattern.serialize(xmlSerializer);
   }

   /**
    * The stream is closed in the finally block even if ending the document fails, and is then set
    * to null. A second close() therefore does nothing.
    */
   public void close()
         throws PatternMatcherException
   {
      if(outputStream!=null)
      {
         try
         {
            // Ends the "pattern-list" element started by open(), then the document.
            xmlSerializer.endElement(PATTERN_NS, "pattern-list", null);
            xmlSerializer.endDocument();
            xmlSerializer.reset();
         }
         catch(SAXException ex)
         {
            throw new PatternMatcherException(ex);
         }
         finally
         {
            try
            {
               outputStream.close();
               outputStream = null;
            }
            catch(IOException e)
            {
               throw new PatternMatcherException(e);
            }
         }
      }
   }

   public String getLang()
   {
      return lang;
   }

   public void setLang(String newLang)
   {
      lang = newLang;
   }
   
   /**
    * Reads the pattern file named by the first argument and writes it back to standard output,
    * which shows the read and write round trip.
    */
   public static final void main(String[] args)
      throws FileNotFoundException
   {
      String file = args[0]; 
      
      InputSource is = new InputSource(new FileInputStream(file));

      try
      {
         PatternReader reader = new PatternReader(is);
         PatternWriter writer = new PatternWriter(System.out);
         writer.open();
         
         // read() throws a RuntimeException if the file cannot be read or parsed.
         List<Pattern> patternList = reader.read();
         for(int i=0;i<patternList.size();i++)
         {
            Pattern pat = patternList.get(i);
            writer.write(pat);
         }
         writer.close();
      }
      catch(PatternMatcherException ex)
      {
         System.err.println(ex.getMessage());
      }
   }
}
