/*
 * Search engine that, while being built, makes sure the index reader can turn document ids into
 * documents, then loads document-id lists and parameters from metadata XML files under the final
 * index directory. One file is read for the null key and one for each text entry. The id lists are
 * kept in a map keyed by text entry and back the total-count and id-list methods. Parameters come
 * only from the null-key file. Document lookups send an id-to-document query through the shared
 * index reader. An interactive main method builds keyword or string query trees from console
 * lines, runs them and prints hits and per-node counts.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.DataUnit;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.IndexReaderFunction;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.common.idx.IndexReaderImpl;
import com.ibm.takmi.impl.common.search.CategorySearchFunction;
import com.ibm.takmi.impl.common.search.DefaultSearchEngine;
import com.ibm.takmi.impl.common.search.KeywordSearchFunction;
import com.ibm.takmi.impl.common.search.SearchResultImpl;
import com.ibm.takmi.impl.common.search.StringSearchFunction;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.idtodoc.IdToDocFunction;
import com.ibm.takmi.impl.std.idx.idtodoc.IdToDocQuery;
import com.ibm.takmi.impl.std.idx.metadata.MetadataFeature;
import com.ibm.takmi.impl.std.idx.metadata.MetadataFileReader;
import com.ibm.takmi.impl.std.idx.result.DocumentResult;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.SortCondition;
import com.ibm.takmi.search.query.StringSearchConditionNode;
import com.ibm.takmi.util.BatchUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search engine backed by the standard index and its metadata files.
 * 
 */
public class StandardSearchEngine extends DefaultSearchEngine {

	private static final Logger logger = Logger
			.getLogger(StandardSearchEngine.class.getName());

	/**
	 * document idのlist
	 */
	private HashMap docIdListMap = null;

	/**
	 * Parameter key/value pairs read only from the null-entry metadata file; a Hashtable, so
	 * getParam must keep null keys away from it.
	 */
	private java.util.Map metadataParamMap;

	/**
	 * constructor
	 * 
	 * @param dbconfig
	 *            DatabaseConfiguration
	 * @param tree
	 *            カテゴリツリー
	 * @param indexReader
	 *            Indexリーダー
	 * @throws InternalMilneException
	 */
	public StandardSearchEngine(DatabaseConfiguration dbconfig,
			CategoryTree tree, IndexReader indexReader)
			throws InternalMilneException {
		super(dbconfig, tree, indexReader);
		// The id-to-document function is added only when the reader lacks one; getDataUnit and
		// getDocument depend on it being present.
		if (!this.indexReader.containsFunction(IdToDocFunction.class)) {
			IndexReaderFunction idToDocFunc = new IdToDocFunction();
			idToDocFunc.init(dbconfig, tree);
			this.indexReader.addIndexReaderFunction(idToDocFunc);
		}
		// The null-entry file is read first and is the only call that fills metadataParamMap; each
		// text entry then adds its own id list, and any unreadable file aborts construction.
		this.readMetadataFile(null);
		if (this.textEntries != null) {
			for (int i = 0; i < this.textEntries.length; ++i) {
				this.readMetadataFile(this.textEntries[i]);
			}
		}
	}

	/**
	 * Reads one metadata file and stores its id list under textEntry. For null the file is
	 * finalIndexDir/metadataPath/database_metadata.xml; for an entry it is
	 * finalIndexDir/metadataPath/text/<URL-encoded entry>/database_metadata.xml, so entry "a b"
	 * maps to folder "a+b".
	 */
	private void readMetadataFile(String textEntry) throws InternalMilneException {
		// final index directory / metadata path
		File metadataDir = new File(IndexGroupMerger
				.getFinalIndexDirectory(this.dbConfig), this.dbConfig
				.getPathProperty("metadata"));
		if (textEntry != null) {
			metadataDir = new File(metadataDir, "text");
			// Java platforms must support UTF-8, so in practice this catch is not reached.
			try {
				metadataDir = new File(metadataDir, URLEncoder.encode(
						textEntry, "UTF-8"));
			} catch (UnsupportedEncodingException ca) {
				// ignore
			}
		}
		File file = new File(metadataDir,
				"database_metadata.xml");
		// canRead is false both when the file is missing and when it cannot be read; both are
		// logged and thrown, so the engine is not built.
		if (!file.canRead()) { // file does not exist or cannot read
			logger.log(Level.SEVERE, "IUSS0670E Metadata file ["
					+ file.getAbsolutePath() + "] cannot be read.");
			throw new InternalMilneException("Metadata file ["
					+ file.getAbsolutePath() + "] cannot be read.");
		}
		MetadataFeature metadataFeature = new MetadataFileReader(file
				.getAbsolutePath()).getMetadataFeature();
		int[] docIds = metadataFeature.getDocumentIdList();

		if (this.docIdListMap == null) {
			this.docIdListMap = new HashMap();
		}
		// Keyed by textEntry with null allowed, which HashMap accepts; reading the same entry
		// again replaces its list.
		this.docIdListMap.put(textEntry, docIds);
		if (textEntry == null) {
			String[] mdKeys = metadataFeature.getParameterKeys();
			// A fresh Hashtable is made on each null-entry read, so only the last top-level file's
			// parameters remain.
			this.metadataParamMap = new Hashtable();
			for (int i = 0; i < mdKeys.length; ++i) {
				this.metadataParamMap.put(mdKeys[i], metadataFeature
						.getParameterValue(mdKeys[i]));
			}
		}

		docIds = null;
		metadataFeature = null;
	}

	/**
	 * Returns the total number of documents.
	 * 
	 * @return document number
	 * @throws InternalMilneException
	 */
	public int getTotalUnitNum() throws InternalMilneException {
		return this.getTotalUnitNum(null);
	}

	/**
	 * An entry that was never loaded yields 0 rather than an error.
	 */
	public int getTotalUnitNum(String textEntry) throws InternalMilneException {
		int[] docIds = (int[]) this.docIdListMap.get(textEntry);
		if (docIds != null) {
			return docIds.length;
		}
		return 0;
	}

	public int[] getTotalUnitIdList() throws InternalMilneException {
		return this.getTotalUnitIdList(null);
	}

	/**
	 * Returns all document ids.
	 * 
	 * @return doc id[]
	 * @throws InternalMilneException
	 */
	public synchronized int[] getTotalUnitIdList(String textEntry)
			throws InternalMilneException {
		// The stored array itself is returned, so a caller that changes it changes what later
		// calls see; unknown entries get a new empty array.
		int[] docIds = (int[]) this.docIdListMap.get(textEntry);
		if (docIds != null) {
			return docIds;
		}
		return new int[0];
	}

	public String getParam(String key) {
		// Hashtable.get throws on a null key, so null is answered here; an unknown key also yields
		// null.
		if (key == null) {
			return null;
		}
		return (String) this.metadataParamMap.get(key);
	}

	/**
	 * sort
	 * 
	 * @return SearchResult
	 * @throws InternalMilneException
	 */
	public SearchResult sort(int[] docIds, SortCondition cond)
			throws InternalMilneException {
		// The condition is not used; the result holds the given ids in the order given.
		return new SearchResultImpl(docIds);
	}

	public int getHitFrequency(SearchQuery query) throws InternalMilneException {
		// Runs a complete search only to count its hits.
		SearchResult result = this.search(query);
		return result.size();
	}

	public DataUnit getDataUnit(int docId) throws InternalMilneException {
		IdToDocQuery query = new IdToDocQuery(docId);
		// The reader passes the query to the id-to-document function registered in the
		// constructor; the result is cast to DocumentResult.
		DocumentResult documentResult = (DocumentResult) this.indexReader
				.execute(query);
		return documentResult.getDocument();
	}

	/**
	 * Same lookup as getDataUnit(int), typed as Document.
	 */
	public Document getDocument(int docId) throws InternalMilneException {
		IdToDocQuery query = new IdToDocQuery(docId);
		DocumentResult documentResult = (DocumentResult) this.indexReader
				.execute(query);
		return documentResult.getDocument();
	}

	public DataUnit[] getDataUnit(int[] docIds) throws InternalMilneException {
		// One query per id, with documents in the same order as docIds; an empty array gives an
		// empty result.
		Document[] documents = new Document[docIds.length];

		for (int i = 0; i < documents.length; ++i) {
			IdToDocQuery query = new IdToDocQuery(docIds[i]);
			DocumentResult documentResult = (DocumentResult) this.indexReader
					.execute(query);
			documents[i] = documentResult.getDocument();
		}
		return documents;
	}

	/**
	 * close engine.
	 * 
	 * @throws InternalMilneException
	 */
	public void close() throws InternalMilneException {
		super.close();
	}

	/**
	 * Interactive search test.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {

		// Exactly one argument is expected, the root directory used to build the database
		// configuration.
		if (args.length != 1) {
			System.out.println("Usage : java StandardSearchEngine takmiRootDir");
			System.exit(1);
		}
		// Lowers the root logger and its first handler to FINE/ALL so fine-level messages from the
		// search show on the console.
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger("");
		logger.setLevel(Level.FINE);
		java.util.logging.Handler[] handlers = logger.getHandlers();
		handlers[0].setLevel(Level.ALL);
		StandardSearchEngine.logger.setLevel(Level.FINE);

		DatabaseConfiguration dbConfig = new DatabaseConfiguration(new File(
				args[0]), "");
		dbConfig.initFactory();

		System.err.println("loading the category tree.");
		IndexerFactory indexerFactory = (IndexerFactory) dbConfig
				.getFactory("Indexer");
		CategoryTree tree = indexerFactory.newCategoryTree(dbConfig);
		System.err.println("the category tree is loaded.");

		SearchEngine engine = null;
		IndexReader indexReader = null;

		try {
			indexReader = new IndexReaderImpl(dbConfig);
			// Category, keyword and string search functions are each initialised with the same
			// reader and registered before any search runs.
			engine = new StandardSearchEngine(dbConfig, tree, indexReader);

			StandardCategorySearchFunction categorySearch = new StandardCategorySearchFunction();
			categorySearch.init(dbConfig, tree, indexReader);
			engine.addSearchFunction(CategorySearchFunction.class,
					categorySearch);

			StandardKeywordSearchFunction keywordSearch = new StandardKeywordSearchFunction();
			keywordSearch.init(dbConfig, tree, indexReader);
			engine
					.addSearchFunction(KeywordSearchFunction.class,
							keywordSearch);

			StandardStringSearchFunction strSearch = new StandardStringSearchFunction();
			strSearch.init(dbConfig, tree, indexReader);
			engine.addSearchFunction(StringSearchFunction.class, strSearch);

			SearchConditionNodeFactory nodeFactory = engine
					.newSearchConditionNodeFactory();

			System.err.println(((DefaultSearchEngine) engine).getTotalUnitNum()
					+ " documents are in the database.");

			System.err.println("Search Test start.");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));
			String line = null;
			// Reads lines until end of input or a line that is just "q".
			while ((line = BatchUtil
					.prompt(reader, System.err, "CATEGORY_PATH1@KEYWORD1<TAB>[and|or]<TAB>CATEGORY_PATH2@KEYWORD2<TAB>[and|or]<TAB>...<TAB>CATEGORY_PATHn@KEYWORDn(\"q\"_TO_QUIT)\n(If CATEGORY_PATH starts with \"not.\" then the condition turns to not condition.)\n or \nFT<TAB>KW1<TAB>KW2<TAB>...\nINPUT ")) != null) {
				if (line.trim().equals("q")) {
					break;
				}
				StringTokenizer st = new StringTokenizer(line, "\t");
				SearchConditionNode rootNode = null;
				String operator = null;

				boolean first = true;
				if (st.hasMoreTokens()) {
					String tmp = st.nextToken();
					// Two forms: a first token of "FT" makes every remaining token a string node
					// under one AND node; otherwise tokens alternate between CATEGORY@KEYWORD
					// conditions and and/or operators.
					if (!tmp.equals("FT")) {
						// The first pass reuses the token already read as tmp.
						while (first || st.hasMoreTokens()) {
							String arg;
							if (first) {
								arg = tmp;
								first = false;
							} else {
								arg = st.nextToken();
							}
							int separator = arg.indexOf('@');
							// A condition with no "@", or with "@" first or last, is skipped with
							// a message; the operator-reading step is skipped too, so the next
							// token is read as a condition.
							if (separator == -1 || separator == 0
									|| separator == (arg.length() - 1)) {
								System.err
										.println("@ must separate category path from keyword.");
								continue;
							}
							boolean not = false;
							String catPath = null;
							String keyword = null;
							// Only the three letters "not" are removed; for "not.a@x" catPath is
							// ".a", keyword is "x" and the node is negated.
							if (arg.startsWith("not")) {
								not = true;
								catPath = arg.substring("not".length(),
										separator);
							} else {
								catPath = arg.substring(0, separator);
							}
							keyword = arg.substring(separator + 1);
							Category category = null;
							try {
								category = tree.getCategory(catPath);
							} catch (InternalMilneException e) {
								System.err
										.println("Illegal category path["
												+ catPath + "]");
								// An invalid or missing category clears the tree, so nothing is
								// searched for this line.
								rootNode = null;
								break;
							}

							if (category == null) {
								System.err.println("category[" + catPath
										+ "] does not exist.");
								rootNode = null;
								break;
							}

							// The tree grows to the left: "A@k1 and B@k2 or C@k3" becomes
							// OR(AND(A,B),C), each new keyword node carrying its own negation
							// flag.
							if (rootNode == null) {
								rootNode = nodeFactory.newKeywordNode(category,
										keyword);
								rootNode.setNot(not);
							} else {
								if (operator.equals("and")) {
									AndSearchConditionNode node = nodeFactory
											.newAndNode();
									node.setChild(rootNode);
									KeywordSearchConditionNode childNode = nodeFactory
											.newKeywordNode(category, keyword);
									childNode.setNot(not);
									node.setChild(childNode);
									rootNode = node;
								} else if (operator.equals("or")) {
									OrSearchConditionNode node = nodeFactory
											.newOrNode();
									node.setChild(rootNode);
									KeywordSearchConditionNode childNode = nodeFactory
											.newKeywordNode(category, keyword);
									childNode.setNot(not);
									node.setChild(childNode);
									rootNode = node;
								} else {
									System.err.println("Illegal input:["
											+ line + "]");
									rootNode = null;
									break;
								}
							}
							// The token after each condition becomes the operator for the next
							// one.
							if (st.hasMoreElements()) {
								operator = st.nextToken().trim();
							}
						}
					} else {
						rootNode = nodeFactory.newAndNode();
						while (st.hasMoreTokens()) {
							StringSearchConditionNode node = nodeFactory
									.newStringNode(st.nextToken());
							((AndSearchConditionNode) rootNode).setChild(node);
						}
					}
				}
				// Lines that built no tree are ignored without running a query.
				if (rootNode == null) {
					continue;
				}
				SearchQuery query = engine.newSearchQuery();
				query.getSearchCondition().setRootNode(rootNode);

				// The timing covers only the search call, not printing.
				long time1 = System.currentTimeMillis();
				SearchResult result = engine.search(query);
				long time2 = System.currentTimeMillis();
				int hits = result.size();
				if (hits == 0) {
					System.err.println("No results were found.");
				} else {
					// At most the first 20 ids are printed, with a note when there are more.
					for (int i = 0, len = Math.min(hits, 20); i < len; i++) {
						System.err.println("Doc ID["
								+ result.getId(i) + "]");
					}
					if (hits > 20) {
						System.err
								.println("(Only the first 20 are displayed...)");
					}
					System.err.println(hits + " results were found.("
							+ (((time2 - time1) / 1000.0)) + " sec.)");
					// Prints the tree held by the result's query, with each node's frequency after
					// the search.
					showAllHitNumber(result.getSearchQuery().getSearchCondition().getRootNode(),
							0);
				}
			}
		} finally {
			// The engine is closed before the reader it uses.
			if (engine != null) {
				engine.close();
			}
			if (indexReader != null) {
				indexReader.close();
			}
		}
		System.err.println("Search Test done.");
	}

	/**
	 * Prints the condition tree recursively with one tab of indent per depth level. AND and OR
	 * nodes print their own hit count, then each child after "|-", then a closing "*" line.
	 * Keyword nodes show the category name, path and keyword. "[NOT]" precedes any negated node.
	 */
	public static void showAllHitNumber(SearchConditionNode node, int depth) {
		String tabStr = "";
		for (int i = 0; i < depth; ++i) {
			tabStr += "\t";
		}
		if (node instanceof AndSearchConditionNode) {
			System.err.print(tabStr);
			if (node.isNot()) {
				System.err.print("[NOT]");
			}
			System.err.println("[AND]\t" + node.getFrequency() + " hits");

			SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
			for (int i = 0; i < nodes.length; ++i) {
				System.err.print(tabStr + "|-");
				showAllHitNumber(nodes[i], depth + 1);
			}
			System.err.println(tabStr + "*");
		} else if (node instanceof OrSearchConditionNode) {
			System.err.print(tabStr);
			if (node.isNot()) {
				System.err.print("[NOT]");
			}
			System.err.println("[OR]\t" + node.getFrequency() + " hits");

			SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
			for (int i = 0; i < nodes.length; ++i) {
				System.err.print(tabStr + "|-");
				showAllHitNumber(nodes[i], depth + 1);
			}
			System.err.println(tabStr + "*");
		} else if (node instanceof KeywordSearchConditionNode) {
			KeywordSearchConditionNode kWNode = (KeywordSearchConditionNode) node;
			String tmp = kWNode.getKeyword();
			Category category = kWNode.getCategory();
			System.err.print(tabStr);
			if (node.isNot()) {
				System.err.print("[NOT]");
			}
			System.err.print("[KEYWORD](category="
					+ category.getName() + "<" + category.getPath() + ">,");
			System.err.print("keyword=" + tmp + ")\t");
			System.err.println(kWNode.getFrequency() + " hits");
		} else {
			// Any node that is not AND, OR or keyword is cast to a string node.
			StringSearchConditionNode kWNode = (StringSearchConditionNode) node;
			String tmp = kWNode.getKeyword();
			if (node.isNot()) {
				System.err.print("[NOT]");
			}
			System.err.print("[KEYWORD:" + tmp + "]\t");
			System.err.println(kWNode.getFrequency() + " hits");
		}
	}

}
