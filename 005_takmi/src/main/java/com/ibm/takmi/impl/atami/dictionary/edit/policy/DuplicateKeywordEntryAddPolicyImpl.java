/*
 * Holds three mutable integer settings for adding a keyword that already exists: an overall policy
 * starting at 3, and synonym and category merge policies starting at 2. Setters store any value
 * without a range check.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.policy;

import com.ibm.takmi.dic.edit.policy.DuplicateKeywordEntryAddPolicy;

public class DuplicateKeywordEntryAddPolicyImpl implements DuplicateKeywordEntryAddPolicy{

	private int policy = 3;

	private int synonymMergePolicy = 2;

	private int categoryMergePolicy = 2;

	public DuplicateKeywordEntryAddPolicyImpl(){}

	public int getPolicy(){
		return policy;
	}

	public void setPolicy(int policy){
		this.policy = policy;
	}

	public int getSynonymMergePolicy(){
		return synonymMergePolicy;
	}

	public void setSynonymMergePolicy(int policy){
		this.synonymMergePolicy = policy;
	}

	public int getCategoryMergePolicy(){
		return categoryMergePolicy;
	}

	public int setCategoryMergePolicy(int policy){
		this.categoryMergePolicy = policy;
		return categoryMergePolicy;
	}
    
}
