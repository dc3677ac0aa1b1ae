/*
 * Makes MiningFunction's generic query factory hand out two-dimensional map queries from the
 * subclass hook below.
 */
package com.ibm.takmi.mining.twodmapview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;


public abstract class TwoDMapViewFunction implements MiningFunction {

	public MiningQuery newQuery() {
		return newTwoDMapQuery();
	}

	protected abstract TwoDMapViewQuery newTwoDMapQuery();

}
