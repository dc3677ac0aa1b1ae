/*
 * Base for similar-document functions: newQuery forwards to the subclass factory, so each subclass
 * supplies only its SimilarDocViewQuery.
 */
package com.ibm.takmi.mining.similardocview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class SimilarDocViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newSimilarDocViewQuery();
    }
    
    protected abstract SimilarDocViewQuery newSimilarDocViewQuery();

}
