/*
 * Holds the parts of one search query: a search condition that starts as a new SearchConditionImpl
 * and is never null, an optional sort condition, and a flag for computing interim nodes that
 * defaults to true.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SortCondition;

/**
 * <p>TAKMIクエリクラス。
 * 
 * @see com.ibm.takmi.search.query.SearchQuery
 */
public class SearchQueryImpl implements SearchQuery
{
	/**
	 * ANDやORで組合わせられる検索条件を保持するクラスインスタンス。
	 */
	SearchCondition searchCondition = new SearchConditionImpl();

	/**
	 * 文書ソートの条件を保持するクラスインスタンス。
	 */
	SortCondition sortCondition;

	/**
	 * 中間ノードを算出する設定フラグ
	 */
	boolean isCalculateInterimNode = true;

	/**
	 * 指定されたカテゴリ検索条件の取得
	 * @return カテゴリ検索条件の集合
	 */
	public SearchCondition getSearchCondition()
	{
		// Never null, since the field starts with a new instance and the setter below refuses
		// null.
		return searchCondition;
	}
	
	/**
	 * 検索する際のカテゴリ検索条件をセットする。
	 * @param searchCondition カテゴリ検索条件
	 * @exception NullPointerException カテゴリ検索条件が null である場合
	 */
	public void setSearchCondition(SearchCondition searchCondition)
	{
		if(searchCondition == null)
			throw new NullPointerException("Null SearchCondition.");
		this.searchCondition = searchCondition;
	}

	public SortCondition getSortCondition() 
	{
		// Null until setSortCondition is first called; after that it can be replaced but never
		// cleared back to null.
		return sortCondition;
	}

	public void setSortCondition(SortCondition sortCondition) 
	{
		if(sortCondition == null)
			throw new NullPointerException("Null SortCondition.");
		this.sortCondition = sortCondition;
	}

	public void setCalculateInterimNode(boolean isCalculateInterimNode) 
	{
		this.isCalculateInterimNode = isCalculateInterimNode;
	}

	public boolean isCalculateInterimNode() 
	{
		return isCalculateInterimNode;
	}
}
