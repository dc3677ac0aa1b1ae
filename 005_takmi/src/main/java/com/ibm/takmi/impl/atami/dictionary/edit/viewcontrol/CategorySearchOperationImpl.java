/*
 * Filters keyword lists down to the entries whose category IDs meet a sorted set of search IDs, or
 * to the entries that miss it when the inherited negation flag is set. The search set comes from a
 * single ID, an explicit array, or a category plus all its descendants read from a category tree,
 * which must be set first. Candidate lists are not searched: filtering one always gives an empty
 * list.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.viewcontrol;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.edit.viewcontrol.CandidateList;
import com.ibm.takmi.dic.edit.viewcontrol.CategorySearchOperation;
import com.ibm.takmi.dic.edit.viewcontrol.KeywordList;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListableImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordListableImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CategorySearchOperationImpl
  extends FilteringOperationImpl
  implements CategorySearchOperation{

  private static final String name = "category search";

  private int searchOption = 1;
  /**
   * Kept in ascending order because match uses binary search; every setter either stores one value
   * or sorts.
   */
  private int[] searchCategory;
  private CategoryTree categoryTree = null;
  
  public CategorySearchOperationImpl(){
    
  }
  
  //***** Search
  public KeywordList filter(KeywordListableImpl keywordListableImpl) throws DictionaryEditException{
		List resultList = new ArrayList();
	  List originlList = keywordListableImpl.getKeywordEntryList();
	  for (int i=0; i<originlList.size() ; i++){
	    KeywordEntry entry = (KeywordEntry)originlList.get(i);
			// xnor with !isNot() keeps matches when not negated and keeps non-matches when negated.
			if (
			  xnor(match(entry.getCategoryIDList()),
					! isNot()
			)){
			  resultList.add(entry);
			}
	  }
		return new KeywordListImpl(
			keywordListableImpl.getManager(),
			resultList,
			createInheritedListringOperation(keywordListableImpl));
  }
  
  /**
   * True if any of the entry's IDs is in the search set; entry IDs {7, 9} against [2, 5, 9] find
   * 9. A null or empty search set, or null entry IDs, gives false, so with negation set every
   * entry passes.
   */
  private boolean match(int[] entry){
		if (searchCategory == null || searchCategory.length < 1){
			return false;
		}
		
		for (int i=0 ; entry != null && i < entry.length ; i++){
			if (Arrays.binarySearch(searchCategory, entry[i]) >= 0){
				return true;
			}
		}
		return false;
  }

  public CandidateList filter(CandidateListableImpl candidateListableImpl) throws DictionaryEditException{
		return new CandidateListImpl(
			candidateListableImpl.getManager(),
			new ArrayList(),
			createInheritedListringOperation(candidateListableImpl));
  }

  public void setSearchOption(int option){
    searchOption = option;
  }

  public int getSearchOption(){
    return searchOption;
  }
  
  public void setCategoryTree(CategoryTree tree){
    categoryTree = tree;
  }
  
  public void setSearchCategoryId(int category){
    searchCategory = new int[]{category};
  }
  
  public int[] getSearchCategoryIds(){
    return searchCategory;
  }
  
  /**
   * Throws a RuntimeException if no tree is set. For category 5 with descendants {9, 2} the set
   * becomes [2, 5, 9]; with no descendants it is just [5].
   */
  public void setSearchSubcategoryIds(int category) throws InternalMilneException{
    if (categoryTree == null){
      throw new RuntimeException("setSearchSubcategoryIds call w/o category tree set.");
    }
    int[] data = categoryTree.getDescendantCategoryIds(category);
    if (data == null || data.length < 1) {
      setSearchCategoryId(category);
      return;
    }
		searchCategory = new int[data.length +1];
    searchCategory[0] = category;
		System.arraycopy(data, 0, searchCategory, 1, data.length);
    Arrays.sort(searchCategory);
  }

  /**
   * Copies the argument so sorting leaves the caller's array in its original order.
   */
  public void setSearchCategoryId(int[] categories){
    searchCategory = new int[categories.length];
    System.arraycopy(categories, 0, searchCategory, 0, categories.length);
    Arrays.sort(searchCategory);
  }
  
	public String getName(){
		return name;
	}
}
