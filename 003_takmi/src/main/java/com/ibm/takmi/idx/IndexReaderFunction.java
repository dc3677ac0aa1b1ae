package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;

/**
 * 索引読込みにおける関数のインタフェース
 *
 */
public interface IndexReaderFunction{
	
	/**
	 * クエリを処理し、出力をフォーマットする
	 * 
	 * @param query	クエリ
	 * @return	クエリ結果
	 * @exception InternalMilneException
	 */
	public IndexReaderResult execute(
		IndexReaderQuery query)
	throws InternalMilneException;

	/**
	 * Gives the function the database configuration and the top category tree before it is used
	 * for queries.
	 */
	public void init(DatabaseConfiguration dbc,CategoryTree topCategoryTree)
		throws InternalMilneException;


	/**
	 * この関数をサポートするために必要な索引作成クラスを返す
	 * @return 索引作成クラス
	 */
	public Class[] getRequiredIndexers();


	/**
	 * この関数がサポートするIndexReaderQueryのクラスを返す
	 * @return IndexReaderQueryのクラス
	 */
	public Class[] getQueryClasses();
	/**
	 * Functionでオープンしているものをクローズする。
	 * 
	 * @throws	InternalMilneException
	 */
	public void close()
		throws InternalMilneException;
		
}
