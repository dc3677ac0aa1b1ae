package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.SerializableIntLongHashtable;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Strint Search Index Group Merger
 */
public class StrSearchIndexGroupMerger implements IndexGroupMergerComponent {

	private static final Logger logger = 
		Logger.getLogger(StrSearchIndexGroupMerger.class.getName());

	/**
	 * strint search directory of the input side
	 */
	private File inDirectory;

	/**
	 * strint search directory of the output side
	 */
	private File outDirectory;

	/**
	 * merge temporary directory of the index of bi-gram
	 */
	private File tempDirectory;

	/**
	 * merge temporary directory name
	 */
	private static final String TEMP_DIRECTORY_NAME = "temp";

	/**
	 * merge temporary file name
	 */
	private static final String TEMP_FILE_NAME = "str_search_";


	/**
	 * pointer file name
	 */
	public static final String POINTER_FILE_NAME = "pointers_";

	/**
	 * Number of the integer hash table of the pointer table
	 */
	public static final int HASHTABLE_COUNT = 24;

	/**
	 * Magnification factor of the integer hash table size
	 */
	private static final double HASHTABLE_SIZE_FACTOR = 1.5;

	/**
	 * Array of the text search data unit name.
	 * If text search data unit is not used, null is set.
	 */
	String[] textEntries;

	/**
	 * This method is called after instantiation and before usage.
	 * @param config configuration
	 * @param m  overall set management part of the search index merge
	 * @param ctree category tree
	 * @exception InternalMilneException
	 */
	public void init( DatabaseConfiguration config, IndexGroupMerger m, CategoryTree ctree )
		throws InternalMilneException {
		// input side directory
		inDirectory = new File(m.getInDocIdIntervalDirectory(), config.getPathProperty("str_search"));

		// output side directory
		outDirectory = new File(m.getOutDocIdIntervalDirectory(), config.getPathProperty("str_search"));

		// merge temporary directory
		tempDirectory = new File(outDirectory, TEMP_DIRECTORY_NAME);
		// This may be null, meaning no text search data units are merged.
		textEntries = config.getTextEntries();
	}

	/**
	 * Merge the document search index mapped onto each merger of the index
	 * at doc id interval designated.
	 * @param docIdIntervals array of doc id intervals to merge
	 */
	public void merge(int[] docIdIntervals )
		throws InternalMilneException {
		// All database
		merge(docIdIntervals, null);

		// Partial database
		if (textEntries != null) {
			for (int i = 0; i < textEntries.length; i ++) {
				merge(docIdIntervals, textEntries[i]);
			}
		}
	}
	
	/**
	 * Merge the document search index mapped onto each merger of the index
	 * at doc id interval designated.
	 * @param docIdIntervals array of doc id intervals to merge
	 * @param textEntry text search data unit name
	 */
	private void merge(int[] docIdIntervals, String textEntry )
		throws InternalMilneException {
		File inDir = inDirectory;
		// A named text search data unit reads from text/<URL-encoded name> below the base
		// directory, keeping names with separators or other special characters inside a single
		// path segment.
		if (textEntry != null) {
			inDir = new File(inDir, "text");
			try{
				inDir = new File(inDir, URLEncoder.encode(textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// No operation to do
			}
		}

		// The output side uses the same text/<URL-encoded name> layout as the input side, so each
		// unit's merged index sits beside the full-database index.
		File outDir = outDirectory;
		if (textEntry != null) {
			outDir = new File(outDir, "text");
			try{
				outDir = new File(outDir, URLEncoder.encode(textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// No operation to do
			}
		}

		if (!outDir.exists() && !outDir.mkdirs()) {
			String msg = "IO error: failed to create the output directory: "
				+ "directory=" + outDir.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0576E " + msg);
			throw new InternalMilneException(msg);
		}

		File tmpDir = tempDirectory;
		// Every call shares the one temp directory under the base output directory, which is
		// removed at the end of each call, so the merges run one after another.
		if ( ! tmpDir.exists() && ! tmpDir.mkdirs() ) {
			String msg = "failed to create the temp index directory: "
					+ tmpDir.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0577E " + msg);
			throw new InternalMilneException(msg);
		}

		// Merge the bigram index.

		// Open the virtual file of the bigram index.
		VirtualFileReader reader = null;
		VirtualFileWriter writer = null;
		// There is one temporary writer per hash bucket; entries left null by a failed open are
		// skipped when closing.
		VirtualFileWriter[] twriters = new VirtualFileWriter[HASHTABLE_COUNT];

		// Largest number of frequencies
		int maxFreq = 0;

		// bi-gram having the largest number of frequencies
		char[] maxBiGram = new char[2];

		try{
			// Open the input side bigram index file.
			try{
				// The input file is read strictly in order: a bi-gram count, then for each bi-gram
				// its code, its occurrence count and that many (document ID, position) pairs.
				reader = new VirtualFileReader(inDir, "str_search", ".bigram");
			} catch (IOException e) {
				String msg = "IO error: failed to open the virtual file: "
					+ VirtualFileWriter.getAbsolutePath(inDir, "str_search", ".bigram");
				logger.log(Level.SEVERE, "IUSS0578E " + msg, e);
				throw new InternalMilneException(msg, e);
			}

			// Open the output side bigram index file.
			try{
				writer = new VirtualFileWriter(outDir, "str_search", ".bigram", true);
			} catch (IOException e) {
				String msg = "IO error: failed to open the virtual file: "
					+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram");
				logger.log(Level.SEVERE, "IUSS0579E " + msg, e);
				throw new InternalMilneException(msg, e);
			}

			// Open one temporary file per hash bucket of the bi-gram keys.
			for (int i = 0; i < HASHTABLE_COUNT; i ++) {
				try{
					twriters[i] = new VirtualFileWriter(tmpDir, TEMP_FILE_NAME + i, ".bigram", true);
				} catch (IOException e) {
					String msg = "IO error: failed to open the virtual file: "
						+ VirtualFileWriter.getAbsolutePath(tmpDir, TEMP_FILE_NAME + i, ".bigram");
					logger.log(Level.SEVERE, "IUSS0580E " + msg, e);
					throw new InternalMilneException(msg, e);
				}
			}

			// Number of bi-grams of the input side
			int bigramNum;

			// bi-gram hash code.
			int bigramCode;

			// Start position of the temporary output.
			long bigramPtrTmp;

			// Number of frequencies
			int freqNum;

			// Number of the bi-grams of the input side
			bigramNum = reader.readIntSequential();

			// Write the number of bi-grams to the output side.
			writer.writeIntSequential(bigramNum);

			// Number of bi-grams written to each output side temporary file.
			int[] bigramNums = new int[HASHTABLE_COUNT];

			// Seek the number of bi-grams of the output side temporary file.
			for (int i = 0; i < HASHTABLE_COUNT; i ++) {
				// Reserves the first int of each bucket file for its bi-gram count, which is only
				// known after all input is read and is filled in by the later seek(0) rewrite;
				// each record after it is an int code followed by a long offset.
				twriters[i].seek(Integer.SIZE / Byte.SIZE);
				bigramNums[i] = 0;
			}

			// Enumerate the bi-grams of the input side.
			for (int i = 0; i < bigramNum; i ++) {
				bigramCode = reader.readIntSequential();
				freqNum    = reader.readIntSequential();

				// Hash value of the bi-gram.
				int hash = (NGramUtil.hashCode(bigramCode) & 0x7fffffff) % HASHTABLE_COUNT;

				// Offset fetch
				bigramPtrTmp = writer.position();

				// Write the hash code of the bi-gram and the file offset value to
				// the output side temporary file.
				twriters[hash].writeIntSequential(bigramCode);
				// The offset is taken before the bi-gram's own record is written, so it points at
				// that record's code field in the output .bigram file, not at its postings.
				twriters[hash].writeLongSequential(bigramPtrTmp);
				bigramNums[hash] ++;

				// Write the bi-gram hash code and the number of frequencies to the file.
				writer.writeIntSequential(bigramCode);
				writer.writeIntSequential(freqNum);

				// Each occurrence is copied as a pair of ints, document ID then start position, so
				// the output record has the same layout and length as the input record.
				for (int j = 0; j < freqNum; j ++) {
					// Write the document ID
					writer.writeIntSequential(reader.readIntSequential());
					// Write the position where the appearance starts.
					writer.writeIntSequential(reader.readIntSequential());
				}

				// Strict comparison keeps the first bi-gram met among equal maxima; if no bi-gram
				// has a positive count, maxFreq stays 0 and maxBiGram stays the zero-filled
				// initial array.
				if (freqNum > maxFreq) {
					// Replace the largest number of frequencies.
					maxFreq = freqNum;
					maxBiGram = NGramUtil.intToCharBiGram(bigramCode);
				}
			}

			// Write the number of bi-gram to the head of the output side temporary file
			for (int i = 0; i < HASHTABLE_COUNT; i ++) {
				// The count slot at offset 0 is overwritten only after every record is appended; a
				// reader of the bucket file relies on this leading count to know how many
				// code/offset pairs follow.
				twriters[i].seek(0);
				twriters[i].writeIntRandom(bigramNums[i]);
			}
		} catch (IOException e) {
			String msg = "IO error: failed to merge the indices: "
				+ "in_directory=" + inDir.getAbsolutePath()
				+ " out_directory=" + outDir.getAbsolutePath(); 
			logger.log(Level.SEVERE, "IUSS0581E " + msg, e);
			throw new InternalMilneException(msg, e);
		} finally{
			// Check the resource opening by the virtual file for the bigram index.
			InternalMilneException err = null;
			if (reader != null) {
				try{
					reader.close();
					reader = null;
				} catch (IOException e) {
					String msg = "IO error: failed to close the virtual file: "
						+ VirtualFileWriter.getAbsolutePath(inDir, "str_search", ".bigram");
					logger.log(Level.SEVERE, "IUSS0582E " + msg, e);
					err = new InternalMilneException(msg, e);
				}
			}

			if (writer != null) {
				try{
					writer.close();
					writer = null;
				} catch (IOException e) {
					String msg = "IO error: failed to close the virtual file: "
						+ VirtualFileWriter.getAbsolutePath(outDir, "str_search", ".bigram");
					logger.log(Level.SEVERE, "IUSS0583E " + msg, e);
					err = new InternalMilneException(msg, e);
				}
			}

			for (int i = 0; i < HASHTABLE_COUNT; i ++) {
				if (twriters[i] != null) {
					try{
						twriters[i].close();
						twriters[i] = null;
					} catch (IOException e) {
						String msg = "IO error: failed to close the virtual file: "
							+ VirtualFileWriter.getAbsolutePath(tmpDir, TEMP_FILE_NAME + i, ".bigram");
						logger.log(Level.SEVERE, "IUSS0584E " + msg, e);
						err = new InternalMilneException(msg, e);
					}
				}
			}

			// Close failures do not stop the remaining files from being closed; only the last one
			// is rethrown after all are attempted. If the try block already threw, this exception
			// replaces it.
			if (err != null) {
				throw err;
			}
		}

		// Write the pointer information from the output side temporary bi-gram file
		// to the pointer file by the hash table
		for (int i = 0; i < HASHTABLE_COUNT; i ++) {
			// Read the temporary bi-gram file.
			VirtualFileReader rhreader = null;
			// The table is filled only when its bucket file is read without error; any read
			// failure throws before the table is serialized below.
			SerializableIntLongHashtable ht = null;
			try{
				rhreader = new VirtualFileReader(tmpDir, TEMP_FILE_NAME + i, ".bigram");

				// Number of bi-grams in file
				int nn = rhreader.readIntSequential();

				// Make the hash table from the set of the keys in file
				ht = new SerializableIntLongHashtable((int)(HASHTABLE_SIZE_FACTOR * nn) + 2);

				for (int n = 0; n < nn; n ++) {
					ht.put(rhreader.readIntSequential(), rhreader.readLongSequential());
				}
			} catch (IOException e) {
				String msg = "IO error: failed to read the virtual file: "
					+ "file=" + VirtualFileWriter.getAbsolutePath(tmpDir, TEMP_FILE_NAME + i, ".bigram");
				logger.log(Level.SEVERE, "IUSS0585E " + msg, e);
				throw new InternalMilneException(msg, e);
			} finally{
				if (rhreader != null) {
					try{
						rhreader.close();
						rhreader = null;
					} catch (IOException e) {
						String msg = "IO error: failed to close the virtual file: "
							+ VirtualFileWriter.getAbsolutePath(tmpDir, TEMP_FILE_NAME + i, ".bigram");
						logger.log(Level.SEVERE, "IUSS0586E " + msg, e);
						throw new InternalMilneException(msg, e);
					}
				}
			}

			// Write the hash table to the pointer file.
			VirtualFileWriter pwriter = null;
			try{
				pwriter = new VirtualFileWriter(outDir, POINTER_FILE_NAME + i, ".int_long_ht", true);
				// One pointer file is written per bucket, so a lookup must apply the same masked
				// hash modulo HASHTABLE_COUNT to find the file that holds a bi-gram's offset.
				ht.serialize(pwriter, 0L);
			} catch (IOException e) {
				String msg = "IO error: failed to write to the virtual file: "
					+ "file=" + VirtualFileWriter.getAbsolutePath(outDir, POINTER_FILE_NAME + i, ".int_long_ht");
				logger.log(Level.SEVERE, "IUSS0587E " + msg, e);
				throw new InternalMilneException(msg, e);
			} finally{
				if (pwriter != null) {
					try{
						pwriter.close();
						pwriter = null;
					} catch (IOException e) {
						String msg = "IO error: failed to close the virtual file: "
							+ VirtualFileWriter.getAbsolutePath(outDir, POINTER_FILE_NAME + i, ".int_long_ht");
						logger.log(Level.SEVERE, "IUSS0588E " + msg, e);
						throw new InternalMilneException(msg, e);
					}
				}
			}
		}

		// Remove the temporary files.
		if ( ! FileUtil.removeDirRecursive(tmpDir) ) {
			String msg = "IO error :failed to delete string search temp merged index directory. "
					+ "directory=" + tmpDir.getAbsolutePath();
			logger.log(Level.SEVERE, "IUSS0589E " + msg);
			throw new InternalMilneException(msg);
		}

		// The warning is raised at 20,000,000 occurrences or more of a single bi-gram; below that
		// the maximum is only logged at info level.
		if (maxFreq >= 20000000) {
			String msg = "The maximum number of the positions reached the warning level. "
				+ "number_of_positions=" + maxFreq
				+ " bi_gram=" + NGramUtil.stringValueOf(maxBiGram);
			logger.log(Level.WARNING, "IUSS0590W " + msg);
		} else {
			logger.log(Level.INFO, "IUSS0591I The maximum number of the positions: "
				+ "number_of_positions=" + maxFreq + " bi_gram=" + NGramUtil.stringValueOf(maxBiGram));
		}
	}
}
