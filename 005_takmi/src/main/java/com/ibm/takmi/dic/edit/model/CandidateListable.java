/*
 * Declares the single operation that turns a ListingOperation into a CandidateList, or fails with
 * DictionaryEditException.
 */
package com.ibm.takmi.dic.edit.model;

import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;

/**
 * 候補語の一覧を取得するインターフェース。
 */
public interface CandidateListable {

	public abstract CandidateList getList(ListingOperation operation)
			throws DictionaryEditException;

}
