/*
 * Exposes only a name, which is the whole of a candidate-list source's contract.
 */
package com.ibm.takmi.dic.edit.model;

public interface CandidateListSource {
	public String getName();
}
