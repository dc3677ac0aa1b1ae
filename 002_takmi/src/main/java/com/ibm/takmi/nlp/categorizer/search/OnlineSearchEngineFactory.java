/*
 * Builds an OnlineSearchEngine from a database configuration, a category tree and an array of
 * search condition triggers. It first clears the category-id/feature-vector-id pairs on the query
 * features of every trigger. It then registers each trigger with the engine and tags each of the
 * trigger's features with the trigger's category id and the feature's position. Finally it maps
 * each configured search function class to an online class through a fixed table, creates an
 * instance by reflection, initializes it and adds it to the engine.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.impl.std.search.StandardKeywordStringSearchFunction;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * 検索条件トリガからオンライン検索エンジンを組み立てます。
 * </p>
 */
public class OnlineSearchEngineFactory {
	private static final Logger logger = Logger.getLogger(OnlineSearchEngineFactory.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/**
	 * Each row pairs a configured search function implementation class (column 0) with the online
	 * class that takes its place (column 1). Several configured classes share one online class;
	 * for example, the Standard and Rdb category functions both yield
	 * OnlineCategorySearchFunction.
	 */
	private static final Class[][] SEARCH_FUNCTION_MAP_TABLE = {
		{com.ibm.takmi.impl.std.search.StandardCategorySearchFunction.class,   com.ibm.takmi.nlp.categorizer.search.OnlineCategorySearchFunction.class},
		{com.ibm.takmi.impl.std.search.StandardIntervalSearchFunction.class,   com.ibm.takmi.nlp.categorizer.search.OnlineIntervalSearchFunction.class},
		{com.ibm.takmi.impl.std.search.StandardKeywordSearchFunction.class,    com.ibm.takmi.nlp.categorizer.search.OnlineKeywordSearchFunction.class},
		{com.ibm.takmi.impl.std.search.StandardNumberSearchFunction.class,     com.ibm.takmi.nlp.categorizer.search.OnlineNumberSearchFunction.class},
		{com.ibm.takmi.impl.std.search.StandardStringSearchFunction.class,     com.ibm.takmi.nlp.categorizer.search.OnlineStringSearchFunction.class},
		{com.ibm.takmi.impl.std.search.StandardInvalidSearchFunction.class,    com.ibm.takmi.nlp.categorizer.search.OnlineInvalidSearchFunction.class},
		{com.ibm.takmi.impl.rdb.search.RdbCategorySearchFunction.class,        com.ibm.takmi.nlp.categorizer.search.OnlineCategorySearchFunction.class},
		{com.ibm.takmi.impl.rdb.search.RdbIntervalSearchFunction.class,        com.ibm.takmi.nlp.categorizer.search.OnlineIntervalSearchFunction.class},
		{com.ibm.takmi.impl.rdb.search.RdbKeywordSearchFunction.class,         com.ibm.takmi.nlp.categorizer.search.OnlineKeywordSearchFunction.class},
		{com.ibm.takmi.impl.rdb.search.RdbNumberSearchFunction.class,          com.ibm.takmi.nlp.categorizer.search.OnlineNumberSearchFunction.class},
		{com.ibm.takmi.impl.rdb.search.RdbInvalidSearchFunction.class,         com.ibm.takmi.nlp.categorizer.search.OnlineInvalidSearchFunction.class},
	};

	/**
	 * The static block below fills this map from the table, keyed by configured class. If a
	 * configured class appeared in two rows, the later row would win.
	 */
	private static final Map SEARCH_FUNCTION_MAP = new HashMap();

	static {
		for (int i = 0; i < SEARCH_FUNCTION_MAP_TABLE.length; ++i) {
			SEARCH_FUNCTION_MAP.put(SEARCH_FUNCTION_MAP_TABLE[i][0], SEARCH_FUNCTION_MAP_TABLE[i][1]);
		} // for.
	}

	/**
	 * <p>
	 * オンライン検索エンジンを組み立てます。
	 * </p>
	 * 
	 * @param dbConfig
	 *            データベース構成定義
	 * @param categoryTree
	 *            カテゴリ木
	 * @param triggers
	 *            トリガ
	 * @return オンライン検索エンジン
	 */
	public static OnlineSearchEngine create(DatabaseConfiguration dbConfig, CategoryTree categoryTree, SearchConditionTrigger[] triggers)
			throws MilneException {
		// A null trigger array gives a null engine rather than an empty one, and nothing is
		// logged, so callers must handle null.
		if (triggers == null) {
			return null;
		} // if.

		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, "IUSC0523I");
		} // if.

		OnlineSearchEngine ret = new OnlineSearchEngine(dbConfig, categoryTree);
		// This has to run before the add loop, because add appends pairs. Without the clear, a
		// feature object reused across builds would keep the pairs from the earlier build.
		initializeSearchQueryFeatures(triggers);
		for (int i = 0; i < triggers.length; ++i) {
			add(ret, triggers[i]);
		} // for.

		addOnlineSearchFunction(ret, dbConfig, categoryTree);

		if (logger.isLoggable(Level.CONFIG)) {
			logger.log(Level.CONFIG, "IUSC0524I");
		} // if.

		return ret;
	}

	@SuppressWarnings("unchecked")
	private static void addOnlineSearchFunction(OnlineSearchEngine engine, DatabaseConfiguration dbConfig, CategoryTree categoryTree)
			throws MilneException {
		// Only the map's values, the implementation classes, are used. A class listed under
		// several keys is instantiated and added once for each listing.
		Collection searchFunctionImplClassCollection = dbConfig.getSearchFunctionImplMap().values();
		for (Iterator it = searchFunctionImplClassCollection.iterator(); it.hasNext(); ) {
			Class cls = (Class) it.next();

			// Classes with no online counterpart are skipped. StandardKeywordStringSearchFunction
			// is skipped silently and any other class with a warning, so a configuration of only
			// unmapped classes gives an engine with no search functions.
			if (!SEARCH_FUNCTION_MAP.containsKey(cls)) {
				// StandardKeywordStringSearchFunction は警告なしで除く
				if (StandardKeywordStringSearchFunction.class.equals(cls)) {
					continue;
				} // if.
				logger.log(Level.WARNING, "IUSC0525W", cls.getName());
				continue;
			} // if.

			Class onlineSearchFunctionImplClass = (Class) SEARCH_FUNCTION_MAP.get(cls);
			try {
				// This needs an accessible no-argument constructor. A reflection failure becomes a
				// MilneException that ends the whole build, and the engine built so far is never
				// returned.
				OnlineSearchFunction searchFunction = (OnlineSearchFunction) onlineSearchFunctionImplClass.newInstance();

				searchFunction.init(dbConfig, categoryTree);
				engine.addSearchFunction(searchFunction);

				logger.log(Level.INFO, "IUSC0526I", onlineSearchFunctionImplClass.getName());

				if (logger.isLoggable(Level.CONFIG)) {
					logger.log(Level.CONFIG, "IUSC0527I", onlineSearchFunctionImplClass.getName());
				} // if.
			} catch (InstantiationException e) {
				String message = "Configuration error: failed to instantiate the online search function, " + onlineSearchFunctionImplClass.getName();
				logger.log(Level.SEVERE, "IUSC0528E " + message, e);
				throw new MilneException(message, e);
			} catch (IllegalAccessException e) {
				String message = "Configuration error: failed to access the online search function, " + onlineSearchFunctionImplClass.getName();
				logger.log(Level.SEVERE, "IUSC0529E " + message, e);
				throw new MilneException(message, e);
			} // try-catch.
		} // for.
	}

	private static void initializeSearchQueryFeatures(SearchConditionTrigger[] triggers) {
		for (int i = 0; i < triggers.length; ++i) {
			SearchQueryFeature[] queryFeatures = triggers[i].getSearchQueryFeatures();
			for (int j = 0; j < queryFeatures.length; ++j) {
				queryFeatures[j].clearCategoryIdFeatureVectorIdPairList();
			} // for.
		} // for.
	}

	/**
	 * A trigger whose category is null is rejected with IllegalArgumentException, not
	 * MilneException, before it is registered. The build stops, and triggers already added stay on
	 * an engine that is never returned.
	 */
	private static void add(OnlineSearchEngine receiver, SearchConditionTrigger trigger) throws MilneException {
		Category trgtCat = trigger.getCategory();
		if (trgtCat == null) {
			String message = "The category of a SearchConditionTrigger instance is null.";
			logger.log(Level.SEVERE, "IUSC0530E", message);
			throw new IllegalArgumentException(message);
		} // if.

		receiver.addSearchConditionTrigger(trigger);

		// The pair index is the feature's position within this trigger. A trigger for category 7
		// with three features adds (7,0), (7,1) and (7,2).
		int categoryId = trgtCat.getCategoryId();
		SearchQueryFeature[] searchQueryFeatures = trigger.getSearchQueryFeatures();
		for (int i = 0; i < searchQueryFeatures.length; ++i) {
			searchQueryFeatures[i].addCategoryIdFeatureVectorIdPair(categoryId, i);
		} // for.
	}

}
