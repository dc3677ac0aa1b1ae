/*
 * Rebuilds the online search engine for one database from the search condition triggers stored in
 * a categorization directory. The constructor fixes the category tree, configuration and database
 * name. Each call to read points the database's trigger manager at the given directory and tree,
 * loads every trigger, logs statistics and hands the triggers to OnlineSearchEngineFactory.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.ie.model.io.SearchConditionTriggerManager;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * オンライン検索エンジンの再構築を行うリーダです。
 * </p>
 */
public class OnlineSearchEngineReader {
	private static final Logger logger = Logger.getLogger(OnlineSearchEngineReader.class.getName(), "com.ibm.takmi.docat.resource.Messages");

	/** カテゴリ木 */
	private final CategoryTree categoryTree;
	/** データベース構成定義 */
	private final DatabaseConfiguration dbConfig;
	/**
	 * This selects which SearchConditionTriggerManager instance read obtains.
	 */
	private final String databaseName;

	/**
	 * <p>
	 * オンライン検索エンジンの再構築を行うリーダのコンストラクタです。
	 * </p>
	 * 
	 * @param categoryTree
	 *            カテゴリ木
	 * @param dbConfig
	 *            データベース構成定義
	 * @param databaseName
	 *            データベース名
	 */
	public OnlineSearchEngineReader(CategoryTree categoryTree, DatabaseConfiguration dbConfig, String databaseName) {
		this.categoryTree = categoryTree;
		this.dbConfig = dbConfig;
		this.databaseName = databaseName;
	}

	/**
	 * <p>
	 * オンライン検索エンジンの再構築を行います。
	 * </p>
	 * 
	 * @param categorizationDirectory
	 *            カテゴライズ定義の入ったディレクトリ
	 * @return オンライン検索エンジン
	 */
	public OnlineSearchEngine read(File categorizationDirectory) throws MilneException {
		// The directory and tree are set on the manager for this database name before triggers are
		// fetched, so the fetch uses this reader's settings.
		SearchConditionTriggerManager triggerManager = SearchConditionTriggerManager.getInstance(databaseName);
		triggerManager.setCategorizationDirectory(categorizationDirectory);
		triggerManager.setCategoryTree(categoryTree);

		SearchConditionTrigger[] searchConditionTriggers = triggerManager.getAllSearchConditionTriggers();
		// With no triggers there is no engine; callers receive null, as they do from the factory
		// for a null array.
		if (searchConditionTriggers == null) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "IUSC0541I");
			} // if.

			return null;
		} // if.

		// The counts are computed only when INFO is loggable. The number of triggers and the total
		// query size go to INFO, and each trigger's category id and size go to CONFIG. For
		// example, two triggers of sizes 3 and 5 log a total of 8.
		if (logger.isLoggable(Level.INFO)) {
			logger.log(Level.INFO, "IUSC0542I", new Integer(searchConditionTriggers.length));

			int totalSearchQuerySize = 0;
			for (int i = 0; i < searchConditionTriggers.length; ++i) {
				int searchQuerySize = searchConditionTriggers[i].getSearchQuerySize();
				if (logger.isLoggable(Level.CONFIG)) {
					logger.log(Level.CONFIG, "IUSC0543I", new Object[] {
						new Integer(searchConditionTriggers[i].getCategory().getCategoryId()),
						new Integer(searchQuerySize)
					});
				} // if.

				totalSearchQuerySize += searchQuerySize;
			} // for.

			logger.log(Level.INFO, "IUSC0544I", new Integer(totalSearchQuerySize));
		} // if.

		// The triggers are non-null here, so the factory does not take its null-return path.
		OnlineSearchEngine engine = OnlineSearchEngineFactory.create(dbConfig, categoryTree, searchConditionTriggers);
		return engine;
	}

}
