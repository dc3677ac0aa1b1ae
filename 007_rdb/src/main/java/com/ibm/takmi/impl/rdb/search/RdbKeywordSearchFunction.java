/*
 * Keyword search for the RDB index that reuses the standard search and depends on the keyword id
 * and keyword-document index functions.
 */
package com.ibm.takmi.impl.rdb.search;

import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdFunction;
import com.ibm.takmi.impl.std.search.StandardKeywordSearchFunction;

public class RdbKeywordSearchFunction extends StandardKeywordSearchFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbKeyIdFunction.class,
                RdbKeyAndDocFunction.class };
    }
}
