package com.ibm.takmi.idx.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.ApplicationFactory;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.search.SearchEngine;

/**
 * アプリケーションのバックエンドを提供するためのクラス。
 * ApplicationFactoryを継承しています。
 * このクラスにより、カテゴリツリー、IndexReader、SearchEngine、MiningEngineを生成します。
 *
 */
public abstract class IndexerFactory extends ApplicationFactory{


	/**
	 * アプリケーション名
	 */
	public static final String APPLICATION_NAME = "Indexer";
	
	

	/**
	 * カテゴリツリーを作る。
	 * @param	dbc		データベースの構成
	 * @throws	InternalMilneException
	 */
	public abstract CategoryTree newCategoryTree(DatabaseConfiguration dbc)
					throws InternalMilneException;
					
	/**
	 * IndexReaderを作る。
	 * @param	dbc		データベースの構成
	 * @param	categoryTree	カテゴリツリーへの参照。
	 * @throws	InternalMilneException
	 */
	public abstract IndexReader newIndexReader(
					DatabaseConfiguration dbc,
					CategoryTree categoryTree)
				throws InternalMilneException;

	/**
	 * SearchEngineを作ります。
	 * @param	dbc		データベースの構成
	 * @param	categoryTree	カテゴリツリーへの参照。
	 * @param	indexReader	IndexReaderへの参照。
	 */
	 public abstract SearchEngine newSearchEngine(
					 DatabaseConfiguration dbc,
					 CategoryTree categoryTree,
					 IndexReader indexReader)
					throws InternalMilneException;


	/**
	 * MiningEngineを作ります。
	 * @param	dbc		データベースの構成
	 * @param	categoryTree	カテゴリツリーへの参照。
	 * @param	indexReader	IndexReaderへの参照。
	 * @param  searchEngine SearchEngineへの参照
	 */
	 public abstract MiningEngine newMiningEngine(
					 DatabaseConfiguration dbc,
					 CategoryTree categoryTree,
					 IndexReader indexReader,
					 SearchEngine searchEngine)
			throws InternalMilneException;


}
