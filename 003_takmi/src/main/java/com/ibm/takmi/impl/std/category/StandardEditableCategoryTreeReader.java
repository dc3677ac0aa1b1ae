/*
 * Reads a category tree XML file with a validating SAX parser and builds a CategoryTreeOnMemory
 * from it, using this object as the parser's handler. read() resets all parse state, then the
 * parser calls startElement and endElement. Those callbacks keep a stack of open ancestors, so
 * each node's full path is its parent's path plus "." plus its path attribute. After parsing, the
 * ids collected in idSet are compared against the tree's id range, and the gaps are stored on the
 * tree as its missing id set. The callbacks depend on read() having set up the fields first.
 */
package com.ibm.takmi.impl.std.category;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.EditableCategoryTree;
import com.ibm.takmi.category.EditableCategoryTreeReader;
import com.ibm.takmi.impl.common.category.CategoryTreeOnMemory;
import com.ibm.takmi.util.IntHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StandardEditableCategoryTreeReader extends DefaultHandler implements EditableCategoryTreeReader {

    private static final Logger logger = Logger.getLogger(StandardEditableCategoryTreeReader.class.getName());

    /**
     * The category tree file to be read in.
     */
    private File categoryTreeFile;

    /**
     * The tree being built by the current read() call; a new instance is created on every call and
     * returned to the caller.
     */
    private CategoryTreeOnMemory categoryTree;


    /**
     * True between the start and end of the category_tree element; a node tag seen while it is
     * false is rejected.
     */
    private boolean readingCategoryTree;

    /**
     * Stack of ancestors of the next node: index 0 is the tree's root, and the last element is the
     * parent that a new node is appended under.
     */
    private ArrayList superCatList;

    /**
     * Ids accepted so far in the current parse, used to reject duplicates and afterwards to find
     * missing ids.
     */
    private IntHashSet idSet;

    /** Standard constructor. */
    public StandardEditableCategoryTreeReader(File directory) {
        // Uses the same directory and file names as StandardCategoryTreeWriter, so a tree written
        // for a directory is read back from that same directory.
        File categoryTreeDir = new File(directory, StandardCategoryTreeWriter.DIRECTORY);
        this.categoryTreeFile = new File(categoryTreeDir, StandardCategoryTreeWriter.FILE_NAME);
    }

    /** Standard constructor. */
    public StandardEditableCategoryTreeReader(String path) {
        // Here the path names the tree file itself, not a directory.
        this.categoryTreeFile = new File(path);
    }

    /**
     * Read the CategoryTree instance from a Standard format.
     * 
     * @return The EditableCategoryTree read in.
     * @throws InternalMilneException
     *             if IO error(java.io.IOException or
     *             javax.xml.parsers.ParserConfigurationException or org.xml.sax.SAXException
     *             occurs.
     */
    public EditableCategoryTree read() throws InternalMilneException {
        // Existence and readability are checked before taking the lock; either failure throws
        // without parsing.
        if (!categoryTreeFile.exists()) {
            String message = "The category tree file does not exist. file=" + categoryTreeFile;
            logger.log(Level.SEVERE,"IUSS0202E "+message);
            throw new InternalMilneException(message);
        }
        if (!categoryTreeFile.canRead()) {
            String message = "The file for the category tree is not readable. file=" + categoryTreeFile;
            logger.log(Level.SEVERE,"IUSS0203E "+message);
            throw new InternalMilneException(message);
        }

        // The parse state lives in fields that the callbacks share, so two reads on one instance
        // must not run at the same time.
        synchronized (this) {

            try {
                this.categoryTree = new CategoryTreeOnMemory();
                this.readingCategoryTree = false;
                this.superCatList = new ArrayList();
                // The root is pushed first, so top-level nodes get paths built on the root's path.
                superCatList.add(this.categoryTree.getRootCategory());
                this.idSet = new IntHashSet();

                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(true);
                // Do not resolve external general entities.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Passing this object as the handler routes every element through startElement and
                // endElement; a SAXException thrown there stops the parse and is wrapped below.
                factory.newSAXParser().parse(new InputSource(new FileInputStream(categoryTreeFile)), this);

                // Collects each id from 1 up to, but not including, categoryIdUpperBound() that no
                // node used, and builds a log line of the gaps as ranges. Id 0 is skipped because
                // the root is not in the file. Example with an upper bound of 7 and ids {1,4,6}:
                // ids 2 and 3 form a run that ends at 4 and is logged as "2-3". Id 5 ends at 6 and
                // is logged as "5". The set holds {2,3,5}.
                HashSet missingIdSet = new HashSet();
                StringBuffer sb = new StringBuffer("Missing ids: ");
                int missingBeginID = -1;
                int numberOfIds = 0;
                int idUpperBound = this.categoryTree.categoryIdUpperBound();
                for (int id = 1; id < idUpperBound; id++) {
                    if (!idSet.contains(id)) {
                        missingIdSet.add(new Integer(id));
                        if (missingBeginID == -1) {
                            missingBeginID = id;
                        } else {
                            numberOfIds++;
                        }
                    } else {
                        // A positive start marks an open run, because ids begin at 1 and -1 means
                        // no run is open.
                        if (missingBeginID > 0) {
                            sb.append(missingBeginID);
                            if (numberOfIds > 0) {
                                // numberOfIds counts the ids after the first one in a run, so the
                                // run's last id is the start plus that count.
                                sb.append("-" + (missingBeginID + numberOfIds));
                            }
                            sb.append(" ");
                            missingBeginID = -1;
                            numberOfIds = 0;
                        }
                    }
                }
                logger.log(Level.INFO,"IUSS0204I " + new String(sb));
                // The gaps are kept on the tree so that later users of the tree can see which ids
                // are unused.
                this.categoryTree.setMissingIdSet(missingIdSet);

                logger.log(Level.INFO,"IUSS0205I Category tree loaded. file=" + categoryTreeFile.getAbsolutePath());
                return this.categoryTree;
            } catch (SAXException e) {
                // Parser, configuration and IO failures are all reported the same way, with the
                // file's absolute path attached.
                throw new InternalMilneException("Failed to load the category tree file: " + categoryTreeFile.getAbsolutePath(), e);
            } catch (ParserConfigurationException e) {
                throw new InternalMilneException("Failed to load the category tree file: " + categoryTreeFile.getAbsolutePath(), e);
            } catch (IOException e) {
                throw new InternalMilneException("Failed to load the category tree file: " + categoryTreeFile.getAbsolutePath(), e);
            }
        } // end of block "synchronized"
    }

    /**
     * Accepts only category_tree and node tags and rejects anything else. For a node, the checks
     * run in this order: the id parses, the id is unused, the path and name are present, the stack
     * is not empty, the features are present, and the id is positive. Only then is the category
     * appended. Example: if the parent's path is P and the path attribute is "b", the new path is
     * "P.b".
     */
    public void startElement(String uri, String localName, String qName, Attributes attList) throws SAXException {

        if (StandardCategoryTreeWriter.TAG_CATEGORY_TREE.equals(qName)) {
            readingCategoryTree = true;
        } else if (StandardCategoryTreeWriter.TAG_NODE.equals(qName)) {
            if (!readingCategoryTree) {
                String message = "The node tag must be inside the category_tree "
                        + " TAG.";
                logger.log(Level.SEVERE,"IUSS0206E "+message);
                throw new SAXException(message);
            }

            int id = -1;
            try {
                // A missing id attribute gives null here; parseInt then throws, and the catch
                // turns that into the integer error.
                id = Integer.parseInt(attList.getValue(StandardCategoryTreeWriter.ATT_ID));
            } catch (Exception ex) {
                String message = "The category id must be an integer value. id="
                        + attList.getValue(StandardCategoryTreeWriter.ATT_ID);
                logger.log(Level.SEVERE,"IUSS0207E "+message,ex);
                throw new SAXException(message, ex);
            }
            if (idSet.contains(id)) {
                String message = "Duplicated category id found. id="
                        + attList.getValue(StandardCategoryTreeWriter.ATT_ID);
                logger.log(Level.SEVERE,"IUSS0208E "+message);
                throw new SAXException(message);
            }

            String pathFlagment = attList.getValue(StandardCategoryTreeWriter.ATT_PATH);
            if (pathFlagment == null) {
                String message = "The category path must not be null. id="
                        + id;
                logger.log(Level.SEVERE,"IUSS0209E "+message);
                throw new SAXException(message);
            }
            String name = attList.getValue(StandardCategoryTreeWriter.ATT_NAME);
            if (name == null) {
                String message = "The category name must not be null. id=" + id + " name=" + id
                        + " path=" + pathFlagment;
                logger.log(Level.SEVERE,"IUSS0210E "+message);
                throw new SAXException(message);
            }
            if(superCatList.size() == 0){
            	String message = "Invalid xml: Too much </node> found. id=" + id;
                logger.log(Level.SEVERE,"IUSS0211E "+message);
                throw new SAXException(message);
            }
            // The writer stores only the text after the last "." of each path, so joining it back
            // onto the parent path rebuilds the full path.
            String path = ((Category)superCatList.get(superCatList.size()-1)).getPath() + "." + pathFlagment;
            String features = attList.getValue(StandardCategoryTreeWriter.ATT_FEATURES);
            if (features == null) {
                String message = "The category features must not be null. id=" + id
                        + " name=" + name + " path=" + path;
                logger.log(Level.SEVERE,"IUSS0212E "+message);
                throw new SAXException(message);
            }
            // Id 0 and negative ids are rejected because the root is created by the tree itself
            // and must not appear in the file.
            if (id <= 0) {
                String message = "The category id must be positive (Root category must not be included in the category tree file). id="
                        + id + " path=" + path + " name=" + name;
                logger.log(Level.SEVERE,"IUSS0213E "+message);
                throw new SAXException(message);
            }

            // Add the new category to the tree.
            try {
                Category cat = categoryTree.appendCategory(id, path, name);

                // A null result from appendCategory is treated as a path that already exists in
                // the tree.
                if (cat == null) {
                    String message = "Duplicated category path found. id=" + id + " path=" + path + " name=" + name;
                    logger.log(Level.SEVERE,"IUSS0214E "+message);
                    throw new SAXException(message);
                }

                // Set category features.
                setFeatures(categoryTree, cat, features);
                
                // Pushing the category makes it the parent of any nested nodes until its end tag
                // pops it; the id is recorded only after the append has succeeded.
                superCatList.add(cat);
                idSet.add(id);
            } catch (InternalMilneException e) {
                // Tree errors are rethrown as SAXException so that the parser stops, and read()
                // then wraps them again.
                String message = "Failed to add the category. id=" + id + " path=" + path + " name=" + name;
                logger.log(Level.SEVERE,"IUSS0215E "+message);
                throw new SAXException(message, e);
            }
        } else {
        	// Any other tag name rejects the whole file.
        	logger.log(Level.SEVERE,"IUSS0216E Invalid tag name : "+qName);
            throw new SAXException("Invalid tag name : " + qName);
        }
    }

    /**
     * Pops the stack on each node end tag; a size of 1 or less means only the root is left, so
     * there is no open node to close.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (StandardCategoryTreeWriter.TAG_CATEGORY_TREE.equals(qName)) {
            // After category_tree closes, any further node tag fails the readingCategoryTree
            // check.
            this.readingCategoryTree = false;
        }
        else if(StandardCategoryTreeWriter.TAG_NODE.equals(qName)){
        	if(superCatList.size() <= 1){
        		String message = "Invalid xml: Too much </node> found.";
                logger.log(Level.SEVERE,"IUSS0217E "+message);
                throw new SAXException(message);
        	}
        	superCatList.remove(superCatList.size()-1);
        }
    }

	/** {@inheritDoc} */
    public void close() throws InternalMilneException{
    }

    /**
     * Splits the comma-separated feature list and marks the category, by its path, for each known
     * token; unknown tokens are ignored. An empty string yields no tokens and so no features,
     * while "integer,dimension" sets both.
     */
    private static synchronized void setFeatures(EditableCategoryTree categoryTree, Category category, String features){
        StringTokenizer tokenizer = new StringTokenizer(features, StandardCategoryTreeWriter.VAL_FEATURE_SEPARATOR);
        while(tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            if(StandardCategoryTreeWriter.VAL_FEATURE_INTEGER.equals(token)){
                categoryTree.setIntegerCategory(category.getPath());
            }
            if(StandardCategoryTreeWriter.VAL_FEATURE_DIMENSION.equals(token)){
                categoryTree.setDimensionCategory(category.getPath());
            }
        }
    }

}
