/*
 * Base for sort operations that turn a keyword or candidate source into a new sorted list. The
 * public getList overloads check the source and pass it to a subclass's abstract sort method. The
 * subclass builds the result and calls createInheritedListringOperation, so the result records
 * every operation applied so far, ending with this one. The descendingOrder flag is kept on the
 * instance and read by subclass comparators.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.dic.edit.model.CandidateListable;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordListable;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.dic.edit.viewcontrol.ListingOperation;
import com.ibm.takmi.dic.edit.viewcontrol.SortOperation;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

public abstract class SortOperationImpl implements SortOperation,ListingOperationImpl {
	/**
	 * Direction flag for subclass comparators, where false means ascending. It stays set on the
	 * instance, so it applies to every later sort that instance performs.
	 */
	protected boolean descendingOrder=false;

	public boolean isDescendingOrder(){
		return this.descendingOrder;
	}

	public void setDescendingOrder(boolean value){
		this.descendingOrder=value;
	}

	/**
	 * Only CandidateListableImpl sources are accepted. Null raises NullPointerException, and any
	 * other implementation raises DictionaryEditException naming its class.
	 */
	public CandidateList getList(CandidateListable target) throws DictionaryEditException {
		if (target==null)
			throw new NullPointerException("CandidateListable is null");
		if (target instanceof CandidateListableImpl)
			return this.sort((CandidateListableImpl)target);
		else 
			throw new DictionaryEditException("Unknown implementation "+target.getClass().getName());
	}

	/**
	 * Same checks as the candidate overload, applied to keyword sources.
	 */
	public KeywordList getList(KeywordListable listable) throws DictionaryEditException {
		if (listable==null) throw new NullPointerException("KeywordListable listable");
		if (listable instanceof KeywordListableImpl) return this.sort((KeywordListableImpl)listable);
		else throw new DictionaryEditException("Unknown implementation "+listable.getClass().getName());
	}

	/**
	 * Builds the operation history for a result list. If the source is itself a list from an
	 * earlier operation, its applied operations are copied into a new array one slot longer, with
	 * this operation last; otherwise the history is just this operation. For example, a source
	 * already sorted by frequency gives [frequency sort, this]. The source's own array is left
	 * unchanged.
	 */
	protected ListingOperation[] createInheritedListringOperation(KeywordListable keywordListable){
		if (keywordListable instanceof KeywordList){
			KeywordList list=(KeywordList)keywordListable;
			ListingOperation operations[]=list.getAppliedListringOperations();
			ListingOperation newlyCreatedArray[]=new ListingOperation[operations.length+1];
			System.arraycopy(operations,0,newlyCreatedArray,0,operations.length);
			newlyCreatedArray[operations.length]=this;
			return newlyCreatedArray;
		}else{
			return new ListingOperation[]{this};
		}
	}

	/**
	 * Candidate counterpart of the keyword version, with the same copy-and-append rule.
	 */
	protected ListingOperation[] createInheritedListringOperation(CandidateListable candidateListable){
		if (candidateListable instanceof CandidateList){
			CandidateList list=(CandidateList)candidateListable;
			ListingOperation operations[]=list.getAppliedListringOperations();
			ListingOperation newlyCreatedArray[]=new ListingOperation[operations.length+1];
			System.arraycopy(operations,0,newlyCreatedArray,0,operations.length);
			newlyCreatedArray[operations.length]=this;
			return newlyCreatedArray;
		}else{
			return new ListingOperation[]{this};
		}
	}

	public abstract KeywordList sort(KeywordListableImpl keywordSource) throws DictionaryEditException;
	public abstract CandidateList sort(CandidateListableImpl candidateListableImpl) throws DictionaryEditException;
}
