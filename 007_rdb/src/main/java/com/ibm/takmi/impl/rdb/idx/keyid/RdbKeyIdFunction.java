/*
 * Translates keyword strings to numeric ids and back, for the index reader framework. init builds
 * an RdbKeyIdIndexReader from the configuration, execute picks a lookup by the query's class and
 * resolves each element with one reader call, and close releases the reader. execute relies on the
 * reader that init sets. getRequiredIndexers and getQueryClasses declare the writer and the two
 * query types this function works with.
 */
package com.ibm.takmi.impl.rdb.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryIdToStr;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdQueryStrToId;
import com.ibm.takmi.impl.std.idx.result.KeyIdArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class RdbKeyIdFunction implements IndexReaderFunction {

  private final static String RESOURCE_BUNDLE_NAME =
      "com.ibm.takmi.impl.rdb.resource.Messages";
  
  private final static Logger logger =
      Logger.getLogger(RdbKeyIdFunction.class.getName(), RESOURCE_BUNDLE_NAME);
  
  private RdbKeyIdIndexReader reader;
  
  public void init(DatabaseConfiguration config,
                   CategoryTree categoryTree) throws InternalMilneException {
    reader = new RdbKeyIdIndexReader(config);
  }

  public IndexReaderResult execute(IndexReaderQuery query)
      throws InternalMilneException {
    
    if (query instanceof KeyIdQueryStrToId) {
      
      KeyIdQueryStrToId q = (KeyIdQueryStrToId)query;
      // The result keeps the input's order and length: an empty input gives an empty array, and a
      // string with no row comes back as Integer.MIN_VALUE.
      int[] keyIds = new int[q.getKeyStrs().length];
      for (int i = 0; i < q.getKeyStrs().length; i++) {
        keyIds[i] = reader.getKeywordId(q.getKeyStrs()[i]);
      }
      
      return new KeyIdArray(keyIds);
      
    } else if (query instanceof KeyIdQueryIdToStr) {
      
      KeyIdQueryIdToStr q = (KeyIdQueryIdToStr)query;
      // Each id maps to its keyword, or to null where no row has that id.
      String[] keyStrs = new String[q.getKeyIds().length];
      for (int i = 0; i < q.getKeyIds().length; i++) {
        keyStrs[i] = reader.getKeyword(q.getKeyIds()[i]);
      }
      
      return new KeyStrArray(keyStrs);
      
    } else {
      
      // Any other query class is rejected with the bundle's UNEXPECTED_QUERY_TYPE message,
      // formatted with the class name.
      Object[] args = {query.getClass().getName()};
      String err = MessageFormat.format(
          logger.getResourceBundle().getString("UNEXPECTED_QUERY_TYPE"), args);
      throw new InternalMilneException(err);
      
    }
    
  }

  public Class[] getRequiredIndexers() {
    Class[] requiredIdx = {RdbKeyIdIndexWriter.class};
    return requiredIdx;
  }

  public Class[] getQueryClasses() {
    Class[] qClasses = {KeyIdQueryStrToId.class, KeyIdQueryIdToStr.class};
    return qClasses;
  }

  public void close() throws InternalMilneException {
    try {
      if (reader != null) {
        reader.close();
      }
    } finally {
      // The field is cleared even if reader.close throws, so a second close call does nothing.
      reader = null;
    }
  }

}
