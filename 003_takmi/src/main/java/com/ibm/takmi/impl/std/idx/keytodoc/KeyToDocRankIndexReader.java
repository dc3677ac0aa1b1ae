/*
 * Answers per-category keyword-frequency queries from two parallel index files. The rank file
 * holds, for each category, a key count followed by (key id, running posting total) pairs, and the
 * darray file holds each key's document ids back to back in the same key order. Query methods seek
 * to the category's offsets taken from the shared resource manager and then read forward
 * sequentially, so the two reader positions must stay in step, entry by entry. For a document
 * subset, the rank entries read are capped by a budget proportional to the subset size, and a
 * binomial estimate of the lowest frequency that can still enter the result decides whether to
 * stop early or return null so the caller can use doc_to_key. Matching keys go into a bounded
 * TreeSet ordered by descending frequency, whose lowest line sets a cutoff that ends the scan.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualIntArray;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.BinomialDistribution;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.IntIntHashTable;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the key_to_doc index file.
 */
public class KeyToDocRankIndexReader {

    private static final Logger logger = Logger.getLogger(KeyToDocRankIndexReader.class.getName());

    /**
     * Total document count from the configuration; it is the denominator of the sampling rate p in
     * estimateUndermostFreq.
     */
    private int docCount;

    /**
     * Exclusive upper bound on category ids; both public query methods reject ids outside [0,
     * bound) before indexing the pointer arrays.
     */
    private int categoryIdUpperBound;

    private KeyToDocIndexResourceManager resources;

    /**
     * Start offset into the rank file for each category, indexed by category id; Long.MIN_VALUE
     * marks a category with no entries.
     */
    private long[] rankCatPointers;

    /**
     * Start offset into the darray file for each category, parallel to rankCatPointers; the doc
     * ids at this offset follow the key order of that category's rank entries.
     */
    private long[] darrayCatPointers;

    /**
     * Reader obtained from the resource manager; its seek position is state that every query
     * moves, which is why each query locks on resources.
     */
    private VirtualFileReader rankVFile;

    private VirtualFileReader darrayVFile;

    /**
     * Multiplier for the read budget: a subset of n documents allows reading rank entries until
     * the running posting total passes n * 20000.
     */
    private static final long COMPARISON_FACTOR = 20000;

    /**
     * Equals 65536; the probe loops test (i + 1) & 0xFFFF, a mask matching this value, and it is
     * also passed to each VirtualIntArray.
     */
    private static final int ESTIMATION_INTERVAL = 0x10000;

    /**
     * Caches the document count and the resource manager's bound, pointer arrays and file readers
     * in fields, so the query methods need no further lookups.
     */
    public KeyToDocRankIndexReader(DatabaseConfiguration cfg, KeyToDocIndexResourceManager resources) {
        this.docCount = cfg.getDocCount();
        this.resources = resources;
        this.categoryIdUpperBound = this.resources.getCategoryIdUpperBound();
        this.rankCatPointers = this.resources.getRankCatPointers();
        this.darrayCatPointers = this.resources.getDarrayCatPointers();
        this.rankVFile = this.resources.getRankVFile();
        this.darrayVFile = this.resources.getDarrayVFile();
    }

    /**
     * Gets the distribution of the keyword extracted from the docSet.
     *
     * @param categoryId The id of the category to be searched.
     * @param docSet The ids of the documents to be searched.
     * @param baseDocSet The ids of the base documents, or null to use the whole key frequency.
     * @param maxLinesToDisplay The max number of lines in the result.
     * @param force_scan Whether to scan this index even if the doc_to_key index looks cheaper.
     * @return The distribution of the keywords, or null if the doc_to_key index should be used.
     */
    public FreqArray getKeywordDistribution(int categoryId, int[] docSet,
                                            int[] baseDocSet,
                                            int maxLinesToDisplay,
                                            boolean force_scan) throws InternalMilneException {

        // The category id is used directly as an index into both pointer arrays, so it is
        // range-checked before any access.
        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound) {
            String msg = "Invalid parameter: category id is negative or over the upper bound."
                          + " category_id=" + categoryId
                          + " upper_bound=" + this.categoryIdUpperBound;
            logger.log(Level.SEVERE, "IUSS0465E " + msg);
            throw new InternalMilneException(msg);
        }

        // A zero or negative limit would give the bounded result list no valid size.
        if (maxLinesToDisplay <= 0) {
            logger.log(Level.SEVERE, "IUSS0466E Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
            throw new InternalMilneException("Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
        }

        // Without a subset there is nothing to intersect, so the answer is simply the category's
        // first entries in rank-file order.
        if (docSet == null) {
            return getIdDistribution(categoryId, maxLinesToDisplay);
        }

        // The seek and all the sequential reads after it move the shared readers, so the whole
        // sequence runs under a single lock on resources.
        synchronized(this.resources) {

            // Ordered by DistributionLineImpl.compareTo: highest search frequency first, ties
            // broken by higher key first, so last() is always the weakest line.
            SortedSet set = new TreeSet();

            try {

                long rankPointer = this.rankCatPointers[categoryId];
                if (rankPointer == Long.MIN_VALUE) {
                    return new FreqArray(); // no entries for this category
                }

                this.rankVFile.seek(rankPointer);

                // The long constant makes the product long, so it cannot overflow int; for
                // example, a 50-document subset gives a budget of 1,000,000 postings.
                long maxAccumulatedFreqToRead = docSet.length * COMPARISON_FACTOR;

                // Each entry after this count is an int key id and a long running total; a key's
                // frequency is its total minus the previous entry's total.
                int keys_count = this.rankVFile.readIntSequential();
                VirtualIntArray ids   = new VirtualIntArray(ESTIMATION_INTERVAL);
                VirtualIntArray freqs = new VirtualIntArray(ESTIMATION_INTERVAL);
                long accumulatedFreq = 0;
                long lastAccumlatedFreq = 0;

                int i = 0;
                // Histogram mapping each frequency to the number of keys read with it; this is the
                // only file-derived input to estimateUndermostFreq.
                IntIntHashTable freqMap = new IntIntHashTable();
                // Integer.MIN_VALUE means there is no cutoff yet; addToSortedList raises it to the
                // last line's frequency once the list is full.
                int undermostFreq = Integer.MIN_VALUE;

                // In order to save disk I/O, this code reads (keys_count)* pairs of ids and freqs.
                // The reading wiil continue until the accumulated_freq over max_accumulated_freq_to_read.
                // To prevent unnecessary reading, this code try to estimate the undermost freq by counting the freqs.
                // If the estimated_undermost_freq is over than the last read freq, the reading is quit.
                while ((i < keys_count) && (accumulatedFreq <= maxAccumulatedFreqToRead)) {

                    // The entry whose total pushes past the budget is still buffered before the
                    // loop condition ends the read.
                    ids.set(i, this.rankVFile.readIntSequential());
                    accumulatedFreq = this.rankVFile.readLongSequential();

                    // For example, totals of 120 and then 150 give this key a frequency of 30.
                    int freq = (int)(accumulatedFreq - lastAccumlatedFreq);
                    freqs.set(i, freq);
                    lastAccumlatedFreq = accumulatedFreq;

                    i++;

                    freqMap.add(freq, 1);

                    // True when i is 65535, 131071 and so on, once per 65536 entries; if the
                    // estimated cutoff already reaches the last frequency read, later keys are
                    // taken as unable to enter the list.
                    if (((i + 1) & 0x0000FFFF) == 0) {
                        // estimation for every 65536 entries
                        int estimatedUndermostFreq =
                            estimateUndermostFreq(docSet.length, this.docCount, freqMap, maxLinesToDisplay);
                        if (estimatedUndermostFreq >= freqs.get(i-1)) {
                            logger.log(Level.FINE, "IUSS0467I estimated_undermost_freq=" + estimatedUndermostFreq);
                            break;
                        }
                    }
                }

                // i stays 0 only when keys_count is 0, because the loop condition holds on its
                // first test even for an empty subset (budget 0, total 0).
                if (i == 0) {
                    return new FreqArray();
                }

                logger.log(Level.FINE, "IUSS0468I Read docs from the key_to_doc index:" +
                                       " number_of_sources_to_read=" + i + " number_of_sources=" + keys_count + " accumulated_freq=" + accumulatedFreq);

                // check again
                // we could not read all of the keys and ids. See how much docs we need.
                // if we could not read all of them, we should switch the processsing to doc_to_key
                if (accumulatedFreq > maxAccumulatedFreqToRead && !force_scan) {

                    // Reached only when the budget stopped the read and force_scan is off; if the
                    // estimated cutoff is below the last frequency read, unread keys could still
                    // make the list, so null hands the query to doc_to_key.
                    int estimatedUndermostFreq =
                        estimateUndermostFreq(docSet.length, this.docCount, freqMap, maxLinesToDisplay);
                    logger.log(Level.FINE, "IUSS0469I estimated_undermost_freq=" + estimatedUndermostFreq);

                    if (estimatedUndermostFreq < freqs.get(i-1)) {
                        logger.log(Level.FINE, "IUSS0470I doc_to_key index is selected.");
                        return null; // indicating that doc_to_key should be used
                    }
                }

                long leftDarrayCatPointer = this.darrayCatPointers[categoryId];
                int keyId, keySearchFreq;

                // The darray reader starts at the category's first key, and each iteration
                // consumes exactly that key's frequency in ints, which keeps it aligned with the
                // rank entries.
                this.darrayVFile.seek(leftDarrayCatPointer);

                // j is declared outside the loop so the log below can report where the scan
                // stopped.
                int j = 0;
                for (; j < keys_count; j++) {

                    // The first i entries come from the buffers; after them the rank reader is
                    // still positioned right after entry i-1, since nothing seeks it in between,
                    // so reading simply continues.
                    if (j < i) {
                        keyId = ids.get(j);
                        keySearchFreq = freqs.get(j);
                    } else {
                        keyId = this.rankVFile.readIntSequential();
                        long nextAccumulatedFreq = this.rankVFile.readLongSequential();
                        keySearchFreq = (int)(nextAccumulatedFreq - lastAccumlatedFreq);
                        lastAccumlatedFreq = nextAccumulatedFreq;
                    }

                    // A key's intersection with the subset holds at most keySearchFreq documents,
                    // so once that falls to the cutoff the scan stops, relying on rank order not
                    // increasing; for example, with a cutoff of 12, a key with 12 postings ends
                    // it.
                    if (keySearchFreq <= undermostFreq) {
                        logger.log(Level.FINE, "IUSS0471I Quit: undermost_freq=" + undermostFreq + " current_rank=" + j);
                        break;
                    }

                    // read doc ids from darray file
                    int[] docsBelongsToKey = new int[keySearchFreq];
                    // Every id is read, even for keys that turn out irrelevant, because skipping
                    // them would leave the darray reader misaligned for the next key.
                    for (int k = 0; k < docsBelongsToKey.length; k++) {
                        docsBelongsToKey[k] = this.darrayVFile.readIntSequential();
                    }

                    // Number of documents that are both in the subset and in this key's postings.
                    int andNum = IdSetOperationUtil.andNum(docSet, docsBelongsToKey);

                    // If andNum is 0, ignore it because the key is irrelevent.
                    if (andNum > 0) {

                        // When the list is full and andNum does not exceed the cutoff, the line
                        // cannot displace the last one, so the base count is never computed.
                        if (andNum > undermostFreq || set.size() < maxLinesToDisplay) {
                            int baseDocsNum = keySearchFreq;
                            // Without a base set, the base count is the key's whole frequency in
                            // the category.
                            if (baseDocSet != null) {
                                baseDocsNum = IdSetOperationUtil.andNum(baseDocSet, docsBelongsToKey);
                            }

                            // get the undermost freq
                            undermostFreq = addToSortedList(set, andNum, new DistributionLineImpl(keyId, andNum, baseDocsNum), maxLinesToDisplay, undermostFreq);
                        }
                    }
                }

                // set.last() is the lowest line, so its frequency is the final cutoff.
                if (logger.isLoggable(Level.FINE) && set.size() > 0) {
                    logger.log(Level.FINE, "IUSS0472I Read on block: current_rank=" + j + " list_size=" + set.size()
                                            + " undermost_freq=" + ((DistributionLine)set.last()).getKeySearchFreq());
                }

                // store to the output array
                Iterator it = set.iterator();
                // Arrays are filled in set order, so position 0 holds the highest search
                // frequency.
                int[] keysArr = new int[set.size()];
                int[] keysFreqsArr = new int[set.size()];
                int[] baseFreqsArr = new int[set.size()];

                int k = 0;
                while (it.hasNext()) {
                    DistributionLineImpl tempKeyAndFreqs = (DistributionLineImpl)it.next();
                    keysArr[k] = tempKeyAndFreqs.key;
                    keysFreqsArr[k] = tempKeyAndFreqs.keySearchFreq;
                    baseFreqsArr[k] = tempKeyAndFreqs.keyBaseFreq;
                    k++;
                }

                // The three-argument FreqArray carries keys, subset counts and base counts in
                // parallel.
                return new FreqArray(keysArr, keysFreqsArr, baseFreqsArr);

            } catch (IOException e) {
                // Both readers' paths are logged because the failure may have come from either
                // file.
                logger.log(Level.SEVERE, "IUSS0473E IO Error: failed to read the virtual files:"
                                          + " rank_file=" + this.rankVFile.getAbsolutePath() + " darray_file=" + this.darrayVFile.getAbsolutePath(), e);
                throw new InternalMilneException("IO Error: failed to read the virtual files:"
                                          + " rank_file=" + this.rankVFile.getAbsolutePath() + " darray_file=" + this.darrayVFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Handles the no-subset case by returning the first min(keys_count, maxLinesToDisplay) keys in
     * rank-file order with their frequencies, reading no darray data; 3 entries and a limit of 10
     * yield 3 lines. The two-argument FreqArray carries no base frequencies.
     */
    private FreqArray getIdDistribution(int categoryId, int maxLinesToDisplay) throws InternalMilneException {
        synchronized(this.resources) {
            try {
                long rankPointer = this.rankCatPointers[categoryId];
                if (rankPointer == Long.MIN_VALUE) {
                    return new FreqArray(); // no entries for this category
                }

                this.rankVFile.seek(rankPointer);

                int keys_count = this.rankVFile.readIntSequential();
                long accumulatedFreq = 0;
                long lastAccumlatedFreq = 0;

                int lines_to_display = (keys_count < maxLinesToDisplay) ? (keys_count) : (maxLinesToDisplay);
                int[] keysArr = new int[lines_to_display];
                int[] keysFreqsArr = new int[lines_to_display];

                for (int i = 0; i < lines_to_display; i++) {
                    keysArr[i] = this.rankVFile.readIntSequential();
                    accumulatedFreq = this.rankVFile.readLongSequential();

                    // The frequency is again the difference of consecutive running totals.
                    keysFreqsArr[i] = (int)(accumulatedFreq - lastAccumlatedFreq);

                    lastAccumlatedFreq = accumulatedFreq;
                }

                return new FreqArray(keysArr, keysFreqsArr);

            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0474E IO Error: failed to read the virtual file: rank_file=" + this.rankVFile.getAbsolutePath(), e);
                throw new InternalMilneException("IO Error: failed to read the virtual file: rank_file=" + this.rankVFile.getAbsolutePath(),e);
            }
        }
    }

    /**
     * Runs the same scan as getKeywordDistribution, but each line carries the actual intersection
     * of the subset with the key's postings instead of counts, with no base set; it returns null
     * under the same doc_to_key condition.
     */
    public DocSetArray getKeywordDistributionWithDocs(int categoryId, int[] docSet,
                                                      int maxLinesToDisplay,
                                                      boolean force_scan) throws InternalMilneException {

        if (categoryId < 0 || categoryId >= this.categoryIdUpperBound) {
            String msg = "Invalid parameter: category id is negative or over the upper bound."
                          + " category_id=" + categoryId
                          + " upper_bound=" + this.categoryIdUpperBound;
            logger.log(Level.SEVERE, "IUSS0475E " + msg);
            throw new InternalMilneException(msg);
        }

        if (maxLinesToDisplay <= 0) {
            logger.log(Level.SEVERE, "IUSS0476E Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
            throw new InternalMilneException("Invalid parameter: max_lines_to_display=" + maxLinesToDisplay);
        }

        if (docSet == null) {
            return getIdDistributionWithDocs(categoryId, maxLinesToDisplay);
        }

        synchronized(this.resources) {

            SortedSet set = new TreeSet();

            try {

                long rankPointer = this.rankCatPointers[categoryId];
                if (rankPointer == Long.MIN_VALUE) {
                    return new DocSetArray(); // no entries for this category
                }

                this.rankVFile.seek(rankPointer);

                // Same budget rule as getKeywordDistribution, for example 50 documents give
                // 1,000,000.
                long maxAccumulatedFreqToRead = docSet.length * COMPARISON_FACTOR;

                int keys_count = this.rankVFile.readIntSequential();
                VirtualIntArray ids   = new VirtualIntArray(ESTIMATION_INTERVAL);
                VirtualIntArray freqs = new VirtualIntArray(ESTIMATION_INTERVAL);
                long accumulatedFreq = 0;
                long lastAccumlatedFreq = 0;

                int i = 0;
                IntIntHashTable freqMap = new IntIntHashTable();
                int undermostFreq = Integer.MIN_VALUE;

                // In order to save disk I/O, this code reads (keys_count)* pairs of ids and freqs.
                // The reading wiil continue until the accumulated_freq over max_accumulated_freq_to_read.
                // To prevent unnecessary reading, this code try to estimate the undermost freq by counting the freqs.
                // If the estimated_undermost_freq is over than the last read freq, the reading is quit.
                while ((i < keys_count) && (accumulatedFreq <= maxAccumulatedFreqToRead)) {

                    ids.set(i, this.rankVFile.readIntSequential());
                    accumulatedFreq = this.rankVFile.readLongSequential();

                    int freq = (int)(accumulatedFreq - lastAccumlatedFreq);
                    freqs.set(i, freq);
                    lastAccumlatedFreq = accumulatedFreq;

                    i++;

                    freqMap.add(freq, 1);

                    // Same probe schedule: once per 65536 buffered entries.
                    if (((i + 1) & 0x0000FFFF) == 0) {
                        // estimation for every 65536 entries
                        int estimatedUndermostFreq =
                            estimateUndermostFreq(docSet.length, this.docCount, freqMap, maxLinesToDisplay);
                        if (estimatedUndermostFreq >= freqs.get(i-1)) {
                            logger.log(Level.FINE, "IUSS0477I estimated_undermost_freq=" + estimatedUndermostFreq);
                            break;
                        }
                    }
                }

                if (i == 0) {
                    return new DocSetArray();
                }

                logger.log(Level.FINE, "IUSS0478I Read docs from the source-to-doc index:" +
                                       " number_of_sources_to_read=" + i + " number_of_sources=" + keys_count + " accumulated_freq=" + accumulatedFreq);

                // check again
                // we could not read all of the keys and ids. See how much docs we need.
                // if we could not read all of them, we should switch the processsing to doc_to_key
                if (accumulatedFreq > maxAccumulatedFreqToRead && !force_scan) {

                    int estimatedUndermostFreq =
                        estimateUndermostFreq(docSet.length, this.docCount, freqMap, maxLinesToDisplay);
                    logger.log(Level.FINE, "IUSS0479I estimated_undermost_freq=" + estimatedUndermostFreq);

                    if (estimatedUndermostFreq < freqs.get(i-1)) {
                        logger.log(Level.FINE, "IUSS0480I doc_to_key index is selected.");
                        return null; // indicating that doc_to_key should be used
                    }
                }

                long leftDarrayCatPointer = this.darrayCatPointers[categoryId];
                // A missing darray offset is only logged here; execution continues to the seek
                // below.
                if (leftDarrayCatPointer == Long.MIN_VALUE) {
                    // rank pointer is found. but darray pointer is not found.
                    // this should not happen.
                    logger.log(Level.SEVERE, "IUSS0481E Inconsistent index: darray category pointer not found"
                                              + " although rank category pointer was found. cat=" + categoryId);
                }

                int keyId, keySearchFreq;

                this.darrayVFile.seek(leftDarrayCatPointer);

                int j = 0;
                for (; j < keys_count; j++) {

                    if (j < i) {
                        keyId = ids.get(j);
                        keySearchFreq = freqs.get(j);
                    } else {
                        keyId = this.rankVFile.readIntSequential();
                        long nextAccumulatedFreq = this.rankVFile.readLongSequential();
                        keySearchFreq = (int)(nextAccumulatedFreq - lastAccumlatedFreq);
                        lastAccumlatedFreq = nextAccumulatedFreq;
                    }

                    // Same early exit: no intersection can exceed the key's own frequency.
                    if (keySearchFreq <= undermostFreq) {
                        logger.log(Level.FINE, "IUSS0482I Quit: undermost_freq=" + undermostFreq + " current_rank=" + j);
                        break;
                    }

                    // read doc ids from darray file
                    int[] docsBelongsToKey = new int[keySearchFreq];
                    // All ids are consumed so the darray reader stays aligned with the next rank
                    // entry.
                    for (int k = 0; k < docsBelongsToKey.length; k++) {
                        docsBelongsToKey[k] = this.darrayVFile.readIntSequential();
                    }

                    // The intersection ids; its length plays the role andNum plays in
                    // getKeywordDistribution, and the array is stored in the line.
                    int[] andSet = IdSetOperationUtil.and(docSet, docsBelongsToKey);

                    // If the intersection is empty, ignore it because the key is irrelevent.
                    if (andSet.length > 0) {
                        // A line that cannot beat the cutoff of a full list is not built.
                        if (andSet.length > undermostFreq || set.size() < maxLinesToDisplay) {
                            // get the undermost freq
                            undermostFreq = addToSortedList(set, andSet.length, new DistributionLineWithDocsImpl(keyId, andSet), maxLinesToDisplay, undermostFreq);
                        }
                    }
                }

                if (logger.isLoggable(Level.FINE) && set.size() > 0) {
                    logger.log(Level.FINE, "IUSS0483I Read on block: current_rank=" + j + " list_size=" + set.size()
                                            + " undermost_freq=" + ((DistributionLine)set.last()).getKeySearchFreq());
                }

                // store to the output array
                Iterator it = set.iterator();
                int[] keysArr = new int[set.size()];
                // Each row is the intersection array held by the line itself.
                int[][] docsArr = new int[set.size()][];

                int k = 0;
                while (it.hasNext()) {
                    DistributionLineWithDocsImpl distLine = (DistributionLineWithDocsImpl)it.next();
                    keysArr[k]  = distLine.key;
                    docsArr[k] = distLine.docs;
                    k++;
                }

                return new DocSetArray(keysArr, docsArr);

            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0484E IO Error: failed to read the virtual files:"
                                          + " rank_file=" + this.rankVFile.getAbsolutePath()
                                          + " darray_file=" + this.darrayVFile.getAbsolutePath(), e);
                throw new InternalMilneException("IO Error: failed to read the virtual files:"
                                          + " rank_file=" + this.rankVFile.getAbsolutePath()
                                          + " darray_file=" + this.darrayVFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * For the no-subset case, returns the first min(keys_count, maxLinesToDisplay) keys together
     * with their complete posting lists, reading both files in step; a missing offset in either
     * file gives an empty result.
     */
    private DocSetArray getIdDistributionWithDocs(int categoryId, int maxLinesToDisplay) throws InternalMilneException {
        synchronized(this.resources) {
            try {
                long rankPointer = this.rankCatPointers[categoryId];
                if (rankPointer == Long.MIN_VALUE) {
                    return new DocSetArray(); // no entries for this category
                }

                this.rankVFile.seek(rankPointer);

                long darrayIndex = this.darrayCatPointers[categoryId];
                if (darrayIndex == Long.MIN_VALUE) {
                    return new DocSetArray(); // no entries for this category
                }

                this.darrayVFile.seek(darrayIndex);

                int keys_count = this.rankVFile.readIntSequential();
                long accumulatedFreq = 0;
                long lastAccumlatedFreq = 0;

                int lines_to_display = (keys_count < maxLinesToDisplay) ? (keys_count) : (maxLinesToDisplay);
                int[] keysArr = new int[lines_to_display];
                int[][] docsArr = new int[lines_to_display][];

                for (int i = 0; i < lines_to_display; i++) {
                    keysArr[i] = this.rankVFile.readIntSequential();
                    accumulatedFreq = this.rankVFile.readLongSequential();

                    // The row length is the key's frequency; totals of 40 and then 55 give a row
                    // of 15 ids.
                    docsArr[i] = new int[(int)(accumulatedFreq - lastAccumlatedFreq)];
                    for (int j = 0; j < docsArr[i].length; j++) {
                        docsArr[i][j] = this.darrayVFile.readIntSequential();
                    }

                    lastAccumlatedFreq = accumulatedFreq;
                }

                return new DocSetArray(keysArr, docsArr);

            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0485E IO Error: failed to read the virtual file: rank_file=" + this.rankVFile.getAbsolutePath(), e);
                throw new InternalMilneException("IO Error: failed to read the virtual file: rank_file=" + this.rankVFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Estimates the undermost frequency of the search keys by a binary search on K
     * between 0 and the searched doc count, comparing N_s,k with N_l.
     * N_s,k = 'count of key search freq >= K'
     * N_l   = 'max lines'
     */
    private static int estimateUndermostFreq(int searchedDocCount,
                                        int totalDocCount,
                                        IntIntHashTable freqMap,
                                        int maxLines) {

        // freqs lists the distinct frequencies seen, and keyCounts holds, at the same index, how
        // many keys had that frequency.
        int[] freqs = freqMap.keys();
        int[] keyCounts = new int[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            keyCounts[i] = freqMap.get(freqs[i]);
        }

        // Fraction of all documents in the subset; for example, 500 out of 100,000 gives 0.005.
        double p = (double)searchedDocCount / (double)totalDocCount;
        int lo = 0;
        // K is searched only up to the subset size, since no intersection can be larger.
        int hi = searchedDocCount;

        double l0 = estimateNumberOfSourcesOverOrEqualToK(p, freqs, keyCounts, lo);
        double l1 = estimateNumberOfSourcesOverOrEqualToK(p, freqs, keyCounts, hi);

        // If even K = 0 predicts no more than maxLines keys, the estimated cutoff is 0.
        if (l0 <= (double)maxLines) {
            return lo;
        }

        // If even K equal to the subset size predicts at least maxLines keys, that largest value
        // is returned.
        if (l1 >= (double)maxLines) {
            return hi;
        }

        // Keeps estimate(lo) > maxLines and estimate(hi) <= maxLines, assuming the estimate does
        // not grow with K. With maxLines 10 and a subset of 100, an estimate of 3 at 50 sets hi =
        // 50 and an estimate of 40 at 25 sets lo = 25, until hi = lo + 1.
        while (lo + 1 < hi) {
            int mid = (lo + hi) / 2;
            double lmid = estimateNumberOfSourcesOverOrEqualToK(p, freqs, keyCounts, mid);
            if (lmid > (double)maxLines) {
                lo = mid;
            } else {
                hi = mid;
            }
        }

        // lo is the largest K tried whose estimate still exceeds maxLines.
        return lo;
    }

    /**
     * Estimates the value of N_s,k where k is a given value.
     * N_s,k = 'count of key search freq >= K'
     */
    private static double estimateNumberOfSourcesOverOrEqualToK(double successRate, int[] freq, int[] keyCount, int k) {

        double retval = 0;
        for (int i = 0; i < freq.length; i++) {
            // Each distinct frequency contributes integralFromK(freq, p, k) times the number of
            // keys having it, so keys are evaluated per group, not one by one.
            retval += BinomialDistribution.integralFromK(freq[i], successRate, k) * keyCount[i];
        }
        return retval;
    }

    /**
     * Inserts a line into the bounded list and returns the new cutoff: the lowest frequency in the
     * list once it holds maxLinesToDisplay lines, otherwise the cutoff passed in. The first insert
     * always returns Integer.MIN_VALUE, even when the limit is 1. With limit 2, list {9, 5} and a
     * new 7, the list briefly becomes {9, 7, 5}, 5 is dropped and 7 is returned.
     */
    private int addToSortedList(SortedSet set, int keySearchFreq, DistributionLine distLine, int maxLinesToDisplay, int undermostFreq) {
        int sz = set.size();

        if (sz == 0) {
            // empty list
            set.add(distLine);
            return Integer.MIN_VALUE;
        } else if (sz == maxLinesToDisplay && ((DistributionLine)set.last()).getKeySearchFreq() >= keySearchFreq) {
            // full and not above the lowest line: do nothing
            return undermostFreq;
        } else {
            // Ties with the last line of a full list are rejected in the branch above, so an
            // existing line wins over a new line of equal frequency.
            set.add(distLine);
            // TreeSet.add ignores a line that compares equal, meaning the same frequency and key,
            // so the size is read again after adding.
            sz = set.size();
            // first, remove the lowest line
            if (sz > maxLinesToDisplay) {
                // last() is the lowest frequency, or among ties the smaller key.
                set.remove(set.last());
                // pick up the undermost freq
                return ((DistributionLine)set.last()).getKeySearchFreq();
            } else if (sz == maxLinesToDisplay) {
                // pick up the undermost freq
                return ((DistributionLine)set.last()).getKeySearchFreq();
            } else {
                return undermostFreq;
            }
        }
    }

    /**
     * Common view of both line types, so addToSortedList and the final logging can read a line's
     * frequency without knowing which type is stored.
     */
    interface DistributionLine extends Comparable {

        public int getKeySearchFreq();

        public int getID();
    }

    /**
     * Representing a line of distribution.
     */
    class DistributionLineImpl implements DistributionLine {
        int key;
        int keySearchFreq;
        /**
         * Count within the base set, or the key's full category frequency when no base set is
         * given.
         */
        int keyBaseFreq;

        DistributionLineImpl(int key, int keySearchFreq, int keyBaseFreq) {
            this.key = key;
            this.keySearchFreq = keySearchFreq;
            this.keyBaseFreq = keyBaseFreq;
        }

        public int getKeySearchFreq() {
            return this.keySearchFreq;
        }

        public int getID() {
            return this.key;
        }

        /**
         * Sorts by descending search frequency, then by descending key; a TreeSet treats lines
         * with equal frequency and key as one.
         */
        public int compareTo(Object o) {
            DistributionLineImpl rhs = (DistributionLineImpl)o;
            if (this.keySearchFreq != rhs.keySearchFreq) {
                return rhs.keySearchFreq - this.keySearchFreq; // descending order
            } else {
                return rhs.key - this.key;
            }
        }

        /**
         * Agrees with compareTo about which lines are equal.
         */
        public boolean equals(Object o) {
            DistributionLineImpl rhs = (DistributionLineImpl)o;
            return this.key == rhs.key && this.keySearchFreq == rhs.keySearchFreq;
        }

        /**
         * Sum of key and frequency, consistent with equals.
         */
        public int hashCode() {
            return this.key + this.keySearchFreq;
        }
    }

    /**
     * Line that keeps the intersection ids themselves; its search frequency is always the array's
     * length.
     */
    class DistributionLineWithDocsImpl implements DistributionLine {
        int key;
        int[] docs;

        DistributionLineWithDocsImpl(int key, int[] docs) {
            this.key = key;
            this.docs = docs;
        }

        public int getKeySearchFreq() {
            return this.docs.length;
        }

        public int getID() {
            return this.key;
        }

        /**
         * Same ordering rule as DistributionLineImpl, using docs.length as the frequency.
         */
        public int compareTo(Object o) {
            DistributionLineWithDocsImpl rhs = (DistributionLineWithDocsImpl)o;
            if (this.docs.length != rhs.docs.length) {
                return rhs.docs.length - this.docs.length; // descending order
            } else {
                return rhs.key - this.key;
            }
        }

        /**
         * Compares the arrays' lengths, not their contents.
         */
        public boolean equals(Object o) {
            DistributionLineWithDocsImpl rhs = (DistributionLineWithDocsImpl)o;
            return this.key == rhs.key && this.docs.length == rhs.docs.length;
        }

        public int hashCode() {
            return this.key + this.docs.length;
        }
    }
}
