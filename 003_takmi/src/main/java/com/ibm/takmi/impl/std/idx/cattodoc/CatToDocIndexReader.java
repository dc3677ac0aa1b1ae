package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.MutualInformation;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reader for the category-to-document index.
 * 
 * 
 */
public class CatToDocIndexReader {

    /** The logger. */
    private static final Logger logger = Logger.getLogger(CatToDocIndexReader.class
            .getName());

    /** The directory that contains the index files. */
    private File directory;

    /** A {@link VirtualFileReader}. */
    private VirtualFileReader vFile;

    /** Longs of pointers to every category objects in cat_to_doc.vFile. */
    private long[] catPointers;

    /**
     * Constructs a CatToDocIndexReader.
     * 
     * @param config
     *            The DatabaseConfiguration.
     * @param catIdUBound
     *            The upper bound of category ids.
     * @param dir
     *            The index directory.
     * @throws InternalMilneException
     *             If an error occurs when initializing {@link VirtualFileReader}
     *             or {@link CatPointerIndexReader}.
     */
    public CatToDocIndexReader(DatabaseConfiguration config,
            int catIdUBound, File dir) throws InternalMilneException {
        this(config, catIdUBound, dir, null);
    }

    /**
     * Constructs a CatToDocIndexReader.
     * 
     * @param config
     *            The DatabaseConfiguration.
     * @param catIdUBound
     *            The upper bound of category ids.
     * @param dir
     *            The index directory.
     * @param textEntry The text entry.
     * @throws InternalMilneException
     *             If an error occurs when initializing {@link VirtualFileReader}
     *             or {@link CatPointerIndexReader}.
     */
    public CatToDocIndexReader(DatabaseConfiguration config,
            int catIdUBound, File dir, String textEntry) throws InternalMilneException {

        // Builds the same path the merger writes, so a given textEntry must match the one used
        // when merging.
        this.directory = new File(dir, config.getPathProperty("cat_to_doc"));

        if (textEntry != null) {
            directory = new File(directory, "text");
            try {
                directory = new File(directory, URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // cannot occur
            }
        }
        
        // read the pointers from signat file.
        CatPointerIndexReader catPtrIndexRead = new CatPointerIndexReader(
                catIdUBound, directory, "cat_to_doc");

        // The pointer array length is the category id upper bound, and it is the only bound that
        // getDocumentsForCategory checks.
        catPointers = catPtrIndexRead.read();

        try {
            // open the virtual file.
            vFile = new VirtualFileReader(directory, "cat_to_doc",
                    ".int_to_ints");
        } catch (IOException e) {
            String msg = "IO error: failed to open the virtual file: file="
                    + VirtualFileWriter.getAbsolutePath(directory, "cat_to_doc",
                            ".int_to_ints");

            logger.log(Level.SEVERE, "IUSS0288E " + msg, e);

            throw new InternalMilneException(msg, e);
        }
    }

    /**
     * Get the <code>int</code> array of the IDs of the documents tagged with
     * the category.
     * 
     * @param catId
     *            The category ID.
     * @return The <code>int</code> array of the IDs of the documents tagged
     *         with the category.
     * @throws InternalMilneException
     *             If the category ID is negative or over the upper bound, or
     *             if an I/O error occurs when reading from the index.
     */
    public synchronized int[] getDocumentsForCategory(int catId)
            throws InternalMilneException {

        // A null value inside catPointers is not possible, but a category whose pointer is
        // Long.MIN_VALUE was never written and yields an empty array rather than an error.
        if (catId < 0 || catId >= catPointers.length) {

            String msg = "Invalid parameter: category id is negative or over the upper bound. category_id="
                    + catId
                    + " upper_bound="
                    + catPointers.length;

            logger.log(Level.SEVERE, "IUSS0289E " + msg);

            throw new InternalMilneException(msg);

        } else if (catPointers[catId] == Long.MIN_VALUE) {
            return new int[0];
        }

        try {

            // A seek is skipped when the previous read ended exactly at the requested record, so
            // consecutive category ids stored in sequence are read without random access. This
            // depends on the shared file position, which is why the method is synchronized.
            if (vFile.position() != catPointers[catId]) {
                logger.log(Level.FINE,
                        "IUSS0290I Perform random access on cat_to_doc virtual file. category_id="
                                + catId + " current_position="
                                + vFile.position() + " cat_pointer="
                                + catPointers[catId]);
                vFile.seek(catPointers[catId]);
            }

            // read category Id at pointer.
            int categoryIdAtPointer = vFile.readIntSequential();

            // check the consistency of the index.
            if (categoryIdAtPointer != catId) {
                String msg = "Index file is broken: requested_category_id="
                        + catId + " cat_pointer=" + catPointers[catId]
                        + " category_id_at_cat_pointer="
                        + categoryIdAtPointer;

                logger.log(Level.SEVERE, "IUSS0291E " + msg);

                throw new InternalMilneException(msg);
            }

            // The stored count is trusted as the array length; a corrupt count can cause a large
            // allocation or a negative-size error.
            int width = vFile.readIntSequential();
            int[] array = new int[width];

            for (int i = 0; i < width; i++) {
                array[i] = vFile.readIntSequential();
            }

            return array;

        } catch (IOException e) {
            String msg = "IO error: failed to read the index: file="
                    + VirtualFileWriter.getAbsolutePath(directory, "cat_to_doc",
                            ".int_to_ints");

            logger.log(Level.SEVERE, "IUSS0292E " + msg);

            // The cause is not attached here, unlike at the open failure.
            throw new InternalMilneException(msg);
        }
    }

    /**
     * Creates a {@link FreqArray} of categories for input documents, which
     * index is out document set array. The freqs of top N categories are
     * output, the rest of categories are abandoned.
     * 
     * @param catIds
     *            Input category ids.
     * @param docIds
     *            Input document ids, that can be <code>null</code>.
     * @param baseDocIds
     * 		      The document ids used for base frequencies. If <code>null</code>,
     * 			  the category frequencies of the whole documents are used.
     * @param topN
     *            The number of the top categories to return.
     * @return The {@link FreqArray} for the input categories.
     * @throws InternalMilneException
     *             If an error occurs during IO processing.
     */
    public synchronized FreqArray getFreqArray(int[] catIds, int[] docIds, int[] baseDocIds,
            int topN) throws InternalMilneException {

        // Both arrays are parallel to catIds: array holds the frequency within docIds and
        // baseFreqs the frequency within baseDocIds (or the full list).
        int[] array = new int[catIds.length];
        
        int[] baseFreqs = new int[catIds.length];

        int outSize = 0;

        for (int i = 0; i < catIds.length; i++) {

            int[] docs = getDocumentsForCategory(catIds[i]);

            if (docIds == null) {
                array[i] = docs.length;
                baseFreqs[i] = docs.length;
                
            } else {
                // andNum is passed the category's id list and docIds, presumably as sorted id
                // sets; the caller in main sorts only catIds.
                array[i] = IdSetOperationUtil.andNum(docs, docIds);
                int baseFreq = docs.length;
                if (baseDocIds != null) {
                	baseFreq = IdSetOperationUtil.andNum(docs, baseDocIds);
                }
                baseFreqs[i] = baseFreq; 
            }

            // Only categories with a nonzero frequency count toward outSize. Because the result is
            // then taken from the top of a full sort, zero-frequency entries are never selected
            // unless outSize exceeds the nonzero count, which it cannot.
            if (array[i] > 0) {
                outSize++;
            }
        }

        // A negative topN yields a negative array size and throws NegativeArraySizeException.
        if (outSize > topN) {
            outSize = topN;
        }

        int[] outCatIds = new int[outSize];
        int[] outFreqs = new int[outSize];
        int[] outBaseFreqs = new int[outSize];

        // the array after sort contains sorted index of size array.
        int[] order = QuickSort.sort(array);

        // get the categories for output in sorted order.
        for (int i = 0; i < outSize; i++) {
            // order holds indices in ascending order of frequency, so reading it from the end
            // gives the highest frequencies first. For example, frequencies {5,0,9} give order
            // {1,0,2}, and outputs are taken from indices 2 then 0.
            outCatIds[i] = catIds[order[order.length - 1 - i]];
            outFreqs[i] = array[order[order.length - 1 - i]];
            outBaseFreqs[i] = baseFreqs[order[order.length - 1 - i]];
        }

        return new FreqArray(outCatIds, outFreqs, outBaseFreqs);
    }
    

    /**
     * Creates a <code>DocSetArray</code> of categories for input documents,
     * which index is out document set array. Enrty that mapped to the empty
     * document set is abandoned. The number of entries is no more than top N
     * categories.
     * 
     * @param catIds
     *            Input category ids including the categories these document set
     *            are not empty.
     * @param docIds
     *            Input document ids, which can be <code>null</code>.
     * @param topN
     *            The number of the top categories to return.
     * @return The <code>DocSetArray</code> for the input categories.
     * @throws InternalMilneException
     *             If an I/O error occurred during IO processing.
     */
    public synchronized DocSetArray getDocSetArray(int[] catIds, int[] docIds, int topN)
            throws InternalMilneException {

        // The set is ordered by CatDocsPair: larger document sets first, then smaller category id.
        // Removing last() after each add keeps at most topN of the largest sets.
        TreeSet set = new TreeSet();

        for (int i = 0; i < catIds.length; i++) {

            CatDocsPair pair = new CatDocsPair();

            pair.categoryId = catIds[i];

            if (docIds == null) {
                pair.docs = getDocumentsForCategory(catIds[i]);
            } else {
                pair.docs = IdSetOperationUtil.and(getDocumentsForCategory(catIds[i]), docIds);
            }

            // non-empty set
            if (pair.docs.length > 0) {

                set.add(pair);

                if (set.size() > topN) {
                    // With topN of 0 every added pair is removed at once, so the result is empty.
                    set.remove(set.last());
                }
            }
        }

        int[] outCatIds = new int[set.size()];
        int[][] outDocIds = new int[set.size()][];

        int counter = 0;

        for (Iterator itera = set.iterator(); itera.hasNext();) {

            CatDocsPair pair = (CatDocsPair) itera.next();

            outCatIds[counter] = pair.categoryId;
            outDocIds[counter] = pair.docs;

            counter++;
        }

        return new DocSetArray(outCatIds, outDocIds);
    }

    /**
     * Close <code>CatToDocIndexReader</code>.
     * 
     * @throws InternalMilneException
     *             If an I/O error occurred during IO processing.
     */
    public synchronized void close() throws InternalMilneException {

        if (vFile != null) {
            try {
                vFile.close();

                // The field is cleared only after a successful close, so a repeated call is a
                // no-op; after a close any get method fails on the null file.
                vFile = null;
            } catch (IOException e) {
                logger.log(Level.SEVERE,
                        "IUSS0293E IO error: failed to close the virtual file: "
                                + VirtualFileWriter.getAbsolutePath(directory,
                                        "cat_to_doc", ".int_to_ints"));

                throw new InternalMilneException(
                        "IO error: failed to close the virtual file: "
                                + VirtualFileWriter.getAbsolutePath(directory,
                                        "cat_to_doc", ".int_to_ints"), e);
            }
        }
    }

    /**
     * The category id and document ids pair class to be sorted externally.
     * 
     * 
     */
    static class CatDocsPair implements Comparable {

        int categoryId;

        int[] docs;

        /**
         * Method specified by the Comparable interface.
         */
        public int compareTo(Object o) {
            CatDocsPair pair = (CatDocsPair) o;

            if (docs.length != pair.docs.length) {
                // Subtraction is safe because lengths are non-negative. The category id
                // subtraction can overflow only for ids of opposite sign far apart, and ids here
                // are non-negative.
                return pair.docs.length - docs.length;
            } else {
                return categoryId - pair.categoryId;
            }
        }

        /**
         * Method specified by the equals interface.
         */
        public boolean equals(Object o) {

            CatDocsPair pair = (CatDocsPair) o;

            // This is consistent with compareTo only when equal ids imply equal lengths, which
            // holds within one reader call.
            return (categoryId == pair.categoryId)
                    && docs.length == pair.docs.length;
        }

        /**
         * Method specified by the hashCode interface.
         */
        public int hashCode() {
            return categoryId + docs.length;
        }
    }

    /**
     * The CUI for this class.
     * @param args[0] The XML configuration file name.
     * @throws Exception an exception is thrown in case of some errors.
     */
    public static void main(String[] args) throws Exception {

        Logger globalLogger = Logger.getLogger("");

        globalLogger.setLevel(Level.FINE);
        // This assumes the root logger has at least one handler; otherwise it throws
        // ArrayIndexOutOfBoundsException.
        globalLogger.getHandlers()[0].setLevel(Level.ALL);
        logger.setLevel(Level.FINE);

        DatabaseConfiguration config = new DatabaseConfiguration(new File(
                args[0]), "");

        config.initFactory();

        System.err.println("loading the category tree.");
        
        NLPResourceFactory factory = (NLPResourceFactory) config
                .getFactory("NLPResource");

        CategoryTree tree = factory.newCategoryTree(config);

        System.err.println("the category tree is loaded.");

        CatToDocIndexReader reader = new CatToDocIndexReader(config, tree
                .categoryIdUpperBound(), IndexGroupMerger
                .getFinalIndexDirectory(config));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        String temp;

        while ((temp = BatchUtil.prompt(in, System.err,
                "CAT_ID_TO_SEARCH(\"NULL\"_FOR_NO_SEARCH)<TAB>CAT_ID(\"q\"_TO_QUIT)")) != null
                && !temp.equals("q")) {

            StringTokenizer stk = new StringTokenizer(temp, "\t");

            // When the first field is "NULL", initCatId stays 0, so the SEARCH_CAT line prints the
            // name of category 0.
            int initCatId = 0;

            String initCatString = null;

            int catId = 0;

            try {
                initCatString = stk.nextToken();
                if (!"NULL".equals(initCatString)) {
                    initCatId = Integer.parseInt(initCatString);
                }

                catId = Integer.parseInt(stk.nextToken());

            } catch (Exception e) {
                System.err.println("FORMAT_ERROR: INPUT=" + temp);
                continue;
            }

            System.err.println("SEARCH_CAT="
                    + tree.getCategory(initCatId).getName()
                    + " VIEW_CAT" + tree.getCategory(catId).getName());

            // 初期ターゲットカテゴリの文書集合

            int[] initDocIds = null;

            if ("NULL".equals(initCatString)) {
                // do nothing.
            } else {
                initDocIds = reader.getDocumentsForCategory(initCatId);

                System.err.print("SEARCH_RESULT: NUMBER_OF_DOCS="
                        + initDocIds.length
                        + " DOC_IDS: ");

                for (int i = 0; i < initDocIds.length && i < 100; i++) {
                    System.err.print(initDocIds[i] + " ");
                }
            }

            System.err.println();

            long start = System.currentTimeMillis();
            String resultType = "KEY_TO_DOC";

            Category[] topCats = tree.getChildren(tree.getCategory(catId));

            int[] rawCatIds = new int[topCats.length];
            for (int i = 0; i < topCats.length; i++) {
                rawCatIds[i] = topCats[i].getCategoryId();
            }

            // CategoryIdsをソートしてメソッドに渡すべき。

            int[] catIds = new int[rawCatIds.length];

            // getFreqArray needs ascending category ids, so the children are reordered through the
            // sort's index permutation.
            int[] newOrder = QuickSort.sort(rawCatIds);

            for (int i = 0; i < rawCatIds.length; i++) {
                catIds[i] = rawCatIds[newOrder[i]];
            }
            FreqArray freqArray = reader.getFreqArray(catIds, initDocIds, null, 20);

            int[] outCatIds = freqArray.getIds();
            int[] catFreqs = freqArray.getFreqs();
            int[] baseFreqs = freqArray.getBaseFreqs();
            double[] scores = new double[outCatIds.length];
            
            // With no search category the reference population is the whole database, so the
            // mutual information compares the category against all documents.
            int allDocCount = (initDocIds == null) ? config.getDocCount() : initDocIds.length;

            // scoreを計算
            for (int i = 0; i < scores.length; i++) {

                scores[i] = MutualInformation.getMutualInformation(
                        catFreqs[i],
                        baseFreqs[i],
                        allDocCount,
                        config.getDocCount());
            }

            long end = System.currentTimeMillis();
            System.err.println("CATEGORY_VIEW: " + "CATEGORY="
                    + tree.getCategory(catId).getName() + " TIME="
                    + (end - start) + " METHOD=" + resultType);

            for (int i = 0; i < outCatIds.length; i++) {
                // The results are already ordered by frequency, so they are printed in that order.
                int f = catFreqs[i];
                double s = scores[i];

                System.err.println(BatchUtil.form(f, 10) +
                        BatchUtil.form(s, 20) +
                        tree.getCategory(outCatIds[i]).getName());
            }
        }

        reader.close();
        System.err.println("FINISHED");
    }
}
