/*
 * Result of an id-based document view, holding an array of documents.
 */
package com.ibm.takmi.mining.iddocview;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.mining.MiningResult;

public interface IdDocViewResult extends MiningResult {

	Document[] getDocuments();
	
}
