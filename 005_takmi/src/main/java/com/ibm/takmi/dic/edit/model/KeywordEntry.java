/*
 * Describes a registered keyword: its EntryID, which unlike CandidateEntry's can be replaced, its
 * category IDs as an int array, its synonyms as a raw List, and a settable modification time.
 */
package com.ibm.takmi.dic.edit.model;

import java.util.List;

public interface KeywordEntry extends Entry {

	public abstract boolean hasSynonym();

	public abstract int[] getCategoryIDList();

	public abstract List getSynonymList();

	public abstract EntryID getEntryID();

	public abstract boolean hasCategory();

	public abstract boolean hasCategory(int categoryID);

	public abstract void setEntryID(EntryID entryID);

	// EntryID に対するシノニムが存在していた場合、trueを返す
	public abstract boolean containsSynonym(EntryID entryID);

	/**
	 * ＤＢ上での前回修正時間を取得する。
	 */
	public abstract long getModificationTime();

	/**
	 * ＤＢ上での修正時間を設定する。
	 */
	public abstract void setModificationTime(long modifyTime);

}
