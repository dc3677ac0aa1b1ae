/*
 * Checks that a search query's condition tree can be used for a search, returning the same query
 * when it passes and null when it fails, with an INFO log line naming the reason. The public
 * validate overloads reject a null query or condition, then hand the root node to isValid. isValid
 * walks the tree depth-first with an explicit stack. During the walk, a set of identity-keyed
 * wrapper entries catches any node reached twice and counts distinct nodes against the limit. And
 * and Or nodes must have a non-null, non-empty child array with no null entries; a main method
 * runs fixed and seeded random trees through validate and prints pass or error for each case.
 */
package com.ibm.takmi.impl.common.search.query;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.impl.common.category.CategoryImpl;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNodeFactory;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 検索クエリが正しい(検索実行に使える)ことを検証するクラス．
 * 検索クエリの規模も考慮した検証を行う．
 */
public final class SearchQueryValidator {

	private static final Logger logger = Logger.getLogger(SearchQueryValidator.class.getName());
	static {
		// Runs once when the class is initialized, so the message marks class loading rather than
		// any validation call.
		logger.log(Level.INFO, "IUSS0088I Loading SearchQueryValidator done.");
	}

	/**
	 * 許されるノードの数のデフォルト値．
	 */
	private static final int DEFAULT_MAX_NODE_NUM = 10000;


	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private SearchQueryValidator() {
		// do nothing.
	}

	/**
	 * 指定されたクエリが正しいことを検証する．<br>
	 * クエリ中のノードの数がデフォルトの上限数以上になると不正と判定される．<br>
	 * <br>
	 * @param query 引数で指定されたクエリ．<br>
	 *              nullを指定すると不正と判定される．<br>
	 * @return 引数で指定されたクエリ．<br>
	 *         不正と判定された場合は null を返す．<br>
	 */
	public static SearchQuery validate(SearchQuery query) {
		// With the default limit of 10000, a tree passes only if it has at most 9999 nodes,
		// because isValid rejects once the count reaches the limit.
		return validate(query, DEFAULT_MAX_NODE_NUM);
	}

	/**
	 * 指定されたクエリが正しいことを検証する．<br>
	 * クエリ中のノードの数が指定された数以上になると不正と判定される．<br>
	 * @param query 引数で指定されたクエリ．<br>
	 *              nullを指定すると不正と判定される．<br>
	 * @param maxNodeNum 許される最大ノード数．<br>
	 * @return 引数で指定されたクエリ．<br>
	 *         不正と判定された場合は null を返す．<br>
	 */
	public static SearchQuery validate(SearchQuery query, int maxNodeNum) {

		// Each rejection path logs at INFO and returns null rather than throwing, so callers must
		// test the result for null.
		if (query == null) {
			logger.log(Level.INFO, "IUSS0089I Null SearchQuery.");
			return null;
		}

		SearchCondition search = query.getSearchCondition();
		if (search == null) {
			logger.log(Level.INFO, "IUSS0090I Null SearchCondition.");
			return null;
		}

		// The root is passed as-is and a null root is rejected inside isValid; on success the
		// caller gets back the very object it passed, unchanged.
		if (!isValid(search.getRootNode(), maxNodeNum)) {
			return null;
		}

		return query;
	}

	/*
	 * ノードの木をたどり，ノードの重複・ノード数・子の有無を検証する．
	 */
	private static boolean isValid(SearchConditionNode node, int maxNodeNum) {

		// An unset root fails here before any walk starts.
		if (node == null) {
			logger.log(Level.INFO, "IUSS0091I Null SearchConditionNode.");
			return false;
		}

		// Raw-typed set of wrapper entries whose equality is reference identity, so content-equal
		// nodes count as different objects while one object reached along two paths counts as a
		// duplicate.
		Set map = new HashSet();
		// An explicit stack replaces recursion, so a chain as deep as the 9999-level tree in test
		// 08 does not grow the call stack.
		Stack stack = new Stack();

		stack.push(node);
		while (!stack.empty()) {

			// Nodes come off last-in first-out, so the walk is depth-first and follows the most
			// recently stacked child first.
			node = (SearchConditionNode)stack.pop();

			// ノードはすべて異なるものか
			SearchConditionNodePointerEntry workEntry = new SearchConditionNodePointerEntry(node);
			// Seeing a node a second time rejects the tree; this also rejects shared subtrees and
			// any cycle, so the loop cannot run forever on a node that reaches itself.
			if (map.contains(workEntry)) {
				logger.log(Level.INFO, "IUSS0092I Duplication of nodes was found.");
				return false;
			}
			map.add(workEntry);
			// The count is checked after adding, so the limit itself is already too many: with
			// maxNodeNum 10000 the 10000th distinct node fails, and with maxNodeNum 1 or less even
			// a lone root fails.
			if (map.size() >= maxNodeNum) {
				logger.log(Level.INFO, "IUSS0093I Too many nodes in the search query.");
				return false;
			}

			// Only And and Or nodes are descended into; every other node type is counted as a leaf
			// and the loop moves on to the next stacked node.
			SearchConditionNode[] children = null;
			if (node instanceof AndSearchConditionNode) {
				children = ((AndSearchConditionNode)node).getChildren();
			}
			else if (node instanceof OrSearchConditionNode) {
				children = ((OrSearchConditionNode)node).getChildren();
			}
			else {
				continue;
			}

			// A branch node must carry at least one child; a null array and an empty array are
			// both rejected.
			if (children == null) {
				logger.log(Level.INFO, "IUSS0094I Null children in a [And|Or]SearchConditionNode.");
				return false;
			}

			if (children.length == 0) {
				logger.log(Level.INFO, "IUSS0095I A [And|Or]SearchConditionNode has no children.");
				return false;
			}

			// A null child fails the whole tree at once; children before it in the array have
			// already been stacked but are never examined because the method returns.
			for (int i = 0; i < children.length; i++) {
				if (children[i] == null) {
					logger.log(Level.INFO, "IUSS0096I Null child in a [And|Or]SearchConditionNode.");
					return false;
				}
				// Stack.add appends to the top just like push, so the last child in the array is
				// the next node popped.
				stack.add(children[i]);
			}
		}

		// Reached only when the stack empties with no duplicate, no over-limit count and no bad
		// branch.
		return true;
	}


	/**
	 * ハッシュマップのキーとして使えるようにするためのクラス．<br>
	 */
	private static class SearchConditionNodePointerEntry implements Comparable {

		// 比較対象とするノード．
		private SearchConditionNode node = null;


		/**
		 * コンストラクタ．
		 * @param node 比較対象とするノード．
		 */
		SearchConditionNodePointerEntry(SearchConditionNode node) {
			// The wrapper always holds a node, so hashCode and equals can dereference it without
			// further checks.
			if (node == null) {
				throw new NullPointerException("Null SearchConditionNode.");
			}
			this.node = node;
		}

		/*
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Delegates to the node's own hash so the same object always lands in the same bucket;
			// equals then decides by identity.
			return node.hashCode();
		}

		/*
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			SearchConditionNodePointerEntry entry = (SearchConditionNodePointerEntry)obj;
			// Compares references, not content, so only the very same node object counts as equal.
			return node == entry.node;
		}

		/*
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object obj) {
			SearchConditionNodePointerEntry entry = (SearchConditionNodePointerEntry)obj;
			return hashCode() - obj.hashCode();
		}
	}


	/** テスト用のエントリーポイント． */
	public static void main(String[] args) {

		System.err.println("Test start.");

		// Any exception from building or validating a case aborts the remaining cases and prints
		// its stack trace.
		try {

			SearchQuery query = null;
			long timea;
			long timez;

			// 01: 正常(small)
			System.err.println("01 start.");
			query = getTestQuery01_OK();
			// Cases named OK expect validate to return the query and cases named NG expect null,
			// so the printed word is flipped between the two kinds.
			if (validate(query) != null) {
				System.err.println("01 passed.");
			}
			else {
				System.err.println("01 error.");
			}

			// 02: 異常(small)
			System.err.println("02 start.");
			query = getTestQuery02_NG();
			// Timing covers the validate call and the result print; the query is built before the
			// clock starts.
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("02 error.");
			}
			else {
				System.err.println("02 passed.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			// 03: 正常(small)
			System.err.println("03 start.");
			query = getTestQuery03_OK();
			if (validate(query) != null) {
				System.err.println("03 passed.");
			}
			else {
				System.err.println("03 error.");
			}

			// 04: 異常(small)
			System.err.println("04 start.");
			query = getTestQuery04_NG();
			if (validate(query) != null) {
				System.err.println("04 error.");
			}
			else {
				System.err.println("04 passed.");
			}

			// 05: 正常(big)
			System.err.println("05 start.");
			query = getTestQuery05_OK();
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("05 passed.");
			}
			else {
				System.err.println("05 error.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			// 06: 異常（big）
			System.err.println("06 start.");
			query = getTestQuery06_NG();
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("06 error.");
			}
			else {
				System.err.println("06 passed.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			// 07: 異常(null node)
			System.err.println("07 start.");
			query = getTestQuery07_NG();
			if (validate(query) != null) {
				System.err.println("07 error.");
			}
			else {
				System.err.println("07 passed.");
			}

			// 08: 正常（deeper）
			System.err.println("08 start.");
			query = getTestQuery08_OK();
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("08 passed.");
			}
			else {
				System.err.println("08 error.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			// 09: 異常（deeper）
			System.err.println("09 start.");
			query = getTestQuery09_NG();
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("09 error.");
			}
			else {
				System.err.println("09 passed.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			// 10: 異常（duplicated node）
			System.err.println("10 start.");
			query = getTestQuery10_NG();
			timea = System.currentTimeMillis();
			if (validate(query) != null) {
				System.err.println("10 error.");
			}
			else {
				System.err.println("10 passed.");
			}
			timez = System.currentTimeMillis();
			System.err.println("Elapsed time : " + (timez - timea) + " msec.");

			System.err.println("Random test start.");
			// Seeds 0 to 999 make each random tree reproducible; every one is expected to pass, so
			// a failing seed is printed on its own line.
			for (int i = 0; i < 1000; i++) {
				query = getTestQueryRandom(i);
				if (validate(query) != null) {
					System.err.print(".");
				}
				else {
					System.err.println("\nRandom " + i + " error.");
				}
			}
			System.err.println("\nRandom test done.");

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		System.err.println("Test done.");
	}

	/** キーワードノードのみのルートノード．正常．ノード数：一桁． */
	private static final SearchQuery getTestQuery01_OK() throws Exception {
		/*
		    and
		   /  \
		string string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		// A second, separately created node with the same category and text; it passes because
		// entries compare by identity, not content.
		KeywordSearchConditionNode kwNode2 = factory.newKeywordNode(cat, "XYZ");
		andNode.setChild(kwNode);
		andNode.setChild(kwNode2);
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}

	/** キーワードノードのみのルートノード．異常．ノード数：一桁．ノードの重複 */
	private static final SearchQuery getTestQuery02_NG() throws Exception {
		/*
		    and
		   /
		string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		// kwNode2 is the same object, so the And node holds it twice and its second pop is
		// reported as a duplicate.
		KeywordSearchConditionNode kwNode2 = kwNode;
		andNode.setChild(kwNode);
		andNode.setChild(kwNode2);
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}

	/** ２段構成．正常．ノード数：一桁．*/
	private static final SearchQuery getTestQuery03_OK() throws Exception {
		/*
		    and
           /
          or
         /
       string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		OrSearchConditionNode orNode = factory.newOrNode();
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		orNode.setChild(kwNode);
		andNode.setChild(orNode);
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}

	/** ２段構成．異常（子のない or ノード）．ノード数：一桁．*/
	private static final SearchQuery getTestQuery04_NG() throws Exception {
		/*
		    and
           /
          or
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		OrSearchConditionNode orNode = factory.newOrNode();
		// The Or node gets no child, so isValid rejects it for a null or empty child array,
		// whichever a fresh Or node returns from getChildren.
		andNode.setChild(orNode);
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}


	/** キーワードノードのみのルートノード．正常．ノード数：9998 */
	private static final SearchQuery getTestQuery05_OK() throws Exception {
		/*
		    and
		   / | \
          ...... string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		// One And root plus 9998 keywords is 9999 nodes, one below the default limit, so this
		// passes.
		for (int i = 1; i <= 9998; i++) {
			KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
			andNode.setChild(kwNode);
		}
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}

	/** キーワードノードのみのルートノード．異常．ノード数：9999 */
	private static final SearchQuery getTestQuery06_NG() throws Exception {
		/*
		    and
		   / | \
          ...... string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode andNode = factory.newAndNode();
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		// 9999 keywords plus the root make 10000 nodes; the count reaches the limit on the last
		// one and the query is rejected.
		for (int i = 1; i <= 9999; i++) {
			KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
			andNode.setChild(kwNode);
		}
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}


	/** ノードのないクエリ */
	private static final SearchQuery getTestQuery07_NG() throws Exception {
		// No root node is set on this query, and the test expects validate to reject it.
		SearchQuery query = new SearchQueryImpl();
		return query;
	}


	/** たくさん段のある構成．正常．ノード数：9998 */
	private static final SearchQuery getTestQuery08_OK() throws Exception {
		/*
		  and
		    \
		    and
			  \
                ......
                   \
                   and
                      \
                      string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode rootNode = factory.newAndNode();
		AndSearchConditionNode workNode = rootNode;
		// The root, 9997 chained And nodes and the final keyword total 9999 nodes, just under the
		// limit.
		for (int i = 1; i <= 9997; i++) {
		    AndSearchConditionNode newNode = factory.newAndNode();
		    workNode.setChild(newNode);
		    workNode = newNode;
		}
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		workNode.setChild(kwNode);
		query.getSearchCondition().setRootNode(rootNode);

		return query;
	}

	/** たくさん段のある構成．異常．ノード数：9999 */
	private static final SearchQuery getTestQuery09_NG() throws Exception {
		/*
		  and
		    \
		    and
			  \
                ......
                   \
                   and
                      \
                      string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode rootNode = factory.newAndNode();
		AndSearchConditionNode workNode = rootNode;
		// With 9998 chained And nodes the total becomes 10000, which reaches the limit.
		for (int i = 1; i <= 9998; i++) {
		    AndSearchConditionNode newNode = factory.newAndNode();
		    workNode.setChild(newNode);
		    workNode = newNode;
		}
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		workNode.setChild(kwNode);
		query.getSearchCondition().setRootNode(rootNode);

		return query;
	}

	/**
	 * 大きな構成．異常（ノードの重複）．
	 */
	private static final SearchQuery getTestQuery10_NG() throws Exception {
		/*
                and
                   \
                   ......
                        \
                        and
                         / \
                     string string
		 */
		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();
		AndSearchConditionNode rootNode = factory.newAndNode();
		AndSearchConditionNode workNode = rootNode;
		// 1 + 9996 And nodes plus one keyword is 9998 distinct nodes, below the limit, so the
		// rejection comes only from kwNode being attached twice below.
		for (int i = 1; i <= 9996; i++) {
		    AndSearchConditionNode newNode = factory.newAndNode();
		    workNode.setChild(newNode);
		    workNode = newNode;
		}
		Category cat = new CategoryImpl(1, ".abc", "ABC");
		KeywordSearchConditionNode kwNode = factory.newKeywordNode(cat, "XYZ");
		workNode.setChild(kwNode);
		workNode.setChild(kwNode);
		query.getSearchCondition().setRootNode(rootNode);

		return query;
	}

	/*
	 * グラフの構成はランダム．ノード数もランダム．
	 */
	private static final SearchQuery getTestQueryRandom(int seed) throws Exception {

		// Seeding with the index makes each generated tree reproducible.
		Random random = new Random(seed);

		SearchQuery query = new SearchQueryImpl();
		SearchConditionNodeFactory factory = SearchConditionNodeFactoryImpl.newInstance();


		Category cat1 = new CategoryImpl(0, "", "root");
		Category cat2 = new CategoryImpl(1, ".abc", "ABC");
		Category cat3 = new CategoryImpl(2, ".abc.def", "DEF");
		Category[] catAry = {cat1, cat2, cat3};

		AndSearchConditionNode andNode = factory.newAndNode();

		// The root gets between 1 and 1000 children, and each child adds one or two nodes, so a
		// tree has at most 2001 nodes and stays well under the default limit.
		int len = random.nextInt(1000)+1;

		for (int i = 0; i < len; i++) {
			// Case 0 adds an And with one keyword, case 1 an Or with one keyword, and any other
			// value a bare keyword; every node is new, so no duplicate can arise.
			switch (random.nextInt(3)) {
			case 0:
				AndSearchConditionNode andNode2 = factory.newAndNode();
				KeywordSearchConditionNode kwNode = factory.newKeywordNode(
						catAry[i%catAry.length],
						"AAA"+i);
				andNode2.setChild(kwNode);
				andNode.setChild(andNode2);
				break;
			case 1:
				OrSearchConditionNode orNode = factory.newOrNode();
				KeywordSearchConditionNode kwNode2 = factory.newKeywordNode(
						catAry[i%catAry.length],
						"BBB"+i);
				orNode.setChild(kwNode2);
				andNode.setChild(orNode);
				break;
			default:
				KeywordSearchConditionNode kwNode3 = factory.newKeywordNode(
						catAry[i%catAry.length],
						"CCC"+i);
				andNode.setChild(kwNode3);
				break;
			}
		}
		query.getSearchCondition().setRootNode(andNode);

		return query;
	}
}
