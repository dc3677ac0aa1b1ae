/*
 * Builds a chain of indexer components from the class names in the database configuration and
 * drives them together. The constructor loads and checks every class first, then calls init on
 * each in configuration order. Insert, delete and close fan out to every component in that same
 * order. Document lookups go only to the id-to-document writer, if one was configured.
 */
package com.ibm.takmi.impl.rdb.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.rdb.idx.idtodoc.RdbIdToDocIndexWriter;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class RdbIndexer {
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.takmi.impl.rdb.resource.Messages";

    private static final java.util.logging.Logger logger = java.util.logging.Logger
            .getLogger(com.ibm.takmi.impl.rdb.idx.RdbIndexer.class.getName(),
                    RESOURCE_BUNDLE_NAME);

    /**
     * Kept in configuration order, which is also the order in which every fan-out call reaches the
     * components.
     */
    private RdbIndexerComponent[] indexerComponents;

    /**
     * Stays null when no configured component is an RdbIdToDocIndexWriter.
     */
    private RdbIdToDocIndexWriter idToDocIndexWriter;

    public RdbIndexer(DatabaseConfiguration dbConf, CategoryTree categoryTree)
            throws InternalMilneException {
        String entries[] = dbConf.getRdbIndexerEntries();

        // A configuration with no indexer entries fails at once, and the message names the
        // absolute path of the configuration file.
        if (entries == null) {
            String message = MessageFormat.format(logger.getResourceBundle()
                    .getString("INDEXER_ENTRY_NOT_FOUND"),
                    new Object[] { new File(dbConf.getFilePath())
                            .getAbsolutePath() });
            throw new InternalMilneException(message);
        }

        indexerComponents = new RdbIndexerComponent[entries.length];

        // Holds the classes already accepted, so a dependency can only be met by an entry listed
        // earlier.
        Set requiredDecomposers = new HashSet();

        for (int i = 0; i < entries.length; i++) {
            try {
                // Each entry is loaded by name and created through its public no-argument
                // constructor, and reflection failures are turned into InternalMilneException
                // messages.
                Class clazz = Class.forName(entries[i]);
                indexerComponents[i] = (RdbIndexerComponent) clazz
                        .newInstance();

                Class requiredIndexers[] = indexerComponents[i]
                        .requiredIndexers();

                // With entries [A, B] where B requires A, both pass; with [B, A], B fails because
                // A has not been added yet.
                for (int j = 0; j < requiredIndexers.length; j++) {
                    if (!requiredDecomposers.contains(requiredIndexers[j])) {
                        String message = MessageFormat.format(logger
                                .getResourceBundle().getString(
                                        "REQUIRED_INDEXER_NOT_FOUND"),
                                new Object[] { clazz.getName(),
                                        requiredIndexers[j].getName() });
                        throw new InternalMilneException(message);
                    }
                }
                // A class is recorded only after all of its requirements have been checked.
                requiredDecomposers.add(clazz);
            } catch (ClassNotFoundException e) {
                String message = MessageFormat.format(logger
                        .getResourceBundle().getString("INDEXER_CLASS_NOT_FOUND"),
                        new Object[] { entries[i],
                                new File(dbConf.getFilePath()).getAbsolutePath() });
                throw new InternalMilneException(message, e);
            } catch (InstantiationException e) {
                String message = MessageFormat.format(logger
                        .getResourceBundle().getString("INDEXER_INSTANTIATION"),
                        new Object[] { entries[i],
                                new File(dbConf.getFilePath()).getAbsolutePath() });
                throw new InternalMilneException(message, e);
            } catch (IllegalAccessException e) {
                String message = MessageFormat.format(logger
                        .getResourceBundle().getString(
                                "INDEXER_ILLEGAL_ACCESS"),
                        new Object[] { entries[i],
                                new File(dbConf.getFilePath()).getAbsolutePath() });
                throw new InternalMilneException(message, e);
            }
        }

        // Init runs only once every entry has loaded and passed its checks, so a bad entry fails
        // before any component is initialised.
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].init(dbConf, categoryTree);

            // If several components are id-to-document writers, the last one listed wins.
            if (indexerComponents[i] instanceof RdbIdToDocIndexWriter) {
                idToDocIndexWriter = (RdbIdToDocIndexWriter) indexerComponents[i];
            }
        }
    }

    public void insertDocument(Connection conn, Document doc)
            throws InternalMilneException {
        // If component i throws, the components before it have already inserted the document, and
        // the later ones never see it.
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].insertDocument(conn, doc);
        }
    }

    public void insertDocuments(Connection conn, Document[] docs)
            throws InternalMilneException {
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].insertDocuments(conn, docs);
        }
    }

    public Document getDocument(Connection conn, int id)
            throws InternalMilneException {
        // Returns null instead of throwing when no id-to-document writer is configured.
        if (idToDocIndexWriter != null) {
            return idToDocIndexWriter.getDocument(conn, id);
        } else {
            return null;
        }
    }

    public Document[] getDocuments(Connection conn, String key)
            throws InternalMilneException {
        // The same null rule applies as in getDocument.
        if (idToDocIndexWriter != null) {
            return idToDocIndexWriter.getDocuments(conn, key);
        } else {
            return null;
        }
    }

    public void deleteDocument(Connection conn, Document doc)
            throws InternalMilneException {
        // Deletes run in the same order as inserts, and a failure part-way leaves the earlier
        // components already changed.
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].deleteDocument(conn, doc);
        }
    }

    public void deleteDocuments(Connection conn, Document[] docs)
            throws InternalMilneException {
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].deleteDocuments(conn, docs);
        }
    }

    public void close() throws InternalMilneException {
        // An exception from one component ends the loop, so the components after it are not
        // closed.
        for (int i = 0; i < indexerComponents.length; i++) {
            indexerComponents[i].close();
        }
    }
}
