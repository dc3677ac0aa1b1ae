/*
 * Category search for the RDB index with standard behavior, depending on one index function:
 * category-to-document.
 */
package com.ibm.takmi.impl.rdb.search;

import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction;
import com.ibm.takmi.impl.std.search.StandardCategorySearchFunction;

public class RdbCategorySearchFunction extends StandardCategorySearchFunction {

    public RdbCategorySearchFunction() {
        super();
    }

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbCatToDocFunction.class };
    }
}
