/*
 * Declares the two entry points of a listing operation, one for keyword lists and one for
 * candidate lists; KeywordListImpl.getList casts operations to this type and calls the keyword
 * overload.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateListable;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordListable;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;

public interface ListingOperationImpl {
	public KeywordList getList(KeywordListable obj)
			throws DictionaryEditException;


	public CandidateList getList(CandidateListable obj)
			throws DictionaryEditException;
}
