/*
 * Runs a top-view mining request. It takes the search engine from init, runs the query's search
 * through that engine in execute, and wraps the query with its search result. init must run before
 * execute whenever the query carries a search query, because searchEngine is assigned only there.
 */
package com.ibm.takmi.impl.std.mining.topview;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.mining.MiningQuery;
import com.ibm.takmi.mining.MiningResult;
import com.ibm.takmi.mining.topview.TopViewFunction;
import com.ibm.takmi.mining.topview.TopViewQuery;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardTopViewFunction extends TopViewFunction {
    private static final Logger logger;
    /**
     * Set only by init. It stays null until init has run.
     */
    protected SearchEngine searchEngine;
    static Class standardTopViewFunctionClass;
    static Class standardTopViewQueryClass;

    public StandardTopViewFunction() {
    }

    /**
     * Only the search engine is kept. The configuration, category tree and index reader are
     * ignored.
     */
    public void init(DatabaseConfiguration config, CategoryTree categoryTree, SearchEngine searchEngine, IndexReader indexReader) throws InternalMilneException {
        this.searchEngine = searchEngine;
    }

    public MiningResult execute(MiningQuery query) throws InternalMilneException {
        // A null query is logged at SEVERE and rejected before the cast below.
        if (query == null) {
            logger.log(Level.SEVERE, "IUSS0678E Invalid query: query=null");
            throw new InternalMilneException("Invalid query: query=null");
        }
        // Any MiningQuery other than StandardTopViewQuery fails here with a ClassCastException.
        StandardTopViewQuery topviewQuery = (StandardTopViewQuery)query;
        SearchQuery searchQuery = topviewQuery.getSearchQuery();
        SearchResult searchResult = null;
        // When the query has no search query, no search runs and the result carries a null search
        // result.
        if (searchQuery != null) {
            searchResult = searchEngine.search(searchQuery);
        }
        return new StandardTopViewResult(topviewQuery, searchResult);
    }

    public Class getQueryClass() {
        // Loads the query class by name on first use and caches it in a static field for later
        // calls.
        return standardTopViewQueryClass != null ? standardTopViewQueryClass : (standardTopViewQueryClass = loadClass("com.ibm.takmi.impl.std.mining.topview.StandardTopViewQuery"));
    }

    public Class[] getRequiredIndexReaderFunctions() {
        // A new empty array on each call, meaning this function requests no index-reader
        // functions.
        return new Class[0];
    }

    protected TopViewQuery newTopViewQuery() {
        return new StandardTopViewQuery();
    }

    static  {
        logger = Logger.getLogger((standardTopViewFunctionClass != null ? standardTopViewFunctionClass : (standardTopViewFunctionClass = loadClass("com.ibm.takmi.impl.std.mining.topview.StandardTopViewFunction"))).getName());
    }

    static Class loadClass(String className) {
        Class theClass = null;
        try {
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return theClass;
    }
}
