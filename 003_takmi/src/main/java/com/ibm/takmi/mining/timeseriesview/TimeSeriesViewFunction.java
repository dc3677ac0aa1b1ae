/*
 * Base for time-series functions: newQuery forwards to the subclass factory, so each subclass
 * supplies only its TimeSeriesViewQuery.
 */
package com.ibm.takmi.mining.timeseriesview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class TimeSeriesViewFunction implements MiningFunction {
    
    public MiningQuery newQuery() {
        return newTimeSeriesViewQuery();
    }
    
    protected abstract TimeSeriesViewQuery newTimeSeriesViewQuery();

}
