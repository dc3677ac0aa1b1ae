package com.ibm.takmi.ie;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import com.ibm.takmi.impl.std.SampleDb;

import java.io.File;

/** Test helper: a copy of the sample home and the category tree of its Japanese database. */
public class DocatSample {

    /** Copies sample/home into the folder and returns the copy's dbja directory. */
    public static File copyHome(File folder) throws Exception {
        return new File(SampleDb.copy(folder).getParentFile(), "dbja");
    }

    /**
     * Reads the configuration files under db into a configuration for the database named dbja, so
     * db should be a directory returned by copyHome.
     */
    public static DatabaseConfiguration config(File db) throws Exception {
        DatabaseConfiguration config = new DatabaseConfiguration(db, "dbja");
        new DatabaseConfigurationReader(db).read(config);
        return config;
    }

    /**
     * The configuration is read again on each call, and the tree is built by its NLPResource
     * factory.
     */
    public static CategoryTree tree(File db) throws Exception {
        DatabaseConfiguration config = config(db);
        return ((NLPResourceFactory) config.getFactory("NLPResource")).newCategoryTree(config);
    }
}
