package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;

/**
 * FileIndexerComponent is an interface of a class to construct indexer to write
 * out indexes to file.
 * 
 */

public interface FileIndexerComponent {
	/**
	 * Initializes this FileIndexerComponent.
	 * 
	 * @param dbConfig
	 *            is the database configuration.
	 * @param fileIndexer
	 *            is the FileIndexer which owns this component.
	 * @param categoryTree
	 *            is the CategoryTree given to the FileIndexer.
	 * @param dataEntry
	 *            is the DataEntry given to the FileIndexer.
	 * @param groupId
	 *            is a gid for the documents to index.
	 * @throws InternalMilneException
	 */
	public void init(DatabaseConfiguration dbConfig, FileIndexer fileIndexer, CategoryTree categoryTree, DataEntry dataEntry, int groupId) throws InternalMilneException;

	/**
	 * Returns indexers which is required in addition to the indexer itself.
	 * 
	 * @return an array of indexer classes which this indexer component
	 *         requires.
	 */
	public Class[] requiredIndexers();

	/**
	 * Returns the document id returned from the inner document object.
	 * 
	 * @param doc
	 *            is a document to register or update into indexing.
	 * @return the document id which this document is added to or updated in the
	 *         database table.
	 * @throws InternalMilneException
	 */
	public int processDocument(DocumentWrapperForIndexers doc) throws InternalMilneException;

	/**
	 * Serializes the current status.
	 * 
	 * @throws InternalMilneException
	 */
	public void serialize() throws InternalMilneException;

	/**
	 * Runs the post-processing of this component.
	 * 
	 * @throws InternalMilneException
	 */
	public void postProcess() throws InternalMilneException;

	/**
	 * Closes this component.
	 * 
	 * @throws InternalMilneException
	 */
	public void close() throws InternalMilneException;
}
