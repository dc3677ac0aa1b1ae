/*
 * Mirror of CandidateListable for keywords: a ListingOperation yields a KeywordList or a
 * DictionaryEditException.
 */
package com.ibm.takmi.dic.edit.model;

import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;

public interface KeywordListable {

	public abstract KeywordList getList(ListingOperation operation)
			throws DictionaryEditException;

}
