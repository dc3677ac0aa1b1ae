package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.search.query.SearchConditionNode;

/**
 * <p>
 * オンライン検索を行うインタフェースです。
 * </p>
 */
public interface OnlineSearchFunction {
	/**
	 * <p>
	 * 初期化
	 * </p>
	 * 
	 * @param dbConfig
	 *            データベース構成定義
	 * @param categoryTree
	 *            カテゴリ木
	 */
	void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree) throws MilneException;

	/**
	 * <p>
	 * 検索条件ノードのクラスを取得します。
	 * </p>
	 * 
	 * @return 検索条件ノードのクラス
	 */
	Class getSearchConditionNodeClass();

	/**
	 * <p>
	 * 検索します。
	 * </p>
	 * 
	 * @param cond
	 *            検索ノード
	 * @param document
	 *            文章
	 * @return 検索途中結果
	 */
	OnlineSearchInterimResult search(SearchConditionNode cond, Document document) throws MilneException;

}
