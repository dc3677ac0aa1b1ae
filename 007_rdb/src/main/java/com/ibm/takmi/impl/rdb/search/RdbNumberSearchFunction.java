/*
 * Number search for the RDB index that depends only on the number-to-document index function.
 */
package com.ibm.takmi.impl.rdb.search;

import com.ibm.takmi.impl.rdb.idx.numtodoc.RdbNumToDocFunction;
import com.ibm.takmi.impl.std.search.StandardNumberSearchFunction;

public class RdbNumberSearchFunction extends StandardNumberSearchFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbNumToDocFunction.class };
    }
}
