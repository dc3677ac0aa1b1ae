/*
 * Opens a key-to-document index and answers two kinds of query through two readers that share one
 * resource manager: document lookups for keywords, and keyword-frequency distributions within a
 * category. The index directory is the configured "key_to_doc" path under the index root. When a
 * text id is given, it is narrowed to a per-text subdirectory. Constructing the reader opens every
 * index file, and close releases them for both readers at once. The main method is a console tool
 * that reads tab-separated queries from standard input, finds a keyword's documents, ranks
 * keywords of a category over those documents by frequency or mutual information, and prints the
 * top entries.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.doctokey.DocToKeyIndexReader;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.MutualInformation;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every public query method passes its arguments unchanged to the search reader or the rank reader
 * and returns that reader's result as is.
 */
public class KeyToDocIndexReader {
    private static final Logger logger;

    static { logger = Logger.getLogger(KeyToDocIndexReader.class.getName()); }

    private File directory;
    private KeyToDocIndexResourceManager keyToDocResources;
    private KeyToDocSearchIndexReader searchIndexReader;
    private KeyToDocRankIndexReader rankIndexReader;

    public KeyToDocIndexReader(DatabaseConfiguration config, int categoryIdUpperBound, File index_dir) throws InternalMilneException {
        this(config, categoryIdUpperBound, index_dir, null);
    }

    /**
     * With textId "a/b" the directory becomes index_dir/<key_to_doc path>/text/a%2Fb, because
     * URL-encoding keeps the id inside a single path segment. UTF-8 is a charset every Java
     * platform must support, so the empty catch is not reached in practice.
     */
    public KeyToDocIndexReader(DatabaseConfiguration config, int categoryIdUpperBound, File index_dir, String textId) throws InternalMilneException {
        directory = new File(index_dir, config.getPathProperty("key_to_doc"));
        if (textId != null) {
            directory = new File(directory, "text");
            try {
                directory = new File(directory, URLEncoder.encode(textId, "UTF-8"));
            } catch (UnsupportedEncodingException e) { }
        }
        // The resource manager is built first because both readers take it in their constructors.
        // Building it opens the index files, so a missing or unreadable file fails here with
        // InternalMilneException.
        keyToDocResources = new KeyToDocIndexResourceManager(config, categoryIdUpperBound, directory);
        searchIndexReader = new KeyToDocSearchIndexReader(config, keyToDocResources);
        rankIndexReader = new KeyToDocRankIndexReader(config, keyToDocResources);
    }

    public int[] getDocumentsForKeyword(int categoryId, int keywordId) throws InternalMilneException {
        return searchIndexReader.getDocumentsForKeyword(categoryId, keywordId);
    }

    public int[][] getDocumentsForKeywords(int categoryId, int[] keywordIds) throws InternalMilneException {
        return searchIndexReader.getDocumentsForKeywords(categoryId, keywordIds);
    }

    public FreqArray getKeywordDistribution(int categoryId, int[] docIds, int[] blacklistKeywordIds, int maxNumberOfKeywords,
                                            boolean withBaseFreq)
            throws InternalMilneException {
        return rankIndexReader.getKeywordDistribution(categoryId, docIds, blacklistKeywordIds, maxNumberOfKeywords, withBaseFreq);
    }

    public DocSetArray getKeywordDistributionWithDocs(int categoryId, int[] docIds, int maxNumberOfKeywords, boolean withBaseFreq)
            throws InternalMilneException {
        return rankIndexReader.getKeywordDistributionWithDocs(categoryId, docIds, maxNumberOfKeywords, withBaseFreq);
    }

    /**
     * Only the shared manager holds open files, so closing it ends the use of both readers.
     */
    public synchronized void close() throws InternalMilneException {
        keyToDocResources.close();
    }

    /**
     * args[0] is the database configuration path. Each input line has the form key, category id,
     * count, FREQ or CORR, and an optional K2D or D2K, separated by tabs, for example
     * "apple\t3\t20\tCORR\tK2D".
     */
    public static void main(String[] args) throws Exception {
        Logger root_logger = Logger.getLogger("");
        root_logger.setLevel(Level.FINE);
        root_logger.getHandlers()[0].setLevel(Level.ALL);
        logger.setLevel(Level.FINE);

        DatabaseConfiguration db_config = new DatabaseConfiguration(new File(args[0]), "");
        db_config.initFactory();

        System.err.println("loading the category tree.");
        CategoryTree categoryTree = ((NLPResourceFactory) db_config.getFactory("NLPResource")).newCategoryTree(db_config);
        System.err.println("the category tree is loaded.");
        IndexerFactory factory = (IndexerFactory) db_config.getFactory("Indexer");
        // The document count comes from the search engine's total unit number. It is stored before
        // the readers are built and is later used as the corpus size for mutual information.
        db_config.setDocCount(factory.newSearchEngine(db_config, categoryTree, factory.newIndexReader(db_config, categoryTree)).getTotalUnitNum());
        int numberOfDocs = db_config.getDocCount();
        KeyIdIndexReader keyIdIndexReader = new KeyIdIndexReader(db_config, 10000);
        File index_dir = IndexGroupMerger.getFinalIndexDirectory(db_config);
        KeyToDocIndexReader keyToDocIndexReader = new KeyToDocIndexReader(db_config, categoryTree.categoryIdUpperBound(), index_dir);
        DocToKeyIndexReader docToKeyIndexReader = new DocToKeyIndexReader(db_config, categoryTree.categoryIdUpperBound(), index_dir);

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line = null;

        // The loop ends at end of input, when the prompt returns null, or when the line is exactly
        // "q".
        while ((line = BatchUtil.prompt(
                    reader,
                    System.err,
                    "KEY_TO_SEARCH(\"NULL\"_FOR_NO_SEARCH)<TAB>CAT_ID<TAB>NUM_OF_KEYS_TO_DISPLAY<TAB>SORT(FREQ/CORR)"
                    + "<TAB>INDEX(D2K/K2D,OPTIONAL)(\"q\"_TO_QUIT)")) != null
                    && !line.equals("q")) {
            StringTokenizer tokens = new StringTokenizer(line, "\t");
            String keyToSearch = null;
            // Integer.MIN_VALUE marks fields that are not yet parsed. For keywordId it also marks
            // a keyword that was not found.
            int keywordId = Integer.MIN_VALUE;
            int[] docIds = null;
            int categoryId = Integer.MIN_VALUE;
            int numToDisplay = Integer.MIN_VALUE;
            String sort = null;
            String fixIndexType = null;
            // A missing field raises NoSuchElementException and a non-numeric id raises
            // NumberFormatException; either one skips the whole line.
            try {
                keyToSearch = tokens.nextToken();
                // The lookup runs even for "NULL". The check below accepts a missing id only for
                // that token.
                keywordId = keyIdIndexReader.getKeywordId(keyToSearch);
                categoryId = Integer.parseInt(tokens.nextToken());
                numToDisplay = Integer.parseInt(tokens.nextToken());
                sort = tokens.nextToken();
                if (tokens.hasMoreTokens()) {
                    fixIndexType = tokens.nextToken();
                }
            } catch (Exception e) {
                System.err.println("FORMAT_ERROR: INPUT=" + line);
                continue;
            }
            System.err.println("KEYWORD_ID=" + keywordId);
            if (keywordId == Integer.MIN_VALUE && !"NULL".equals(keyToSearch)) {
                System.err.println("KEYWORD_NOT_FOUND KEY=" + keyToSearch);
                continue;
            }
            
            if ("NULL".equals(keyToSearch)) {
                docIds = null;
            } else {
                // The document search always uses category 0. The category that was entered only
                // scopes the distribution below. Only the first 100 ids are printed, though the
                // count shows all of them.
                docIds = keyToDocIndexReader.getDocumentsForKeyword(0, keywordId);
                System.err.print("SEARCH_RESULT: NUMBER_OF_DOCS=" + docIds.length + " DOC_IDS: ");
                for (int i = 0; i < docIds.length && i < 100; i++) {
                    System.err.print(docIds[i] + " ");
                }
            }
            System.err.println();

            long start = System.currentTimeMillis();
            FreqArray freqArray = null;
            String method = "KEY_TO_DOC";
            // K2D asks the key-to-doc index with base frequencies, and D2K skips it entirely. Any
            // other value asks without base frequencies. A null from either path falls through to
            // the doc-to-key reader below, and METHOD reports which reader answered.
            if ("K2D".equals(fixIndexType)) {
                freqArray = keyToDocIndexReader.getKeywordDistribution(categoryId, docIds, null, numToDisplay, true);
            } else if ("D2K".equals(fixIndexType)) {
                freqArray = null;
            } else {
                freqArray = keyToDocIndexReader.getKeywordDistribution(categoryId, docIds, null, numToDisplay, false);
            }
            if (freqArray == null) {
                freqArray = docToKeyIndexReader.getKeywordDistribution(categoryId, docIds, numToDisplay);
                method = "DOC_TO_KEY";
            }

            int[] keywordIds = freqArray.getIds();
            int[] frequencies = freqArray.getFreqs();
            int[] baseFrequencies = freqArray.getBaseFreqs();
            double[] mutualInformations = new double[keywordIds.length];
            for (int i = 0; i < mutualInformations.length; i++) {
                // A "NULL" search leaves docIds null and counts over all documents.
                mutualInformations[i] = MutualInformation.getMutualInformation(frequencies[i], baseFrequencies[i],
                                                                               docIds == null ? numberOfDocs : docIds.length, numberOfDocs);
            }
            int[] mask = null;
            int[] sortedIndex = null;
            // The print loop reads sortedIndex from its last entry, so the largest value of the
            // chosen measure is printed first.
            if ("CORR".equals(sort)) {
                sortedIndex = QuickSort.sort(mutualInformations);
            } else {
                sortedIndex = QuickSort.sort(frequencies);
            }
            long end = System.currentTimeMillis();
            System.err
                    .println("CATEGORY_VIEW: CATEGORY=" + categoryTree.getCategory(categoryId).getName() + " TIME=" + (end - start)
                             + " METHOD=" + method);
            // With 5 keywords and numToDisplay 3, the loop reads positions 4, 3 and 2 of
            // sortedIndex. Each position maps back to the keyword, frequency and score at the same
            // original index.
            for (int i = 0; i < numToDisplay && i < keywordIds.length; i++) {
                String key = keyIdIndexReader.getKeyword(keywordIds[sortedIndex[sortedIndex.length - 1 - i]]);
                int frequency = frequencies[sortedIndex[sortedIndex.length - 1 - i]];
                double mutualInformation = mutualInformations[sortedIndex[sortedIndex.length - 1 - i]];
                System.err.println(BatchUtil.form(frequency, 10) + BatchUtil.form(mutualInformation, 20) + key);
            }
        }

        keyIdIndexReader.close();
        keyToDocIndexReader.close();
        docToKeyIndexReader.close();
        System.err.println("FINISHED");
    }

}
