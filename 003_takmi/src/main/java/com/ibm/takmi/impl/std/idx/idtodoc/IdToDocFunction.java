package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.result.DocumentResult;

import java.io.File;

/**
 * Function accessor for IndexReader. This function provides DocId to Document
 * mapping facility.
 */
public class IdToDocFunction implements IndexReaderFunction {

    private IdToDocIndexReader reader;

    /**
     * Initializes function.
     * 
     * @param dbConf
     *            configuration object for this database
     * @param categoryTree
     *            category tree object. This function does not use this object.
     * @throws InternalMilneException
     *             if any internal errors occur
     */
    public void init(DatabaseConfiguration dbConf, CategoryTree categoryTree)
            throws InternalMilneException {
        // Opens the reader only once; a second init keeps the existing reader, and after close a
        // new init opens a fresh one.
        if (reader == null) {
            File indexDir = IndexGroupMerger.getFinalIndexDirectory(dbConf);
            reader = new IdToDocIndexReader(dbConf, indexDir);
        }

    }

    /**
     * Executes query.
     * 
     * @param query
     *            IdToDocQuery object
     * @return result of the query
     * @throws InternalMilneException
     *             if any internal errors occur
     */
    public IndexReaderResult execute(IndexReaderQuery query)
            throws InternalMilneException {
        IndexReaderResult result = null;
        if (query == null) {
            throw new InternalMilneException("Null IndexReaderQuery.");
        }
        // Only IdToDocQuery is accepted; any other query type raises InternalMilneException naming
        // its class.
        if (query instanceof IdToDocQuery) {
            int docId = ((IdToDocQuery) query).getId();
            // Throws NullPointerException if execute is called before init or after close, because
            // reader is then null.
            Document doc = reader.getDocument(docId);
            result = new DocumentResult(doc);
        } else {
            throw new InternalMilneException(
                    "Unexpected type of query. query_class="
                            + query.getClass().getName());
        }
        return result;
    }

    /**
     * This function reads only the offset file that IdToDocIndexWriter produces, so that indexer
     * must have run first.
     */
    public Class[] getRequiredIndexers() {
        return new Class[] { IdToDocIndexWriter.class };
    }

    public Class[] getQueryClasses() {
        return new Class[] { IdToDocQuery.class };
    }

    /**
     * Sets reader to null after closing, so a repeated close does nothing and init can open it
     * again.
     */
    public void close() throws InternalMilneException {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

}
