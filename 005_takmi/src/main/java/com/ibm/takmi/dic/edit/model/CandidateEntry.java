/*
 * Declares what a candidate word exposes: its EntryID, frequency, confidence score, new and
 * compound flags, synonym candidates and modification time.
 */
package com.ibm.takmi.dic.edit.model;

import java.util.List;

public interface CandidateEntry extends Entry {

	public abstract boolean isNewWord();

	/**
	 * Same signature as Entry.getEntryID, so it adds no new contract.
	 */
	public abstract EntryID getEntryID();

	public abstract int getFrequency();

	public abstract boolean hasSynonymCandidate();

	public abstract boolean isCompoundWord();

	public abstract double getConfidenceScore();

	public abstract List getSynonymCandidateList();

	/**
	 * ＤＢ上での前回修正時間を取得する。
	 */
	public abstract long getModificationTime();

	/**
	 * ＤＢ上での修正時間を設定する。
	 */
	public abstract void setModificationTime(long modifyTime);

}
