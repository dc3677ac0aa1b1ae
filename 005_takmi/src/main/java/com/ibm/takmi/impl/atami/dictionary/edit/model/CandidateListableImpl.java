/*
 * Extends CandidateListable with access to the raw candidate entry List and to a
 * DictionaryEditManagerImpl; either call may throw DictionaryEditException.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.CandidateListable;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;

import java.util.List;

public interface CandidateListableImpl extends CandidateListable {

    public List getCandidateEntryList() throws DictionaryEditException;

    public DictionaryEditManagerImpl getManager() throws DictionaryEditException;

}
