/*
 * Keeps a search query together with the categories it belongs to, each recorded as a pair of
 * category id and feature vector id with its own negative flag. The copying constructor takes the
 * search condition, the interim-node flag and any sort condition from another query. The add
 * methods accept only the first pair for a given category id and reject later ones. The pairs are
 * then read back as an array, and the query's condition can be rendered as a string through
 * SearchConditionNodeUtil.
 */
package com.ibm.takmi.nlp.categorizer.search.query;

import com.ibm.takmi.base.search.query.util.SearchConditionNodeUtil;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.nlp.categorizer.feature.CategoryIdFeatureVectorIdPair;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SortCondition;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchQueryFeature extends SearchQueryImpl
{
    private static final Logger logger = Logger.getLogger(SearchQueryFeature.class.getName(), "com.ibm.takmi.docat.resource.Messages");

    private int id;
    /**
     * Maps each category id to the first pair accepted for it; hasCategory and the array getter
     * both read from this table.
     */
    private IntKeyHashTable categoryIdTable = new IntKeyHashTable();
    /**
     * Receives exactly the pairs the table accepts, in the order they were accepted.
     */
    private List categoryIdFeatureVectorIdPairList = new ArrayList();
    /**
     * Query-level flag, separate from the negative flag that each pair carries.
     */
    private boolean negative = false;
	/**
	 * Starts false and changes only through setValid.
	 */
	private boolean isValid;
    
	public boolean isValid() {
		return this.isValid;
	}
	
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
    public SearchQueryFeature()
    {
    }
    
    public SearchQueryFeature(SearchQuery query)
    {
        this();
        setSearchCondition(query.getSearchCondition());
        setCalculateInterimNode(query.isCalculateInterimNode());
        SortCondition sortCondition = query.getSortCondition();
        // A sort condition is set only when the source has one; otherwise this instance keeps the
        // sort condition it started with.
        if(sortCondition != null){
            setSortCondition(sortCondition);
        }
        return;
    }
    
    public int getId()
    {
        return this.id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public boolean hasCategory(int categoryId)
    {
        return categoryIdTable.containsKey(categoryId);
    }
    
    public boolean addCategoryIdFeatureVectorIdPair(int categoryId, int featureVectorId)
    {
        return addCategoryIdFeatureVectorIdPair(categoryId, featureVectorId, false);
    }
    
    public boolean addCategoryIdFeatureVectorIdPair(int categoryId, int featureVectorId, boolean negative)
    {
        return addCategoryIdFeatureVectorIdPair(new CategoryIdFeatureVectorIdPair(categoryId, featureVectorId, negative));
    }
    
    public void addCategoryIdFeatureVectorIdPair(CategoryIdFeatureVectorIdPair[] pairs)
    {
        // The boolean result of each single add is dropped, so duplicates are skipped without
        // notice; a null array or a null element throws.
        for(int i=0; i<pairs.length; i++){
            addCategoryIdFeatureVectorIdPair(pairs[i]);
        }
    }
    
    public boolean addCategoryIdFeatureVectorIdPair(CategoryIdFeatureVectorIdPair pair)
    {
        // The first pair for a category wins. Adding (3, 10, false) and then (3, 11, true) keeps
        // the first pair and returns false for the second. It also logs IUSC0566I at INFO because
        // the negative flags differ; a pair differing only in feature vector id is dropped
        // silently.
        if(!categoryIdTable.containsKey(pair.getCategoryId())){
            categoryIdTable.put(pair.getCategoryId(), pair);
            categoryIdFeatureVectorIdPairList.add(pair);
            return true;
        } else {
            CategoryIdFeatureVectorIdPair pair2 = (CategoryIdFeatureVectorIdPair) categoryIdTable.get(pair.getCategoryId());
            if((pair2.isNegative() != pair.isNegative()) && (logger.isLoggable(Level.INFO))){
                logger.log(Level.INFO, "IUSC0566I", new Object[] { new Integer(pair2.getCategoryId()), new Integer(pair2.getFeatureVectorId()), new Boolean(pair2.isNegative()), new Boolean(pair.isNegative())});
            }
            return false;
        }
    }
    
    public CategoryIdFeatureVectorIdPair[] getCategoryIdFeatureVectorIdPairList()
    {
        // Built from the table rather than from the list field, so each category appears once; if
        // values() returns null, null is passed on to the caller.
        Object[] obj = categoryIdTable.values();
        if(obj == null) return null;
        CategoryIdFeatureVectorIdPair[] pairs = new CategoryIdFeatureVectorIdPair[obj.length];
        for(int i=0; i<obj.length; i++){
            pairs[i] = (CategoryIdFeatureVectorIdPair)obj[i];
        }
        return pairs;
    }
    
    public void clearCategoryIdFeatureVectorIdPairList()
    {
        // Both holders are replaced together so the table and the list stay in step.
        categoryIdTable = new IntKeyHashTable();
        categoryIdFeatureVectorIdPairList = new ArrayList();
    }

    
    public String getXmlString()
    {
        return SearchConditionNodeUtil.toString(getSearchCondition().getRootNode());
    }

	
	public boolean isNegative() {
		return this.negative;
	}

	
	public void setNegative(boolean negative) {
		this.negative = negative;
	}

}
