/*
 * Builds the standard engine objects for a database configuration: the category tree, the index
 * reader, the search engine and the mining engine. The category tree is read from a copy of
 * category_tree.xml kept in the index directory, and that copy is made from the configuration
 * directory the first time. The later factory methods take the tree and the reader as arguments,
 * so a caller creates the tree first, then the reader, then the search engine, and passes all of
 * them to the mining engine.
 */
package com.ibm.takmi.impl.std.idx.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.idx.config.IndexerFactory;
import com.ibm.takmi.impl.common.idx.IndexReaderImpl;
import com.ibm.takmi.impl.std.category.StandardCategoryTreeReader;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.mining.StandardMiningEngineImpl;
import com.ibm.takmi.impl.std.search.StandardSearchEngine;
import com.ibm.takmi.mining.MiningEngine;
import com.ibm.takmi.search.SearchEngine;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandardIndexerFactoryImpl extends IndexerFactory {

	private static final Logger logger
		= Logger.getLogger(StandardIndexerFactoryImpl.class.getName());
	
	/* (non-Javadoc)
	 * @see com.ibm.takmi.idx.config.IndexerFactory#newCategoryTree(com.ibm.takmi.config.DatabaseConfiguration)
	 */
	public CategoryTree newCategoryTree(DatabaseConfiguration config) throws InternalMilneException {
		// The tree is always read from the index directory. A copy that already exists there is
		// reused as is, so later changes to the file in the configuration directory are not picked
		// up.
		File indexDir = FileIndexer.getIndexDirectory(config);
		File ctFile = new File(indexDir, "category_tree.xml");
		if(! ctFile.exists()) {
			try {
				FileUtil.copy(
					new File(config.getDirectory(), "category/category_tree.xml"),
					ctFile);
			}catch(IOException e) {
				// A failed copy ends the call here, so the success message below is logged only
				// after a copy completes.
				throw new InternalMilneException(
					"Failed to copy the category_tree.xml", e);
			}
			logger.log(Level.INFO,
				new StringBuffer().append("IUSS0298I category_tree.xml is copied to ").append(ctFile.getAbsolutePath()).append(".").toString());
		}
		
		// Points the reader at the copy in the index directory, not at the source file under
		// category/.
		StandardCategoryTreeReader reader = new StandardCategoryTreeReader(ctFile.getAbsolutePath());
		return reader.read();
	}


	/* (non-Javadoc)
	 * @see com.ibm.takmi.idx.config.IndexerFactory#newIndexReader(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree)
	 */
	public IndexReader newIndexReader(DatabaseConfiguration config, CategoryTree categoryTree)
			throws InternalMilneException {
		// The category tree argument is not passed on; the reader is built from the configuration
		// alone.
		return new IndexReaderImpl(config);
	}


	/* (non-Javadoc)
	 * @see com.ibm.takmi.idx.config.IndexerFactory#newSearchEngine(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree, com.ibm.takmi.idx.IndexReader)
	 */
	public SearchEngine newSearchEngine(
			DatabaseConfiguration config,
			CategoryTree categoryTree,
			IndexReader indexReader)
		throws InternalMilneException {
			
		// The search engine gets the same tree and reader that the caller built with the methods
		// above.
		return new StandardSearchEngine(config, categoryTree, indexReader);
	}


	/* (non-Javadoc)
	 * @see com.ibm.takmi.idx.config.IndexerFactory#newMiningEngine(com.ibm.takmi.config.DatabaseConfiguration, com.ibm.takmi.category.CategoryTree, com.ibm.takmi.idx.IndexReader, com.ibm.takmi.search.SearchEngine)
	 */
	public MiningEngine newMiningEngine(
			DatabaseConfiguration config,
			CategoryTree categoryTree,
			IndexReader indexReader,
			SearchEngine searchEngine)
		throws InternalMilneException {

		// The mining engine also gets the search engine, so that must be created before this call.
		return new StandardMiningEngineImpl(config, categoryTree, indexReader, searchEngine);
	}

}
