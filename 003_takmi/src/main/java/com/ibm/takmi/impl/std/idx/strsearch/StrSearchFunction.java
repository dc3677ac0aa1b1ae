/*
 * Answers string-search queries by routing each one to an index reader for its text source, and
 * all readers open the same final index directory. init must run first. It fills a map whose null
 * key holds the reader for the main text data and whose other keys are the configured text entry
 * names. execute picks the reader named by the query's text entry and wraps its document or
 * position results, and close shuts every reader and drops the map.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.impl.std.idx.result.SearchedPositions;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class StrSearchFunction implements IndexReaderFunction {

	/** key: テキストファイルの名前 (null = TEXTデータ本体), value: StrSearchIndexReader のインスタンス */
	private HashMap readerMap;

	/**
	 * The main reader is always created. A reader is added for each name that getTextEntries
	 * returns, and a null array adds none. HashMap accepts the null key under which the main
	 * reader is stored.
	 */
	public void init(DatabaseConfiguration databaseConfiguration, CategoryTree categoryTree) throws InternalMilneException{
		// Initialize the map of index readers
		readerMap = new HashMap();
		
		// the directory of index
		File indexDir = IndexGroupMerger.getFinalIndexDirectory(databaseConfiguration);
		
		// the index reader for TEXT data
		readerMap.put(
			null,
			new StrSearchIndexReader(databaseConfiguration, indexDir));
		
		// the index reader for TEXT meta data
		String[] textEntries = databaseConfiguration.getTextEntries();
		if(textEntries != null){
			for(int i = 0; i < textEntries.length; i ++){
				readerMap.put(
					textEntries[i],
					new StrSearchIndexReader(databaseConfiguration, indexDir, textEntries[i]));
			}
		}
	}
	
	/**
	 * These are the two query types execute handles. Any other type makes execute throw.
	 */
	public Class[] getQueryClasses() {
		return new Class[] {
			StrSearchQueryGetDocs.class,
			StrSearchQueryGetPositions.class
		};
	}
	
	/**
	 * Declares StrSearchIndexWriter as the indexer this function depends on.
	 */
	public Class[] getRequiredIndexers(){
		return new Class[] { StrSearchIndexWriter.class };
	}
	
	public IndexReaderResult execute(IndexReaderQuery indexReaderQuery) throws InternalMilneException{
		// StrSearchQueryGetDocs
		if(indexReaderQuery instanceof StrSearchQueryGetDocs){
			// A null text entry selects the main reader, because init stored it under the null
			// key.
			StrSearchIndexReader strSearchReader = (StrSearchIndexReader)readerMap.get(((StrSearchQueryGetDocs)indexReaderQuery).getTextEntry());
			
			// もしも該当するインデックスリーダが存在しない場合、対象外のテキストファイルを対象にメタ文字列検索しているので、空の SearchedDocs を返却する。
			if(strSearchReader != null){
				int[] docs = strSearchReader.searchDocs(((StrSearchQueryGetDocs)indexReaderQuery).getStr());
				SearchedDocs result = new SearchedDocs(docs);
				return result;
			}else{
				SearchedDocs result = new SearchedDocs(new int[0]);
				return result;
			}
		}else if(indexReaderQuery instanceof StrSearchQueryGetPositions){
			// The lookup works as for document queries, so a null text entry selects the main
			// reader.
			StrSearchIndexReader strSearchReader = (StrSearchIndexReader)readerMap.get(((StrSearchQueryGetPositions)indexReaderQuery).getTextEntry());

			// もしも該当するインデックスリーダが存在しない場合、対象外のテキストファイルを対象にメタ文字列検索しているので、空の SearchedPositions を返却する。
			if(strSearchReader != null){
				int[][] positions = strSearchReader.searchPositions(((StrSearchQueryGetPositions)indexReaderQuery).getStr());
				SearchedPositions result = new SearchedPositions(positions);
				return result;
			}else{
				SearchedPositions result = new SearchedPositions(new int[0][2]);
				return result;
			}
		}else{
			// Reached only for query types other than the two that getQueryClasses lists.
			throw new InternalMilneException("Unexpected type of query. query_class=" + indexReaderQuery.getClass().getName());
		}
	}
	
	/**
	 * Closes the readers one by one. If one throws, the later ones stay open and the map is kept.
	 * After a full close, readerMap is null, so a second close does nothing and init must run
	 * again before execute.
	 */
	public synchronized void close() throws InternalMilneException{
		// すべての StrSearchIndexReader をクローズする。
		if(readerMap != null){
			for(Iterator ite = readerMap.keySet().iterator(); ite.hasNext();){
				// The keys include null for the main reader, and the String cast accepts null.
				String key = (String)ite.next();
				StrSearchIndexReader strSearchReader = (StrSearchIndexReader)readerMap.get(key);
				strSearchReader.close();
			}
			
			// Cleanup the map instance
			readerMap.clear();
			readerMap = null;
		}
	}
}
