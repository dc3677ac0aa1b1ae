/*
 * Answers three kinds of category-to-document query by checking the query's runtime class and
 * passing its fields to an RdbCatToDocIndexReader. That reader is created in init from the
 * database configuration, so init must come before execute. Close releases the reader.
 */
package com.ibm.takmi.impl.rdb.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQueryFreqArray;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQuerySearch;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;

import java.text.MessageFormat;

public class RdbCatToDocFunction implements IndexReaderFunction {
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

    private static final java.util.logging.Logger logger = java.util.logging.Logger
            .getLogger(com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction.class
                    .getName(), RESOURCE_BUNDLE_NAME);

    /**
     * This field is null before init and again after close.
     */
    private RdbCatToDocIndexReader reader;

    public void init(DatabaseConfiguration configuration,
            CategoryTree categoryTree) throws InternalMilneException {
        reader = new RdbCatToDocIndexReader(configuration);
    }

    public IndexReaderResult execute(IndexReaderQuery query)
            throws InternalMilneException {
        if (query instanceof CatToDocQuerySearch) {
            CatToDocQuerySearch localQuery = (CatToDocQuerySearch) query;
            // Only the search query's result is wrapped in SearchedDocs; the frequency and
            // document-set queries return the reader's result unchanged.
            return new SearchedDocs(reader.getDocumentsForCategory(localQuery.getCat()));
        } else if (query instanceof CatToDocQueryFreqArray) {
            CatToDocQueryFreqArray localQuery = (CatToDocQueryFreqArray) query;
            // The category list, searched documents, base documents and line limit are passed
            // straight through to the reader.
            return reader.getFreqArray(localQuery.getCats(),
                    localQuery.getSearchDocs(), localQuery.getBaseDocs(),
                    localQuery.getMaxLinesToDisplay());
        } else if (query instanceof CatToDocQueryDocSetArray) {
            CatToDocQueryDocSetArray localQuery = (CatToDocQueryDocSetArray) query;
            // Unlike the frequency query, this call takes no base documents.
            return reader.getDocSetArray(localQuery.getCats(),
                    localQuery.getSearchDocs(), localQuery.getMaxLinesToDisplay());
        } else {
            // Any other query type raises an error naming its class; a null query fails every
            // instanceof test and then throws NullPointerException here.
            String message = MessageFormat.format(logger
                    .getResourceBundle().getString("UNEXPECTED_QUERY_TYPE"),
                    new Object[] { query.getClass().getName() });
            throw new InternalMilneException(message);
        }
    }

    /**
     * Declares that the category-to-document index must have been written by
     * RdbCatToDocIndexWriter.
     */
    public Class[] getRequiredIndexers() {
        return new Class[] { RdbCatToDocIndexWriter.class };
    }

    /**
     * Lists exactly the three query classes that execute handles.
     */
    public Class[] getQueryClasses() {
        return new Class[] { CatToDocQuerySearch.class, CatToDocQueryFreqArray.class,
                CatToDocQueryDocSetArray.class };
    }

    public void close() throws InternalMilneException {
        try {
            if (reader != null) {
                reader.close();
            }
        } finally {
            reader = null;
        }
    }
}
