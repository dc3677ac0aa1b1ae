/*
 * Contract for one pluggable mining algorithm: init receives the configuration, category tree,
 * search engine and index reader, newQuery gives an empty query of its own kind, and execute turns
 * a query into a result.
 */
package com.ibm.takmi.mining;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.search.SearchEngine;

public interface MiningFunction {

    void init(DatabaseConfiguration dbConf, CategoryTree ct,
                        SearchEngine searchEngine, IndexReader reader) throws InternalMilneException;
    
    /**
     * returns array of related IndexReader class.
     */
    Class[] getRequiredIndexReaderFunctions();
    
    /**
     * returns new empty query instance.
     */
    MiningQuery newQuery();
    
    Class getQueryClass();
    
    MiningResult execute(MiningQuery query) throws InternalMilneException;
    
}
