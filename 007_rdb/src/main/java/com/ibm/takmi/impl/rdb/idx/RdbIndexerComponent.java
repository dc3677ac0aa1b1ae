/*
 * Defines the contract for each indexer that RdbIndexer creates from configuration: a public
 * no-argument constructor, one init call before any insert or delete, a list of classes that must
 * appear earlier in the configuration, and a final close.
 */
package com.ibm.takmi.impl.rdb.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;

import java.sql.Connection;

public interface RdbIndexerComponent {
    public abstract void init(DatabaseConfiguration dbConf, CategoryTree categoryTree)
            throws InternalMilneException;

    /**
     * Each class listed here must appear before the implementing class in the configured entries,
     * or RdbIndexer refuses to start.
     */
    public abstract Class[] requiredIndexers();

    public abstract void insertDocument(Connection conn, Document doc)
            throws InternalMilneException;

    public abstract void insertDocuments(Connection conn, Document[] columns)
            throws InternalMilneException;

    public abstract void deleteDocument(Connection conn, Document doc)
            throws InternalMilneException;

    public abstract void deleteDocuments(Connection conn, Document[] doc)
            throws InternalMilneException;

    public abstract void close() throws InternalMilneException;
}
