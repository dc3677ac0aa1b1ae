package com.ibm.takmi.impl.rdb.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;

/**
 * <p>
 * Contains the code necessary for reading the keyword to document index 
 * information from the relational database management system.
 * RdbKeyToDocIndexReader class is a wrapper class for two classes
 * responsible for reading the data. One (RdbKeyToDocSearchIndexReader) is
 * responsible for reading search index data and the other
 * (RdbKeyToDocRankIndexReader) is responsible for reading rank index data.
 * </p>
 */
public class RdbKeyToDocIndexReader
{
  //Private
  private RdbKeyToDocSearchIndexReader searchIndexReader;
  private RdbKeyToDocRankIndexReader   rankIndexReader;

  /**
   * Creates the search index reader and the rank index reader.
   * 
   * @param configuration
   *          the database configuration used by both readers.
   * @throws InternalMilneException
   *          thrown when a reader cannot be created.
   */
  public RdbKeyToDocIndexReader(DatabaseConfiguration configuration) throws InternalMilneException
  {
    // Both readers are built from the same configuration. The search reader is created first.
    searchIndexReader = new RdbKeyToDocSearchIndexReader(configuration);
    rankIndexReader = new RdbKeyToDocRankIndexReader(configuration);
  }

  /**
   * Returns an integer array of document ids for a particular keyword id.
   * 
   * @param keyId
   *          an integer representing a keyword id.
   * @param typeId
   *          an integer representing a target type id.
   * @return an integer array of document ids for a particular keyword id.
   * @throws InternalMilneException
   *          thrown when reading the data fails.
   */
  public int[] getDocumentsForKeyword(int keyId, int typeId) throws InternalMilneException
  {
    // Plain search lookups are always answered by the search index reader.
    return searchIndexReader.getDocumentsForKeyword(keyId, typeId);
  }

  /**
   * Returns arrays of document ids for a set of keywords.
   * 
   * @param typeId
   *          an integer representing the target type id.
   * @param keyIds
   *          an integer array representing keyword id's.
   * @return an array of document id arrays for the set of keywords.
   * @throws InternalMilneException
   *          thrown when reading the data fails.
   */
  public int[][] getDocumentsForKeywords(int typeId, int[] keyIds) throws InternalMilneException
  {
    // Each inner array holds the document ids for one keyword id. The outer array follows the
    // order of keyIds.
    return searchIndexReader.getDocumentsForKeywords(typeId, keyIds);
  }

  /**
   * Returns a FreqArray for a set of keywords.
   * 
   * @param typeId
   *          an integer value representing the target type id.
   * @param keyIds
   *          an integer array reference of keyword ids.
   * @param documentIds
   *          an integer array of the document id's.
   * @param maxResults
   *          an integer value for the max records to return.
   * @param rankOrder
   *          a boolean representing the rank order of the return data.
   * @return a FreqArray of keyword ids and respective document ids.
   * @throws InternalMilneException
   *          thrown when reading the data fails.
   */
  public FreqArray getKeywordDistribution(int typeId, int[] keyIds, int[] documentIds, int maxResults, boolean rankOrder) throws InternalMilneException
  {
    // Distribution and ranking queries are always answered by the rank index reader, never by the
    // search index reader.
    return rankIndexReader.getKeywordDistribution(typeId, keyIds, documentIds, maxResults, rankOrder);
  }

  /**
   * Returns a DocSetArray of document ids for a set of keywords
   * 
   * @param typeId
   *          an integer value representing the target type id.
   * @param keyIds
   *          an integer array of the keyword ids.
   * @param maxResults
   *          an integer value for the max records to return.
   * @param rankOrder
   *          a boolean representing the rank order of the return data.
   * @return a DocSetArray of document ids for a set of keywords.
   * @throws InternalMilneException
   *          thrown when reading the data fails.
   */
  public DocSetArray getKeywordDistributionWithDocs(int typeId, int[] keyIds, int maxResults, boolean rankOrder) throws InternalMilneException
  {
    return rankIndexReader.getKeywordDistributionWithDocs(typeId, keyIds, maxResults, rankOrder);
  }

  /**
   * Closes the search index and rank index.
   */
  public void close()
  {
    // Each reader is closed in its own try/finally, so its field is set to null even when its
    // close throws an unchecked exception. Because the fields end up null, calling close a second
    // time does nothing.
    try
    {
      // The null check is what makes repeated close calls harmless. After the first close, this
      // field is already null.
      if (searchIndexReader != null)
      {
        searchIndexReader.close();
      }
    }
    finally
    {
      // After this point, any getDocumentsFor* call on this object fails with a
      // NullPointerException. Do not use the reader once it has been closed.
      searchIndexReader = null;
    }
    
    // This block runs only if the search reader block above completed without throwing.
    try
    {
      if (rankIndexReader != null)
      {
        rankIndexReader.close();
      }
    }
    finally
    {
      // After this point, any getKeywordDistribution* call on this object fails with a
      // NullPointerException.
      rankIndexReader = null;
    }
  }
}
