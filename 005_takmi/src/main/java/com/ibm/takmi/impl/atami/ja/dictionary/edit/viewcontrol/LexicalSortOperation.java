/*
 * Sorts candidate or keyword lists by entry ID string, using a static Collator for the Japanese
 * locale. Order is ascending unless the inherited descendingOrder flag is set. Each sort reorders,
 * in place, the list the input returns and wraps that same list with the input's manager and
 * inherited operations. The two inner comparators read descendingOrder at compare time, so
 * changing it affects the next sort.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.CandidateListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.KeywordListImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol.SortOperationImpl;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LexicalSortOperation extends SortOperationImpl
{
    private static final String name = "lexical_sort";

    /**
     * One comparator per type is kept, because the casts differ. Both read the outer instance's
     * descendingOrder.
     */
    private final KeywordComparator keywordComparator = new KeywordComparator();
    private final CandidateComparator candidateComparator =
        new CandidateComparator();

    /**
     * Shared by every instance and used only through compare.
     */
    private static final Collator collator =
        Collator.getInstance(Locale.JAPANESE);

    public LexicalSortOperation()
    {
        // Ascending is the default for this sort.
        this.descendingOrder = false;
    }
    
    public String getName()
    {
        return name;
    }
    
    public CandidateList sort(CandidateListableImpl cs) throws DictionaryEditException
    {
        final List list = cs.getCandidateEntryList();
        // Sorts the list returned by getCandidateEntryList itself, not a copy made here.
        Collections.sort(list, candidateComparator);
        return new CandidateListImpl(cs.getManager(), list, createInheritedListringOperation(cs));
    }
    
    /**
     * Same as the candidate sort, but over keyword entries.
     */
    public KeywordList sort(KeywordListableImpl kw) throws DictionaryEditException
    {
        final List list = kw.getKeywordEntryList();
        Collections.sort(list, keywordComparator);
        return new KeywordListImpl(kw.getManager(), list, createInheritedListringOperation(kw));
    }

    private class KeywordComparator implements Comparator
    {

        public KeywordComparator() { }

        /**
         * Every element must be a KeywordEntry whose ID is an EntryIDImpl, or a ClassCastException
         * stops the sort.
         */
        public int compare(Object o1, Object o2)
        {
            final KeywordEntry c1 = (KeywordEntry) o1;
            final KeywordEntry c2 = (KeywordEntry) o2;
            
            final String eStr1 = ((EntryIDImpl) c1.getEntryID()).getString();
            final String eStr2 = ((EntryIDImpl) c2.getEntryID()).getString();
            // Descending order swaps the arguments instead of negating the result, which gives the
            // exact reverse of the ascending order.
            if(descendingOrder)
                return collator.compare(eStr2, eStr1);
            else
                return collator.compare(eStr1, eStr2);
        }
    }

    private class CandidateComparator implements Comparator
    {

        public CandidateComparator() { }

        /**
         * Every element must be a CandidateEntry with an EntryIDImpl ID. Ordering follows the same
         * rule as the keyword comparator.
         */
        public int compare(Object o1, Object o2)
        {
            final CandidateEntry c1 = (CandidateEntry) o1;
            final CandidateEntry c2 = (CandidateEntry) o2;
            
            final String eStr1 = ((EntryIDImpl) c1.getEntryID()).getString();
            final String eStr2 = ((EntryIDImpl) c2.getEntryID()).getString();
            if(descendingOrder)
                return collator.compare(eStr2, eStr1);
            else
                return collator.compare(eStr1, eStr2);

        }
    }


}
