package com.ibm.takmi.impl.atami.extractor.pattern.generation;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryUtils;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.extractor.pattern.generation.Pattern;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerateException;
import com.ibm.takmi.extractor.pattern.generation.PatternGenerator;
import com.ibm.takmi.extractor.pattern.generation.PatternSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * パタン生成器の実装です。
 * <p>
 * The resource directory holds pattern templates, one pattern source per file
 * (&lt;name&gt;.pat), written as extraction patterns:
 * &lt;pattern-list lang&gt;&lt;mi category value&gt;&lt;w id .../&gt;...&lt;/mi&gt;&lt;/pattern-list&gt;.
 * A &lt;w&gt; whose category is one plain path of the category tree is expanded into one pattern
 * for that category and one for each of its descendants, since a word only matches the exact
 * categories it carries; ${ID.category} of that word in the category and value of the &lt;mi&gt;
 * is replaced by the path; the category of each generated pattern must then be a category path.
 * The generated patterns are written to
 * &lt;database directory&gt;/pattern/&lt;name&gt;.pat, where the pattern matcher reads them, and
 * their categories are appended to the given editable tree, which is returned.
 */
public class PatternGeneratorImpl implements PatternGenerator {

    private static final Logger logger = Logger.getLogger(PatternGeneratorImpl.class.getName());

    /** The extension of a pattern source in the resource directory and of the generated files. */
    public static final String EXT = ".pat";

    /** The directory of the generated patterns under the database directory. */
    public static final String PATTERN_DIRECTORY = "pattern";

    private File databaseDirectory;
    private File resourceDirectory;
    private DatabaseConfiguration dbConfig;
    private CategoryTree categoryTree;

    public PatternGeneratorImpl() {
        super();
    }

    /** Sets the database directory the patterns are written to; by default the one of dbConfig. */
    public void setDatabaseDirectory(File directory) {
        this.databaseDirectory = directory;
    }

    public void init(File directory, DatabaseConfiguration dbConfig,
        CategoryTree categoryTree) throws InternalMilneException {
        this.resourceDirectory = directory;
        this.dbConfig = dbConfig;
        this.categoryTree = categoryTree;
    }

    /** Generates the patterns of every source in the resource directory. */
    public CategoryTree generate(EditableCategoryTree categoryTree)
        throws PatternGenerateException {
        // Only names ending in .pat are taken. A directory with none of them generates nothing and
        // leaves the tree unchanged.
        File[] files = resourceDirectory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(EXT);
            }
        });
        // listFiles returns null when the directory does not exist or cannot be listed.
        if (files == null) {
            throw new PatternGenerateException("The pattern resource directory cannot be read. directory=" + resourceDirectory);
        }
        // File sorts by path name, so the sources are read, and their categories appended to the
        // tree, in the same order on every run.
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            generate(categoryTree, files[i]);
        }
        return categoryTree;
    }

    /** Generates the patterns of the source &lt;resource directory&gt;/&lt;source name&gt;.pat. */
    public CategoryTree generate(EditableCategoryTree categoryTree,
        PatternSource source) throws PatternGenerateException {
        // A source with no file of that name fails in the parse step below, not here.
        generate(categoryTree, new File(resourceDirectory, source.getName() + EXT));
        return categoryTree;
    }

    private void generate(EditableCategoryTree tree, File template) throws PatternGenerateException {
        TemplateHandler handler = new TemplateHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // TemplateHandler compares local names, which a parser that does not process
            // namespaces may leave empty.
            factory.setNamespaceAware(true);
            // With this feature off, the parser does not read the content of external general
            // entities into the source.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.newSAXParser().parse(template, handler);
        } catch (Exception e) {
            throw new PatternGenerateException("Failed to read the pattern source. file=" + template, e);
        }

        // Every template is expanded before any category is appended. A source that fails to
        // expand therefore adds nothing to the tree, although earlier sources have already added
        // theirs.
        List patterns = new ArrayList();
        try {
            for (int i = 0; i < handler.templates.size(); i++) {
                expand((GeneratedPattern) handler.templates.get(i), 0, patterns);
            }
            for (int i = 0; i < patterns.size(); i++) {
                appendCategory(tree, ((Pattern) patterns.get(i)).getCategoryPath());
            }
        } catch (InternalMilneException e) {
            throw new PatternGenerateException("Failed to generate the patterns. file=" + template, e);
        }

        // The directory set through setDatabaseDirectory wins over the one in dbConfig.
        File dbDir = (databaseDirectory != null) ? databaseDirectory : dbConfig.getDirectory();
        // The output keeps the source file name, so regenerating a source overwrites its previous
        // output.
        File outputFile = new File(new File(dbDir, PATTERN_DIRECTORY), template.getName());
        write(outputFile, handler.lang, patterns);
        logger.log(Level.INFO, patterns.size() + " patterns generated. file=" + outputFile.getAbsolutePath());
    }

    /**
     * Binds the category of each &lt;w&gt; from index on, then adds the bound pattern to the list.
     */
    private void expand(GeneratedPattern pattern, int index, List patterns) throws InternalMilneException {
        WordConstraint[] constraints = pattern.getWordConstraints();
        // Only the first word with a category path is bound in this call. The recursive calls bind
        // the words after it, so the patterns form the product of all choices.
        for (; index < constraints.length; index++) {
            String path = constraints[index].getCategory();
            // Lists, negations and regular expressions are not paths and stay as they are.
            if (path == null || path.length() == 0 || !CategoryUtils.isValidCategoryPath(path)) {
                continue;
            }
            // Paths are resolved in the tree given to init, not in the editable tree that receives
            // the generated categories.
            Category category = categoryTree.getCategory(path);
            if (category == null) {
                throw new PatternGenerateException("The category is not in the category tree. category=" + path);
            }
            int[] ids = categoryTree.getDescendantCategoryIds(category.getCategoryId());
            // Sorting the IDs keeps the order of the generated patterns the same from run to run.
            Arrays.sort(ids);
            // The word's own path comes first, then each descendant. For example, two words each
            // with one child category give 2 x 2 = 4 patterns.
            expand(pattern.bind(index, path), index + 1, patterns);
            for (int i = 0; i < ids.length; i++) {
                expand(pattern.bind(index, categoryTree.getCategoryPath(ids[i])), index + 1, patterns);
            }
            // The recursive calls above have handled every later word and added the patterns, so
            // the loop must not go on.
            return;
        }
        // After every binding, the category of the <mi> must be a non-empty valid path. An
        // unresolved ${ID.category} reference or a literal that is not a path fails here.
        if (pattern.getCategoryPath().length() == 0 || !CategoryUtils.isValidCategoryPath(pattern.getCategoryPath())) {
            throw new PatternGenerateException("The generated category is not a category path. category=" + pattern.getCategoryPath());
        }
        patterns.add(pattern);
    }

    /**
     * Appends the category and its missing ancestors. CategoryTreeOnMemory takes the full path of
     * the new category and needs its parent to exist.
     */
    private static void appendCategory(EditableCategoryTree tree, String path) throws InternalMilneException {
        // For the fragments {A, B}, this checks ROOT_PATH + separator + A, then that path +
        // separator + B, and appends each missing one with its last fragment as its name.
        String[] fragments = CategoryUtils.getPathFragments(path);
        String current = CategoryTree.ROOT_PATH;
        for (int i = 0; i < fragments.length; i++) {
            current = current + CategoryTree.CATEGORY_PATH_SEPARATOR + fragments[i];
            if (!tree.containsCategory(current)) {
                tree.appendCategory(current, fragments[i]);
            }
        }
    }

    private static void write(File file, String lang, List patterns) throws PatternGenerateException {
        // The result of mkdirs is not checked. A directory that could not be created shows up as
        // the IOException of the FileOutputStream below.
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            XMLSerializer serializer = new XMLSerializer(fos, new OutputFormat("xml", "UTF-8", true));
            serializer.startDocument();
            AttributesImpl listAtts = new AttributesImpl();
            // The lang attribute is written only when the source had one.
            if (lang != null) {
                listAtts.addAttribute("", "lang", "lang", "CDATA", lang);
            }
            serializer.startElement("", "pattern-list", "", listAtts);
            for (int i = 0; i < patterns.size(); i++) {
                Pattern pattern = (Pattern) patterns.get(i);
                AttributesImpl atts = new AttributesImpl();
                atts.addAttribute("", "category", "category", "CDATA", pattern.getCategoryPath());
                atts.addAttribute("", "value", "value", "CDATA", pattern.getValue());
                serializer.startElement("", "mi", "", atts);
                WordConstraint[] constraints = pattern.getWordConstraints();
                for (int j = 0; j < constraints.length; j++) {
                    // The attributes of the <w> are written in the order the source gave them.
                    serializer.startElement("", "w", "", constraints[j].getAttributes());
                    serializer.endElement("w");
                }
                serializer.endElement("mi");
            }
            serializer.endElement("pattern-list");
            serializer.endDocument();
        } catch (IOException e) {
            throw new PatternGenerateException("Failed to write the patterns. file=" + file.getAbsolutePath(), e);
        } catch (SAXException e) {
            throw new PatternGenerateException("Failed to write the patterns. file=" + file.getAbsolutePath(), e);
        } finally {
            // The stream is closed on every path, including after a failed write.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new PatternGenerateException("Failed to close the pattern file. file=" + file.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * A template or a generated pattern: the category and value of an &lt;mi&gt; and its words.
     */
    private static class GeneratedPattern implements Pattern {

        private final String categoryPath;
        private final String value;
        private final WordConstraint[] wordConstraints;

        GeneratedPattern(String categoryPath, String value, WordConstraint[] wordConstraints) {
            this.categoryPath = categoryPath;
            this.value = value;
            this.wordConstraints = wordConstraints;
        }

        public String getValue() {
            return value;
        }

        public String getCategoryPath() {
            return categoryPath;
        }

        public WordConstraint[] getWordConstraints() {
            return wordConstraints;
        }

        /**
         * The pattern with the word at index asking for the category, and ${ID.category} of that
         * word replaced by it.
         */
        GeneratedPattern bind(int index, String category_path) {
            // The copy is shallow. Only the word at index is replaced, by a new constraint, so the
            // template's own words are never changed.
            WordConstraint[] bound = (WordConstraint[]) wordConstraints.clone();
            bound[index] = wordConstraints[index].bindCategory(category_path);
            // For a word with id w1, ref is ${w1.category}.
            String ref = "${" + wordConstraints[index].getId() + "." + WordConstraint.ATT_CATEGORY + "}";
            // String.replace substitutes every literal occurrence, with no regular expression, in
            // both the category and the value.
            return new GeneratedPattern(categoryPath.replace(ref, category_path),
                value.replace(ref, category_path), bound);
        }
    }

    /**
     * Reads a pattern source. Only pattern-list, mi and w are allowed; every &lt;w&gt; needs an id,
     * and a &lt;w&gt; in another &lt;w&gt; (a tree pattern) is not generated.
     */
    private static class TemplateHandler extends DefaultHandler {

        /**
         * Only the lang of the last <pattern-list> read is kept.
         */
        private String lang;
        private final List templates = new ArrayList();
        private String category;
        private String value;
        private List words;
        private boolean inWord;

        public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
            // Elements are matched by local name, so a namespace prefix in the source does not
            // change how they are read.
            if ("pattern-list".equals(localName)) {
                lang = attributes.getValue("lang");
            } else if ("mi".equals(localName)) {
                category = attributes.getValue("category");
                value = attributes.getValue("value");
                if (category == null || value == null) {
                    throw new SAXException("found no category or value attribute at <mi>");
                }
                words = new ArrayList();
            } else if ("w".equals(localName)) {
                // words is null outside an <mi> and is reset after each one. inWord is set between
                // the start and end of a <w>.
                if (words == null || inWord) {
                    throw new SAXException("found <w> outside <mi> or in other <w>");
                }
                WordConstraint word = new WordConstraint(attributes);
                if (word.getId() == null) {
                    throw new SAXException("found no id attribute at <w>");
                }
                words.add(word);
                inWord = true;
            } else {
                throw new SAXException("found undefined tag: " + localName);
            }
        }

        public void endElement(String uri, String localName, String qName) {
            if ("mi".equals(localName)) {
                // The words are kept in document order, which the index of bind refers to.
                templates.add(new GeneratedPattern(category, value,
                    (WordConstraint[]) words.toArray(new WordConstraint[words.size()])));
                words = null;
            } else if ("w".equals(localName)) {
                inWord = false;
            }
        }
    }
}
