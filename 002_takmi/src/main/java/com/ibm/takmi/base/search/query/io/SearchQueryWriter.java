/*
 * Writes a SearchQuery as indented UTF-8 XML through the Xerces XMLSerializer. The Writer and
 * OutputStream entry points set up the same output format and hand off to a private method. That
 * method emits a date comment, a searchQuery root element, and inside it whatever
 * SearchQuerySerializer produces. The File entry point opens a stream, delegates, and then flushes
 * and closes it. Failures are logged rather than thrown, so callers get no signal of a partial
 * write.
 */
package com.ibm.takmi.base.search.query.io;

import com.ibm.takmi.base.search.query.serialize.SearchQuerySerializer;
import com.ibm.takmi.search.query.SearchQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DocumentType;
import org.xml.sax.SAXException;

public class SearchQueryWriter {
  
  private static final Logger logger = Logger.getLogger(SearchQueryWriter.class.getName(), "com.ibm.takmi.docat.resource.Messages");

  /**
   * The start and end calls must stay paired around SearchQuerySerializer, because the content it
   * emits lands inside the searchQuery element opened here.
   */
  private void write(SearchQuery searchQuery, XMLSerializer serializer) {
    String namespaceURI = null;

    try {
      serializer.startDocument();
      // The timestamp comment uses Date.toString in the local time zone, so two writes of the same
      // query differ in this line.
      serializer.comment(
        " "
          + new Date().toString()
          + " ");

      SearchQuerySerializer serializer2 = new SearchQuerySerializer();

      serializer.startElement(namespaceURI, "searchQuery", null, null);

      serializer2.serialize(serializer, searchQuery);

      serializer.endElement(namespaceURI, "searchQuery", null);
      serializer.endDocument();
    } catch (SAXException e) {
      logger.log(Level.INFO, "IUSC0019I fail to serialize", e);
    } catch (IOException e) {
      logger.log(Level.INFO, "IUSC0020I fail to serialize", e);
    }

  }

  public void write(SearchQuery searchQuery, Writer writer) {
    OutputFormat format = new OutputFormat("xml", "UTF-8", true);
    // Uses the platform line separator and falls back to CRLF only when the property is unset.
    format.setLineSeparator(System.getProperty("line.separator", "\r\n"));
    DocumentType doctype = null;
    XMLSerializer serializer = new XMLSerializer(writer, format);

    write(searchQuery, serializer);
  }

  public void write(SearchQuery searchQuery, OutputStream os) {
    OutputFormat format = new OutputFormat("xml", "UTF-8", true);
    format.setLineSeparator(System.getProperty("line.separator", "\r\n"));
    DocumentType doctype = null;
    XMLSerializer serializer = new XMLSerializer(os, format);

    write(searchQuery, serializer);
  }

  public void write(SearchQuery searchQuery, File file) {
    FileOutputStream fos = null;
    try {
      // Creates the file or truncates an existing one; a path that cannot be opened is only
      // logged.
      fos = new FileOutputStream(file);

      write(searchQuery, fos);
    } catch (FileNotFoundException e) {
      logger.log(Level.INFO, "IUSC0021I fail to create FileOutputStream", e);
    } finally {
      // The stream is closed in finally even if delegation fails; errors from flush or close are
      // printed to standard error.
      if (fos != null) {
        try {
          fos.flush();
          fos.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    }
  }

}
