/*
 * Merges the per-group doc-to-key indexes into one index per category, then builds a hash lookup
 * over the merged result. init reads the group count, category bound, directories and text entries
 * from the configuration, and merge must run after it. For the default data and then for each text
 * entry, createIntToIntsFile merges the grp_ files under the input directory into one doc_to_key
 * file in the output directory. createDocPointerHashFile then rereads that output to write
 * doc_ptr, a per-category hash table that maps each key to the byte offset of its round. Both
 * steps walk category ids from 0 up to the bound, keeping sequential readers and writers in step.
 */
package com.ibm.takmi.impl.std.idx.doctokey;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexSequentialReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.SerializableIntLongHashtable;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.IntHashSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Index merge component for the doc_to_key data; init stores the configuration that the private
 * merge steps share.
 */
public class DocToKeyIndexGroupMerger implements IndexGroupMergerComponent {

    private final static Logger logger = Logger.getLogger(DocToKeyIndexGroupMerger.class.getName());

    /**
     * Number of grp_ input files merged for each data type; sets the size of the reader arrays.
     */
    private int numberOfGroups;
    private File inDirectory;
    private File outDirectory;
    /**
     * Exclusive upper bound of the category ids that both steps iterate; also passed to each
     * CatPointerIndexWriter.
     */
    private int categoryIdUpperBound;

    /**
     * Base name of the .int_long_ht hash file and of its category pointer index, both written by
     * createDocPointerHashFile.
     */
    public final static String DOC_POINTER_FILE_NAME = "doc_ptr";

    /**
     * Text entry names from the configuration, or null; each is merged on its own under
     * text/<URL-encoded name> below both directories.
     */
    String[] textEntries;

    /**
     * initialize.
     *
     */
    public void init(DatabaseConfiguration config, IndexGroupMerger indexMerger, CategoryTree ct)
            throws InternalMilneException {

        // Must be called before merge, because every field used there is set here; the doc_to_key
        // path property names the subdirectory inside both the input and output interval
        // directories.
        numberOfGroups = config.getIntegerParam("standard", "number_of_groups");
        categoryIdUpperBound = ct.categoryIdUpperBound();
        inDirectory = new File(indexMerger.getInDocIdIntervalDirectory(),
                config.getPathProperty("doc_to_key"));
        outDirectory = new File(indexMerger.getOutDocIdIntervalDirectory(),
                config.getPathProperty("doc_to_key"));

        // configure text
        textEntries = config.getTextEntries();

    }

    @Override
    public void merge(int[] docIdHistory)
            throws InternalMilneException {

        // Merges the default data with a null typeName first, then each text entry in array order;
        // an exception from one stops the rest, because it propagates from here.
        merge(docIdHistory, null);

        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++)
                merge(docIdHistory, textEntries[i]);
        }
    }

    /**
     * The hash step reads the doc_to_key file that the first step has just written and closed, so
     * the two calls must stay in this order.
     */
    private void merge(int[] docIdHistory, String typeName)
            throws InternalMilneException {

        // doc_to_key
        createIntToIntsFile(docIdHistory, typeName);
        logger.log(Level.FINE, "IUSS0317I Create IntToIntsFile done.");

        // doc_ptr
        createDocPointerHashFile(typeName);
        logger.log(Level.FINE, "IUSS0318I Create DocPointerHashFile done.");
    }

    /**
     * makes "doc_to_key". 
     *
     */
    private void createIntToIntsFile(int[] docIdHistory, String typeName)
            throws InternalMilneException {

        CatPointerIndexSequentialReader[] docToKeyPointerIndex = null;
        VirtualFileReader[] docToKeyIntsFile = null;

        CatPointerIndexWriter docToKeyPointerIndexWriter = null;
        VirtualFileWriter docToKeyIntsFileWriter = null;

        File inDir = inDirectory;
        File outDir = outDirectory;

        try {

            // Text types read from text/<URL-encoded name> inside the input directory; the empty
            // catch is not reached in practice, since every Java platform must support UTF-8.
            if (typeName != null) {
                inDir = new File(inDirectory, "text");
                try {
                    inDir = new File(inDir, URLEncoder.encode(typeName, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            docToKeyPointerIndex = new CatPointerIndexSequentialReader[numberOfGroups];
            docToKeyIntsFile = new VirtualFileReader[numberOfGroups];

            for (int i = 0; i < numberOfGroups; i++) {
                String fileName = "doc_to_key" + ".grp_" + i;
                // Group i contributes doc_to_key.grp_i: a pointer index read category by category
                // and an int_to_ints data file read strictly in sequence.
                docToKeyPointerIndex[i] = new CatPointerIndexSequentialReader(inDir, fileName);
                try {
                    docToKeyIntsFile[i] = new VirtualFileReader(inDir, fileName, ".int_to_ints");
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IUSS0319E IO error: failed to open the virtual file: "
                            + VirtualFileWriter.getAbsolutePath(inDir, fileName, ".int_to_ints"));
                    throw new InternalMilneException(
                            "IO error: failed to open the virtual file: "
                            + VirtualFileWriter.getAbsolutePath(inDir, fileName,
                            ".int_to_ints"), e);
                }
            }

            if (typeName != null) {
                outDir = new File(outDir, "text");
                try {
                    outDir = new File(outDir, URLEncoder.encode(typeName, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }

            // create the output directory if it does not exist
            if (!outDir.exists()) {
                if (!outDir.mkdirs()) {
                    logger.log(Level.SEVERE, "IUSS0316E IO error: failed to create the output directory: directory=" + outDir.getAbsolutePath());
                    throw new InternalMilneException(
                            "IO error: failed to create the output directory: directory=" + outDir.getAbsolutePath());
                }
            }

            docToKeyPointerIndexWriter =
                    new CatPointerIndexWriter(categoryIdUpperBound, outDir, "doc_to_key");

            try {
                docToKeyIntsFileWriter = new VirtualFileWriter(outDir,
                        "doc_to_key", ".int_to_ints", true);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0320E IO error: failed to open the virtual file: "
                        + VirtualFileWriter.getAbsolutePath(outDir,
                        "doc_to_key", ".int_to_ints"));
                throw new InternalMilneException(
                        "IO error: failed to open the virtual file: "
                        + VirtualFileWriter.getAbsolutePath(outDir,
                        "doc_to_key", ".int_to_ints"), e);
            }

            // Per-category scratch: each group's pointer for the current category and its round
            // count, or 0 when the group has no block.
            long[] pointerArray = new long[numberOfGroups];
            int[] docNumberArray = new int[numberOfGroups];

            // Every reader advances once per category id, so each group file must hold its
            // category blocks in ascending id order; the pointer value is only tested against
            // Long.MIN_VALUE and never used to seek.
            for (int categoryId = 0; categoryId < categoryIdUpperBound; categoryId++) {

                boolean isEmpty = true;
                for (int group = 0; group < numberOfGroups; group++) {
                    pointerArray[group] = docToKeyPointerIndex[group].nextCategoryPointer();
                    if (pointerArray[group] != Long.MIN_VALUE) {
                        docNumberArray[group] = docToKeyIntsFile[group].readIntSequential();
                        isEmpty = false;
                    } else {
                        docNumberArray[group] = 0;
                    }
                }

                // A category absent from all groups gets no pointer and no data. Otherwise its
                // output block is a round count, followed by rounds of key, value count and
                // values.
                if (!isEmpty) {
                    docToKeyPointerIndexWriter.putCategoryPointer(categoryId, docToKeyIntsFileWriter.position());

                    int roundsCount = 0;

                    // store location where writing of rounds count should start
                    long countPoint = docToKeyIntsFileWriter.position();

                    // skip the space reserved for the rounds count
                    docToKeyIntsFileWriter.seek(countPoint + 4L);

                    // keys holds each group's current key, with Integer.MAX_VALUE meaning
                    // exhausted; remained counts the rounds read so far against docNumberArray;
                    // allEnd counts exhausted groups.
                    int[] keys = new int[numberOfGroups];
                    int[] lengths = new int[numberOfGroups];
                    int[] remained = new int[numberOfGroups];
                    IntHashSet[] intsets = new IntHashSet[numberOfGroups];

                    int allEnd = 0;

                    // read first rounds
                    for (int group = 0; group < numberOfGroups; group++) {
                        if (docNumberArray[group] > 0) {
                            keys[group] = docToKeyIntsFile[group].readIntSequential();
                            lengths[group] = docToKeyIntsFile[group].readIntSequential();
                            // Values go into a set, so repeats within one round's list are stored
                            // once; later counts use the set size, not the length read.
                            intsets[group] = new IntHashSet();
                            for (int index = 0; index < lengths[group]; index++) {
                                intsets[group].add(docToKeyIntsFile[group].readIntSequential());
                            }
                            remained[group] = 1;
                        } else {
                            keys[group] = Integer.MAX_VALUE;
                            remained[group] = 0;
                            ++allEnd;
                        }
                    }

                    // merge loop (simple implementation)
                    while (allEnd < numberOfGroups) {
                        // Each pass writes one output round for the smallest current key, joining
                        // that key's rounds from all groups. Example: group 0 with keys 3,7 and
                        // group 1 with keys 3,5 give rounds 3 (values of both groups), then 5,
                        // then 7, so roundsCount ends at 3. Output keys ascend only if each
                        // group's keys ascend.
                        ++roundsCount;
                        int min = Integer.MAX_VALUE;
                        for (int i = 0; i < numberOfGroups; i++) {
                            if (keys[i] < min) min = keys[i];                }

                        // round begin
                        docToKeyIntsFileWriter.writeIntSequential(min);

                        // The value count written after the key sums the set sizes of all groups
                        // that share the key, so it matches exactly the values written next.
                        int sumlen = 0;
                        for (int i = 0; i < numberOfGroups; i++) {
                            if (keys[i] == min) sumlen += intsets[i].size();
                        }
                        docToKeyIntsFileWriter.writeIntSequential(sumlen);

                        for (int i = 0; i < numberOfGroups; i++) {
                            if (keys[i] == min) {
                                int[] values = intsets[i].values();
                                // Each group's values are sorted on their own and written one
                                // group after another, so the list is ordered only within each
                                // group's segment; equal values from different groups are both
                                // written.
                                Arrays.sort(values);
                                for (int index = 0; index < values.length; index++) {
                                    docToKeyIntsFileWriter.writeIntSequential(values[index]);
                                }
                                // Refills the group from its next round, or marks it exhausted
                                // once all docNumberArray[i] rounds are used.
                                if (remained[i] < docNumberArray[i]) {
                                    keys[i] = docToKeyIntsFile[i].readIntSequential();
                                    lengths[i] = docToKeyIntsFile[i].readIntSequential();
                                    intsets[i] = new IntHashSet();
                                    for (int index = 0; index < lengths[i]; index++) {
                                        intsets[i].add(docToKeyIntsFile[i].readIntSequential());
                                    }
                                    ++remained[i];
                                } else {
                                    keys[i] = Integer.MAX_VALUE;
                                    ++allEnd;
                                }
                            }
                        }
                    }

                    // calculate buffer position to use it later
                    long bufPosition = docToKeyIntsFileWriter.position();

                    // write rounds count in reserved place before merge loop
                    docToKeyIntsFileWriter.seek(countPoint);
                    // The count is known only after the loop, so it goes into the 4 bytes reserved
                    // at countPoint; the writer then returns to the block end so the next category
                    // follows on.
                    docToKeyIntsFileWriter.writeIntRandom(roundsCount);

                    // return buffer position to the written last elements
                    docToKeyIntsFileWriter.seek(bufPosition);
                    intsets = null;
                }

            } // for categoryId
        } catch (IOException e) {
            // Any IOException while reading or writing becomes an InternalMilneException that
            // names both directories.
            logger.log(Level.SEVERE,
                    "IUSS0321E IO error: failed to merge the indices: in_directory=" + inDir.getAbsolutePath()
                    + " out_directory=" + outDir.getAbsolutePath());
            throw new InternalMilneException(
                    "IO error: failed to merge the indices: in_directory=" + inDir.getAbsolutePath()
                    + " out_directory=" + outDir.getAbsolutePath(), e);
        } finally {
            // Tries to close every reader and writer even when an earlier close fails; the first
            // close failure is kept and thrown at the end, and under Java rules it replaces any
            // exception already leaving the try block.
            InternalMilneException mle = null;
            if (docToKeyPointerIndex != null) {
                for (int i = 0; i < docToKeyPointerIndex.length; i++) {
                    if (docToKeyPointerIndex[i] != null) {
                        try {
                            docToKeyPointerIndex[i].close();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "IUSS0322E Failed to close CatPointerIndexSequentialReader.", e);
                            if (mle == null)
                                mle = new InternalMilneException("Failed to close CatPointerIndexSequentialReader.", e);
                        } finally {
                            docToKeyPointerIndex[i] = null;
                        }
                    }
                }
                docToKeyPointerIndex = null;
            }
            if (docToKeyIntsFile != null) {
                for (int i = 0; i < docToKeyIntsFile.length; i++) {
                    if (docToKeyIntsFile[i] != null) {
                        try {
                            docToKeyIntsFile[i].close();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "IUSS0323E Failed to close VirtualFileReader.", e);
                            if (mle == null) mle = new InternalMilneException("Failed to close VirtualFileReader.", e);
                        } finally {
                            docToKeyIntsFile[i] = null;
                        }
                    }
                }
            }
            if (docToKeyPointerIndexWriter != null) {
                try {
                    docToKeyPointerIndexWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0324E Failed to close CatPointerIndexWriter.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close CatPointerIndexWriter.", e);
                } finally {
                    docToKeyPointerIndexWriter = null;
                }
            }
            if (docToKeyIntsFileWriter != null) {
                try {
                    docToKeyIntsFileWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0325E Failed to close VirtualFileWriter.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close VirtualFileWriter.", e);
                } finally {
                    docToKeyIntsFileWriter = null;
                }
            }
            if (mle != null) throw mle;
        }
    }

    /**
     * makes "doc_ptr".
     *
     */
    private void createDocPointerHashFile(String typeName) throws InternalMilneException {

        CatPointerIndexSequentialReader docToKeyPointerIndex = null;
        VirtualFileReader docToKeyIntsFile = null;

        CatPointerIndexWriter docPointerIndexWriter = null;
        VirtualFileWriter docPointerHashFileWriter = null;

        File inDir = inDirectory;
        // Directories are derived as in createIntToIntsFile; inDir is used only in the error
        // messages below.
        if (typeName != null) {
            inDir = new File(inDir, "text");
            try {
                inDir = new File(inDir, URLEncoder.encode(typeName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        File outDir = outDirectory;
        if (typeName != null) {
            outDir = new File(outDir, "text");
            try {
                outDir = new File(outDir, URLEncoder.encode(typeName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }

        try {

            // Reads back the merged doc_to_key output, which must already be complete and closed.
            docToKeyPointerIndex = new CatPointerIndexSequentialReader(outDir, "doc_to_key");
            docToKeyIntsFile = new VirtualFileReader(outDir, "doc_to_key", ".int_to_ints");

            docPointerIndexWriter = new CatPointerIndexWriter(categoryIdUpperBound, outDir, DOC_POINTER_FILE_NAME);
            docPointerHashFileWriter = new VirtualFileWriter(outDir, DOC_POINTER_FILE_NAME,
                    ".int_long_ht", true);

            for (int categoryId = 0; categoryId < categoryIdUpperBound; categoryId++) {
                // Categories without a merged block are skipped and get no doc_ptr pointer either.
                long pointer = docToKeyPointerIndex.nextCategoryPointer();
                if (pointer != Long.MIN_VALUE) {
                    docPointerIndexWriter.putCategoryPointer(categoryId, docPointerHashFileWriter.position());

                    // Position of the round count, kept so the second pass can rescan the same
                    // block.
                    long docToKeyRoundsPos = docToKeyIntsFile.position();
                    int roundsCount = docToKeyIntsFile.readIntSequential();

                    // temp hash-table of write positions
                    int[] hashPos = new int[roundsCount];

                    // skip doc_to_key data and calculate hash-table of write positions
                    for (int i = 0; i < roundsCount; i++) {
                        // round begin
                        int oneDocId = docToKeyIntsFile.readIntSequential();
                        // The first pass counts how many rounds fall into each of roundsCount
                        // buckets, so there is one bucket per round on average; the value lists
                        // are read and discarded.
                        int remainder = hashCode(oneDocId) % roundsCount;
                        hashPos[remainder]++;
                        int docIdListLength = docToKeyIntsFile.readIntSequential();
                        for (int index = 0; index < docIdListLength; index++) {
                            docToKeyIntsFile.readIntSequential();
                        }
                    }

                    // Prefix sums turn counts into end bounds: bucket i holds slots hashPos[i-1]
                    // through hashPos[i]-1, and bucket 0 starts at slot 0. Example: counts 2,0,1
                    // become 2,2,3.
                    for (int i = 1; i < roundsCount; i++) {
                        hashPos[i] = hashPos[i] + hashPos[i - 1];
                    }

                    // The last bound must equal the number of rounds, or the block is reported as
                    // possibly broken.
                    if (hashPos[roundsCount - 1] != roundsCount) {
                        logger.log(Level.SEVERE, "IUSS0326E Index file may be broken : " + docToKeyIntsFile.getAbsolutePath());
                        throw new InternalMilneException("Index file may be broken : " + docToKeyIntsFile.getAbsolutePath());
                    }

                    // allocate and initialize hash-tables
                    int[] docIdTmpTable = new int[roundsCount];
                    long[] positionTmpTable = new long[roundsCount];

                    for (int i = 0; i < roundsCount; i++) {
                        // Integer.MIN_VALUE marks a free slot.
                        docIdTmpTable[i] = Integer.MIN_VALUE;
                    }

                    // scan page and put key and position into hash-tables
                    docToKeyIntsFile.seek(docToKeyRoundsPos);
                    docToKeyIntsFile.readIntSequential();
                    // Offsets are relative to the round count at the start of the block, so the
                    // first round is at 4; each round then takes 8 bytes plus 4 per value.
                    // Example: a round with 2 values moves the next offset from 4 to 20.
                    long position = 4;
                    for (int i = 0; i < roundsCount; i++) {
                        int oneDocId = docToKeyIntsFile.readIntSequential();
                        int remainder = hashCode(oneDocId) % roundsCount;

                        int pq = -1;

                        int c;
                        // The search starts at the first slot of the round's bucket and steps to
                        // the next free slot; the bucket has exactly as many slots as rounds
                        // hashed to it, so the search stays inside it.
                        if (remainder > 0) c = hashPos[remainder - 1];
                        else c = 0;

                        // search for empty cell
                        while (docIdTmpTable[c] != Integer.MIN_VALUE) {
                            c++;
                        }

                        docIdTmpTable[c] = oneDocId;
                        positionTmpTable[c] = position;

                        position += 4;
                        int docIdListLength = docToKeyIntsFile.readIntSequential();
                        position += 4;
                        for (int k = 0; k < docIdListLength; k++) {
                            docToKeyIntsFile.readIntSequential();
                            position += 4;
                        }
                    }

                    // save hash array in output file
                    docPointerHashFileWriter.writeIntSequential(roundsCount);
                    // With the previous write, both the table size and the entry count are
                    // roundsCount; a head slot for each bucket and then the entries follow.
                    docPointerHashFileWriter.writeIntSequential(roundsCount);

                    // write pointers to the beginning of each collision queue
                    for (int i = 0; i < roundsCount; i++) {
                        int pq = Integer.MIN_VALUE;
                        // write pointer to the queue beginning
                        if (i > 0) {
                            // A bucket's head is its first slot, or Integer.MIN_VALUE when its
                            // bounds show it is empty. Example: bounds 2,2,3 give heads 0,
                            // MIN_VALUE and 2.
                            if (hashPos[i - 1] == hashPos[i])
                                pq = Integer.MIN_VALUE;
                            else
                                pq = hashPos[i - 1];
                        } else { // i == 0
                            if (hashPos[0] == 0) pq = Integer.MIN_VALUE;
                            else pq = 0;
                        }
                        docPointerHashFileWriter.writeIntSequential(pq);
                    }

                    // write collisions queues (table sizes are known now)
                    for (int i = 0; i < roundsCount; i++) {
                        // Entries are written in slot order, so each bucket's chain is contiguous
                        // and each link points to the next slot, with Integer.MIN_VALUE ending the
                        // chain. Each entry is 16 bytes: the key, its offset as a long, and the
                        // link.
                        int start = 0; // start of the queue
                        int length = 0; // current queue length

                        // calculate queue start and length
                        if (i > 0) {
                            length = hashPos[i] - hashPos[i - 1];
                            start = hashPos[i - 1];
                        } else {
                            length = hashPos[0];
                            start = 0;
                        }

                        // write element of the queue
                        for (int k = 0; k < length; k++) {
                            docPointerHashFileWriter.writeIntSequential(docIdTmpTable[start + k]);
                            docPointerHashFileWriter.writeLongSequential(positionTmpTable[start + k]);
                            // pointer to the next element of the queue
                            if (k < length - 1)
                                docPointerHashFileWriter.writeIntSequential(start + k + 1);
                            else
                                docPointerHashFileWriter.writeIntSequential(Integer.MIN_VALUE);
                        }
                    }

                    hashPos = null;
                    docIdTmpTable = null;
                    positionTmpTable = null;

                } // if pointer != Long.MIN_VALUE
            } // for categoryId
        } catch (Exception e) {
            // Unlike the first step, this catches any exception, including runtime ones such as
            // array index errors, and wraps it.
            logger.log(Level.SEVERE, "IUSS0327E Failed to merge the indices: in_directory=" + inDir.getAbsolutePath()
                    + " out_directory=" + outDir.getAbsolutePath(), e);
            throw new InternalMilneException("Failed to merge the indices: in_directory=" + inDir.getAbsolutePath()
                    + " out_directory=" + outDir.getAbsolutePath(), e);
        } finally {
            // Same close-everything pattern as in createIntToIntsFile: all closes are tried and
            // the first failure is thrown at the end.
            InternalMilneException mle = null;
            if (docToKeyPointerIndex != null) {
                try {
                    docToKeyPointerIndex.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0328E Failed to close CatPointerIndexSequentialReader.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close CatPointerIndexSequentialReader.", e);
                } finally {
                    docToKeyPointerIndex = null;
                }
            }
            if (docToKeyIntsFile != null) {
                try {
                    docToKeyIntsFile.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0329E Failed to close VirtualFileReader.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close VirtualFileReader.", e);
                } finally {
                    docToKeyIntsFile = null;
                }
            }
            if (docPointerIndexWriter != null) {
                try {
                    docPointerIndexWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0330E Failed to close CatPointerIndexWriter.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close CatPointerIndexWriter.", e);
                } finally {
                    docPointerIndexWriter = null;
                }
            }
            if (docPointerHashFileWriter != null) {
                try {
                    docPointerHashFileWriter.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "IUSS0331E Failed to close VirtualFileWriter.", e);
                    if (mle == null) mle = new InternalMilneException("Failed to close VirtualFileWriter.", e);
                } finally {
                    docPointerHashFileWriter = null;
                }
            }
            if (mle != null) throw mle;
        }
    }

    /**
     * Masks the sign bit of the SerializableIntLongHashtable hash, so the remainder the callers
     * take lies in 0 to roundsCount-1; unlike Math.abs, masking also keeps a hash of
     * Integer.MIN_VALUE non-negative.
     */
    private int hashCode(int oneDocId) {
        // [give] oneDocId
        // [take] oneDocId's hash code

        return SerializableIntLongHashtable.hashCode(oneDocId) & Integer.MAX_VALUE; // clear the sign bit
    }
}
