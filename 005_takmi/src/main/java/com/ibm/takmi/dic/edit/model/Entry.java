/*
 * Common base for keyword, candidate and synonym entries, each identified by an EntryID.
 */
package com.ibm.takmi.dic.edit.model;

public interface Entry {
	public EntryID getEntryID();
}
