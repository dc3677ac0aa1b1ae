/*
 * Answers keyword lookups in both directions, string to id and id to string, by delegating each
 * element to a KeyIdIndexReader. Results keep the input order: element i of the output belongs to
 * element i of the query. init must run before execute. close releases the reader.
 */
package com.ibm.takmi.impl.std.idx.keyid;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.result.KeyIdArray;
import com.ibm.takmi.impl.std.idx.result.KeyStrArray;

public class KeyIdFunction implements IndexReaderFunction {

	private KeyIdIndexReader reader;

	public KeyIdFunction() {
	}

	/**
	 * The reader's cache size comes from the database configuration. The category tree is not
	 * needed to build it.
	 */
	public void init(DatabaseConfiguration config, CategoryTree catTree) throws InternalMilneException {
		this.reader = new KeyIdIndexReader(config, config.getKeyIdCacheSize());
	}

	/**
	 * The two query types that execute accepts. Any other type is rejected there.
	 */
	public Class[] getQueryClasses() {
		return new Class[]{ KeyIdQueryStrToId.class, KeyIdQueryIdToStr.class };
	}

	/**
	 * The lookups read the index that KeyIdIndexWriter produces.
	 */
	public Class[] getRequiredIndexers() {
		return new Class[]{ KeyIdIndexWriter.class };
	}

	/**
	 * Synchronized, so only one query uses the shared reader at a time.
	 */
	public synchronized IndexReaderResult execute(IndexReaderQuery query) throws InternalMilneException {
		if(query instanceof KeyIdQueryStrToId) {
			KeyIdQueryStrToId q = (KeyIdQueryStrToId)query;
			int[] ids = new int[q.getKeyStrs().length];
			for(int i=0; i<q.getKeyStrs().length; i++) {
				// ids[i] holds the id for keyStrs[i], so duplicate strings give repeated ids.
				ids[i] = this.reader.getKeywordId(q.getKeyStrs()[i]);
			}
			return new KeyIdArray(ids);
		} else if(query instanceof KeyIdQueryIdToStr) {
			KeyIdQueryIdToStr q = (KeyIdQueryIdToStr)query;
			String[] strs = new String[q.getKeyIds().length];
			for(int i=0; i<q.getKeyIds().length; i++) {
				strs[i] = this.reader.getKeyword(q.getKeyIds()[i]);
			}
			return new KeyStrArray(strs);
		} else {
			throw new InternalMilneException("Unexpected type of query. query_class=" + query.getClass().getName());
		}
	}

	/**
	 * Nulling the field makes a second close call do nothing.
	 */
	public void close() throws InternalMilneException {
		if(this.reader != null) {
			this.reader.close();
			this.reader = null;
		}
	}
}
