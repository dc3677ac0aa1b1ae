/*
 * Merges per-input category-to-document index files into one output index, and does work only when
 * the group id given to init is zero. init stores the configuration, category tree, output
 * directory and text entries that both public merge methods read, so it must be called first. Each
 * public merge runs one pass over the whole-document index and then one more pass per text entry,
 * which reads from and writes to a text/<encoded entry> subdirectory. A pass opens one reader per
 * input and puts every category id in an order taken from the category tree. It then walks that
 * order and joins the document ids that the inputs hold for each category into one output record.
 */
package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;
import com.ibm.takmi.impl.std.idx.IntToIntSetIndexWriter;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.util.QuickSort;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * postProcess does nothing, so all output of this component is written and closed inside the merge
 * calls.
 */
public class CatToDocIndexFileMerger
    implements IndexFileMergerComponent {
    
    /**
     * Each I/O failure below is logged at SEVERE before the matching InternalMilneException is
     * thrown.
     */
    private static final Logger logger = Logger.getLogger(CatToDocIndexFileMerger.class.getName());
    
    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;
    /**
     * Only group 0 sets the other fields and merges. For any other group they stay null and every
     * merge returns without touching files.
     */
    private int groupId;
    /**
     * Root of the merged output: the manager's doc-id interval directory plus the configured
     * cat_to_doc path. Text passes add text/<encoded entry> below it.
     */
    private File outDirectory;
    /**
     * Null for a nonzero group, or when the configuration returns null. Each entry adds one more
     * merge pass with its own input and output directories.
     */
    String[] textEntries;
    
    public void init(DatabaseConfiguration dbConfig, IndexFileMerger manager,
        CategoryTree categoryTree, int groupId)
        throws InternalMilneException {
        this.groupId = groupId;
        if (this.groupId == 0) {
            this.dbConfig = dbConfig;
            this.categoryTree = categoryTree;
            this.outDirectory = new File(manager.getOutDocIdIntervalDirectory(),
                dbConfig.getPathProperty("cat_to_doc"));
            this.textEntries = dbConfig.getTextEntries();
        }
    }
    
    /**
     * Nothing is left to do here, because each merge pass writes, back-patches and closes its own
     * output file.
     */
    public void postProcess() throws InternalMilneException {
    }
    
    public void merge(DataEntry[] dataEntries)
        throws InternalMilneException {
        // The null text entry selects the whole-document index. The text entries follow in array
        // order, each merged into its own output directory.
        merge(dataEntries, null);
        if (this.textEntries != null) {
            for (int i = 0; i < this.textEntries.length; i++) {
                merge(dataEntries, this.textEntries[i]);
            }
        }
    }
    
    /**
     * Merges one index kind from the index directories of the given data entries: whole documents
     * when textEntry is null, otherwise the named text entry. Reader i belongs to dataEntries[i],
     * and its doc ids are shifted by that entry's min doc id.
     */
    private void merge(DataEntry[] dataEntries, String textEntry)
        throws InternalMilneException {
        if (this.groupId == 0) {
            File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
            VirtualFileReader[] inputs = new VirtualFileReader[dataEntries.length];
            File[] inputFiles = new File[inputs.length];
            VirtualFileWriter out = null;
            // Local copy, so a text pass can extend the path without changing the field that later
            // passes start from.
            File outDirectory = this.outDirectory;
            // Holds a close failure from the finally block so that every file is closed before it
            // is thrown. A later close failure replaces an earlier one.
            InternalMilneException toBeThrown = null;
            try {
                // Opens the input files.
                File defaultInputDirectory = new File(
                    this.dbConfig.getDirectory(),
                    DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
                for (int i = 0; i < inputFiles.length; i++) {
                    File inputFile = null;
                    // A relative path is resolved against the database directory; any other path
                    // type is used as given.
                    if ("relative".equals(dataEntries[i].getPathType())) {
                        inputFile = new File(this.dbConfig.getDirectory(),
                            dataEntries[i].getPath());
                    } else {
                        inputFile = new File(dataEntries[i].getPath());
                    }
                    String filename = null;
                    try {
                        String defaultInputDirectoryPath =
                            defaultInputDirectory.getCanonicalPath();
                        String inputFileParentPath =
                            inputFile.getCanonicalFile().getParent();
                        // Inputs in the default input directory are indexed under their bare file
                        // name. Any other input uses its whole canonical path, URL-encoded into
                        // one directory name, e.g. /data/a.csv becomes %2Fdata%2Fa.csv.
                        if (defaultInputDirectoryPath.equals(inputFileParentPath)) {
                            filename = inputFile.getName();
                        } else {
                            String inputFilePath = inputFile.getCanonicalPath();
                            try {
                                filename = URLEncoder.encode(inputFilePath, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                // Falls back to the raw canonical path if the encoding is refused.
                                filename = inputFilePath;
                            }
                        }
                    } catch (IOException e) {
                        // Aborts the pass before more files are opened. Readers already opened are
                        // closed in the finally block.
                        throw new InternalMilneException(e);
                    }
                    File inDirectory = new File(indexDirectory, filename);
                    // Reader location: <index dir>/<filename>/<cat_to_doc path>, plus
                    // text/<encoded entry> for a text pass.
                    inputFiles[i] = new File(inDirectory, this.dbConfig.getPathProperty("cat_to_doc"));
                    if (textEntry != null) {
                        inputFiles[i] = new File(inputFiles[i], "text");
                        try {
                            inputFiles[i] = new File(inputFiles[i],
                                URLEncoder.encode(textEntry, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported.
                        }
                    }
                    try {
                        // The same directory, name and extension go to getAbsolutePath in the
                        // error messages, so the log names the exact file that failed to open.
                        inputs[i] = new VirtualFileReader(inputFiles[i],
                            "cat_to_doc",
                            ".int_to_ints");
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "IUSS0275E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(inputFiles[i], "cat_to_doc", ".int_to_ints"));
                        throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            inputFiles[i], "cat_to_doc",
                            ".int_to_ints"), e);
                    }
                }
                
                if (textEntry != null) {
                    outDirectory = new File(outDirectory, "text");
                    try {
                        outDirectory = new File(outDirectory,
                            URLEncoder.encode(textEntry, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported.
                    }
                }
                
                // Creates the output directory.
                if ((!outDirectory.exists())
                    && (!outDirectory.mkdirs())) {
                    // Reached only when the directory is missing and mkdirs failed. mkdirs returns
                    // false for a directory that already exists, which is why exists is checked
                    // first.
                    logger.log(Level.SEVERE, "IUSS0276E IO error: failed to create the directory: directory=" + outDirectory.getAbsolutePath());
                    throw new InternalMilneException(
                        "IO error: failed to create the directory: directory="
                        + outDirectory.getAbsolutePath());
                }
                
                // Creates the output file.
                try {
                    // The output uses the same name and extension as the inputs, so a later
                    // interval merge can read it back as an input.
                    out = new VirtualFileWriter(outDirectory,
                        "cat_to_doc",
                        ".int_to_ints", true);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IUSS0277E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, "cat_to_doc", ".int_to_ints"));
                    throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(
                        outDirectory, "cat_to_doc",
                        ".int_to_ints"), e);
                }
                
                // Declared before the try so the catch can report the input that was being read.
                int i = 0;
                try {
                    // Sorts categories.
                    int[] sortedCategories = new int[this.categoryTree.categoryIdUpperBound()];
                    sortedCategories[0] = this.categoryTree.getRootCategory()
                        .getCategoryId();
                    i = setSortedCategoryIds(sortedCategories, this.categoryTree.getRootCategory(), 1);
                    // Unused tail slots are set to Integer.MIN_VALUE, which the merge loop skips.
                    // For example, an upper bound of 6 with 4 categories marks slots 4 and 5.
                    while (i < this.categoryTree.categoryIdUpperBound()) {
                        sortedCategories[i++] = Integer.MIN_VALUE;
                    }
                    
                    // Per input: records not yet read, the category of the current record
                    // (MIN_VALUE once exhausted) and its doc ids. Each input starts with its
                    // record count, and each record is a category id, a doc id count and that many
                    // doc ids.
                    int[] numInputRecordsLeft = new int[inputs.length];
                    int[] inputCatIds = new int[inputs.length];
                    int[][] inputDocIds = new int[inputs.length][];
                    for (i = 0; i < inputs.length; i++) {
                        numInputRecordsLeft[i] = inputs[i].readIntSequential();
                        if (0 < numInputRecordsLeft[i]) {
                            inputCatIds[i] = inputs[i].readIntSequential();
                            int inputNumDocIds = inputs[i].readIntSequential();
                            inputDocIds[i] = new int[inputNumDocIds];
                            for (int j = 0; j < inputDocIds[i].length; j++) {
                                // Shifts local ids into the merged id space, e.g. local ids 0 and
                                // 2 from an entry whose min doc id is 100 become 100 and 102.
                                inputDocIds[i][j] = inputs[i].readIntSequential()
                                    + dataEntries[i].getMinDocId();
                            }
                            numInputRecordsLeft[i]--;
                        } else {
                            // An exhausted or empty input is never matched, because the MIN_VALUE
                            // slots of sortedCategories are skipped before any comparison.
                            inputCatIds[i] = Integer.MIN_VALUE;
                        }
                    }
                    // Leaves room for the number of sources, written at the end.
                    out.seek(4L);
                    int numSourceCategories = 0;
                    IntToIntSetIndexWriter intToIntSetIndexWriter =
                        new IntToIntSetIndexWriter();
                    // Walks categories in tree order. Each input must list its records in that
                    // same order, because an input advances only when its current category is the
                    // one being written.
                    for (int j = 0; j < this.categoryTree.categoryIdUpperBound(); j++) {
                        if (sortedCategories[j] != Integer.MIN_VALUE) {
                            // The first scan only sizes the merged array, so it is allocated once
                            // at its exact length.
                            int numDocIds = 0;
                            for (i = 0; i < dataEntries.length; i++) {
                                if (inputCatIds[i] == sortedCategories[j]) {
                                    numDocIds += inputDocIds[i].length;
                                }
                            }
                            // A category that no input currently holds produces no record and is
                            // not counted.
                            if (0 < numDocIds) {
                                int[] docIds = new int[numDocIds];
                                int numDocIdsFilled = 0;
                                for (i = 0; i < dataEntries.length; i++) {
                                    if (inputCatIds[i] == sortedCategories[j]) {
                                        // Joins in input order, e.g. input 0 at category 7 with
                                        // [100, 102] and input 1 with [205] give [100, 102, 205]
                                        // for category 7.
                                        System.arraycopy(inputDocIds[i], 0, docIds,
                                            numDocIdsFilled, inputDocIds[i].length);
                                        numDocIdsFilled += inputDocIds[i].length;
                                        // Only inputs whose current record was just consumed move
                                        // on to their next record. The others wait for their
                                        // category to come up.
                                        if (0 < numInputRecordsLeft[i]) {
                                            inputCatIds[i] = inputs[i].readIntSequential();
                                            int inputNumDocIds = inputs[i].readIntSequential();
                                            inputDocIds[i] = new int[inputNumDocIds];
                                            for (int k = 0; k < inputDocIds[i].length; k++) {
                                                inputDocIds[i][k] = inputs[i].readIntSequential()
                                                    + dataEntries[i].getMinDocId();
                                            }
                                            numInputRecordsLeft[i]--;
                                        } else {
                                            inputCatIds[i] = Integer.MIN_VALUE;
                                        }
                                    }
                                }
                                // Records go out in tree order, one per category that has at least
                                // one doc id.
                                intToIntSetIndexWriter.writeSourceToDestinationsEntry(
                                    sortedCategories[j], docIds, out);
                                numSourceCategories++;
                            }
                        }
                    }
                    // Back-patches the record count into the 4 bytes skipped at the start.
                    out.seek(0L);
                    intToIntSetIndexWriter.writeNumberOfSources(numSourceCategories, out);
                } catch (IOException e) {
                    // i may equal inputs.length here, or may still hold a count from the category
                    // sort, so the input is named only when i is in range.
                    logger.log(Level.SEVERE, "IUSS0278E IO error: failed to read or write the index file: in_file=" + inputPath(inputs, i) + " out_file=" + out.getAbsolutePath());
                    // out is open here, because this inner try starts only after the writer was
                    // created.
                    throw new InternalMilneException(
                        "IO error: failed to read or write the index file: in_file="
                        + inputPath(inputs, i) + " out_file"
                        + out.getAbsolutePath(), e);
                }
            } catch (InternalMilneException e) {
                // Passes merge failures through unchanged; the finally block still closes every
                // file.
                throw e;
            } finally {
                // Tries to close every opened reader even when an earlier close failed. Slots
                // never opened are null and skipped.
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i] != null) {
                        try {
                            inputs[i].close();
                            inputs[i] = null;
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "IUSS0279E IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(inputFiles[i], "cat_to_doc", ".int_to_ints"));
                            toBeThrown = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                                inputFiles[i], "cat_to_doc",
                                ".int_to_ints"), e);
                        }
                    }
                }
                // Null when opening the writer failed or the pass stopped before it was created.
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "IUSS0280E IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            outDirectory, "cat_to_doc",
                            ".int_to_ints"));
                        toBeThrown = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            outDirectory, "cat_to_doc",
                            ".int_to_ints"), e);
                    }
                }
                // A close failure is thrown only after every file has been handled. Throwing from
                // finally also replaces any exception already leaving the try.
                if (toBeThrown != null) {
                    throw toBeThrown;
                }
            }
        }
    }
    
    public void merge(int[][] intervals)
        throws InternalMilneException {
        // Same pass order as the data-entry merge: whole documents first, then each text entry.
        merge(intervals, null);
        if (this.textEntries != null) {
            for (int i = 0; i < this.textEntries.length; i++) {
                merge(intervals, this.textEntries[i]);
            }
        }
    }
    
    /**
     * Same pass as the data-entry merge, but the inputs are the index directories of doc-id
     * intervals, named after each interval's two bounds. Their doc ids are copied without any
     * offset.
     */
    private void merge(int[][] intervals, String textEntry)
        throws InternalMilneException {
        if (this.groupId == 0) {
            File indexDirectory = FileIndexer.getIndexDirectory(this.dbConfig);
            VirtualFileReader[] inputs = new VirtualFileReader[intervals.length];
            File[] inputFiles = new File[inputs.length];
            VirtualFileWriter out = null;
            // Local copy, so the text subdirectory does not leak into later passes.
            File outDirectory = this.outDirectory;
            InternalMilneException toBeThrown = null;
            try {
                // Opens the input files.
                for (int i = 0; i < inputFiles.length; i++) {
                    // Each interval pair names its directory, e.g. {0, 999} reads from <index
                    // dir>/0_999.
                    String filename = intervals[i][0] + "_" + intervals[i][1];
                    File inDirectory = new File(indexDirectory, filename);
                    inputFiles[i] = new File(inDirectory,
                        this.dbConfig.getPathProperty("cat_to_doc"));
                    if (textEntry != null) {
                        inputFiles[i] = new File(inputFiles[i], "text");
                        try {
                            inputFiles[i] = new File(inputFiles[i],
                                URLEncoder.encode(textEntry, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported.
                        }
                    }
                    try {
                        inputs[i] = new VirtualFileReader(inputFiles[i],
                            "cat_to_doc",
                            ".int_to_ints");
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "IUSS0275E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(inputFiles[i], "cat_to_doc", ".int_to_ints"));
                        throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            inputFiles[i], "cat_to_doc",
                            ".int_to_ints"), e);
                    }
                }
                
                if (textEntry != null) {
                    outDirectory = new File(outDirectory, "text");
                    try {
                        outDirectory = new File(outDirectory,
                            URLEncoder.encode(textEntry, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always supported.
                    }
                }
                
                // Creates the output directory.
                if ((!outDirectory.exists())
                    && (!outDirectory.mkdirs())) {
                    // Reached only when the directory is missing and could not be created.
                    logger.log(Level.SEVERE, "IUSS0276E IO error: failed to create the directory: directory=" + outDirectory.getAbsolutePath());
                    throw new InternalMilneException(
                        "IO error: failed to create the directory: directory="
                        + outDirectory.getAbsolutePath());
                }
                
                // Creates the output file.
                try {
                    // Written with the same name and extension that the readers above open.
                    out = new VirtualFileWriter(outDirectory,
                        "cat_to_doc",
                        ".int_to_ints", true);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IUSS0277E IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(outDirectory, "cat_to_doc", ".int_to_ints"));
                    throw new InternalMilneException("IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(
                        outDirectory, "cat_to_doc",
                        ".int_to_ints"), e);
                }
                
                int i = 0;
                try {
                    // Sorts categories.
                    int[] sortedCategories = new int[this.categoryTree.categoryIdUpperBound()];
                    sortedCategories[0] = this.categoryTree.getRootCategory()
                        .getCategoryId();
                    // Same tree ordering as the data-entry pass, so inputs must list categories in
                    // this order too.
                    i = setSortedCategoryIds(sortedCategories, this.categoryTree.getRootCategory(), 1);
                    while (i < this.categoryTree.categoryIdUpperBound()) {
                        sortedCategories[i++] = Integer.MIN_VALUE;
                    }
                    
                    int[] numInputRecordsLeft = new int[inputs.length];
                    int[] inputCatIds = new int[inputs.length];
                    int[][] inputDocIds = new int[inputs.length][];
                    for (i = 0; i < inputs.length; i++) {
                        numInputRecordsLeft[i] = inputs[i].readIntSequential();
                        if (0 < numInputRecordsLeft[i]) {
                            inputCatIds[i] = inputs[i].readIntSequential();
                            int inputNumDocIds = inputs[i].readIntSequential();
                            inputDocIds[i] = new int[inputNumDocIds];
                            for (int j = 0; j < inputDocIds[i].length; j++) {
                                // Copied as read. Unlike the data-entry pass, no min doc id is
                                // added.
                                inputDocIds[i][j] = inputs[i].readIntSequential();
                            }
                            numInputRecordsLeft[i]--;
                        } else {
                            inputCatIds[i] = Integer.MIN_VALUE;
                        }
                    }
                    // Leaves room for the number of sources, written at the end.
                    out.seek(4L);
                    int numSourceCategories = 0;
                    IntToIntSetIndexWriter intToIntSetIndexWriter =
                        new IntToIntSetIndexWriter();
                    // An input moves to its next record only when its current category matches
                    // slot j.
                    for (int j = 0; j < this.categoryTree.categoryIdUpperBound(); j++) {
                        if (sortedCategories[j] != Integer.MIN_VALUE) {
                            int numDocIds = 0;
                            for (i = 0; i < intervals.length; i++) {
                                if (inputCatIds[i] == sortedCategories[j]) {
                                    numDocIds += inputDocIds[i].length;
                                }
                            }
                            if (0 < numDocIds) {
                                int[] docIds = new int[numDocIds];
                                int numDocIdsFilled = 0;
                                // Concatenates the matching inputs in interval order and advances
                                // each one it consumed.
                                for (i = 0; i < intervals.length; i++) {
                                    if (inputCatIds[i] == sortedCategories[j]) {
                                        System.arraycopy(inputDocIds[i], 0, docIds,
                                            numDocIdsFilled, inputDocIds[i].length);
                                        numDocIdsFilled += inputDocIds[i].length;
                                        if (0 < numInputRecordsLeft[i]) {
                                            inputCatIds[i] = inputs[i].readIntSequential();
                                            int inputNumDocIds = inputs[i].readIntSequential();
                                            inputDocIds[i] = new int[inputNumDocIds];
                                            for (int k = 0; k < inputDocIds[i].length; k++) {
                                                inputDocIds[i][k] = inputs[i].readIntSequential();
                                            }
                                            numInputRecordsLeft[i]--;
                                        } else {
                                            inputCatIds[i] = Integer.MIN_VALUE;
                                        }
                                    }
                                }
                                intToIntSetIndexWriter.writeSourceToDestinationsEntry(
                                    sortedCategories[j], docIds, out);
                                numSourceCategories++;
                            }
                        }
                    }
                    // Back-patches the number of categories written into the reserved first 4
                    // bytes.
                    out.seek(0L);
                    intToIntSetIndexWriter.writeNumberOfSources(numSourceCategories, out);
                } catch (IOException e) {
                    // Same reporting as the data-entry pass: inputPath gives "-" when i is outside
                    // the inputs.
                    logger.log(Level.SEVERE, "IUSS0278E IO error: failed to read or write the index file: in_file=" + inputPath(inputs, i) + " out_file=" + out.getAbsolutePath());
                    throw new InternalMilneException(
                        "IO error: failed to read or write the index file: in_file="
                        + inputPath(inputs, i) + " out_file"
                        + out.getAbsolutePath(), e);
                }
            } catch (InternalMilneException e) {
                // Rethrown as is; the finally block below closes the readers and the writer.
                throw e;
            } finally {
                // Closes each opened reader. A failure is kept and thrown after the writer is
                // closed too.
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i] != null) {
                        try {
                            inputs[i].close();
                            inputs[i] = null;
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "IUSS0279E IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(inputFiles[i], "cat_to_doc", ".int_to_ints"));
                            toBeThrown = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                                inputFiles[i], "cat_to_doc",
                                ".int_to_ints"), e);
                        }
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "IUSS0280E IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            outDirectory, "cat_to_doc",
                            ".int_to_ints"));
                        toBeThrown = new InternalMilneException("IO error: failed to close the virtual file: " + VirtualFileWriter.getAbsolutePath(
                            outDirectory, "cat_to_doc",
                            ".int_to_ints"), e);
                    }
                }
                // The last close failure recorded is thrown once all files are closed.
                if (toBeThrown != null) {
                    throw toBeThrown;
                }
            }
        }
    }
    
    /**
     * Returns the path of inputs[i], or "-" when i is not a valid input index.
     */
    private static String inputPath(VirtualFileReader[] inputs, int i) {
        return (0 <= i && i < inputs.length) ? inputs[i].getAbsolutePath() : "-";
    }
    
    /**
     * Writes the children of parentCategory into ids from pos, in the order given by
     * QuickSort.sort, then recurses into each child in that order, and returns the next free slot.
     * Each parent's children are contiguous, and the blocks follow a depth-first order of their
     * parents. For example, with an ascending sort, root R with children A(1) and B(2), A with
     * children C(5) and D(3), and B with E(4) gives R, A, B, D, C, E.
     */
    private int setSortedCategoryIds(int[] ids, Category parentCategory, int pos)
        throws InternalMilneException {
        Category[] childCategories = this.categoryTree.getChildren(parentCategory);
        // A null child array means a leaf and adds nothing; an empty array likewise adds nothing.
        if (childCategories == null) {
            return pos;
        }
        int[] childCategoryIds = new int[childCategories.length];
        for (int i = 0; i < childCategories.length; i++) {
            childCategoryIds[i] = childCategories[i].getCategoryId();
        }
        // The result is used as a permutation of child positions: slot pos + i gets the child at
        // index sortedIntervalIndices[i].
        int[] sortedIntervalIndices = QuickSort.sort(childCategoryIds);
        for (int i = 0; i < childCategories.length; i++) {
            ids[pos + i] = childCategoryIds[sortedIntervalIndices[i]];
        }
        // pos moves past the whole sibling block before any recursion, so grandchildren are placed
        // after all of their parent's siblings.
        pos += childCategories.length;
        for (int i = 0; i < childCategories.length; i++) {
            pos = setSortedCategoryIds(ids, childCategories[sortedIntervalIndices[i]], pos);
        }
        return pos;
    }
}
