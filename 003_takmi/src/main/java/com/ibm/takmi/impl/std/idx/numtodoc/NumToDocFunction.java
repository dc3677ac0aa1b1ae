/*
 * Answers numeric-value queries against the merged final index by routing each one to a reader
 * chosen by the query's text entry. init builds one NumToDocIndexReader under the null key and one
 * more per configured text entry, all over the same index directory and category id bound. execute
 * dispatches on the concrete query class, turns missing bounds into the int extremes, and picks a
 * reader overload by whether a doc id list and a real range were given. execute needs init to have
 * run first, since readerMap is only created there; close releases the readers.
 */
package com.ibm.takmi.impl.std.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.result.NumberDocSetArray;
import com.ibm.takmi.impl.std.idx.result.NumberFreqArray;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p> This program is Part of Indexer Framework like NumToDoc. </p>
 */
public class NumToDocFunction implements IndexReaderFunction {
	/**
	 * Maps a text entry name to its NumToDocIndexReader; the null key holds the default reader,
	 * which HashMap permits.
	 */
	private HashMap readerMap;

	public NumToDocFunction() {
	}

	public void init(
		DatabaseConfiguration conf,
		CategoryTree categoryTree) throws InternalMilneException {

		readerMap = new HashMap();

		// Every reader gets the same category id upper bound, read once from the tree.
		int endCatId = categoryTree.categoryIdUpperBound();
		File file =
			IndexGroupMerger.getFinalIndexDirectory(conf);

		// A query whose getTextEntry returns null is served by this reader.
		readerMap.put(null,
			new NumToDocIndexReader(conf, endCatId, file));

		String texts[] = conf.getTextEntries();
		// With no text entries configured, only the default reader exists.
		if (texts != null) {
			for (int i = 0;i < texts.length;i++) {
				readerMap.put(texts[i],
					new NumToDocIndexReader(
						conf, endCatId, file, texts[i]));
			}
		}
	}

	public IndexReaderResult execute(
		IndexReaderQuery indexReaderQuery)
		throws InternalMilneException {

		if (indexReaderQuery instanceof NumToDocQueryFreqArray) {
			NumToDocQueryFreqArray query = (NumToDocQueryFreqArray)(indexReaderQuery);
			NumToDocIndexReader reader =
				(NumToDocIndexReader)(readerMap.get(query.getTextEntry()));
			// A text entry with no reader gives an empty NumberFreqArray instead of an exception.
			if (reader != null) {
				int cateId = query.getCategoryId();
				int docIdList[] = query.getDocIdList();
				Integer lower = query.getLowerBound();
				Integer upper = query.getUpperBound();
				boolean reduce = query.getIsReduced();
				// A null bound becomes the matching int extreme. For example, lower 10 and upper
				// null give the range 10 to Integer.MAX_VALUE, which is not fully open, so the
				// bounded overload is used. An explicit Integer.MIN_VALUE cannot be told apart
				// from a null lower bound.
				int lowerv = lower == null ? Integer.MIN_VALUE : lower.intValue();
				int upperv = upper == null ? Integer.MAX_VALUE : upper.intValue();

				// Four cases: doc list with or without a real range, and no doc list with or
				// without one. Only a fully open range, both bounds at the extremes, takes an
				// overload without bounds.
				if (docIdList != null)
					if (lowerv == Integer.MIN_VALUE
						&& upperv == Integer.MAX_VALUE)
						return reader.getIntegerFreqDistribution(
							cateId, docIdList, reduce);
					else
						return reader.getIntegerFreqDistribution(
							cateId, docIdList, reduce, lowerv, upperv);
				else if (
					lowerv == Integer.MIN_VALUE && upperv == Integer.MAX_VALUE)
					return reader.getIntegerFreqDistribution(
						cateId,
						reduce);
				else
					return reader.getIntegerFreqDistribution(
						cateId,
						reduce, lowerv, upperv);
			} else
				return new NumberFreqArray();
		} else if (indexReaderQuery instanceof NumToDocQueryDocSetArray) {
			NumToDocQueryDocSetArray query = (NumToDocQueryDocSetArray)(indexReaderQuery);
			NumToDocIndexReader reader =
				(NumToDocIndexReader)(readerMap.get(query.getTextEntry()));
			// Same selection as the frequency branch, but the reader returns document sets per
			// value, and a missing reader gives an empty NumberDocSetArray.
			if (reader != null) {
				int cateId = query.getCategoryId();
				int docIdList[] = query.getDocIdList();
				Integer lower = query.getLowerBound();
				Integer upper = query.getUpperBound();
				boolean reduce = query.getIsReduced();
				int lowerv = lower == null ? Integer.MIN_VALUE : lower.intValue();
				int upperv = upper == null ? Integer.MAX_VALUE : upper.intValue();

				if (docIdList != null)
					if (lowerv == Integer.MIN_VALUE
						&& upperv == Integer.MAX_VALUE)
						return reader.getIntegerDistribution(
							cateId, docIdList, reduce);
					else
						return reader.getIntegerDistribution(
							cateId, docIdList, reduce, lowerv, upperv);
				else if (
					lowerv == Integer.MIN_VALUE && upperv == Integer.MAX_VALUE)
					return reader.getIntegerDistribution(
						cateId,
						reduce);
				else
					return reader.getIntegerDistribution(
						cateId,
						reduce, lowerv, upperv);
			} else
				return new NumberDocSetArray();
		} else if (indexReaderQuery instanceof NumToDocQueryGroupFreqArray) {
			NumToDocQueryGroupFreqArray query = (NumToDocQueryGroupFreqArray)(indexReaderQuery);
			NumToDocIndexReader reader =
				(NumToDocIndexReader)(readerMap.get(query.getTextEntry()));
			if (reader != null) {
				int cateId = query.getCategoryId();
				int docIdList[] = query.getDocIdList();
				// Group queries carry offset and width instead of bounds; both pass to the reader
				// unchanged.
				int offset = query.getOffset();
				int width = query.getWidth();
				boolean reduce = query.getIsReduced();

				// Only the presence of a doc id list chooses the overload here.
				if (docIdList != null)
					return reader.getIntegerGroupFreqDistribution(
						cateId, docIdList, reduce, offset, width);
				else
					return reader.getIntegerGroupFreqDistribution(
						cateId, reduce, offset, width);
			} else
				return new NumberFreqArray();
		} else if (indexReaderQuery instanceof NumToDocQueryGroupDocSetArray) {
			NumToDocQueryGroupDocSetArray query = (NumToDocQueryGroupDocSetArray)(indexReaderQuery);
			NumToDocIndexReader reader =
				(NumToDocIndexReader)(readerMap.get(query.getTextEntry()));
			if (reader != null) {
				int cateId = query.getCategoryId();
				int docIdList[] = query.getDocIdList();
				int offset = query.getOffset();
				int width = query.getWidth();
				boolean reduce = query.getIsReduced();

				if (docIdList != null)
					return reader.getIntegerGroupDistribution(
						cateId, docIdList, reduce, offset, width);
				else
					return reader.getIntegerGroupDistribution(
						cateId, reduce, offset, width);
			} else
				return new NumberDocSetArray();
		} else
			throw new InternalMilneException("Unexpected query type : " +
				indexReaderQuery.getClass().getName());
	}

	/**
	 * Cached after the first lookup by name, so later calls skip Class.forName.
	 */
	static Class numToDocIndexWriterClass;

	/**
	 * Returns a one-element array naming the writer class this function depends on.
	 */
	public Class[] getRequiredIndexers() {
		if (numToDocIndexWriterClass == null)
			numToDocIndexWriterClass = loadClass("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocIndexWriter");
		return new Class[] {
			numToDocIndexWriterClass,
	}   ;
	}

	static Class numToDocQueryDocSetArrayClass;
	static Class numToDocQueryFreqArrayClass;
	static Class numToDocQueryGroupDocSetArrayClass;
	static Class numToDocQueryGroupFreqArrayClass;

	/**
	 * The array order is DocSet, Freq, GroupDocSet, GroupFreq, whatever order execute tests them
	 * in.
	 */
	public Class[] getQueryClasses() {
		if (numToDocQueryDocSetArrayClass == null)
			numToDocQueryDocSetArrayClass = loadClass("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray");
		if (numToDocQueryFreqArrayClass == null)
			numToDocQueryFreqArrayClass = loadClass("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryFreqArray");
		if (numToDocQueryGroupDocSetArrayClass == null)
			numToDocQueryGroupDocSetArrayClass = loadClass("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryGroupDocSetArray");
		if (numToDocQueryGroupFreqArrayClass == null)
			numToDocQueryGroupFreqArrayClass = loadClass("com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryGroupFreqArray");
		return new Class[] {
			numToDocQueryDocSetArrayClass,
			numToDocQueryFreqArrayClass,
			numToDocQueryGroupDocSetArrayClass,
			numToDocQueryGroupFreqArrayClass,
	}   ;
	}

	/**
	 * Closes every reader, including the one under the null key, then drops the map. The null
	 * check makes a second call do nothing.
	 */
	public void close() throws InternalMilneException {
		if (readerMap != null) {
			Iterator it = readerMap.keySet().iterator();
			while (it.hasNext()) {
				NumToDocIndexReader reader = (NumToDocIndexReader)(readerMap.get(it.next()));
				reader.close();
			}
			readerMap.clear();
			readerMap = null;
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	 * the original as its cause. The cast is needed because initCause returns Throwable.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
		}
	}

}
