/*
 * Records which categories a text feature contributes to and under which feature-vector id, for
 * subclasses that decide through includes whether a document contains the feature. Each category
 * id maps to one CategoryIdFeatureVectorIdPair in a hash table, and a list keeps the accepted
 * pairs in the order they were added. Both are filled together by the pair overload of
 * addCategoryIdFeatureVectorIdPair, which every other add overload reaches. Once a category id is
 * present, later pairs for it are refused, so the first pair registered wins.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.takmi.util.IntKeyHashTable;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.jcas.JCas;

public abstract class AbstractFeature implements Comparable {
	private static final Logger logger =
		Logger.getLogger(AbstractFeature.class.getName(), "com.ibm.takmi.docat.resource.Messages");
	
	/**
	 * Set from outside through setId, starts at zero, and is read here only by getId and toString.
	 */
	private int id;
	private final IntKeyHashTable categoryIdTable = new IntKeyHashTable();
	/**
	 * Holds the same pairs as categoryIdTable but in insertion order; toString reads it, while
	 * getCategoryIdFeatureVectorIdPairList reads the table instead.
	 */
	private final List categoryIdFeatureVectorIdPairList = new ArrayList();
	
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public abstract boolean includes(JCas aText);
	public abstract FeatureNode getFeatureNode();
	
	public boolean hasCategory(int categoryId) {
		return categoryIdTable.containsKey(categoryId);
	}
	
	/**
	 * 指定するカテゴリIdがすでに存在する場合、なにもしません。
	 */
	
	public boolean addCategoryIdFeatureVectorIdPair(int categoryId,
																int featureVectorId) {
		// Registers the pair as positive; returns false without change when the category id
		// already has a pair.
		return addCategoryIdFeatureVectorIdPair(categoryId, featureVectorId, false);
	}
	
	/**
	 * 指定するカテゴリIdに対応する特徴ベクトルIdとネガティブフラグを設定します。
	 * 指定するカテゴリIdがすでに存在する場合、なにもしません。
	 * @param categoryId カテゴリId
	 * @param featureVectorId 特徴ベクトルId
	 */
	public boolean addCategoryIdFeatureVectorIdPair(int categoryId,
																int featureVectorId,
																boolean isNegative) {
		return addCategoryIdFeatureVectorIdPair(
			new CategoryIdFeatureVectorIdPair(categoryId, featureVectorId, isNegative));
	}
	
	public void addCategoryIdFeatureVectorIdPair(CategoryIdFeatureVectorIdPair[] list) {
		// Adds each element in turn, ignoring which ones were refused as duplicates.
		for (int i = 0; i < list.length; i++)
			addCategoryIdFeatureVectorIdPair(list[i]);
	}
	
	/**
	 * 指定するカテゴリIdがすでに存在する場合、なにもしません。
	 * @param pair カテゴリIdと特徴ベクトルIdのペア
	 * @return ペアを追加したかどうか
	 */
	public boolean addCategoryIdFeatureVectorIdPair(CategoryIdFeatureVectorIdPair pair) {
		// A duplicate category id is never replaced: adding (4,10,false) and then (4,11,true)
		// keeps (4,10,false) and returns false for the second; IUSC0399I is logged with 4, 10 and
		// both flags because the negative flags differ.
		if (categoryIdTable.containsKey(pair.getCategoryId())) {
			// 既存のペアとネガティブ属性が異なる場合は通知する
			CategoryIdFeatureVectorIdPair orig =
				(CategoryIdFeatureVectorIdPair)categoryIdTable.get(pair.getCategoryId());
			if (orig.isNegative() != pair.isNegative()) {
				if (logger.isLoggable(Level.INFO)) {
					Object[] args = {
						new Integer(orig.getCategoryId()),
						new Integer(orig.getFeatureVectorId()),
						new Boolean(orig.isNegative()),
						new Boolean(pair.isNegative()) };
					logger.log(Level.INFO, "IUSC0399I", args);
				}
			}
			return false;
		}
		
		categoryIdTable.put(pair.getCategoryId(), pair);
		categoryIdFeatureVectorIdPairList.add(pair);
		return true;
	}
	
	public CategoryIdFeatureVectorIdPair[] getCategoryIdFeatureVectorIdPairList() {
		// Builds the array from the table's values rather than the ordered list, casting each one;
		// the result is null only when the table returns null.
		final Object[] objects = categoryIdTable.values();
		if (objects == null)
			return null;
		
		final CategoryIdFeatureVectorIdPair[] array =
			new CategoryIdFeatureVectorIdPair[objects.length];
		for (int i = 0; i < objects.length; i++)
			array[i] = (CategoryIdFeatureVectorIdPair)objects[i];
		return array;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName()).append(",");
		sb.append("id=").append(id);
		if (categoryIdTable.size() > 0) {
			sb.append(",cat=[");
			// The first bracket lists category ids from the table; the second lists
			// categoryId:featureVectorId entries from the list in insertion order.
			int[] array = categoryIdTable.keys();
			for (int i = 0; i < array.length; i++) {
				if (i != 0) sb.append(",");
				sb.append(array[i]);
			}
			sb.append("]");
		}
		if (categoryIdFeatureVectorIdPairList.size() > 0) {
			sb.append(",cat=[");
			for (int i = 0; i < categoryIdFeatureVectorIdPairList.size(); i++) {
				if (i != 0) sb.append(",");
				CategoryIdFeatureVectorIdPair pair =
					(CategoryIdFeatureVectorIdPair)categoryIdFeatureVectorIdPairList.get(i);
				sb.append(pair.getCategoryId()).append(":").append(pair.getFeatureVectorId());
			}
			sb.append("]");
		}
		return new String(sb);
	}
}
