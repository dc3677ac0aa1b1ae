/*
 * Base for search functions that handle interval condition nodes; the node class is loaded by name
 * at class initialization, and the final getter reports it so the engine maps such nodes here.
 */
package com.ibm.takmi.impl.common.search;

import com.ibm.takmi.search.SearchFunction;

public abstract class IntervalSearchFunction implements SearchFunction {
    /**
     * Condition node class handled by this search function.
     */
    private static final Class
        nodeClass = classForName
        ("com.ibm.takmi.impl.common.search.query.IntervalSearchConditionNodeImpl");
    
    public final Class getSearchConditionNodeClass() {
        return nodeClass;
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
