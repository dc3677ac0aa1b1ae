/*
 * Two-dimensional map view for the RDB index that reuses the standard logic and depends on the
 * keyword id, category-to-document and keyword-document index functions.
 */
package com.ibm.takmi.impl.rdb.mining.twodmapview;

import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdFunction;
import com.ibm.takmi.impl.std.mining.twodmapview.StandardTwoDMapViewFunction;

public class RdbTwoDMapViewFunction extends StandardTwoDMapViewFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbKeyIdFunction.class,
                RdbCatToDocFunction.class, RdbKeyAndDocFunction.class };
    }
}
