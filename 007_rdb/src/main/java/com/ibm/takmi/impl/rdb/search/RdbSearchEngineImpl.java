/*
 * Answers document counts, id lists and single-document lookups for the RDB index by running
 * queries through two index functions it owns: one for category-to-document and one for
 * id-to-document. The constructor initializes both with the same configuration and category tree
 * before any lookup runs. Searching goes through the inherited engine, sorting keeps the given
 * order, and close releases the parent before each function.
 */
package com.ibm.takmi.impl.rdb.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.DataUnit;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.impl.common.search.SearchResultImpl;
import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocFunction;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocQuerySearch;
import com.ibm.takmi.impl.std.idx.idtodoc.IdToDocQuery;
import com.ibm.takmi.impl.std.idx.result.DocumentResult;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SortCondition;

import java.util.logging.Logger;

/**
 * Search engine backed by the RDB index functions.
 */
public class RdbSearchEngineImpl extends DefaultSearchEngine {
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

    /**
     * Logger whose messages resolve through the RDB resource bundle named above.
     */
    private static final Logger logger = Logger.getLogger(RdbSearchEngineImpl.class.getName(), RESOURCE_BUNDLE_NAME);
    /**
     * Created when declared but usable only after init in the constructor, and set to null by
     * close.
     */
    private RdbCatToDocFunction catToDocFunction = new RdbCatToDocFunction();
    private RdbIdToDocFunction idToDocFunction;

    /**
     * @param config
     *            database configuration
     * @param tree
     *            category tree
     * @param reader
     *            index reader
     * @exception InternalMilneException
     */
    public RdbSearchEngineImpl(DatabaseConfiguration config, CategoryTree tree, IndexReader reader)
            throws InternalMilneException {
        // Field initializers run after this call, so catToDocFunction already exists when it is
        // initialized below.
        super(config, tree, reader);
        catToDocFunction.init(config, tree);
        idToDocFunction = new RdbIdToDocFunction();
        idToDocFunction.init(config, tree);
    }

    /**
     * Counts by fetching the full id list, so each call runs a root-category query.
     */
    public int getTotalUnitNum() throws InternalMilneException {
        return getTotalUnitIdList().length;
    }

    /**
     * @return the ids of all documents under the root category
     * @exception InternalMilneException
     */
    public int[] getTotalUnitIdList() throws InternalMilneException {
        // The root category's id selects every document filed under the root.
        Category cat = categoryTree.getRootCategory();
        CatToDocQuerySearch query = new CatToDocQuerySearch(cat.getCategoryId());
        SearchedDocs result = (SearchedDocs) this.catToDocFunction.execute(query);
        return result.getDocs();
    }

    public DataUnit getDataUnit(int id) throws InternalMilneException {
        DataUnit ret = null;
        // The result is cast to DocumentResult, so any other result type throws
        // ClassCastException.
        IdToDocQuery cmd = new IdToDocQuery(id);

        DocumentResult res = (DocumentResult) idToDocFunction.execute(cmd);
        ret = res.getDocument();

        return ret;
    }

    public DataUnit[] getDataUnit(int[] ids) throws InternalMilneException {
        // Runs one id-to-document query per id, in input order. An empty id array gives an empty
        // array, and each result must be a Document or the cast fails.
        DataUnit[] units = new Document[ids.length];

        Document doc = null;
        for (int i = 0; i < units.length; i++) {
            doc = (Document) getDataUnit(ids[i]);
            units[i] = doc;
        }
        return units;
    }

    /**
     * No parameters are kept here, so every key yields null.
     */
    public String getParam(String key) {
        return null;
    }

    public int getHitFrequency(SearchQuery query) throws InternalMilneException {
        // Runs the whole search only to count hits, and the result size is the frequency.
        return search(query).size();
    }

    // Keeps the ids in their given order; the sort condition is not applied.
    public SearchResult sort(int[] ids, SortCondition cond) throws InternalMilneException {
        return new SearchResultImpl(ids);
    }

    public void close() throws InternalMilneException {
        // Parent resources are released before the two functions.
        super.close();
        try {
            if (this.catToDocFunction != null) {
                this.catToDocFunction.close();
            }
        } finally {
            // Set to null even if close throws, so a later close skips this function.
            this.catToDocFunction = null;
        }

        try {
            if (this.idToDocFunction != null) {
                this.idToDocFunction.close();
            }
        } finally {
            this.idToDocFunction = null;
        }
    }
}
