/*
 * Exposes a keyword listing's entries as a raw List, together with its owning
 * DictionaryEditManagerImpl.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.KeywordListable;

import java.util.List;

public interface KeywordListableImpl extends KeywordListable {
	
	public List getKeywordEntryList();
	
	public DictionaryEditManagerImpl getManager();
}
