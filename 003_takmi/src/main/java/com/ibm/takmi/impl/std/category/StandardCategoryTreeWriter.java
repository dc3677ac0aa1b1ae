package com.ibm.takmi.impl.std.category;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.category.CategoryTreeWriter;
import com.ibm.takmi.util.QuickSort;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class outputs a given category tree as a file format defined by Standard Implementation.
 */
public class StandardCategoryTreeWriter implements CategoryTreeWriter {
	
	private static final Logger logger = Logger.getLogger(StandardCategoryTreeWriter.class.getName());
	
    /**
     * The tag name of the root element for a category tree.
     */
    public static final String TAG_CATEGORY_TREE = "category_tree";

    /**
     * The tag name of a category element in the category tree XML.
     */
    public static final String TAG_NODE = "node";

    /**
     * The attribute name of the category id.
     */
    public static final String ATT_ID = "id";

    /**
     * The attribute name of the category path. The path must be relative to the path of the parent
     * node or the category_tree tag.
     */
    public static final String ATT_PATH = "path";

    /**
     * The attribute name of the category name.
     */
    public static final String ATT_NAME = "name";

    /**
     * The attribute name of the category features.
     */
    public static final String ATT_FEATURES = "features";

    /**
     * The value of category features that means integer category.
     */
    public static final String VAL_FEATURE_INTEGER = "integer";

    /**
     * The value of category features that means dimension category.
     */
    public static final String VAL_FEATURE_DIMENSION = "dimension";

    /**
     * The separator for feature list value of ATT_FEATURES
     */
    public static final String VAL_FEATURE_SEPARATOR = ",";

    /**
     * The output method used for the OutputFormat of the XMLSerializer
     */
    private static final String OUTPUT_METHOD = "xml";

    /**
     * The encoding used for the OutputFormat of the XMLSerializer
     */
    private static final String OUTPUT_ENCODING = "UTF-8";

    /**
     * The file name of a category tree in the directory of the category.
     */
    public static final String FILE_NAME = "category_tree.xml";

    /**
     * The directory name of the category directory under the parent directory
     */
    public static final String DIRECTORY = "category";

    /**
     * The category tree file to be written.
     */
    private File categoryTreeFile;

    /**
     * The directory that contains the category tree file.
     */
    private File categoryTreeDirectory;

    /**
     * Standard constructor. The file is placed in the category directory under the given directory.
     */
    public StandardCategoryTreeWriter(File directory) {
        this.categoryTreeDirectory = new File(directory, DIRECTORY);
        this.categoryTreeFile = new File(this.categoryTreeDirectory, FILE_NAME);
    }

    /**
     * Standard constructor. The given path is the category tree file itself.
     */
    public StandardCategoryTreeWriter(String path) throws InternalMilneException {
        this.categoryTreeFile = new File(path);
        categoryTreeDirectory = this.categoryTreeFile.getParentFile();
    }

    /**
     * Outputs the CategoryTree as file that is a format defined by Standard Implementation.
     * 
     * @param categoryTree
     *            the instance of a CategoryTree to be outputed
     * @throws InternalMilneException
     *             if java.io.IOException or org.xml.sax.SAXException occurs.
     */
    public synchronized void write(CategoryTree categoryTree) throws InternalMilneException {
        // Both checks run before the file is opened, so a missing or read-only directory fails
        // with a clear message and no empty file is left behind.
        if (!categoryTreeDirectory.exists()) {
            String message = "The directory for the category tree does not exist. directory=" + categoryTreeDirectory;
            logger.log(Level.SEVERE,"IUSS0194E "+message);
            throw new InternalMilneException(message);
        }
        if (!categoryTreeDirectory.canWrite()) {
            String message = "The directory for the category tree is write-protected. directory=" + categoryTreeDirectory;
            logger.log(Level.SEVERE,"IUSS0195E "+message);
            throw new InternalMilneException(message);
        }

        OutputFormat outputFormat = new OutputFormat(OUTPUT_METHOD, OUTPUT_ENCODING, true);
        // Uses the platform line separator and falls back to CRLF only if the property is unset.
        outputFormat.setLineSeparator(System.getProperty("line.separator", "\r\n"));

        FileOutputStream fos = null;
        XMLSerializer serializer = null;
        try {
            // Opening the stream truncates any existing file, so a failed serialization below
            // leaves a partial or empty file in place.
            fos = new FileOutputStream(this.categoryTreeFile);
            serializer = new XMLSerializer(fos, outputFormat);
        } catch (FileNotFoundException fEx) {
            throw new InternalMilneException("File not found: File not found exception occured file=" + categoryTreeFile.getAbsolutePath());
        }

        try {
            serializer.startDocument();
            serializer.startElement("", TAG_CATEGORY_TREE, "", new AttributesImpl());
            generateCategory(serializer, categoryTree, categoryTree.getRootCategory());
            serializer.endElement(TAG_CATEGORY_TREE);
            serializer.endDocument();
            logger.log(Level.INFO,"IUSS0196I The category tree generated. file=" + categoryTreeFile.getAbsolutePath());
        } catch (SAXException sEx) {
            String message = "IO error: Serialization failed: " + categoryTreeFile.getAbsolutePath();
            logger.log(Level.SEVERE,"IUSS0197E "+message);
            throw new InternalMilneException(message, sEx);
        } finally {
            // Closing in finally also runs after a SAXException; a close failure then throws its
            // own exception and replaces the serialization error.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                	String message = "IO error: Failed to close the category tree file. file="+this.categoryTreeFile.getAbsolutePath();
                	logger.log(Level.SEVERE,"IUSS0198E "+message,e);
                    throw new InternalMilneException(message,e);
                }
            }
        }

        logger.log(Level.INFO,"IUSS0199I Category tree generated. file="+categoryTreeFile.getAbsolutePath());
    }

    /**
     * Writes one node element per category, recursively, nesting children inside their parent. The
     * root itself gets no node element, because the reader rejects ids of zero or less and treats
     * category_tree as the root.
     */
    private void generateCategory(XMLSerializer serializer, CategoryTree categoryTree, Category parent) throws SAXException, InternalMilneException {

        if (!categoryTree.isRootCategory(parent)) {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute("", ATT_ID, "", "", String.valueOf(parent.getCategoryId()));
            atts.addAttribute("", ATT_PATH, "", "", getPathFlagment(parent));
            atts.addAttribute("", ATT_NAME, "", "", parent.getName());
            setFeatures(categoryTree, parent, atts);
            serializer.startElement("", TAG_NODE, "", atts);
        }

        Category[] children = categoryTree.getChildren(parent);
		int[] categoryIds = new int[children.length];
		for (int i = 0; i < children.length; i++) {
			categoryIds[i] = children[i].getCategoryId();
		}

		// Output the children ordered by their category ids.
		int[] sortedOrder = QuickSort.sort(categoryIds);
		for (int i = 0; i < children.length; i++) {
			generateCategory(serializer, categoryTree, children[sortedOrder[i]]);
		}

        if (!categoryTree.isRootCategory(parent)) {
            serializer.endElement(TAG_NODE);
        }
    }

    /**
     * Returns only the last dot-separated segment of the path, e.g. "root.a.b" gives "b"; the
     * reader rebuilds the full path by joining parent path, a dot and this segment.
     */
    private static String getPathFlagment(Category category) throws InternalMilneException{
        String path = category.getPath();
        if (path == null) {
            String message = "The category path is null. id=" + category.getCategoryId() + " name=" + category.getName();
            logger.log(Level.SEVERE,"IUSS0200E "+message);
            throw new InternalMilneException(message);
        }
        int index = path.lastIndexOf(".");
        // A path with no dot or ending in a dot has no usable last segment, so it is rejected
        // rather than written as an empty attribute.
        if (index < 0 || index == (path.length() - 1)) {
            String message = "Invalid category path found. path=" + path + " id=" + category.getCategoryId() + " name=" + category.getName();
            logger.log(Level.SEVERE,"IUSS0201E "+message);
            throw new InternalMilneException(message);
        }

        return path.substring(index + 1, path.length());
    }

    /**
     * The features attribute is always written, as an empty string when the category has neither
     * feature, because the reader rejects a node without it. With both features the value is
     * "integer,dimension".
     */
    private static void setFeatures(CategoryTree categoryTree, Category category, AttributesImpl atts) {
        String features = "";
        if (categoryTree.isIntegerCategory(category)) {
            features = addStringWithSeparator(features, VAL_FEATURE_INTEGER);
        }
        if (categoryTree.isDimensionCategory(category)) {
            features = addStringWithSeparator(features, VAL_FEATURE_DIMENSION);
        }
        atts.addAttribute("", ATT_FEATURES, "", "", features);
    }

    /**
     * Joins with the separator only when base is non-empty, so no leading comma appears.
     */
    private static synchronized String addStringWithSeparator(String base, String addedString){
        if(base.length() == 0){
            return addedString;
        }
        else{
            return base + VAL_FEATURE_SEPARATOR + addedString;
        }
    }

}
