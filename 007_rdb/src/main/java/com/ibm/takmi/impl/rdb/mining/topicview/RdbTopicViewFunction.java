package com.ibm.takmi.impl.rdb.mining.topicview;

import com.ibm.takmi.impl.rdb.idx.cattodoc.RdbCatToDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyanddoc.RdbKeyAndDocFunction;
import com.ibm.takmi.impl.rdb.idx.keyid.RdbKeyIdFunction;
import com.ibm.takmi.impl.rdb.idx.numtodoc.RdbNumToDocFunction;
import com.ibm.takmi.impl.std.mining.topicview.StandardTopicViewFunction;

/**
 * Topic view over the RDB index, needing keyword ids, keyword-document links,
 * number-to-document and category-to-document lookup.
 */
public class RdbTopicViewFunction extends StandardTopicViewFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbKeyIdFunction.class,
                RdbKeyAndDocFunction.class, RdbNumToDocFunction.class,
                RdbCatToDocFunction.class };
    }
}
