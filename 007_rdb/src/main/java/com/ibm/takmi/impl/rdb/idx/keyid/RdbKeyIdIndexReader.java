/*
 * Looks up the KEYWORD table in both directions over JDBC: getKeyword maps an id to its keyword
 * and getKeywordId maps a keyword to its id. Each lookup takes a fresh connection from the indexer
 * factory named in the configuration and runs one prepared query. It then closes the connection,
 * statement and result set in finally, so nothing is held between calls and close has nothing to
 * release. SQL errors are logged at SEVERE and rethrown wrapped in InternalMilneException.
 */
package com.ibm.takmi.impl.rdb.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.config.RdbIndexerFactoryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RdbKeyIdIndexReader {

  private final static String RESOURCE_BUNDLE_NAME =
      "com.ibm.takmi.impl.rdb.resource.Messages";
  
  private final static Logger logger =
      Logger.getLogger(RdbKeyIdIndexReader.class.getName(),
          RESOURCE_BUNDLE_NAME);
  
  private final static String SQL_SELECT_ID =
      "SELECT ID FROM KEYWORD WHERE KEYWORD = ? FOR READ ONLY";
  
  private final static String SQL_SELECT_KEYWORD =
      "SELECT KEYWORD FROM KEYWORD WHERE ID = ? FOR READ ONLY";
  
  private RdbIndexerFactoryImpl indexerFactory;
  
  public RdbKeyIdIndexReader(DatabaseConfiguration config)
      throws InternalMilneException {
    
    // The configuration's "Indexer" factory must be an RdbIndexerFactoryImpl, or this cast throws
    // ClassCastException.
    indexerFactory =
        (RdbIndexerFactoryImpl)config.getFactory("Indexer");
    
  }
  
  public String getKeyword(int keywordId) throws InternalMilneException {
    
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    
    try {
      
      con = indexerFactory.getConnection();
      
      pst = con.prepareStatement(SQL_SELECT_KEYWORD);
      pst.setInt(1, keywordId);
      rs = pst.executeQuery();
      
      // Only the first matching row is read.
      if (rs.next()) {
        return rs.getString(1);
      } else {
        return null;
      }
      
    } catch (SQLException ex) {
      
      // getMessage can return null, so an empty string is logged in that case.
      logger.log(Level.SEVERE,
          ex.getMessage() != null ? ex.getMessage() : "", ex);
      throw new InternalMilneException(ex);
      
    } finally {
      
      // Each close sits in its own try, so a failure on one still lets the others run, and close
      // errors are dropped. The connection is closed before its statement and result set.
      try {
        if (con != null && !con.isClosed()) con.close();
        con = null;
      } catch (SQLException ig) { con = null; }
      try {
        if (pst != null) pst.close();
        pst = null;
      } catch (SQLException ig) { pst = null; }
      try {
        if (rs != null) rs.close();
        rs = null;
      } catch (SQLException ig) { rs = null; }
      
    }
    
  }
  
  public int getKeywordId(String keyword) throws InternalMilneException {
    
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    
    try {
      
      con = indexerFactory.getConnection();
      
      pst = con.prepareStatement(SQL_SELECT_ID);
      pst.setString(1, keyword);
      rs = pst.executeQuery();
      
      if (rs.next()) {
        // Only the first matching row's ID is used, read as an int.
        return rs.getInt(1);
      } else {
        // keyword not found
        return Integer.MIN_VALUE;
      }
      
    } catch (SQLException ex) {
      
      logger.log(Level.SEVERE,
          ex.getMessage() != null ? ex.getMessage() : "", ex);
      throw new InternalMilneException(ex);
      
    } finally {
      
      try {
        if (con != null && !con.isClosed()) con.close();
        con = null;
      } catch (SQLException ig) { con = null; }
      try {
        if (pst != null) pst.close();
        pst = null;
      } catch (SQLException ig) { pst = null; }
      try {
        if (rs != null) rs.close();
        rs = null;
      } catch (SQLException ig) { rs = null; }
      
    }
    
  }
  
  /**
   * There is nothing to release, because each lookup already closes its own connection, statement
   * and result set.
   */
  public void close() { }
  
}
