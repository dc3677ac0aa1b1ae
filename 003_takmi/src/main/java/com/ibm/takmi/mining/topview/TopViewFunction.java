/*
 * Makes MiningFunction's generic query factory hand out top-view queries from the subclass hook
 * below.
 */
package com.ibm.takmi.mining.topview;

import com.ibm.takmi.mining.MiningFunction;
import com.ibm.takmi.mining.MiningQuery;

public abstract class TopViewFunction implements MiningFunction {

	public MiningQuery newQuery() {
		return newTopViewQuery();
	}

	protected abstract TopViewQuery newTopViewQuery();

}
