package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.SerializableIntIntHashtableReader;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the documents of keywords from the keyword-to-document search index.
 */
public class KeyToDocSearchIndexReader {

	private static final Logger logger = Logger.getLogger(KeyToDocSearchIndexReader.class.getName());

	/** Configuration object. */
	private DatabaseConfiguration dbConfig;

	/** Number of groups. */
	private int numberOfGroups;

	/** Index resource manager */
	private KeyToDocIndexResourceManager resources;

	/** Upper bound of category id */
	private int categoryIdUpperBound;

	/** Contents file pointers for search(keyword to document) index */
	private long[][] searchCatPointers;
	/** Contents file pointers for rank */
	private long[] rankCatPointers;
	/** Contents file pointers for document array */
	private long[] darrayCatPointers;
	/** Virtual file for search(keyword to document) index file. */
	private VirtualFileReader[] searchVFiles;
	/** Virtual file for rank file. */
	private VirtualFileReader rankVFile;
	/** Virtual file for document array file. */
	private VirtualFileReader darrayVFile;

	/**
	 * Constructor
	 * Takes the pointers and virtual files from the index resources.
	 * @param dbConfig configuration
	 * @param resources index resource manager
	 * @exception InternalMilneException If an internal error occurs.
	 */
	public KeyToDocSearchIndexReader(DatabaseConfiguration dbConfig, KeyToDocIndexResourceManager resources) throws InternalMilneException {
		// init
		this.dbConfig = dbConfig;
		this.numberOfGroups = this.dbConfig.getIntegerParam("standard", "number_of_groups");
		this.resources = resources;
		this.categoryIdUpperBound   = this.resources.getCategoryIdUpperBound();
		this.searchCatPointers      = this.resources.getSearchCatPointers();
		this.rankCatPointers        = this.resources.getRankCatPointers();
		this.darrayCatPointers      = this.resources.getDarrayCatPointers();
		this.searchVFiles           = this.resources.getSearchVFiles();
		this.rankVFile              = this.resources.getRankVFile();
		this.darrayVFile            = this.resources.getDarrayVFile();
	}

	/**
	 * Gets documents for a keyword.
	 * @param categoryId ID of category
	 * @param keywordId ID of keyword
	 * @return document array
	 * @exception InternalMilneException If an internal error occurs.
	 */
	public int[] getDocumentsForKeyword(int categoryId, int keywordId) throws InternalMilneException {
		// All reads share the seek positions of the virtual files held by the resource manager, so
		// lookups are serialized on that shared object rather than on this reader.
		synchronized (resources) {
            try {
				if ((categoryId < 0 ) || (categoryId >= categoryIdUpperBound)) {
					// category_id is invalid
					String message = "Invalid parameter: category id is negative or over the upper bound."
						+ " category_id=" + categoryId + " upper_bound=" + categoryIdUpperBound;
					logger.log(Level.SEVERE, "IUSS0486E " + message);
					throw new InternalMilneException(message);
				}

				// Read on every call, so a changed keywords-per-group setting takes effect without
				// rebuilding the reader; a value of zero would throw ArithmeticException on the
				// division below.
				int numberOfKeywordsPerGroup = dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
				// Decide whether the target group is.
				int group = keywordId / numberOfKeywordsPerGroup;

				// Only the upper bound is checked; a negative keyword id gives a negative group
				// for ids below minus the group size, and that fails on array access instead.
				if (group >= numberOfGroups) {
					// decided group is over the maximum number
					String message = "Invalid parameter: keyword id is over the maximum."
						+ " keyword_id=" + keywordId
						+ " group=" + group;
					logger.log(Level.SEVERE, "IUSS0487E " + message);
					throw new InternalMilneException(message);
				}

				// Long.MIN_VALUE marks a group and category pair with no hashtable written, so the
				// keyword simply has no documents.
				if (searchCatPointers[group][categoryId] == Long.MIN_VALUE) {
					// no index objects
					return new int[0];
				}

				// Get position index for keyword that is in the search index.
				int position = (new SerializableIntIntHashtableReader(
				searchVFiles[group], searchCatPointers[group][categoryId])).get(keywordId);

				// Integer.MIN_VALUE is the hashtable's "not found" result; position is the
				// keyword's entry index in the rank table.
				if (position == Integer.MIN_VALUE) {
					// no index objects
					return new int[0];
				}
				// Get each information from rank index.
				long rankPointer = rankCatPointers[categoryId];
				long darrayPointer = darrayCatPointers[categoryId];

				// Declare and allocate return array
				int[] documents = null;
				long darrayLowerBound;
				int numberOfDocuments;

				// Opening position of the document array
				if (position == 0) {
					// first...specify upper bound and get the value
					darrayLowerBound = darrayPointer;
					// For position 0 the documents start at the beginning of the category's
					// document array and the count is stored as a long 8 bytes into the rank
					// record.
					rankVFile.seek(rankPointer + 8L);
					numberOfDocuments = (int)rankVFile.readLongRandom();
				} else {
					// middle...specify lower bound and upper bound and calculate the size
					rankVFile.seek(rankPointer + 4L + position * 12 - 8L);
					darrayLowerBound = rankVFile.readLongSequential();
					rankVFile.readIntSequential();	// position
					long darrayUpperBound = rankVFile.readLongSequential();
					// Offsets count ints, not bytes: bounds 10 and 25 give 15 documents starting
					// at darrayPointer + 40.
					numberOfDocuments = (int)(darrayUpperBound - darrayLowerBound);
					darrayLowerBound = darrayPointer + darrayLowerBound * 4L;
				}

				documents = new int[numberOfDocuments];
				// allocating and reading
				darrayVFile.seek(darrayLowerBound);
				// Documents are read in stored order; no sorting or de-duplication happens here.
				for (int i = 0; i < documents.length; i++) {
					documents[i] = darrayVFile.readIntSequential();
				}

				return documents;
			} catch (IOException e) {
				// Names the first and last search files as a range, assuming at least one group
				// exists.
				String message = "IO Error: failed to read the virtual files:"
					+ " search_file=" + searchVFiles[0].getAbsolutePath() + "-" + searchVFiles[numberOfGroups - 1].getAbsolutePath()
					+ " rank_file=" + rankVFile.getAbsolutePath()
					+ " darray_file=" + darrayVFile.getAbsolutePath();
				logger.log(Level.SEVERE, "IUSS0488E " + message, e);
				throw new InternalMilneException(message, e);
			}
		}
	}

	/**
	 * Gets documents for a keywords.
	 * If one or more keywords cannot be found, an empty array is returned.
	 * @param categoryId ID of category
	 * @param keywordIdArray array of keyword IDs
	 * @return 2-d document array
	 * @exception InternalMilneException If an internal error occurs.
	 */
	public int[][] getDocumentsForKeywords(int categoryId, int[] keywordIdArray) throws InternalMilneException {
		// Same locking as getDocumentsForKeyword, because the seeks below share file positions
		// with it.
		synchronized (resources) {
	        try {
				if ((categoryId < 0 ) || (categoryId >= categoryIdUpperBound)) {
					// category_id is invalid
					String message = "Invalid parameter: category id is negative or over the upper bound."
						+ " category_id=" + categoryId + " upper_bound=" + categoryIdUpperBound;
					logger.log(Level.SEVERE, "IUSS0489E " + message);
					throw new InternalMilneException(message);
				}

				// prepare the search index reader
				SerializableIntIntHashtableReader[] searchReaders =
					new SerializableIntIntHashtableReader[numberOfGroups];
				// One hashtable reader per group is built up front and reused for every keyword;
				// groups with no index for this category stay null.
				for (int i = 0; i < numberOfGroups; i++) {
					if (searchCatPointers[i][categoryId] != Long.MIN_VALUE) {
						searchReaders[i] = new SerializableIntIntHashtableReader(
						searchVFiles[i], searchCatPointers[i][categoryId]);
					}
				}

				// Declare and allocate return array
				int[][] docInfoArray = new int[keywordIdArray.length][];
				for (int i = 0; i < keywordIdArray.length; i++) {
					int numberOfKeywordsPerGroup =
						dbConfig.getIntegerParam("standard", "number_of_keywords_per_group");
					// Decide whether the target group is.
					int group = keywordIdArray[i] / numberOfKeywordsPerGroup;

					if (group >= numberOfGroups) {
						// decided group is over the maximum number
						String message = "Invalid parameter: keyword id is over the maximum."
							+ " keyword_id=" + keywordIdArray[i]
							+ " group=" + group;
						logger.log(Level.SEVERE, "IUSS0490E " + message);
						throw new InternalMilneException(message);
					}

					// Skipping here also keeps the null reader of an unindexed group from being
					// used below.
					if (searchCatPointers[group][categoryId] == Long.MIN_VALUE) {
						// no index objects
						docInfoArray[i] = new int[0];
						continue;
					}

					// Get position index for keyword that is in the search index.
					int position = searchReaders[group].get(keywordIdArray[i]);

					// A single unknown keyword discards every result and returns an empty outer
					// array, unlike getDocumentsForKeyword, which returns an empty inner array.
					if (position == Integer.MIN_VALUE) {
						// no index objects
						return new int[0][];
					}

					// Get each information from rank index.
					long rankPointer = rankCatPointers[categoryId];
					long darrayPointer = darrayCatPointers[categoryId];

					// Read information
					long darrayLowerBound;
					int numberOfDocuments;

					// Opening position of the document array
					if (position == 0) {
						// first...specify upper bound and get the value
						darrayLowerBound = darrayPointer;
						rankVFile.seek(rankPointer + 8L);
						numberOfDocuments = (int)rankVFile.readLongRandom();
					} else {
						// middle...specify lower bound and upper bound and calculate the size
						rankVFile.seek(rankPointer + 4L + position * 12 - 8L);
						darrayLowerBound = rankVFile.readLongSequential();
						rankVFile.readIntSequential();	// position
						long darrayUpperBound = rankVFile.readLongSequential();
						numberOfDocuments = (int)(darrayUpperBound - darrayLowerBound);
						darrayLowerBound = darrayPointer + darrayLowerBound * 4L;
					}

					int[] documents = new int[numberOfDocuments];
					// allocating and reading
					darrayVFile.seek(darrayLowerBound);
					for (int j = 0; j < documents.length; j++) {
						documents[j] = darrayVFile.readIntSequential();
					}
					// Each row lines up with the keyword at the same index in keywordIdArray.
					docInfoArray[i] = documents;
				}

				return docInfoArray;
			} catch (IOException e) {
				String message = "IO Error: failed to read the virtual files:"
					+ " search_file=" + searchVFiles[0].getAbsolutePath() + "-" + searchVFiles[numberOfGroups - 1].getAbsolutePath()
					+ " rank_file=" + rankVFile.getAbsolutePath()
					+ " darray_file=" + darrayVFile.getAbsolutePath();
				logger.log(Level.SEVERE, "IUSS0491E " + message, e);
				throw new InternalMilneException(message, e);
			}
		}
	}
}
