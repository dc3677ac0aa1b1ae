package com.ibm.takmi.impl.std.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.cattodoc.CatToDocIndexReader;
import com.ibm.takmi.impl.std.idx.doctokey.DocToKeyIndexReader;
import com.ibm.takmi.impl.std.idx.keyid.KeyIdIndexReader;
import com.ibm.takmi.impl.std.idx.keytodoc.KeyToDocIndexReader;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;
import com.ibm.takmi.util.BatchUtil;
import com.ibm.takmi.util.IdSetOperationUtil;
import com.ibm.takmi.util.MutualInformation;
import com.ibm.takmi.util.QuickSort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Combines the key-to-doc and doc-to-key indexes of one text entry; key-to-doc is tried first and
 * doc-to-key is the fallback.
 */
public class KeyAndDocIndexReader {
	private static final  Logger logger = Logger.getLogger(KeyAndDocIndexReader.class.getName());
	/**
	 * Passed as the force flag; false lets the key-to-doc reader return null so the doc-to-key
	 * path is used.
	 */
	private final static boolean FORCE_KEY_TO_DOC = false;

	private DatabaseConfiguration dbConfig;
	
	// key_to_doc index reader class.
	private KeyToDocIndexReader keyToDocReader;

	// doc_to_key index reader.
	private DocToKeyIndexReader docToKeyReader;
	
	
	/**
	 * 
	 * @param dbConfig
	 * @param maxCatId
	 * @param finalDir
	 * @throws InternalMilneException
	 */
	public KeyAndDocIndexReader(DatabaseConfiguration dbConfig, int maxCatId, File finalDir) throws InternalMilneException {
		// A null text entry selects the default text entry's index files.
		this(dbConfig, maxCatId, finalDir, null);
	}
	
	/**
	 * 
	 * @param dbConfig
	 * @param maxCatId
	 * @param finalDir
	 * @param textEntry
	 * @throws InternalMilneException
	 */
	public KeyAndDocIndexReader(DatabaseConfiguration dbConfig, int maxCatId, File finalDir, String textEntry)
			throws InternalMilneException {

		this.dbConfig = dbConfig;
		
		// make key_to_doc index reader.
		keyToDocReader = new KeyToDocIndexReader(dbConfig, maxCatId, finalDir, textEntry);
		
		// make doc_to_key index reader.
		docToKeyReader = new DocToKeyIndexReader(dbConfig, maxCatId, finalDir, textEntry);
	}
	

	/**
	 * 
	 * @param cat
	 * @param key
	 * @return documets that contains the keyword.
	 */
	public int[] getDocumentsForKeyword(int cat, int key) throws InternalMilneException {
		return keyToDocReader.getDocumentsForKeyword(cat, key);
	}
	

	/**
	 * get keyword distribution.
	 * 
	 * @param cat
	 *            category
	 * @param searchDocs
	 *            documents searched
	 * @param baseDocs
	 *            category's documents
	 * @param maxNumKeys
	 *            number of keywords to get at most
	 * @return keyword data. <keyword_id, search_freq, all_freq>
	 * @throws InternalMilneException
	 */
	public FreqArray getFreqArray(int cat, int[] searchDocs, int[] baseDocs,
			int maxNumKeys) throws InternalMilneException {

		// get base freq.
		// base freq is the number of document where a keyword is contained in
		// the given category.
		FreqArray keywordFreq = keyToDocReader.getKeywordDistribution(cat,
				searchDocs, baseDocs, maxNumKeys, FORCE_KEY_TO_DOC);
		// A null result means key-to-doc declined, so frequencies come from doc-to-key and the
		// base frequencies are recomputed below.
		if (keywordFreq == null) { // use doc-to-key.
			keywordFreq = docToKeyReader.getKeywordDistribution(cat, searchDocs, maxNumKeys);
			int[] keyIds = keywordFreq.getIds();
			int[] baseFreqs = keywordFreq.getBaseFreqs();
			// docs[i] holds the documents of keyIds[i] in this category, so baseFreqs is filled in
			// the same order as the ids.
			int[][] docs = keyToDocReader.getDocumentsForKeywords(cat, keyIds);
			for (int i = 0; i < keyIds.length; i++) {
				// Without baseDocs the base frequency is the keyword's whole document count;
				// otherwise only documents also in baseDocs count, e.g. 5 docs of which 2 lie in
				// baseDocs give 2.
				baseFreqs[i] = (baseDocs == null) ? docs[i].length
						: IdSetOperationUtil.andNum(docs[i], baseDocs);
			}
		}
		return keywordFreq;
	}
	
	
	/**
	 * get keyword distribution with the documents of each keyword,
	 * falling back to the doc-to-key index.
	 */
	public DocSetArray getDocSetArray(int cat, int[] searchDocs, int maxNumKeys) throws InternalMilneException {
		DocSetArray docSetArray = keyToDocReader.getKeywordDistributionWithDocs(cat, searchDocs, maxNumKeys,
															FORCE_KEY_TO_DOC);
		// Same fallback as getFreqArray; the doc-to-key result needs no base frequency fix-up.
		if (docSetArray == null) {
			docSetArray = docToKeyReader.getKeywordDistributionWithDocs(cat, searchDocs, maxNumKeys);
		}
		return docSetArray;
	}
	
	/**
	 * closes both readers; the last failure is rethrown.
	 */
	public synchronized void close() throws InternalMilneException {
		// Both closes are attempted even if the first fails; only the last exception reaches the
		// caller.
		InternalMilneException e = null;
		try {
			keyToDocReader.close();
		} catch (InternalMilneException ex) {
			e = ex;
		}
		try {
			docToKeyReader.close();
		} catch (InternalMilneException ex) {
			e = ex;
		}
		if (e != null)
			throw e;
	}
	

	/**
	 * 
	 * @param args
	 */
	
	public static void main(String[] args) throws Exception {
		Logger rootLogger = Logger.getLogger("");
		rootLogger.setLevel(Level.FINE);
		Handler[] handlers = rootLogger.getHandlers();
		// Assumes the root logger has at least one handler.
		handlers[0].setLevel(Level.ALL);
		logger.setLevel(Level.FINE);

		// open database.
		DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(args[0]), "");
		dbConfig.initFactory();
		
		System.err.println("loading the category tree.");
		NLPResourceFactory nlpResourceFactory = (NLPResourceFactory)dbConfig.getFactory("NLPResource");
		CategoryTree catTree = nlpResourceFactory.newCategoryTree(dbConfig);
		System.err.println("the category tree is loaded.");
		
		// open key_id index reader.
		 KeyIdIndexReader keyIdReader = new KeyIdIndexReader(dbConfig, 10000);

		// open key-and-doc index reader.
		File finalDir = IndexGroupMerger.getFinalIndexDirectory(dbConfig);
		KeyAndDocIndexReader keyAndDocReader = new KeyAndDocIndexReader(
				dbConfig, catTree.categoryIdUpperBound(), finalDir);

		// open cat-to-doc index reader.
		CatToDocIndexReader catToDocReader = new CatToDocIndexReader(dbConfig,
				catTree.categoryIdUpperBound(), finalDir);

		// main loop.
		String line;
		// Each input line is tab separated: key, base category, category, key count, sort, and an
		// optional index choice.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while ((line = BatchUtil
				.prompt(
						in,
						System.err,
						"SEARCH_KEY(\"NULL\"_FOR_NO_SEARCH)<TAB>BASE_SEARCH_CAT_ID(\"NULL\"_FOR_NO_SEARCH)"
								+ "<TAB>CAT_ID<TAB>NUM_OF_KEYS_TO_DISPLAY<TAB>SORT(FREQ/CORR)"
								+ "<TAB>INDEX(D2K/K2D,OPTIONAL)(\"q\"_TO_QUIT)")) != null) {
			if (line.equals("q"))
				break;
			
			StringTokenizer tok = new StringTokenizer(line, "\t");
			
			// search keyword.
			String key;
			// keyword id.
			int keyId;
			// search string.
			String searchDocCatStr;
			// Stays 0 when the base category is NULL, and is then not used.
			int searchDocCat = 0;
			// category id.
			int catId;
			// number of keywords to ouput.
			int numOfKeysToOutput;
			// sort.
			String sort;
			// index.
			String index = null;
			try {
				// get key.
				key = tok.nextToken();
				keyId = keyIdReader.getKeywordId(key);
				// get base search category.
				searchDocCatStr = tok.nextToken();
				if (!"NULL".equals(searchDocCatStr)) searchDocCat = Integer.parseInt(searchDocCatStr);

				// get category id.
				catId = Integer.parseInt(tok.nextToken());
				// get number of keywords.
				numOfKeysToOutput = Integer.parseInt(tok.nextToken());
				// get sort
				sort = tok.nextToken();
				if (tok.hasMoreTokens())
					index = tok.nextToken();
			} catch (Exception e) {
				System.err.println("FORMAT_ERROR: INPUT=" + line);
				continue;
			}

			System.err.println("KEYWORD=(" + key + "," + keyId + ")");
			// Integer.MIN_VALUE is the not-found id; the literal key NULL means no keyword search.
			if (keyId == Integer.MIN_VALUE && !"NULL".equals(key)) {
				System.err.println("KEYWORD_NOT_FOUND KEY=" + key);
				continue;
			}

			
			// find documents containing key.
			int[] searchDocs;
			if ("NULL".equals(key)) {
				searchDocs = null;
			} else {
				// Category 0 is passed here for the keyword search.
				searchDocs = keyAndDocReader.getDocumentsForKeyword(0, keyId);
				// output.
				System.err.print("SEARCH_RESULT: NUMBER_OF_DOCS="
						+ searchDocs.length + " DOC_IDS: ");
				for (int i = 0; i < searchDocs.length && i < 100; i++) {
					System.err.print(searchDocs[i] + " ");
				}
			}
			
			// find base search documents
			int[] baseDocs;
			if ("NULL".equals(searchDocCatStr)) {
				baseDocs = null;
			} else {
				baseDocs = catToDocReader.getDocumentsForCategory(searchDocCat);
				// output.
				System.err.print("BASE_DOC_SEARCH_RESULT: NUMBER_OF_DOCS="
						+ baseDocs.length + " DOC_IDS: ");
				for (int i = 0; i < baseDocs.length && i < 100; i++) {
					System.err.print(baseDocs[i] + " ");
				}
			}
			System.err.println();

			
			
			// compute key distribution.
			long start = System.currentTimeMillis();
			String method = "KEY_TO_DOC";
			FreqArray fld = null;
			if ("K2D".equals(index)) {
				// K2D forces key-to-doc and ignores baseDocs.
				fld = keyAndDocReader.keyToDocReader.getKeywordDistribution(catId,
						searchDocs, null, numOfKeysToOutput, true);
			} else if ("D2K".equals(index)) {
				fld = keyAndDocReader.docToKeyReader.getKeywordDistribution(catId, searchDocs, numOfKeysToOutput);
				method = "DOC_TO_KEY";
				System.err.println("D2K_METHOD_IS_EXPLICITLY_SELECTED_AND_CORR_WILL_NOT_BE_CALCULATED");
			} else {
				fld = keyAndDocReader.getFreqArray(catId, searchDocs, baseDocs,
						numOfKeysToOutput);
			}

			// Scores read searchDocs.length and baseDocs.length, so they stay 0 when the key or
			// the base category is NULL.
			int[] keyIds = fld.getIds();
			int[] freqs = fld.getFreqs();
			int[] baseFreqs = fld.getBaseFreqs();
			double[] scores = new double[keyIds.length];
			for (int i = 0; searchDocs != null && baseDocs != null && i < scores.length; i++) {
				scores[i] = MutualInformation.getMutualInformation(freqs[i],
						baseFreqs[i], searchDocs.length, baseDocs.length);
			}
			int[] sortedIndexes = null;
			if ("CORR".equals(sort)) {
				// Both sorts return ascending index orders, so the loop below reads from the end
				// to list the highest first.
				sortedIndexes = QuickSort.sort(scores);
			} else {
				sortedIndexes = QuickSort.sort(freqs);
			}
			long end = System.currentTimeMillis();

			// output.
			System.err.println("CATEGORY_VIEW: CATEGORY="
					+ catTree.getCategory(catId).getName() + " TIME="
					+ (end - start) + " METHOD=" + method);
			for (int i = 0; i < numOfKeysToOutput && i < keyIds.length; i++) {
				String keywordName = keyIdReader
						.getKeyword(keyIds[sortedIndexes[sortedIndexes.length
								- 1 - i]]);
				int f = freqs[sortedIndexes[sortedIndexes.length - 1 - i]];
				double score = scores[sortedIndexes[sortedIndexes.length - 1
						- i]];
				System.err.println(BatchUtil.form(f, 10)
						+ BatchUtil.form(score, 20) + keywordName);
			}
		}

		// close.
		keyIdReader.close();
		// catToDocReader is left open.
		keyAndDocReader.close();
		System.err.println("FINISHED");
	}
}
