package com.ibm.takmi.mining;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.idx.IndexReader;

/**
 * Engine that keeps mining functions keyed by query class and runs a query through the function
 * registered for it.
 */
public interface MiningEngine {
    
    /**
     * register mining function.
     */
    void addMiningFunction(Class qClass, MiningFunction function) throws InternalMilneException;
    
    /**
     * check that specified query has mining function or not.
     */
    boolean containsMiningFunction(Class qClass);
    
    /**
     * returns new query instance that process specified query type (qClass).
     */
    MiningQuery newQuery(Class qClass) throws InternalMilneException;
    
    /**
     * execute mining query and returns result. 
     */
    MiningResult execute(MiningQuery query) throws InternalMilneException;
    
    /**
     * returns underlying index reader instance.
     */
    IndexReader getIndexReader();
    
    /**
     * close engine.
     */
    void close() throws InternalMilneException;
}
