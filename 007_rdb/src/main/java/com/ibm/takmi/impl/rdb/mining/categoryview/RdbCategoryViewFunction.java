/*
 * RDB category view that reuses the standard category view and lists three RDB index functions it
 * depends on: keyword ids, category-to-document and keyword-document links.
 */
package com.ibm.takmi.impl.rdb.mining.categoryview;

import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdFunction;
import com.ibm.takmi.impl.std.mining.categoryview.StandardCategoryViewFunction;

public class RdbCategoryViewFunction extends StandardCategoryViewFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbKeyIdFunction.class,
                RdbCatToDocFunction.class, RdbKeyAndDocFunction.class };
    }
}
