/*
 * Turns numeric-to-document index queries into calls on an RdbNumToDocIndexReader. init must run
 * first to create that reader. execute then picks a frequency-distribution or distribution call by
 * query type, and close releases the reader.
 */
package com.ibm.takmi.impl.rdb.idx.numtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.IndexReaderQuery;
import com.ibm.takmi.idx.IndexReaderResult;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray;
import com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryFreqArray;

import java.text.MessageFormat;
import java.util.logging.Logger;

public class RdbNumToDocFunction implements IndexReaderFunction {
	private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages"; //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger(RdbNumToDocFunction.class.getName(), RESOURCE_BUNDLE_NAME);

    private RdbNumToDocIndexReader reader;

	/**
	 * The category tree is not kept. Calling execute before init fails with a
	 * NullPointerException, because the reader is still null.
	 */
	public void init(DatabaseConfiguration dbConfig, CategoryTree categoryTree) throws InternalMilneException {
		this.reader = new RdbNumToDocIndexReader(dbConfig);
	}

	public IndexReaderResult execute(IndexReaderQuery rtreeQuery) throws InternalMilneException {
		if (rtreeQuery instanceof NumToDocQueryFreqArray) {
			NumToDocQueryFreqArray freqQuery = (NumToDocQueryFreqArray)rtreeQuery;

			int categoryId = freqQuery.getCategoryId();
			int[] docArray = freqQuery.getDocIdList();

			Integer bIntegerMin = freqQuery.getLowerBound();
			Integer bIntegerMax = freqQuery.getUpperBound();
			boolean isReduced = freqQuery.getIsReduced();

			// A missing bound becomes the widest int value, which leaves that side of the range
			// open; for example, a lower bound of 5 with no upper bound gives min 5 and max
			// Integer.MAX_VALUE.
			int min = bIntegerMin == null ? Integer.MIN_VALUE : bIntegerMin.intValue();
			int max = bIntegerMax == null ? Integer.MAX_VALUE : bIntegerMax.intValue();

			// A null document id list selects the reader overload without a document list; a
			// non-null list is passed through unchanged.
			if (docArray != null) return this.reader.getIntegerFreqDistribution(categoryId, docArray, isReduced, min, max);
			else return this.reader.getIntegerFreqDistribution(categoryId, isReduced, min, max);
		} else if (rtreeQuery instanceof NumToDocQueryDocSetArray) {
			NumToDocQueryDocSetArray docSetQuery = (NumToDocQueryDocSetArray)rtreeQuery;

			int categoryId = docSetQuery.getCategoryId();
			int[] docArray = docSetQuery.getDocIdList();

			Integer bIntegerMin = docSetQuery.getLowerBound();
			Integer bIntegerMax = docSetQuery.getUpperBound();
			boolean isReduced = docSetQuery.getIsReduced();

			int min = bIntegerMin == null ? Integer.MIN_VALUE : bIntegerMin.intValue();
			int max = bIntegerMax == null ? Integer.MAX_VALUE : bIntegerMax.intValue();

			// Same null check as the frequency branch, but this branch calls
			// getIntegerDistribution.
			if (docArray != null) return this.reader.getIntegerDistribution(categoryId, docArray, isReduced, min, max);
			else return this.reader.getIntegerDistribution(categoryId, isReduced, min, max);
		} else {
			// A null query also reaches this branch and throws a NullPointerException from
			// getClass before any message is built.
			String message = MessageFormat.format(logger.getResourceBundle().getString("UNEXPECTED_QUERY_TYPE"), new Object[] { rtreeQuery.getClass().getName() }); //$NON-NLS-1$
			throw new InternalMilneException(message);
		}
	}

	@SuppressWarnings("unchecked")
    public Class[] getRequiredIndexers() {
		return new Class[] { com.ibm.takmi.impl.rdb.idx.numtodoc.RdbNumToDocIndexWriter.class };
	}

	public Class[] getQueryClasses() {
		// Lists exactly the two query types that execute handles.
		return new Class[] { com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryFreqArray.class, com.ibm.takmi.impl.std.idx.numtodoc.NumToDocQueryDocSetArray.class };
	}

	public void close() throws InternalMilneException {
		try {
			if (this.reader != null) this.reader.close();
		} finally {
			// Clearing the field in finally happens even if reader.close throws, so a later close
			// does nothing.
			this.reader = null;
		}
	}
}
