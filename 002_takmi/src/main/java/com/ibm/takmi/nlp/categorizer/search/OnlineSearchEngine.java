/*
 * Evaluates boolean search conditions against one UIMA CAS document and collects the outcome per
 * category. Triggers added through addSearchConditionTrigger each carry a category and an ordered
 * array of query features. search first turns the CAS into a Document. It then walks each
 * feature's condition tree, recursing through AND and OR nodes and passing leaf nodes to the
 * OnlineSearchFunction registered for that node's exact class. Functions and triggers must be
 * added before search runs, because a leaf with no registered function makes the search throw.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.ie.categorizer.feature.AnnotatedFeatureInfo;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.impl.common.document.DocumentImpl;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.util.IntIntHashTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;

public class OnlineSearchEngine {

	/**
	 * Messages are logged by key, such as IUSC0508E, and resolved through the named resource
	 * bundle rather than written as literal text.
	 */
	private static final Logger logger = Logger.getLogger(OnlineSearchEngine.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	protected DatabaseConfiguration dbConfig;
	protected CategoryTree categoryTree;

	/**
	 * Keyed by the exact node class, so a function registered for a superclass is not found for a
	 * subclass node. Adding a second function for the same class replaces the first.
	 */
	private Map queryToFunctionMap = new HashMap();
	private Set functionClassSet = new HashSet();
	/**
	 * When true, an OR node stops at its first matching child. AND nodes stop at their first
	 * non-matching child regardless of this flag.
	 */
	private boolean isShortCircuitEvaluation = false;

	/**
	 * SearchConditionTriggerの一覧
	 */
	private List searchConditionTriggerList = new ArrayList();

	/**
	 * CASとSearchableFeatureの変換用ツール
	 */
	private final CASToFeatureConverter converter;

	/**
	 * カテゴリID -> 特徴量ベクトル数の対応表
	 */
	protected final IntIntHashTable categoryIdToFeatureVectorIdSizeMap = new IntIntHashTable(Integer.MIN_VALUE, 0);

	/**************************************************************************
	 * 構築メソッド
	 *************************************************************************/
	/**
	 * OnlineSearchEngineの新しいインスタンスを構築します。
	 * @param dbConfig データベースの設定
	 * @param categoryTree カテゴリツリー
	 * @throws MilneException
	 */
	public OnlineSearchEngine(DatabaseConfiguration dbConfig, CategoryTree categoryTree)
		throws MilneException {
		this.dbConfig = dbConfig;
		this.categoryTree = categoryTree;
		// The converter shares the configuration and category tree, and getDocument uses it to
		// pull feature elements out of the CAS.
		converter = new CASToFeatureConverter(dbConfig, categoryTree);
	}

	/**************************************************************************
	 * SearchFunctionの設定
	 *************************************************************************/
	/**
	 * SearchConditionNode の検索に使う OnlineSearchFunction を追加する.
	 * @param function 追加する OnlineSearchFunction
	 * @throws MilneException
	 */
	public void addSearchFunction(OnlineSearchFunction function)
		throws MilneException {
		// The map key comes from the function itself, so the function decides which node type it
		// handles.
		queryToFunctionMap.put(function.getSearchConditionNodeClass(), function);
		functionClassSet.add(function.getClass());
	}

	/**
	 * SearchConditionNode の検索に使う OnlineSearchFunction の配列を取得する.
	 * @return 登録されている OnlineSearchFunction の配列
	 */
	public OnlineSearchFunction[] getSearchFunctions() {
		// Order follows HashMap iteration, not the order in which functions were added.
		return (OnlineSearchFunction[])queryToFunctionMap.values().toArray(
			new OnlineSearchFunction[queryToFunctionMap.size()]);
	}

	/**************************************************************************
	 * SearchConditionTriggerの設定
	 *************************************************************************/
	/**
	 * SearchQueryFeatureの収集メソッドです。
	 * @param trigger 設定したいSearchConditionTrigger
	 * @throws MilneException 
	 */
	public void addSearchConditionTrigger(SearchConditionTrigger trigger)
		throws MilneException {
		/***** 特徴量ベクトルIDの更新 *****/
		Category category = trigger.getCategory();
		// The null check happens before any state changes, so a rejected trigger leaves the engine
		// unchanged.
		if (category == null) {
			String s = "The category of a SearchConditionTrigger instance is null.";
			logger.log(Level.SEVERE, "IUSC0508E", s);
			throw new IllegalArgumentException(s);
		}
		int categoryId = category.getCategoryId();
		SearchQueryFeature[] queryFeatures = trigger.getSearchQueryFeatures();
		for (int i = 0; i < queryFeatures.length; i++) {
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER, "IUSC0509I", queryFeatures[i].getXmlString());
			}
			// Each feature is tagged with its category and its position in the array. For example,
			// three features for category 7 are tagged (7,0), (7,1) and (7,2), and the count
			// stored below is 3.
			queryFeatures[i].addCategoryIdFeatureVectorIdPair(categoryId, i);
		}
		// A later trigger for the same category overwrites this count with its own length and
		// numbers its features from 0 again.
		categoryIdToFeatureVectorIdSizeMap.put(categoryId, queryFeatures.length);

		searchConditionTriggerList.add(trigger);
	}

	/**
	 * SearchConditionTriggerを取得します。
	 * @return 設定済みのSearchConditionTrigger
	 */
	public SearchConditionTrigger[] getSearchConditionTriggers() {
		return (SearchConditionTrigger[])searchConditionTriggerList.toArray(
			new SearchConditionTrigger[searchConditionTriggerList.size()]);
	}

	/**************************************************************************
	 * 検索メソッドの実装
	 *************************************************************************/
	/**
	 * 検索メソッドです。
	 * @param jCas CAS
	 * @return 検索結果
	 * @throws MilneException
	 */
	public OnlineSearchResult search(JCas jCas) throws MilneException {
		OnlineSearchResult result = new OnlineSearchResult();
		// The document is built once per call and shared by every condition evaluated below.
		Document document = getDocument(jCas);

		for (int i = 0; i < searchConditionTriggerList.size(); i++) {
			SearchConditionTrigger trigger = (SearchConditionTrigger)searchConditionTriggerList.get(i);
			Category category = trigger.getCategory();
			// A null category here aborts the whole search, and no partial result is returned.
			if (category == null) {
				String s = "The category of a SearchConditionTrigger instance is null.";
				logger.log(Level.SEVERE, "IUSC0510E", s);
				throw new IllegalArgumentException(s);
			}
			int categoryId = category.getCategoryId();
			SearchQueryFeature[] queryFeatures = trigger.getSearchQueryFeatures();

			for (int j = 0; j < queryFeatures.length; j++) {
				SearchCondition queryFeature = queryFeatures[j].getSearchCondition();
				if (queryFeature == null) {
					String s = "The searchCondition of a SearchQueryFeature instance is null.";
					logger.log(Level.SEVERE, "IUSC0511E", s);
					throw new IllegalArgumentException(s);
				}
				// Evaluation starts at the condition's root node. The interim result is recorded
				// for every feature, matched or not, keyed by category and feature.
				OnlineSearchInterimResult interimResult = searchInterim(queryFeature.getRootNode(), document);
				result.addInterimResult(categoryId, queryFeatures[j], interimResult);
			}
		}
		return result;
	}
	
	/**
	 * 途中結果を反映させる検索メソッド
	 * @param node 検索実行に用いるSearchConditionNode
	 * @param document 検索対象のDocument
	 * @return 途中結果
	 * @throws MilneException
	 */
	private OnlineSearchInterimResult searchInterim(SearchConditionNode node, Document document)
		throws MilneException {

		// AND and OR nodes are handled by the recursion in this class. Every other node type must
		// have a registered function.
		if (node instanceof AndSearchConditionNode) {
			return searchInterimAnd((AndSearchConditionNode)node, document);
		} 
		else if (node instanceof OrSearchConditionNode) {
			return searchInterimOr((OrSearchConditionNode)node, document);
		} 
		else {
			OnlineSearchFunction function =
				(OnlineSearchFunction)queryToFunctionMap.get(node.getClass());
			if (function == null) {
				throw new MilneException("Unexpected SearchConditionNode: " + node
					.getClass());
			}
			return function.search(node, document);
		}
	}

	/**
	 * 途中結果を反映させるAND検索メソッド
	 * @param node 検索実行に用いるSearchConditionNode
	 * @param document 検索対象のDocument
	 * @return 途中結果
	 * @throws MilneException
	 */
	private OnlineSearchInterimResult searchInterimAnd(
		AndSearchConditionNode node,
		Document document)
		throws MilneException {

		SearchConditionNode[] children = node.getChildren();
		// An empty AND is treated as malformed. A single child's result is returned directly, so
		// no wrapping level is added to the interim tree.
		if (children.length == 0) {
			throw new MilneException(
				"AndConditionNode must have at least one children.");
		}
		else if (children.length == 1) {
			return searchInterim(children[0], document);
		}
		else {
			List childrenInterimResultList = new ArrayList();
			for (int i = 0; i < children.length; i++) {
				OnlineSearchInterimResult childInterimResult = searchInterim(children[i], document);
				childrenInterimResultList.add(childInterimResult);
				/***** これ以上進める必要がなければ打ち切る *****/
				if (! childInterimResult.isMatched()) {
					// Only the children evaluated so far are kept. For children [match, no match,
					// x], the list holds two results and x is never evaluated.
					return new OnlineSearchInterimResult(false, childrenInterimResultList);
				}
			}
			// Reached only when every child matched. The list then holds one result per child, in
			// child order.
			return new OnlineSearchInterimResult(true, childrenInterimResultList);
		}
	}

	/**
	 * 途中結果を反映させるOR検索メソッド
	 * @param node 検索実行に用いるSearchConditionNode
	 * @param document 検索対象のDocument
	 * @return 途中結果
	 * @throws MilneException
	 */
	private OnlineSearchInterimResult searchInterimOr(
		OrSearchConditionNode node,
		Document document)
		throws MilneException {
		SearchConditionNode[] children = node.getChildren();
		// Same rule as AND: no children throws, and a single child is passed through unwrapped.
		if (children.length == 0) {
			throw new MilneException(
				"OrConditionNode must have at least one children.");
		}
		else if (children.length == 1) {
			return searchInterim(children[0], document);
		}
		else {
			List childrenInterimResultList = new ArrayList();
			boolean isMatched = false;
			for (int i = 0; i < children.length; i++) {
				OnlineSearchInterimResult childInterimResult = searchInterim(children[i], document);
				childrenInterimResultList.add(childInterimResult);
				/***** これ以上進める必要がなければ打ち切る *****/
				if (childInterimResult.isMatched() && isShortCircuitEvaluation) {
					// Stops early only when short-circuit evaluation is enabled. Otherwise every
					// child is evaluated so that each one's interim result is recorded.
					return new OnlineSearchInterimResult(true, childrenInterimResultList);
				}
				// Accumulates with OR. Without short-circuiting, children [false, true, false]
				// give true with all three child results in the list.
				isMatched |= childInterimResult.isMatched(); 
			}
			return new OnlineSearchInterimResult(isMatched, childrenInterimResultList);
		}
	}

	/**
	 * CASからDocumentを作成する.
	 * @param jCas CAS
	 * @return 変換された Document
	 * @throws MilneException
	 */
	public Document getDocument(JCas jCas) throws MilneException {
		Document doc = new DocumentImpl();
		FSIndex index = 
			jCas.getJFSIndexRepository().getAnnotationIndex(TAKMIMetaData.type);
		FSIterator iter = index.iterator();
		// Only the first TAKMIMetaData annotation is read. With none, the id, title and input text
		// are left unset, but the features are still filled.
		if (iter.hasNext()) {
			TAKMIMetaData annotation = (TAKMIMetaData)iter.next();
			doc.setDocumentID(annotation.getId());
			doc.setTitle(annotation.getTitle());
			doc.setInput(jCas.getDocumentText());
		}

		// Elements are added in a fixed order: standard, keyword, then integer. The integer
		// elements are derived from the first two arrays, so both must be fetched before that
		// step.
		SearchableFeature feature = new SearchableFeature(categoryTree);

		//standardFeature
		KeywordFeatureElement[] standardFeatureElements = 
			converter.getStandardFeatureElement(jCas);
		for (int i = 0; i < standardFeatureElements.length; i++) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "IUSC0512I",
							new Object[] {
								standardFeatureElements[i].getCategory(),
								standardFeatureElements[i].getValue()
							});
			}
			feature.addElement(standardFeatureElements[i]);
		}

		// keywordFeature
		KeywordFeatureElement[] keywordFeatureElements = 
			converter.getKeywordFeatureElement(jCas);
		// Keyword elements are added without the FINEST logging that the standard elements get.
		for (int i = 0; i < keywordFeatureElements.length; i++) {
			feature.addElement(keywordFeatureElements[i]);
		}

		// integerFeature
		IntegerFeatureElement[] integerFeatureElements = 
			converter.getIntegerFeatureElements(standardFeatureElements,
				keywordFeatureElements);
		for (int i = 0; i < integerFeatureElements.length; i++) {
			feature.addElement(integerFeatureElements[i]);
		}
		doc.setFeature(feature);
		return doc;
	}

	public IntIntHashTable getCategoryIdToFeatureVectorIdSizeMap() {
		return categoryIdToFeatureVectorIdSizeMap;
	}

	public boolean isApplicableCategory(int categoryId) {
		// Returns true only when the stored feature count is not 0. A trigger with an empty
		// feature array stores 0, so it does not make its category applicable.
		return (categoryIdToFeatureVectorIdSizeMap.get(categoryId) != 0);
	}

	public int[] getApplicableCategoryIds() {
		// The keys are the category ids written by addSearchConditionTrigger.
		return categoryIdToFeatureVectorIdSizeMap.keys();
	}

	public AnnotatedFeatureInfo getAnnotatedFeatureInfo() {
		// Starts from an empty info object and fills it from every registered trigger.
		return getAnnotatedFeatureInfo(new AnnotatedFeatureInfo());
	}

	/**
	 * Adds each feature of each trigger, in registration order, together with its negative flag.
	 * The caller's object is filled and returned, so the call can be chained.
	 */
	public AnnotatedFeatureInfo getAnnotatedFeatureInfo(AnnotatedFeatureInfo info) {
		for (int i = 0; i < searchConditionTriggerList.size(); i++) {
			SearchConditionTrigger trigger = (SearchConditionTrigger)searchConditionTriggerList.get(i);
			SearchQueryFeature[] queryFeatures = trigger.getSearchQueryFeatures();
			for (int j = 0; j < queryFeatures.length; j++) {
				info.addFeatureAnnotation(queryFeatures[j], queryFeatures[j].isNegative());
			}
		}
		return info;
	}

	public boolean isShortCircuitEvaluation() {
		return isShortCircuitEvaluation;
	}

	public void setShortCircuitEvaluation(boolean b) {
		// Affects only OR nodes, and takes effect from the next call to search.
		isShortCircuitEvaluation = b;
	}
	
}
