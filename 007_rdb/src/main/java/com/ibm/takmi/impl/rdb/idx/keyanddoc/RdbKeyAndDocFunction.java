/*
 * Routes keyword-and-document index queries to a reader backed by a relational database. init
 * builds an RdbKeyAndDocIndexReader from the database configuration. execute picks one of three
 * reader calls by the query's runtime class and returns its result. close releases the reader.
 * getQueryClasses names the same three query classes that execute handles, and getRequiredIndexers
 * names the two index writers whose tables the reader reads. execute relies on the reader created
 * by init, which close clears.
 */
package com.ibm.takmi.impl.rdb.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.rdb.idx.doctokey.RdbDocToKeyIndexWriter;
import com.ibm.takmi.impl.rdb.idx.keytodoc.RdbKeyToDocIndexWriter;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQueryFreqArray;
import com.ibm.takmi.impl.std.idx.keyanddoc.KeyAndDocQuerySearch;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class RdbKeyAndDocFunction implements IndexReaderFunction {
    
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";
    private static final Logger logger = Logger.getLogger(RdbKeyAndDocFunction.class.getName(), RESOURCE_BUNDLE_NAME);
    /**
     * Created by init and set to null by close; every query branch in execute goes through it.
     */
    private RdbKeyAndDocIndexReader reader;

    /**
     * @see com.ibm.takmi.idx.IndexReaderFunction#init(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree)
     */
    public void init(DatabaseConfiguration config, CategoryTree ct)
            throws InternalMilneException {
        reader = new RdbKeyAndDocIndexReader(config);
    }

    /**
     * @see com.ibm.takmi.idx.IndexReaderFunction#execute(com.ibm.takmi.idx.IndexReaderQuery)
     */
    public IndexReaderResult execute(IndexReaderQuery query)
            throws InternalMilneException {
        // Dispatch uses instanceof, so a subclass of one query type is handled by the first branch
        // it matches.
        if (query instanceof KeyAndDocQuerySearch) {
            KeyAndDocQuerySearch q = (KeyAndDocQuerySearch) query;
            int[] docIds = reader.getDocumentsForKeyword(q.getCat(), q.getKey());
            // The bare id array is wrapped in a result object here, while the other two branches
            // return the reader's result directly.
            return new SearchedDocs(docIds);
            
        } else if (query instanceof KeyAndDocQueryFreqArray) {
            KeyAndDocQueryFreqArray q = (KeyAndDocQueryFreqArray) query;
            return reader.getFreqArray(q.getCat(), q.getSearchDocs(), q.getBaseDocs(), q.getMaxLinesToDisplay());
            
        } else if (query instanceof KeyAndDocQueryDocSetArray) {
            KeyAndDocQueryDocSetArray q = (KeyAndDocQueryDocSetArray) query;
            return reader.getDocSetArray(q.getCat(), q.getSearchDocs(), q.getMaxLinesToDisplay());
            
        } else {
            // unexpected query type
            Object[] args = new Object[1];
            args[0] = query.getClass().getName();
            // The template is read from the logger's resource bundle under UNEXPECTED_QUERY_TYPE,
            // and the query's class name fills argument {0}.
            String message = MessageFormat.format(logger.getResourceBundle().getString("UNEXPECTED_QUERY_TYPE"),
                    args);
            throw new InternalMilneException(message);
        }
    }

    /**
     * @see com.ibm.takmi.idx.IndexReaderFunction#getRequiredIndexers()
     */
    public Class[] getRequiredIndexers() {
        // The reader consults both the key-to-doc and doc-to-key tables, so both writers must have
        // built their indexes first.
        return new Class[] {
                RdbDocToKeyIndexWriter.class,
                RdbKeyToDocIndexWriter.class
        };
    }

    /**
     * @see com.ibm.takmi.idx.IndexReaderFunction#getQueryClasses()
     */
    public Class[] getQueryClasses() {
        return new Class[] {
                KeyAndDocQuerySearch.class,
                KeyAndDocQueryFreqArray.class,
                KeyAndDocQueryDocSetArray.class
        };
    }

    /**
     * @see com.ibm.takmi.idx.IndexReaderFunction#close()
     */
    public void close() throws InternalMilneException {
        try {
            if (reader != null) {
                reader.close();
            }
        } finally {
            // Inside finally, so the field is cleared even if closing throws, and a second close
            // does nothing.
            reader = null;
        }
    }

}
