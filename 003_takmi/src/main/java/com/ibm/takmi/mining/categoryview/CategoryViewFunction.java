/*
 * Base for category-view functions: newQuery forwards to the subclass factory, so each subclass
 * supplies only a CategoryViewQuery.
 */
package com.ibm.takmi.mining.categoryview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class CategoryViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newCategoryViewQuery();
    }
    
    protected abstract CategoryViewQuery newCategoryViewQuery();

}
