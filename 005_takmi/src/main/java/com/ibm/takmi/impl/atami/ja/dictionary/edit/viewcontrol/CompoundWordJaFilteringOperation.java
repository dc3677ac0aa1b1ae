/*
 * Filters candidate or keyword lists by whether an entry is a compound word, keeping compounds
 * normally and non-compounds when isNot() is true. Candidates answer isCompoundWord directly.
 * Keywords are looked up in the manager's candidate set by entry ID, and a keyword with no
 * candidate counts as not compound. Each result is a new list in the original order, wrapped with
 * the same manager and the operations inherited from the input.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateSet;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CandidateListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.FilteringOperationImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.KeywordListImpl;

import java.util.ArrayList;
import java.util.List;

public class CompoundWordJaFilteringOperation extends FilteringOperationImpl 
{
    private static final String name = "compound_word_ja";

    public CompoundWordJaFilteringOperation() {
    }
    
    public String getName()
    {
        return name;
    }

    /**
     * Copies the matching entries into a new ArrayList, so the source list is not changed.
     */
    public CandidateList filter(CandidateListableImpl cand) throws DictionaryEditException
    {
        final List orig = cand.getCandidateEntryList();
        final List list = new ArrayList();
        
        CandidateEntry elem = null;
        
        for(int i=0; i<orig.size(); i++)
        {
            elem = (CandidateEntry) orig.get(i);
            
            // xnor(x, !isNot()) keeps x when not negated and keeps !x when negated.
            if(xnor(elem.isCompoundWord(), !isNot()))
                list.add(elem);
        }
        
        // The result keeps the input's manager and, via createInheritedListringOperation, the
        // operations already applied to it.
        return new CandidateListImpl(cand.getManager(), list, createInheritedListringOperation(cand));
    }

    /**
     * Keywords carry no compound flag, so it is read from the candidate with the same entry ID.
     */
    public KeywordList filter(KeywordListableImpl kw) throws DictionaryEditException
    {
        final List orig = kw.getKeywordEntryList();
        final List list = new ArrayList();
        
        KeywordEntry elem = null;
        CandidateEntry candidateElem = null;
        boolean bCandidateElemIsOcomponent = false;
        final CandidateSet cSet = kw.getManager().getCandidateSet();
                
        for(int i=0; i<orig.size(); i++)
        {
            elem = (KeywordEntry) orig.get(i);
            // Returns null when the keyword has no candidate entry.
            candidateElem = cSet.get(elem.getEntryID());
            
            // Reset on each pass, so a keyword with no candidate counts as not compound. It is
            // dropped normally and kept when the filter is negated.
            bCandidateElemIsOcomponent = false;
            if(candidateElem != null)
            {
                bCandidateElemIsOcomponent = candidateElem.isCompoundWord();
            }
            if(xnor(bCandidateElemIsOcomponent, !isNot())) {
                list.add(elem);
            }
        }
        return new KeywordListImpl(kw.getManager(), list, createInheritedListringOperation(kw));
    }
}
