package com.ibm.takmi.ie;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Test helper: a copy of the sample home and the category tree of its Japanese database. */
public class DocatSample {

    /** Copies sample/home into the folder and returns the copy's dbja directory. */
    public static File copyHome(File folder) throws Exception {
        Path from = new File("sample/home").toPath();
        Path to = new File(folder, "home").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.resolve("dbja").toFile();
    }

    public static DatabaseConfiguration config(File db) throws Exception {
        DatabaseConfiguration config = new DatabaseConfiguration(db, "dbja");
        new DatabaseConfigurationReader(db).read(config);
        return config;
    }

    public static CategoryTree tree(File db) throws Exception {
        DatabaseConfiguration config = config(db);
        return ((NLPResourceFactory) config.getFactory("NLPResource")).newCategoryTree(config);
    }
}
