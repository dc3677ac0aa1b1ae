/*
 * Carries the documents fetched for a list of document IDs, in the same order as those IDs.
 */
package com.ibm.takmi.impl.std.mining.iddocview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.iddocview.IdDocViewResult;

public class StandardIdDocViewResult implements IdDocViewResult{

	private Document[] documents = null;
	
	public StandardIdDocViewResult( Document[] documents ) {
		this.documents = documents;
	}

	
	/**
	 * Returns the stored array itself, so a caller's changes show up in this result.
	 */
	public Document[] getDocuments() {
		return this.documents;
	}
	
}
