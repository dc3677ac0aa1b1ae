/*
 * Indexes feature elements by value so that a search can find which categories carry a given
 * keyword or integer. Keyword elements are stored in a map from string value to a table of
 * per-category element lists, and also in a plain per-category list. Integer elements go into a
 * sorted map from value to the same kind of table, which also serves range lookups. Category names
 * are resolved to ids through the category tree when an element is added. Lookups return null
 * rather than an empty array when nothing is stored.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.document.Feature;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.nlp.util.SortedIntKeyMap;
import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SearchableFeature implements Feature {
	private static final Logger logger = Logger.getLogger(SearchableFeature.class.getName(),
	"com.ibm.takmi.docat.resource.Messages");

	public static final String TYPE = "searchable";
	
	/**
	 * Used only to turn each element's category name into the integer id that keys the inner
	 * tables.
	 */
	public final CategoryTree categoryTree;
	
	/**
	 * Keyword value maps to an IntKeyHashTable from category id to a List of
	 * KeywordFeatureElement.
	 */
	public final Map stringValueToCategoryIdMap = new HashMap();
	/**
	 * Integer value maps to the same kind of category table; its intervalGet serves the range
	 * lookup.
	 */
	public final SortedIntKeyMap intValueToCategoryIdMap = new SortedIntKeyMap();
	/**
	 * Holds keyword elements grouped by category id across all values; addElement for integers
	 * does not write here.
	 */
	public final IntKeyHashTable categoryIdToFeatureElementMap = new IntKeyHashTable();
	
	public SearchableFeature(CategoryTree categoryTree) {
		this.categoryTree = categoryTree;
	}
	
	public String getType() {
		return TYPE;
	}
	
	/**
	 * A null element throws NullPointerException, and a failed category lookup is wrapped in
	 * MilneException. Equal elements added twice are both kept, since the lists are appended
	 * without checks.
	 */
	public void addElement(IntegerFeatureElement elem)
		throws MilneException {
		if (elem == null) {
			throw new NullPointerException("Null element.");
		}
		try {
			IntegerFeatureElement element = (IntegerFeatureElement)elem;
			String categoryName = element.getCategory();
			int categoryId = categoryTree.getCategoryId(categoryName);
			int value = element.getValue();
			
			IntKeyHashTable categoryIdToElementMap = (IntKeyHashTable)intValueToCategoryIdMap.get(value);
			if (categoryIdToElementMap == null) {
				categoryIdToElementMap = new IntKeyHashTable();
				intValueToCategoryIdMap.put(value, categoryIdToElementMap);
			}
			List elementList = (List)categoryIdToElementMap.get(categoryId);
			if (elementList == null) {
				elementList = new ArrayList();
				categoryIdToElementMap.put(categoryId, elementList);
			}
			elementList.add(element);
		} catch (InternalMilneException e) {
			throw new MilneException(e);
		}
	}
	
	/**
	 * Each keyword element is written to two places, the value index and the per-category list, so
	 * both getKeywordFeatureElement overloads can find it.
	 */
	public void addElement(KeywordFeatureElement elem)
			throws MilneException {
		if (elem == null) {
			throw new NullPointerException("Null element.");
		}
		try {
			KeywordFeatureElement element = (KeywordFeatureElement)elem;
			String categoryName = element.getCategory();
			int categoryId = categoryTree.getCategoryId(categoryName);
			String value = element.getValue();
			
			IntKeyHashTable categoryIdToElementMap = (IntKeyHashTable)stringValueToCategoryIdMap.get(value);
			if (categoryIdToElementMap == null) {
				categoryIdToElementMap = new IntKeyHashTable();
				stringValueToCategoryIdMap.put(value, categoryIdToElementMap);
			}
			List elementList = (List)categoryIdToElementMap.get(categoryId);
			if (elementList == null) {
				elementList = new ArrayList();
				categoryIdToElementMap.put(categoryId, elementList);
			}
			elementList.add(element);
			
			elementList = (List)categoryIdToFeatureElementMap.get(categoryId);
			if (elementList == null) {
				elementList = new ArrayList();
				categoryIdToFeatureElementMap.put(categoryId, elementList);
			}
			elementList.add(element);
		} catch (InternalMilneException e) {
			throw new MilneException(e);
		}
	}
	
	/**
	 * Returns every keyword element of the category in insertion order, whatever its value, or
	 * null if it has none.
	 */
	public KeywordFeatureElement[] getKeywordFeatureElement(int categoryId) {
		List elementList = (List)categoryIdToFeatureElementMap.get(categoryId);
		if (elementList == null) {
			return null;
		} else {
			return (KeywordFeatureElement[])elementList.toArray(new KeywordFeatureElement[elementList.size()]);
		}
	}

	public KeywordFeatureElement[] getKeywordFeatureElement(int categoryId, String value) {
		IntKeyHashTable categoryIdToElementMap = (IntKeyHashTable)stringValueToCategoryIdMap.get(value);
		if (categoryIdToElementMap == null) {
			return null;
		}
		List elementList = (List)categoryIdToElementMap.get(categoryId);
		if (elementList == null) {
			return null;
		} else {
			return (KeywordFeatureElement[])elementList.toArray(new KeywordFeatureElement[elementList.size()]);
		}
	}
	
	public IntegerFeatureElement[] getIntegerFeatureElement(int categoryId, int value) {
		IntKeyHashTable categoryIdToElementMap = (IntKeyHashTable)intValueToCategoryIdMap.get(value);
		if (categoryIdToElementMap == null) {
			return null;
		}
		List elementList = (List)categoryIdToElementMap.get(categoryId);
		if (elementList == null) {
			return null;
		} else {
			return (IntegerFeatureElement[])elementList.toArray(new IntegerFeatureElement[elementList.size()]);
		}
	}
	
	/**
	 * Merges the category's elements from every per-value table that intervalGet returns for the
	 * range; whether the bounds are inclusive is decided by intervalGet. Null tables and values
	 * without this category are skipped. If elements sit at 3 and 5 for this category, a range
	 * covering both returns the two together, and an empty total returns null.
	 */
	public IntegerFeatureElement[] getIntegerFeatureElement(int categoryId, int fromValue, int toValue) {
		Collection categoryIdToElementMapCollection = intValueToCategoryIdMap.intervalGet(fromValue, toValue);
		if (categoryIdToElementMapCollection == null) {
			return null;
		}

		List elementList = new ArrayList();
		
		for (Iterator i = categoryIdToElementMapCollection.iterator(); i.hasNext(); ) { 
			IntKeyHashTable categoryIdToElementMap = (IntKeyHashTable)i.next();
			if (categoryIdToElementMap == null) {
				continue;
			}

			List elements = (List)categoryIdToElementMap.get(categoryId);
			if (elements == null) {
				continue;
			}
			
			elementList.addAll(elements);
		}
		
		if (elementList.size() < 1) { 
			return null; 
		} 
		else  {
			return (IntegerFeatureElement[])elementList.toArray(new IntegerFeatureElement[elementList.size()]);
		}
	} 
	
}
