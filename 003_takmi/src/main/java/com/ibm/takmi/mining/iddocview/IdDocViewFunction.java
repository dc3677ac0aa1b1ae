/*
 * Base for id-based document functions: newQuery forwards to the subclass factory, which supplies
 * the IdDocViewQuery.
 */
package com.ibm.takmi.mining.iddocview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class IdDocViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newIdDocViewQuery();
    }
    
    protected abstract IdDocViewQuery newIdDocViewQuery();

}
