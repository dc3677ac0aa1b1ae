/*
 * Loads one stored document by its integer id. getDocument takes a connection from the indexer
 * factory, selects the ORIGINAL_XML column of the matching DOCUMENT row and parses that XML with a
 * SAX parser into a Document. It then sets the id on the Document and attaches the raw XML as a
 * feature. When no row matches, it returns null. IO, SQL and parse failures are logged at SEVERE
 * and rethrown wrapped in InternalMilneException. Each call opens and closes its own connection,
 * so close has nothing to release.
 */
package com.ibm.takmi.impl.rdb.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.OriginalXmlFeature;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;
import com.ibm.takmi.impl.std.document.DocumentHandler;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RdbIdToDocIndexReader {

  private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

  private static final Logger logger =
    Logger.getLogger(RdbIdToDocIndexReader.class.getName(), RESOURCE_BUNDLE_NAME);

  private static final String SQL_SELECT = "SELECT ORIGINAL_XML FROM DOCUMENT WHERE ID = ? FOR READ ONLY"; //$NON-NLS-1$
  
  private RdbIndexerFactoryImpl indexerFactory;

  public RdbIdToDocIndexReader(DatabaseConfiguration dbConfig) throws InternalMilneException {
    // The factory registered under "Indexer" must be an RdbIndexerFactoryImpl, otherwise the cast
    // throws ClassCastException during construction.
    this.indexerFactory = (RdbIndexerFactoryImpl) dbConfig.getFactory("Indexer"); //$NON-NLS-1$
  }

  public void close() {
  }

  public Document getDocument(int id) throws InternalMilneException {
    
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = indexerFactory.getConnection();
      stmt = conn.prepareStatement(SQL_SELECT);
      stmt.setInt(1, id);
      rs = stmt.executeQuery();
      // Only the first matching row is read, and any further rows with the same id are ignored.
      if (rs.next()) {
        Clob clob = rs.getClob(1);
        // Clob positions start at 1, so this reads the whole value, and the int cast assumes the
        // length fits in an int.
        String tkm_xml = clob.getSubString(1, (int)clob.length());

        SAXParser parser = new SAXParser();
        // do not resolve external entities in stored documents
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        DocumentHandler handler = new com.ibm.takmi.impl.std.document.DocumentHandler();
        parser.setContentHandler(handler);
        parser.parse(new InputSource(new StringReader(tkm_xml)));
        Document ret = handler.getDocument();
        // The id comes from the argument rather than the XML, and the unparsed text is kept so
        // callers can still get the exact stored form.
        ret.setID(id);
        ret.setFeature(new OriginalXmlFeature(tkm_xml));
        return ret;
      }
      return null;
    } catch (IOException e) {
      // A null exception message is logged as an empty string.
      logger.log(Level.SEVERE, (e.getMessage() != null)? e.getMessage() : "", e); //$NON-NLS-1$
      throw new InternalMilneException(e);
    } catch (SQLException e) {
      logger.log(Level.SEVERE, (e.getMessage() != null)? e.getMessage() : "", e); //$NON-NLS-1$
      throw new InternalMilneException(e);
    } catch (SAXException e) {
      logger.log(Level.SEVERE, (e.getMessage() != null)? e.getMessage() : "", e); //$NON-NLS-1$
      throw new InternalMilneException(e);
    } finally {
      // Each close sits in its own try, so a failure closing one resource does not stop the others
      // from being closed, and close errors are dropped.
      try {
        if (conn != null && ! conn.isClosed()) {
          conn.close();
        }
        conn = null;
      } catch (SQLException ignore) {
      }
      try {
        if (stmt != null) {
          stmt.close();
        }
        stmt = null;
      } catch (SQLException ignore) {
      }
      try {
        if (rs != null) {
          rs.close();
        }
        rs = null;
      } catch (SQLException ignore) {
      }
    }
  }

}
