/*
 * Base for search functions that handle invalid condition nodes; the final getter supplies that
 * node class, which the engine uses as its lookup key.
 */
package com.ibm.takmi.impl.common.search;

import com.ibm.takmi.search.SearchFunction;

public abstract class InvalidSearchFunction implements SearchFunction {
    /**
     * Condition node class handled by this search function, loaded lazily.
     */
    static Class invalidSearchConditionNodeImplClass;

    public final Class getSearchConditionNodeClass() {
        // The class is loaded by name on the first call and cached in a static field shared by all
        // subclasses; if it is missing, NoClassDefFoundError is thrown at that point.
        if (invalidSearchConditionNodeImplClass == null) {
            invalidSearchConditionNodeImplClass
                = classForName
                ("com.ibm.takmi.impl.common.search.query.InvalidSearchConditionNodeImpl");
        }
        
        return invalidSearchConditionNodeImplClass;
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
