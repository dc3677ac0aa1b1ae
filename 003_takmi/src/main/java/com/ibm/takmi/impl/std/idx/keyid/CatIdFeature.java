/*
 * Collects category ids in one IntHashSet during indexing, and getCidSet hands out that same set.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.impl.std.idx.IndexerFeature;
import com.ibm.takmi.util.IntHashSet;

public class CatIdFeature implements IndexerFeature {

	private IntHashSet cidSet;

	public CatIdFeature() {
		cidSet = new IntHashSet();
	}

	public void add(int catId) {
		cidSet.add(catId);
	}

	public IntHashSet getCidSet() {
		return cidSet;
	}
}
