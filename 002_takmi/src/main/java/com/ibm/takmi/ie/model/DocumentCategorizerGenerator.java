package com.ibm.takmi.ie.model;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.GlobalConfigurationReader;
import com.ibm.takmi.idx.Database;
import com.ibm.takmi.ie.categorizer.ModelBuilder;
import com.ibm.takmi.ie.config.DatabaseConfigurationDoCat;
import com.ibm.takmi.ie.config.DatabaseConfigurationDoCatReader;
import com.ibm.takmi.ie.config.GlobalConfigurationDoCat;
import com.ibm.takmi.ie.config.GlobalConfigurationDoCatReader;
import com.ibm.takmi.ie.model.io.SearchConditionTriggerManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngine;

/**
 * generate helper of document categorizer
 */
public class DocumentCategorizerGenerator {

	/**
	 * database
	 */
	private Database database;

	/**
	 * database category configuration
	 */
	private DatabaseConfigurationDoCat dbConfigDoCat = null;

	/**
	 * global category configuration
	 */
	private GlobalConfigurationDoCat glConfigDoCat = null;

	/**
	 * CategoryTree
	 */
	private CategoryTree categoryTree;

	/** 素性ファイルの拡張子 */
	static final String FEATURE_XML_SUFFIX = ".feature.xml";

	/** 素性ファイル（search condition trigger）の拡張子 */
	static final String SCFEATURE_XML_SUFFIX = ".scfeature.xml";

	/**
	 * constractor
	 */
	public DocumentCategorizerGenerator(Database db) throws InternalMilneException {
		database = db;
		// Reads the global and database configuration first; createModelBuilder and
		// getCategorizationDirectory depend on it.
		initConfiguration(db, GlobalConfigurationReader.getTakmiHomeDirectory());
		//get categorytree list
		categoryTree = db.getCategoryTree();
	}

	public ModelBuilder createModelBuilder(AnalysisEngine ae) {
		ModelBuilder mb = new ModelBuilder(ae, categoryTree);
		mb.setGlConfigDoCat(glConfigDoCat);
		mb.setDbConfigDoCat(dbConfigDoCat);
		mb.setDbConfig(database.getDbConfig());
		return mb;
	}

	/**
	 * get SearchConditionTriggerManager
	 */
	public SearchConditionTriggerManager getSearchConditionTriggerManager() {
		// The manager is shared per database name, so this call overwrites its directory and tree
		// for every holder.
		SearchConditionTriggerManager scm = SearchConditionTriggerManager.getInstance(database.getDbConfig().getName());
		scm.setCategorizationDirectory(getCategorizationDirectory());
		scm.setCategoryTree(categoryTree);
		return scm;
	}

	/**
	 * get CategoryTree list
	 */
	public CategoryTree getCategoryTree() {
		return categoryTree;
	}

	public void write(ModelBuilder mb, List svdv, int[] sps) throws InternalMilneException, IOException {

		//write out document
		mb.write(this.getCategorizationDirectory(), svdv, sps);

	}

	/**
	 * get CategoryIds from files in Categorization directory
	 * @return int[]
	 */
	public int[] getCategoryIdsForDocat() {
		// listFiles returns null if the directory cannot be read, which makes the loop below
		// throw.
		File[] files = this.getCategorizationDirectory().listFiles(new FilenameFilter() {
			public boolean accept(File d, String s) {
				return s.endsWith(FEATURE_XML_SUFFIX) || s.endsWith(SCFEATURE_XML_SUFFIX);
			}
		});

		List catids = new ArrayList();

		for (int i = 0; i < files.length; i++) {
			// extract the category id from the file name
			String path = files[i].getAbsolutePath();
			//get file name (category id .feature.xml)
			String catid = path.substring(path.lastIndexOf(File.separator) + 1);
			//get point index in category id path
			int pi = catid.indexOf(FEATURE_XML_SUFFIX);
			//if failed to get extension, try to get search condition trigger extension
			if (pi == -1) {
				// The name ends with one of the two suffixes, so indexOf never returns -1 here; a
				// ".scfeature.xml" name is found by this second search.
				pi = catid.indexOf(SCFEATURE_XML_SUFFIX);
			}
			// "12.feature.xml" gives "12"; a non-numeric prefix is skipped by the catch below.
			String sbcatid = catid.substring(0, pi);
			try {
				int catids_i = Integer.parseInt(sbcatid);
				Integer catId = new Integer(catids_i);
				// An id with both kinds of file is listed only once.
				if (!catids.contains(catId)) {
					catids.add(catId);
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		//convert list to int array
		int[] s = new int[catids.size()];
		for (int i = 0; i < catids.size(); i++) {
			s[i] = ((Integer) catids.get(i)).intValue();
		}
		return s;
	}

	public File getCategorizationDirectory() {
		File workingDir = dbConfigDoCat.getWorkingDirectory();

		// default
		if (workingDir == null) {
			File dbDir = database.getDbConfig().getDirectory();
			workingDir = new File(dbDir, "ie");
			if (!workingDir.exists()) {
				workingDir.mkdirs();
			}
		}

		File categorizationDir = new File(workingDir, "categorization");

		// The result of mkdirs is not checked, so the returned directory may not exist.
		if (!categorizationDir.exists()) {
			categorizationDir.mkdirs();
		}

		return categorizationDir;
	}

	/**
	 * initialize configuration parameters
	 */
	private void initConfiguration(Database db, File takmiHome) throws InternalMilneException {
		// global.xml config
		glConfigDoCat = new GlobalConfigurationDoCat(takmiHome);
		new GlobalConfigurationDoCatReader().read(glConfigDoCat);

		// databases.xml config
		dbConfigDoCat = new DatabaseConfigurationDoCat(db.getDbConfig().getDirectory());
		// databases.xml is read from the database's own directory.
		new DatabaseConfigurationDoCatReader().read(dbConfigDoCat);
	}

	/**
	 * @return Returns the dbConfig.
	 */
	public DatabaseConfigurationDoCat getDbConfigDoCat() {
		return dbConfigDoCat;
	}

	/**
	 * @return Returns the glConfig.
	 */
	public GlobalConfigurationDoCat getGlConfigDoCat() {
		return glConfigDoCat;
	}

	/**
	 * @param ctInstance
	 */
	public void setCategoryTree(CategoryTree ctInstance) {
		categoryTree = ctInstance;
	}

}
