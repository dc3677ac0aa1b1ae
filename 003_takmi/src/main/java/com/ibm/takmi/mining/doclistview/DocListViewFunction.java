/*
 * Base for document-list functions: newQuery forwards to the subclass factory, so each subclass
 * supplies only a DocListViewQuery.
 */
package com.ibm.takmi.mining.doclistview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class DocListViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newDocListViewQuery();
    }
    
    protected abstract DocListViewQuery newDocListViewQuery();

}
