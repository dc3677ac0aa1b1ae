/*
 * Reorders keyword or candidate lists so that entries named as changed move to the front when
 * descending order is on, as it is by default, keeping relative order within the changed and
 * unchanged groups. Changed entries are kept as one array per list kind, set directly or as the
 * parents of given synonym entries, and matched by object identity. Sorting rewrites the list
 * returned by the listable in place and wraps it with the inherited operations; composite joins
 * two such operations' arrays into a new one.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.model.SynonymCandidateEntry;
import com.ibm.takmi.dic.edit.model.SynonymEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.ChangedEntryPreferableSortOperation;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangedEntryPreferableSortOperationImpl extends SortOperationImpl
implements ChangedEntryPreferableSortOperation{

	private final static String name = "changed_entry_preferable_sort"; 

	/**
	 * Null or empty means sorting leaves candidate lists unchanged.
	 */
	private CandidateEntry[] changedCandidateEntryList = null; 

	/**
	 * Same rule for keyword lists.
	 */
	private KeywordEntry[] changedKeywordEntryList = null; 

	/**
	 * Only the descending branch reorders; with descendingOrder false, sort leaves lists as they
	 * are.
	 */
	public ChangedEntryPreferableSortOperationImpl(){
		this.descendingOrder = true;
	}

	public KeywordList sort(KeywordListableImpl keywordListable) throws DictionaryEditException{
		final DictionaryEditManagerImpl manager = keywordListable.getManager();
		final List originalList = keywordListable.getKeywordEntryList();
		if (originalList == null){
			return new KeywordListImpl(
				manager,
				originalList,
				createInheritedListringOperation(keywordListable));
		}
		// The list is reordered in place, so whatever list the listable hands out is changed.
		sort(originalList, changedKeywordEntryList);
		return new KeywordListImpl(
			keywordListable.getManager(),
			originalList,
			createInheritedListringOperation(keywordListable));
	}

	public CandidateList sort(CandidateListableImpl candidateListable) throws DictionaryEditException{
		final DictionaryEditManagerImpl manager = candidateListable.getManager();
		final List originalList = candidateListable.getCandidateEntryList();
		if (originalList == null){
			return new CandidateListImpl(
				manager,
				originalList,
				createInheritedListringOperation(candidateListable));
		}
		sort(originalList, changedCandidateEntryList);
		return new CandidateListImpl(
			candidateListable.getManager(),
			originalList,
			createInheritedListringOperation(candidateListable));
	}

	private void sort(List originalList, Object[] changedList){
		if (changedList== null || changedList.length < 1){
			return;
		}

		if (descendingOrder){
			sortDesending(originalList, changedList);
		}
	}

	/**
	 * Example: list [A, B, C, D, E] with changed {D, B}: the scan stops after D with changed [B,
	 * D] and unchanged [A, C], giving [B, D, A, C, E]; E is past the scan and stays put.
	 */
	private static void sortDesending(List originalList, Object[] changedList){
		final List unchangedEntries = new ArrayList();
		final List changedEntries = new ArrayList(changedList.length);
		// The loop ends once as many changed entries are found as the array holds, leaving the
		// remaining tail untouched.
		for (int i=0 ; i < originalList.size() && changedEntries.size() < changedList.length ; i++){
			if (isChanged(originalList.get(i), changedList)){
				changedEntries.add(originalList.get(i));
			} else{
				unchangedEntries.add(originalList.get(i));
			}
		}
		rangeReplace(originalList, 0, changedEntries);
		// Unchanged entries go right after the changed ones; the two groups together fill exactly
		// the scanned prefix.
		rangeReplace(originalList, changedEntries.size() , unchangedEntries);
	}

	//unchangedEntriesの内容でオフセット以降の値を置換する
	private static void rangeReplace(List subjectList, int offset, List unchangedEntries){
		for (int i=0 ; i < unchangedEntries.size(); i++){
			subjectList.set(i + offset, unchangedEntries.get(i));
		}
	}
	
	/**
	 * Compares with ==, so an equal but distinct object counts as unchanged.
	 */
	private static boolean isChanged(Object entry, Object[] changedList){
		for (int i=0; i < changedList.length ; i++){
			if (entry == changedList[i]){
				return true;
			}
		}
		return false;
	}

	public String getName(){
		return name;
	}

	public CandidateEntry[] getCandidateEntryList(){
		return changedCandidateEntryList;
	}

	public void setCandidateEntryList(CandidateEntry[] entry){
		changedCandidateEntryList = entry;
	}

	/**
	 * Stores the distinct parents of the given synonyms, not the synonyms; order follows the
	 * HashSet, not the input.
	 */
	public void setCandidateEntryList(SynonymCandidateEntry[] entry){
		changedCandidateEntryList = collectParent(entry);
	}
	
	private CandidateEntry[] collectParent(SynonymCandidateEntry[] entry){
		final Set tmp = new HashSet();
		for (int i=0; i < entry.length ; i++){
			SynonymCandidateEntry synonymCandidate = entry[i];
			tmp.add(synonymCandidate.getParent());
		}
		
		return CandidateEntryImpl.toArray(tmp);
	}

	public KeywordEntry[] getKeywordEntryList(){
		return changedKeywordEntryList;
	}

	public void setKeywordEntryList(KeywordEntry[] entry){
		changedKeywordEntryList = entry;
	}

	/**
	 * Same as the candidate variant: keeps each distinct parent keyword once.
	 */
	public void setKeywordEntryList(SynonymEntry[] entry){
		changedKeywordEntryList = collectParent(entry);
	}
	
	private KeywordEntry[] collectParent(SynonymEntry[] entry){
		final Set tmp = new HashSet();
		for (int i=0; i < entry.length ; i++){
			SynonymEntry synonymCandidate = entry[i];
			tmp.add(synonymCandidate.getParent());
		}
		
		return KeywordEntryImpl.toArray(tmp);
	}

	/**
	 * Only an argument of exactly this class is accepted; subclasses and other implementations
	 * throw UnsupportedOperationException. The result holds the argument's entries followed by
	 * this one's, keeps duplicates, and has non-null, possibly empty arrays; neither input is
	 * changed.
	 */
	public ListingOperation composite(ChangedEntryPreferableSortOperation sortOperation){
		if (sortOperation.getClass() == ChangedEntryPreferableSortOperationImpl.class){
			ChangedEntryPreferableSortOperationImpl tmpOperation = new ChangedEntryPreferableSortOperationImpl();
			CandidateEntry[] candidateList = ((ChangedEntryPreferableSortOperationImpl)sortOperation).changedCandidateEntryList;
			List candidateMerge = new ArrayList();
			if (candidateList != null){
				candidateMerge.addAll(Arrays.asList(candidateList));
			}
			if (changedCandidateEntryList != null){
				candidateMerge.addAll(Arrays.asList(changedCandidateEntryList));
			}
			// The cast makes the CandidateEntry[] overload apply, so merged entries are stored as
			// they are rather than replaced by parents.
			tmpOperation.setCandidateEntryList((CandidateEntry[])
				candidateMerge.toArray(new CandidateEntry[candidateMerge.size()]));

			KeywordEntry[] keywordList = ((ChangedEntryPreferableSortOperationImpl)sortOperation).changedKeywordEntryList;
			List keywordMerge = new ArrayList();
			if (keywordList != null){
				keywordMerge.addAll(Arrays.asList(keywordList));
			}
			if (changedKeywordEntryList != null){
				keywordMerge.addAll(Arrays.asList(changedKeywordEntryList));
			}
			tmpOperation.setKeywordEntryList((KeywordEntry[])
				keywordMerge.toArray(new KeywordEntry[keywordMerge.size()]));

			return tmpOperation;
		}
		throw new UnsupportedOperationException("Unsupported imprementation, " + sortOperation.getClass().getName());
	}

	public CandidateEntry[] getChangedCandidateEntryList(){
	  return changedCandidateEntryList;
	}
 
	public KeywordEntry[] getChangedKeywordEntryList(){
	  return changedKeywordEntryList;
	}
}
