/*
 * Links a synonym candidate back to the CandidateEntry it belongs to.
 */
package com.ibm.takmi.dic.edit.model;

public interface SynonymCandidateEntry extends Entry {
	public CandidateEntry getParent();
}
