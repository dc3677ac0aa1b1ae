/*
 * Links a synonym back to its parent KeywordEntry; KeywordSet.removeSynonym takes these.
 */
package com.ibm.takmi.dic.edit.model;

public interface SynonymEntry extends Entry {
	public KeywordEntry getParent();
}
