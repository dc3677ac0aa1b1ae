/*
 * Answers keyword and document queries by passing each one to a reader chosen by the query's text
 * entry. init builds one KeyAndDocIndexReader for the default entry (null key) and one for each
 * configured text entry, all on the same final index directory and category bound. execute picks
 * the reader by query type and text entry and wraps the reader's answer, and close closes every
 * reader and drops the map. init must run before execute.
 */
package com.ibm.takmi.impl.std.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.doctokey.DocToKeyIndexWriter;
import com.ibm.takmi.impl.std.idx.keytodoc.KeyToDocIndexWriter;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

public class KeyAndDocFunction implements IndexReaderFunction {
	/**
	 * Maps a text entry name to its KeyAndDocIndexReader; the null key holds the default reader,
	 * which HashMap allows.
	 */
	private HashMap readerMap;

	public KeyAndDocFunction() {
	}

	public void init(DatabaseConfiguration dbConfig, CategoryTree catTree)
			throws InternalMilneException {
		readerMap = new HashMap();

		int maxCatId = catTree.categoryIdUpperBound();
		File finalDir = IndexGroupMerger.getFinalIndexDirectory(dbConfig);

		// the reader for the default (null) text entry, then one per text entry.
		readerMap.put(null, new KeyAndDocIndexReader(dbConfig, maxCatId, finalDir));
		String[] textEntries = dbConfig.getTextEntries();
		// When the configuration lists no text entries, only the default reader exists.
		if (textEntries != null) {
			for (int i = 0; i < textEntries.length; i++)
				readerMap.put(textEntries[i], new KeyAndDocIndexReader(dbConfig, maxCatId, finalDir, textEntries[i]));
		}
	}

	public Class[] getQueryClasses() {
		Class[] classes = 
				{
					KeyAndDocQuerySearch.class,
					KeyAndDocQueryFreqArray.class,
					KeyAndDocQueryDocSetArray.class
				};
		return classes;
	}
	
	/**
	 * These are the key-to-doc and doc-to-key indexes that each KeyAndDocIndexReader opens in its
	 * constructor.
	 */
	public Class[] getRequiredIndexers() {
		Class[] classes = 
				{
					KeyToDocIndexWriter.class,
					DocToKeyIndexWriter.class
				};
		return classes;
	}

	public IndexReaderResult execute(IndexReaderQuery query)
			throws InternalMilneException {
		// A query whose text entry was never set has null here, which selects the default reader.
		// An entry with no reader gives an empty result rather than an error.
		if (query instanceof KeyAndDocQuerySearch) {
			KeyAndDocQuerySearch queryKey = (KeyAndDocQuerySearch)query;
			KeyAndDocIndexReader reader =  (KeyAndDocIndexReader)readerMap.get(queryKey.getTextEntry());
			if (reader != null) {
				int[] searchDocs = reader.getDocumentsForKeyword(queryKey.getCat(),	queryKey.getKey());
				return new SearchedDocs(searchDocs);
			} else {
				return new SearchedDocs(new int[0]);
			}
		} else if (query instanceof KeyAndDocQueryFreqArray) {
			KeyAndDocQueryFreqArray queryKey = (KeyAndDocQueryFreqArray)query;
			KeyAndDocIndexReader reader =  (KeyAndDocIndexReader)readerMap.get(queryKey.getTextEntry());
			if (reader != null) {
				// The reader tries the key-to-doc index first and falls back to doc-to-key,
				// filling base frequencies from baseDocs or from each keyword's full document
				// count.
				FreqArray result = reader.getFreqArray(
						queryKey.getCat(), queryKey.getSearchDocs(),
						queryKey.getBaseDocs(), queryKey.getMaxLinesToDisplay());
				return result;
			} else {
				return new FreqArray();
			}
		} else if (query instanceof KeyAndDocQueryDocSetArray) {
			KeyAndDocQueryDocSetArray queryKey = (KeyAndDocQueryDocSetArray)query;
			KeyAndDocIndexReader reader =  (KeyAndDocIndexReader)readerMap.get(queryKey.getTextEntry());
			if (reader != null) {
				DocSetArray result = reader.getDocSetArray(queryKey.getCat(), queryKey.getSearchDocs(), queryKey.getMaxLinesToDisplay());
				return result;
			} else {
				return new DocSetArray();
			}
		} else {
			// Reached for any query type other than the three that getQueryClasses lists.
			throw new InternalMilneException("Unexpected type of query. query_class="
					+ query.getClass().getName());
		}
	}
	
	public void close() throws InternalMilneException {
		if (readerMap != null) {
			for (Iterator it = readerMap.keySet().iterator(); it.hasNext();) {
				// The default reader's key is null, and the cast keeps it null, so the lookup
				// still finds that reader.
				String textEntry = (String)it.next();
				KeyAndDocIndexReader reader =  (KeyAndDocIndexReader)readerMap.get(textEntry);
				reader.close();
			}
			readerMap.clear();
			readerMap = null;
		}
	}


}
