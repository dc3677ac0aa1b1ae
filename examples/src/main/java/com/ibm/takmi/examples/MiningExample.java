/*
 * Runs a front end's round of work against one started database and prints what comes back. main
 * starts the database and fills the tree, the two engines and the node factory. It then calls
 * search, mine and writeAndRead in that order; all three read those fields, so they must be set
 * first. Each search or view catches its own InternalMilneException and prints "refused", so one
 * failure does not stop the others. The database is closed in a finally block whatever happens.
 */
package com.ibm.takmi.examples;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.base.search.query.io.SearchQueryReader;
import com.ibm.takmi.base.search.query.io.SearchQueryWriter;
import com.ibm.takmi.base.search.query.util.SearchConditionNodeUtil;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.Database;
import com.ibm.takmi.idx.DatabaseManager;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.mining.categoryview.CategoryViewFunction;
import com.ibm.takmi.mining.categoryview.CategoryViewQuery;
import com.ibm.takmi.mining.categoryview.CategoryViewResult;
import com.ibm.takmi.mining.doclistview.DocListViewFunction;
import com.ibm.takmi.mining.doclistview.DocListViewQuery;
import com.ibm.takmi.mining.doclistview.DocListViewResult;
import com.ibm.takmi.mining.iddocview.IdDocViewFunction;
import com.ibm.takmi.mining.iddocview.IdDocViewQuery;
import com.ibm.takmi.mining.iddocview.IdDocViewResult;
import com.ibm.takmi.mining.similardocview.SimilarDocViewFunction;
import com.ibm.takmi.mining.similardocview.SimilarDocViewQuery;
import com.ibm.takmi.mining.similardocview.SimilarDocViewResult;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewFunction;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewQuery;
import com.ibm.takmi.mining.timeseriesview.TimeSeriesViewResult;
import com.ibm.takmi.mining.topicview.TopicViewFunction;
import com.ibm.takmi.mining.topicview.TopicViewQuery;
import com.ibm.takmi.mining.topicview.TopicViewResult;
import com.ibm.takmi.mining.topview.TopViewFunction;
import com.ibm.takmi.mining.topview.TopViewQuery;
import com.ibm.takmi.mining.topview.TopViewResult;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewFunction;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewQuery;
import com.ibm.takmi.mining.twodmapview.TwoDMapViewResult;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.search.SearchResult;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchConditionNodeWithChildren;
import com.ibm.takmi.search.query.SearchQuery;

import java.io.StringWriter;
import java.util.Arrays;

/**
 * Does the part of a front end on a started database: a search with each kind of search
 * condition node, each mining view, and a search query written to XML and read back. What comes
 * back is printed. A search or view that the database does not register is refused by its
 * engine; the refusal is printed and the example goes on.
 * <p>
 * The keyword category, the keywords (the first is searched, the first two are joined by OR, the
 * last is the search query of the views), the category searched (the views take its parent's
 * subcategories), the string searched and the text of the similar-document search are arguments;
 * the defaults name the sample database (sample/home/db1). A category that the tree does not hold
 * and an empty search result are printed, and the example goes on.
 * </p>
 */
public class MiningExample {

	/**
	 * Set by main after construction and read by cat, and by mine through getParent.
	 */
	private CategoryTree tree;

	private SearchEngine searchEngine;

	private MiningEngine miningEngine;

	/**
	 * Comes from the search engine; every condition node the example builds comes from it.
	 */
	private SearchConditionNodeFactory factory;

	private String keywordCategory = ".noun";

	/**
	 * Position 0 is searched and OR'ed, position min(1, length-1) is the second OR child, and the
	 * last position is the views' query. With a single keyword such as "apple", all three
	 * positions are that keyword.
	 */
	private String[] keywords = { "apple", "soap", "pie" };

	private String category = ".product.soap";

	private String string = "pie";

	private String text = "a sweet apple pie";

	/**
	 * Takes the database name plus up to five positional overrides of the fields above.
	 */
	public static void main(String[] args) throws Exception {
		// Outside one to six arguments it prints the usage and exits with status 1 before any
		// database is touched.
		if (args.length < 1 || args.length > 6) {
			System.out.println("Usage : java -DTAKMI_HOME=takmiHomeDir MiningExample databaseName"
					+ " [keywordCategory [keyword,keyword,keyword [category [string [similarText]]]]]");
			System.exit(1);
		}
		// The database has to be started before its category tree and engines are taken from it.
		Database db = DatabaseManager.getInstance().getDatabaseByName(args[0]);
		db.start();
		// The finally closes the database even when an exception that no step catches escapes.
		try {
			MiningExample example = new MiningExample();
			// The arguments are positional, so a later one can only be given when every earlier
			// one is.
			if (args.length > 1) example.keywordCategory = args[1];
			// For example "apple,soap,cherry" searches apple, ORs apple with soap, and gives every
			// view the query .noun=cherry.
			if (args.length > 2) example.keywords = args[2].split(",");
			if (args.length > 3) example.category = args[3];
			if (args.length > 4) example.string = args[4];
			if (args.length > 5) example.text = args[5];
			example.tree = db.getCategoryTree();
			example.searchEngine = db.getSearchEngine();
			example.miningEngine = db.getMiningEngine();
			example.factory = example.searchEngine.newSearchConditionNodeFactory();
			// The total unit count is printed first as a size check of the database.
			System.out.println(example.searchEngine.getTotalUnitNum() + " documents are in the database " + args[0] + ".");
			// The order is fixed: mine and writeAndRead reuse only the fields, not anything search
			// leaves behind.
			example.search();
			example.mine();
			example.writeAndRead();
		} finally {
			db.close();
		}
	}

	/**
	 * Runs one search with each kind of node, then NOT and a tree of AND and OR.
	 */
	private void search() {
		System.out.println("== search");
		// With the defaults this is ".noun=apple"; it is used only in labels.
		String keyword = keywordCategory + "=" + keywords[0];
		// Each node is built inside a lambda, so a missing category thrown by cat is caught in
		// search(label, ...) and printed as refused instead of ending the run.
		search("keyword " + keyword, () -> factory.newKeywordNode(cat(keywordCategory), keywords[0]));
		search("category " + category, () -> factory.newCategoryNode(cat(category)));
		search("string " + string, () -> factory.newStringNode(string));
		// These three paths are fixed whatever the arguments are; a database without them prints
		// refused for these lines.
		search("number .price=300", () -> factory.newNumberNode(cat(".price"), 300));
		search("interval 200701 <= .date.yyyymm <= 200712", () -> factory.newIntervalNode(cat(".date.yyyymm"), 200701, 200712));
		search("keyword-string 2008 in .date", () -> factory.newKeywordStringNode(cat(".date"), "2008"));
		search("invalid", () -> factory.newInvalidNode());
		search("not " + keyword, () -> {
			SearchConditionNode not = factory.newKeywordNode(cat(keywordCategory), keywords[0]);
			// NOT is set on the leaf itself, so it sits at the root of the query; the test shows
			// that such a NOT keeps the documents the keyword does not hit.
			not.setNot(true);
			return not;
		});
		// newTree declares InternalMilneException, so it fits Condition directly.
		search("and/or/not", this::newTree);
	}

	/**
	 * The category of the path; a path that the tree does not hold is refused.
	 */
	private Category cat(String path) throws InternalMilneException {
		// getCategory gives null for an unknown path. Throwing here sends that case to the
		// callers' catch blocks, and no null reaches the factory.
		Category found = tree.getCategory(path);
		if (found == null) {
			throw new InternalMilneException("no category " + path + " in the tree");
		}
		return found;
	}

	/**
	 * (.noun=apple OR .noun=soap) AND NOT 2008 <= .date.yyyy <= 2008
	 */
	private SearchConditionNode newTree() throws InternalMilneException {
		// Each call builds new nodes, so the tree searched in search and the tree written in
		// writeAndRead are separate objects.
		OrSearchConditionNode or = factory.newOrNode();
		or.setChild(factory.newKeywordNode(cat(keywordCategory), keywords[0]));
		// Math.min keeps the index in range. With three keywords it is 1; with one it is 0, and
		// the OR joins the keyword with itself.
		or.setChild(factory.newKeywordNode(cat(keywordCategory), keywords[Math.min(1, keywords.length - 1)]));
		// The interval 2008 to 2008 matches exactly the year 2008. Inside the AND, its NOT removes
		// those documents from the OR's hits.
		SearchConditionNode year = factory.newIntervalNode(cat(".date.yyyy"), 2008, 2008);
		year.setNot(true);
		AndSearchConditionNode and = factory.newAndNode();
		and.setChild(or);
		and.setChild(year);
		return and;
	}

	/**
	 * Only the root node is set; every other part of the query stays as the engine created it.
	 */
	private SearchQuery newSearchQuery(SearchConditionNode node) {
		SearchQuery query = searchEngine.newSearchQuery();
		query.getSearchCondition().setRootNode(node);
		return query;
	}

	/**
	 * Unlike Supplier, this interface may throw InternalMilneException, so the lambdas can call
	 * cat.
	 */
	private interface Condition {
		SearchConditionNode build() throws InternalMilneException;
	}

	/**
	 * A refusal while building the node and a refusal by the engine end in the same catch, with
	 * the same label.
	 */
	private void search(String label, Condition condition) {
		try {
			SearchConditionNode node = condition.build();
			SearchResult result = searchEngine.search(newSearchQuery(node));
			// Only AND and OR nodes get their plain form appended, because a leaf is already
			// described by its label.
			if (node instanceof SearchConditionNodeWithChildren) {
				label += " " + SearchConditionNodeUtil.toPlainString(node);
			}
			System.out.println(label + ": " + result.size() + " hits " + Arrays.toString(result.getIdList()));
			// Frequencies are read after the search; the test shows that the search fills in each
			// node's frequency.
			if (node instanceof SearchConditionNodeWithChildren) {
				printFrequencies(node, 1);
			}
		} catch (InternalMilneException e) {
			System.out.println(label + ": refused (" + e.getMessage() + ")");
		}
	}

	/**
	 * Prints the hit count the engine put on every node of the tree.
	 */
	private void printFrequencies(SearchConditionNode node, int depth) {
		// Two spaces per level; the root is printed at depth 1, indented two spaces.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			buf.append("  ");
		}
		// Only the simple name after the last dot is printed. A name without a dot prints whole,
		// because lastIndexOf gives -1 and substring(0) is the full string.
		String name = node.getClass().getName();
		System.out.println(buf + name.substring(name.lastIndexOf('.') + 1) + (node.isNot() ? " (not)" : "")
				+ " frequency=" + node.getFrequency());
		// Recursion goes one level deeper for each child and stops at nodes without children.
		if (node instanceof SearchConditionNodeWithChildren) {
			SearchConditionNode[] children = ((SearchConditionNodeWithChildren) node).getChildren();
			for (int i = 0; i < children.length; i++) {
				printFrequencies(children[i], depth + 1);
			}
		}
	}

	/**
	 * The search query of most views: the last keyword, .noun=pie by default.
	 */
	private SearchQuery viewQuery() throws InternalMilneException {
		// A new node and query are built on each call, so no view shares a query object with
		// another.
		return newSearchQuery(factory.newKeywordNode(cat(keywordCategory), keywords[keywords.length - 1]));
	}

	/**
	 * Runs each mining view; the search query of most views is .noun=pie, the subcategories are
	 * those of .product.
	 */
	private void mine() {
		System.out.println("== mining");
		String pie = keywordCategory + "=" + keywords[keywords.length - 1];
		try {
			// newQuery is keyed by the function class; the query, and the result of execute, are
			// cast to the types of that same view.
			CategoryViewQuery query = (CategoryViewQuery) miningEngine.newQuery(CategoryViewFunction.class);
			// With false the result is read through getKeywords; the second call below passes true
			// and reads getSubcategories.
			query.setParameters(viewQuery(), null, cat(keywordCategory), false, CategoryViewQuery.SORT_FREQ, 10);
			CategoryViewResult result = (CategoryViewResult) miningEngine.execute(query);
			System.out.println("category view, keywords of " + keywordCategory + " in " + pie + ":");
			// The keyword, frequency, base-frequency and correlation arrays are read at the same
			// index, so they are taken as parallel.
			for (int i = 0; i < result.getKeywords().length; i++) {
				System.out.println("  " + result.getKeywords()[i] + " freq=" + result.getFreqs()[i]
						+ " base=" + result.getBaseFreqs()[i] + " corr=" + result.getCorrs()[i]);
			}
			// The parent of the category argument, .product for the default .product.soap,
			// supplies the subcategories.
			Category product = tree.getParent(cat(category));
			// The same query object is reset and run again, with null in place of the search
			// query.
			query.setParameters(null, null, product, true, CategoryViewQuery.SORT_ALPHA, 10);
			result = (CategoryViewResult) miningEngine.execute(query);
			System.out.println("category view, subcategories of " + product.getPath() + ":");
			for (int i = 0; i < result.getSubcategories().length; i++) {
				System.out.println("  " + result.getSubcategories()[i].getPath() + " freq=" + result.getFreqs()[i]);
			}
		} catch (InternalMilneException e) {
			System.out.println("category view: refused (" + e.getMessage() + ")");
		}
		try {
			DocListViewQuery query = (DocListViewQuery) miningEngine.newQuery(DocListViewFunction.class);
			// The test shows the page start is a zero-based offset: for pie hits [0, 1, 3, 4],
			// start 1 and size 2 give documents 1 and 3.
			query.setParameters(viewQuery(), 1, 2);
			DocListViewResult result = (DocListViewResult) miningEngine.execute(query);
			System.out.println("doc list view, " + pie + " from 1, 2 a page, of " + result.getSearchResult().size() + " hits:");
			printDocuments(result.getDocuments(), null);
		} catch (InternalMilneException e) {
			System.out.println("doc list view: refused (" + e.getMessage() + ")");
		}
		try {
			IdDocViewQuery query = (IdDocViewQuery) miningEngine.newQuery(IdDocViewFunction.class);
			// Ids come from a plain search of the view query, so the id view can be fed real
			// document ids.
			int[] ids = searchEngine.search(viewQuery()).getIdList();
			// Without this guard an empty result would make ids[0] throw.
			if (ids.length == 0) {
				System.out.println("id doc view: no documents in " + pie);
			} else {
				// The last id is asked for before the first; the test shows documents come back in
				// the order asked.
				query.setParameters(new int[] { ids[ids.length - 1], ids[0] });
				IdDocViewResult result = (IdDocViewResult) miningEngine.execute(query);
				System.out.println("id doc view, the last and the first id of " + pie + ":");
				printDocuments(result.getDocuments(), null);
			}
		} catch (InternalMilneException e) {
			System.out.println("id doc view: refused (" + e.getMessage() + ")");
		}
		try {
			TimeSeriesViewQuery query = (TimeSeriesViewQuery) miningEngine.newQuery(TimeSeriesViewFunction.class);
			// The test shows that for pie the months run ascending, 200701 to 200804, with 200703
			// at 0.
			query.setParameters(viewQuery(), TimeSeriesViewQuery.TYPE_YYYYMM, TimeSeriesViewQuery.SORT_ASC);
			TimeSeriesViewResult result = (TimeSeriesViewResult) miningEngine.execute(query);
			System.out.println("time series view, " + pie + " by " + result.getCategory().getPath() + ":");
			for (int i = 0; i < result.getTimeValues().length; i++) {
				System.out.println("  " + result.getTimeValues()[i] + " freq=" + result.getFreqs()[i]);
			}
			// Half-year values are year * 10 + half. With the year starting in April, January 2008
			// counts as 20072.
			query.setParameters(null, TimeSeriesViewQuery.TYPE_HALF, TimeSeriesViewQuery.SORT_ASC);
			result = (TimeSeriesViewResult) miningEngine.execute(query);
			System.out.println("time series view, all documents by fiscal half year (year * 10 + half):");
			for (int i = 0; i < result.getTimeValues().length; i++) {
				System.out.println("  " + result.getTimeValues()[i] + " freq=" + result.getFreqs()[i]);
			}
		} catch (InternalMilneException e) {
			System.out.println("time series view: refused (" + e.getMessage() + ")");
		}
		try {
			TopicViewQuery query = (TopicViewQuery) miningEngine.newQuery(TopicViewFunction.class);
			// Row i of the frequency and topic matrices belongs to keyword i, and column k to time
			// value k.
			query.setParameters(null, TopicViewQuery.TYPE_YYYY, TopicViewQuery.INDICATOR_TOPIC, cat(keywordCategory), false,
					TopicViewQuery.SORT_FREQ, 10);
			TopicViewResult result = (TopicViewResult) miningEngine.execute(query);
			System.out.println("topic view, keywords of " + keywordCategory + " by " + result.getTimeCategory().getPath()
					+ " " + Arrays.toString(result.getTimeValues()) + ":");
			for (int i = 0; i < result.getKeywords().length; i++) {
				System.out.println("  " + result.getKeywords()[i] + " freq=" + result.getVerticalFreqs()[i]
						+ " by time " + Arrays.toString(result.getFreqMatrix()[i])
						+ " topic " + Arrays.toString(result.getTopicIndicatorMatrix()[i]));
			}
		} catch (InternalMilneException e) {
			System.out.println("topic view: refused (" + e.getMessage() + ")");
		}
		try {
			TopViewQuery query = (TopViewQuery) miningEngine.newQuery(TopViewFunction.class);
			// This view takes only a search query and gives back that query's search result.
			query.setParameters(viewQuery());
			TopViewResult result = (TopViewResult) miningEngine.execute(query);
			System.out.println("top view, " + pie + ": " + result.getSearchResult().size() + " hits "
					+ Arrays.toString(result.getSearchResult().getIdList()));
		} catch (InternalMilneException e) {
			System.out.println("top view: refused (" + e.getMessage() + ")");
		}
		try {
			TwoDMapViewQuery query = (TwoDMapViewQuery) miningEngine.newQuery(TwoDMapViewFunction.class);
			Category product = tree.getParent(cat(category));
			// The keyword side (category, flag, sort, count) comes first, then the subcategory
			// side with its own flag, sort and count.
			query.setParameters(null, cat(keywordCategory), false, TwoDMapViewQuery.SORT_FREQ, 10, product, true,
					TwoDMapViewQuery.SORT_ALPHA, 10);
			TwoDMapViewResult result = (TwoDMapViewResult) miningEngine.execute(query);
			System.out.print("2D map view, keywords of " + keywordCategory + " by subcategories of " + product.getPath() + ":");
			// print rather than println keeps the header on one line; the println after the loop
			// ends it.
			for (int j = 0; j < result.getHorizontalSubcategories().length; j++) {
				System.out.print(" " + result.getHorizontalSubcategories()[j].getPath() + "=" + result.getHorizontalFreqs()[j]);
			}
			System.out.println();
			// Each matrix row follows the order of the subcategory header above.
			for (int i = 0; i < result.getVerticalKeywords().length; i++) {
				System.out.println("  " + result.getVerticalKeywords()[i] + " freq=" + result.getVerticalFreqs()[i]
						+ " " + Arrays.toString(result.getFreqMatrix()[i]));
			}
		} catch (InternalMilneException e) {
			System.out.println("2D map view: refused (" + e.getMessage() + ")");
		}
		try {
			SimilarDocViewQuery query = (SimilarDocViewQuery) miningEngine.newQuery(SimilarDocViewFunction.class);
			// The test shows the third argument is a start offset: 5 is past its 4 hits and
			// returns no documents.
			query.setParameters(null, text, 0, 10);
			SimilarDocViewResult result = (SimilarDocViewResult) miningEngine.execute(query);
			System.out.println("similar doc view, \"" + text + "\": " + result.getHitCount()
					+ " hits, max score " + result.getMaxScore());
			// Passing the scores makes printDocuments append one score per document.
			printDocuments(result.getDocuments(), result.getScores());
		} catch (InternalMilneException e) {
			System.out.println("similar doc view: refused (" + e.getMessage() + ")");
		}
	}

	/**
	 * A null scores array omits the score; otherwise scores[i] must belong to documents[i].
	 */
	private void printDocuments(Document[] documents, float[] scores) {
		for (int i = 0; i < documents.length; i++) {
			System.out.println("  [" + documents[i].getID() + "] " + documents[i].getDocumentID() + " \""
					+ documents[i].getTitle() + "\"" + (scores != null ? " score=" + scores[i] : ""));
		}
	}

	/**
	 * Writes the AND/OR/NOT query as XML, reads it back and runs it again.
	 */
	private void writeAndRead() {
		System.out.println("== search query XML");
		try {
			// The XML is held in memory and read back from its string form, with no file involved.
			StringWriter writer = new StringWriter();
			new SearchQueryWriter().write(newSearchQuery(newTree()), writer);
			System.out.println(writer);
			SearchQuery query = new SearchQueryReader().read(writer.toString());
			// The query read back is searched again, so its hits can be set against the and/or/not
			// line printed earlier.
			SearchResult result = searchEngine.search(query);
			System.out.println("read back " + SearchConditionNodeUtil.toPlainString(query.getSearchCondition().getRootNode())
					+ ": " + result.size() + " hits " + Arrays.toString(result.getIdList()));
		} catch (InternalMilneException e) {
			System.out.println("search query XML: refused (" + e.getMessage() + ")");
		}
	}
}
