/*
 * Carries the single document ID that an ID-to-document index lookup asks for.
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.idx.IndexReaderQuery;

public class IdToDocQuery implements IndexReaderQuery {

	private int id;
	
	public IdToDocQuery(int id) {
		this.id = id;
	}
	
	public int getId() {
		return this.id;
	}
}
