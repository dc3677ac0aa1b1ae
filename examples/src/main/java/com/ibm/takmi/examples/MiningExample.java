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
 * The conditions name the categories and keywords of the sample database (sample/home/db1).
 * </p>
 */
public class MiningExample {

	private CategoryTree tree;

	private SearchEngine searchEngine;

	private MiningEngine miningEngine;

	private SearchConditionNodeFactory factory;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage : java -DTAKMI_HOME=takmiHomeDir MiningExample databaseName");
			System.exit(1);
		}
		Database db = DatabaseManager.getInstance().getDatabaseByName(args[0]);
		db.start();
		try {
			MiningExample example = new MiningExample();
			example.tree = db.getCategoryTree();
			example.searchEngine = db.getSearchEngine();
			example.miningEngine = db.getMiningEngine();
			example.factory = example.searchEngine.newSearchConditionNodeFactory();
			System.out.println(example.searchEngine.getTotalUnitNum() + " documents are in the database " + args[0] + ".");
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
	private void search() throws InternalMilneException {
		System.out.println("== search");
		search("keyword .noun=apple", factory.newKeywordNode(tree.getCategory(".noun"), "apple"));
		search("category .product.soap", factory.newCategoryNode(tree.getCategory(".product.soap")));
		search("string pie", factory.newStringNode("pie"));
		search("number .price=300", factory.newNumberNode(tree.getCategory(".price"), 300));
		search("interval 200701 <= .date.yyyymm <= 200712", factory.newIntervalNode(tree.getCategory(".date.yyyymm"), 200701, 200712));
		search("keyword-string 2008 in .date", factory.newKeywordStringNode(tree.getCategory(".date"), "2008"));
		search("invalid", factory.newInvalidNode());
		SearchConditionNode not = factory.newKeywordNode(tree.getCategory(".noun"), "apple");
		not.setNot(true);
		search("not .noun=apple", not);
		SearchConditionNode andOr = newTree();
		search("and/or/not " + SearchConditionNodeUtil.toPlainString(andOr), andOr);
	}

	/**
	 * (.noun=apple OR .noun=soap) AND NOT 2008 <= .date.yyyy <= 2008
	 */
	private SearchConditionNode newTree() throws InternalMilneException {
		OrSearchConditionNode or = factory.newOrNode();
		or.setChild(factory.newKeywordNode(tree.getCategory(".noun"), "apple"));
		or.setChild(factory.newKeywordNode(tree.getCategory(".noun"), "soap"));
		SearchConditionNode year = factory.newIntervalNode(tree.getCategory(".date.yyyy"), 2008, 2008);
		year.setNot(true);
		AndSearchConditionNode and = factory.newAndNode();
		and.setChild(or);
		and.setChild(year);
		return and;
	}

	private SearchQuery newSearchQuery(SearchConditionNode node) {
		SearchQuery query = searchEngine.newSearchQuery();
		query.getSearchCondition().setRootNode(node);
		return query;
	}

	private void search(String label, SearchConditionNode node) {
		try {
			SearchResult result = searchEngine.search(newSearchQuery(node));
			System.out.println(label + ": " + result.size() + " hits " + Arrays.toString(result.getIdList()));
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
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			buf.append("  ");
		}
		String name = node.getClass().getName();
		System.out.println(buf + name.substring(name.lastIndexOf('.') + 1) + (node.isNot() ? " (not)" : "")
				+ " frequency=" + node.getFrequency());
		if (node instanceof SearchConditionNodeWithChildren) {
			SearchConditionNode[] children = ((SearchConditionNodeWithChildren) node).getChildren();
			for (int i = 0; i < children.length; i++) {
				printFrequencies(children[i], depth + 1);
			}
		}
	}

	/**
	 * Runs each mining view; the search query of most views is .noun=pie.
	 */
	private void mine() throws InternalMilneException {
		System.out.println("== mining");
		Category noun = tree.getCategory(".noun");
		Category product = tree.getCategory(".product");
		SearchQuery pie = newSearchQuery(factory.newKeywordNode(noun, "pie"));
		try {
			CategoryViewQuery query = (CategoryViewQuery) miningEngine.newQuery(CategoryViewFunction.class);
			query.setParameters(pie, null, noun, false, CategoryViewQuery.SORT_FREQ, 10);
			CategoryViewResult result = (CategoryViewResult) miningEngine.execute(query);
			System.out.println("category view, keywords of .noun in .noun=pie:");
			for (int i = 0; i < result.getKeywords().length; i++) {
				System.out.println("  " + result.getKeywords()[i] + " freq=" + result.getFreqs()[i]
						+ " base=" + result.getBaseFreqs()[i] + " corr=" + result.getCorrs()[i]);
			}
			query.setParameters(null, null, product, true, CategoryViewQuery.SORT_ALPHA, 10);
			result = (CategoryViewResult) miningEngine.execute(query);
			System.out.println("category view, subcategories of .product:");
			for (int i = 0; i < result.getSubcategories().length; i++) {
				System.out.println("  " + result.getSubcategories()[i].getPath() + " freq=" + result.getFreqs()[i]);
			}
		} catch (InternalMilneException e) {
			System.out.println("category view: refused (" + e.getMessage() + ")");
		}
		try {
			DocListViewQuery query = (DocListViewQuery) miningEngine.newQuery(DocListViewFunction.class);
			query.setParameters(pie, 1, 2);
			DocListViewResult result = (DocListViewResult) miningEngine.execute(query);
			System.out.println("doc list view, .noun=pie from 1, 2 a page, of " + result.getSearchResult().size() + " hits:");
			printDocuments(result.getDocuments(), null);
		} catch (InternalMilneException e) {
			System.out.println("doc list view: refused (" + e.getMessage() + ")");
		}
		try {
			IdDocViewQuery query = (IdDocViewQuery) miningEngine.newQuery(IdDocViewFunction.class);
			int[] ids = searchEngine.search(pie).getIdList();
			query.setParameters(new int[] { ids[ids.length - 1], ids[0] });
			IdDocViewResult result = (IdDocViewResult) miningEngine.execute(query);
			System.out.println("id doc view, the last and the first id of .noun=pie:");
			printDocuments(result.getDocuments(), null);
		} catch (InternalMilneException e) {
			System.out.println("id doc view: refused (" + e.getMessage() + ")");
		}
		try {
			TimeSeriesViewQuery query = (TimeSeriesViewQuery) miningEngine.newQuery(TimeSeriesViewFunction.class);
			query.setParameters(pie, TimeSeriesViewQuery.TYPE_YYYYMM, TimeSeriesViewQuery.SORT_ASC);
			TimeSeriesViewResult result = (TimeSeriesViewResult) miningEngine.execute(query);
			System.out.println("time series view, .noun=pie by " + result.getCategory().getPath() + ":");
			for (int i = 0; i < result.getTimeValues().length; i++) {
				System.out.println("  " + result.getTimeValues()[i] + " freq=" + result.getFreqs()[i]);
			}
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
			query.setParameters(null, TopicViewQuery.TYPE_YYYY, TopicViewQuery.INDICATOR_TOPIC, noun, false,
					TopicViewQuery.SORT_FREQ, 10);
			TopicViewResult result = (TopicViewResult) miningEngine.execute(query);
			System.out.println("topic view, keywords of .noun by " + result.getTimeCategory().getPath()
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
			query.setParameters(pie);
			TopViewResult result = (TopViewResult) miningEngine.execute(query);
			System.out.println("top view, .noun=pie: " + result.getSearchResult().size() + " hits "
					+ Arrays.toString(result.getSearchResult().getIdList()));
		} catch (InternalMilneException e) {
			System.out.println("top view: refused (" + e.getMessage() + ")");
		}
		try {
			TwoDMapViewQuery query = (TwoDMapViewQuery) miningEngine.newQuery(TwoDMapViewFunction.class);
			query.setParameters(null, noun, false, TwoDMapViewQuery.SORT_FREQ, 10, product, true,
					TwoDMapViewQuery.SORT_ALPHA, 10);
			TwoDMapViewResult result = (TwoDMapViewResult) miningEngine.execute(query);
			System.out.print("2D map view, keywords of .noun by subcategories of .product:");
			for (int j = 0; j < result.getHorizontalSubcategories().length; j++) {
				System.out.print(" " + result.getHorizontalSubcategories()[j].getPath() + "=" + result.getHorizontalFreqs()[j]);
			}
			System.out.println();
			for (int i = 0; i < result.getVerticalKeywords().length; i++) {
				System.out.println("  " + result.getVerticalKeywords()[i] + " freq=" + result.getVerticalFreqs()[i]
						+ " " + Arrays.toString(result.getFreqMatrix()[i]));
			}
		} catch (InternalMilneException e) {
			System.out.println("2D map view: refused (" + e.getMessage() + ")");
		}
		try {
			SimilarDocViewQuery query = (SimilarDocViewQuery) miningEngine.newQuery(SimilarDocViewFunction.class);
			query.setParameters(null, "a sweet apple pie", 0, 10);
			SimilarDocViewResult result = (SimilarDocViewResult) miningEngine.execute(query);
			System.out.println("similar doc view, \"a sweet apple pie\": " + result.getHitCount()
					+ " hits, max score " + result.getMaxScore());
			printDocuments(result.getDocuments(), result.getScores());
		} catch (InternalMilneException e) {
			System.out.println("similar doc view: refused (" + e.getMessage() + ")");
		}
	}

	private void printDocuments(Document[] documents, float[] scores) {
		for (int i = 0; i < documents.length; i++) {
			System.out.println("  [" + documents[i].getID() + "] " + documents[i].getDocumentID() + " \""
					+ documents[i].getTitle() + "\"" + (scores != null ? " score=" + scores[i] : ""));
		}
	}

	/**
	 * Writes the AND/OR/NOT query as XML, reads it back and runs it again.
	 */
	private void writeAndRead() throws InternalMilneException {
		System.out.println("== search query XML");
		StringWriter writer = new StringWriter();
		new SearchQueryWriter().write(newSearchQuery(newTree()), writer);
		System.out.println(writer);
		SearchQuery query = new SearchQueryReader().read(writer.toString());
		SearchResult result = searchEngine.search(query);
		System.out.println("read back " + SearchConditionNodeUtil.toPlainString(query.getSearchCondition().getRootNode())
				+ ": " + result.size() + " hits " + Arrays.toString(result.getIdList()));
	}
}
