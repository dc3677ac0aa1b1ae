/*
 * Answers id-to-document queries from the relational store. init builds an RdbIdToDocIndexReader
 * from the database configuration, and execute checks that the query is an IdToDocQuery, reads its
 * id and wraps the reader's Document in a DocumentResult. close releases the reader. init must run
 * before execute, because execute uses the reader field without a null check.
 */
package com.ibm.takmi.impl.rdb.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.idtodoc.IdToDocQuery;
import com.ibm.takmi.impl.std.idx.result.DocumentResult;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class RdbIdToDocFunction implements IndexReaderFunction {
  private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

  private static final Logger logger =
    Logger.getLogger(RdbIdToDocFunction.class.getName(), RESOURCE_BUNDLE_NAME);

  private RdbIdToDocIndexReader reader;

  public RdbIdToDocFunction() {
    super();
  }

  public void init(DatabaseConfiguration config, CategoryTree category_tree) throws InternalMilneException {
    reader = new RdbIdToDocIndexReader(config);
  }

  public IndexReaderResult execute(IndexReaderQuery query) throws InternalMilneException {
    // A query of any other class fails with the UNEXPECTED_QUERY_TYPE bundle text, formatted with
    // the query's class name.
    if (! (query instanceof IdToDocQuery)) {
      Object[] args = new Object[] { query.getClass().getName() };
      String text = MessageFormat.format(logger.getResourceBundle().getString("UNEXPECTED_QUERY_TYPE"), args); //$NON-NLS-1$
      throw new InternalMilneException(text);
    }
    IdToDocQuery idtodoc_query = (IdToDocQuery) query;

    int id = idtodoc_query.getId();

    Document doc = reader.getDocument(id);

    // When no row matches the id, the reader returns null and the result wraps that null.
    return new DocumentResult(doc);    
  }

  public Class[] getRequiredIndexers() {
    return new Class[] { RdbIdToDocIndexWriter.class };
  }

  public Class[] getQueryClasses() {
    return new Class[] { IdToDocQuery.class };
  }

  public void close() throws InternalMilneException {
    try {
      if (reader != null) {
        reader.close();
      }
    } finally {
      // The field is cleared in finally even if reader.close throws, so a repeated close skips the
      // reader.
      reader = null;
    }
  }

}
