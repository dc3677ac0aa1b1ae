package com.ibm.takmi.examples;

import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.extractor.pattern.generation.PatternSource;
import com.ibm.takmi.impl.atami.extractor.pattern.generation.PatternGeneratorImpl;
import com.ibm.takmi.nlprsc.config.NLPResourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Generates extraction patterns for a database through its NLP resource factory:
 * <pre>
 * PatternGenerationExample &lt;database directory&gt; &lt;pattern resource directory&gt; [source name]
 * </pre>
 * Without a source name every source of the resource directory is used. Prints the generated
 * pattern files (&lt;database directory&gt;/pattern/&lt;source name&gt;.pat) and the returned
 * category tree, then writes that tree to the database's category/category_tree.xml.
 */
public class PatternGenerationExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PatternGenerationExample database_directory pattern_resource_directory [source_name]");
            // A missing argument exits with status 2 after printing the usage to standard error.
            System.exit(2);
        }
        File dbDir = new File(args[0]);
        // The configuration is named after the directory and then filled from that directory by
        // the reader.
        DatabaseConfiguration config = new DatabaseConfiguration(dbDir, dbDir.getName());
        new DatabaseConfigurationReader(dbDir).read(config);
        NLPResourceFactory factory = (NLPResourceFactory) config.getFactory(NLPResourceFactory.APPLICATION_NAME);

        PatternGenerator generator = factory.newPatternGenerator(new File(args[1]), config, factory.newCategoryTree(config));
        EditableCategoryTree editable = factory.newEditableCategoryTree(config);
        CategoryTree tree;
        if (args.length > 2) {
            final String name = args[2];
            // This source carries only a name, the one given as the third argument.
            tree = generator.generate(editable, new PatternSource() {
                public String getName() {
                    return name;
                }
            });
        } else {
            tree = generator.generate(editable);
        }

        // one generated file per source, named as the source
        File[] sources = (args.length > 2) ? new File[] { new File(args[2] + PatternGeneratorImpl.EXT) }
            : new File(args[1]).listFiles((dir, name) -> name.endsWith(PatternGeneratorImpl.EXT));
        // listFiles returns files in no fixed order; sorting keeps the printed order the same from
        // run to run.
        Arrays.sort(sources);
        for (int i = 0; i < sources.length; i++) {
            // Each generated file takes the source file's name under the database's pattern
            // directory, for example <database directory>/pattern/a.pat for the source a.pat.
            File file = new File(new File(dbDir, PatternGeneratorImpl.PATTERN_DIRECTORY), sources[i].getName());
            System.out.println("== " + file);
            System.out.println(Files.readString(file.toPath()));
        }

        System.out.println("== category tree");
        print(tree, tree.getRootCategory(), "");
        // The tree is written only after its pattern files and the tree itself are printed.
        factory.newCategoryTreeWriter().write(tree);
    }

    private static void print(CategoryTree tree, Category parent, String indent) throws Exception {
        Category[] children = tree.getChildren(parent);
        // Children are sorted by id, so the printed tree does not depend on the order getChildren
        // returns them in.
        Arrays.sort(children, (a, b) -> a.getCategoryId() - b.getCategoryId());
        for (int i = 0; i < children.length; i++) {
            System.out.println(indent + children[i].getCategoryId() + " " + children[i].getPath());
            print(tree, children[i], indent + "  ");
        }
    }
}
