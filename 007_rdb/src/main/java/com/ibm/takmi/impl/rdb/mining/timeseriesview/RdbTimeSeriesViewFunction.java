/*
 * Time series view for the RDB index that inherits standard behavior and depends only on the
 * number-to-document index function.
 */
package com.ibm.takmi.impl.rdb.mining.timeseriesview;

import com.ibm.takmi.impl.rdb.idx.numtodoc.RdbNumToDocFunction;
import com.ibm.takmi.impl.std.mining.timeseriesview.StandardTimeSeriesViewFunction;

public class RdbTimeSeriesViewFunction extends StandardTimeSeriesViewFunction {

    public Class[] getRequiredIndexReaderFunctions() {
        return new Class[] { RdbNumToDocFunction.class };
    }

}
