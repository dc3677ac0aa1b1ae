package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;

/**
 * 索引読込みにおける主要なインタフェース
 *
 */
public interface IndexReader{
	
	/**
	 * 出力を処理する。出力に必要なフォーマットはIndexReaderQueryにより指定
	 * 
	 * @param	query	クエリ
	 * @return	IndexReaderのクエリ結果
	 * @exception InternalMilneException
	 */
	public IndexReaderResult execute(
		IndexReaderQuery query)
	throws InternalMilneException;

	/**
	 * IndexReaderFunctionを追加する
	 * 
	 * @param		function	関数
	 * @throws	InternalMilneException
	 */
	public void addIndexReaderFunction(
		IndexReaderFunction function)
	throws InternalMilneException;
	
	/**
	 * 指定されたIndexReaderのFunctionを持っているか否か
	 * 
	 * @param				functionClass	IndexReaderの関数クラス
	 * @return true	もっている場合
	 */
	public boolean containsFunction(Class functionClass);	
	
	/**
	 * IndexReaderのクローズ処理
	 * 
	 * @throws	InternalMilneException
	 */
	public void close()
		throws InternalMilneException;
		
}
