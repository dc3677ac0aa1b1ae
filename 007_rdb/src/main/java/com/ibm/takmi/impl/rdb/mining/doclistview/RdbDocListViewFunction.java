/*
 * Document list view for the RDB index that inherits all standard behavior and depends only on the
 * id-to-document index function.
 */
package com.ibm.takmi.impl.rdb.mining.doclistview;

import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocFunction;
import com.ibm.takmi.impl.std.mining.doclistview.StandardDocListViewFunction;

public class RdbDocListViewFunction extends StandardDocListViewFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbIdToDocFunction.class };
    }
}
