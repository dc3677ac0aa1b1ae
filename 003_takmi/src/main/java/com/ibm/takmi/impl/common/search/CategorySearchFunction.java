/*
 * Base for search functions that handle category condition nodes: it loads that node class by name
 * when this class initializes, and its final getter reports the class so the engine can route such
 * nodes here.
 */
package com.ibm.takmi.impl.common.search;

import com.ibm.takmi.search.SearchFunction;

public abstract class CategorySearchFunction implements SearchFunction {
    /**
     * Condition node class handled by this search function.
     */
    private static final Class
        nodeClass = classForName
        ("com.ibm.takmi.impl.common.search.query.CategorySearchConditionNodeImpl");
    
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
