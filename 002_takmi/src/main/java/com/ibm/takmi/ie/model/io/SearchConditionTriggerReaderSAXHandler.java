/*
 * Builds a SearchConditionTrigger from a SAX parse of the searchQueryTrigger XML format, the same
 * element and attribute names that SearchConditionTriggerWriter writes. The searchQueryTrigger
 * start tag creates the trigger and its category. Each searchQuery start creates a
 * SearchQueryFeature, and its end wraps the current root node in a SearchConditionImpl and appends
 * the query to a list. The closing searchQueryTrigger tag copies that list into the trigger.
 * Nested node elements sit on a stack so each new node can be attached to the And or Or node that
 * encloses it, and a category element fills in the category of the latest categorized node.
 */
package com.ibm.takmi.ie.model.io;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.ie.model.SearchConditionTrigger;
import com.ibm.takmi.impl.common.category.CategoryImpl;
import com.ibm.takmi.impl.common.search.query.AndSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.CategorySearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.IntervalSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.KeywordSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.NumberSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.OrSearchConditionNodeImpl;
import com.ibm.takmi.impl.common.search.query.SearchConditionImpl;
import com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl;
import com.ibm.takmi.nlp.categorizer.search.query.SearchQueryFeature;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchConditionTriggerReaderSAXHandler extends DefaultHandler
{

    /**
     * Messages are looked up in the named resource bundle, so the IUSC codes logged below resolve
     * through it.
     */
    private static final Logger logger = Logger.getLogger(SearchConditionTriggerReaderSAXHandler.class.getName(),
            "com.ibm.takmi.docat.resource.Messages");

    /**
     * Stays null until a searchQueryTrigger start tag is seen, so getSearchConditionTrigger
     * returns null if called before parsing or on a document without that element.
     */
    private SearchConditionTrigger trigger;

    private String dbname;

    /**
     * Holds the first node opened inside the current searchQuery. It is reset to null when that
     * searchQuery ends, so the next query's first node becomes its root.
     */
    private SearchConditionNode rootSearchConditionNode;

    /**
     * Set by each Number, Keyword, Category and Interval node so that a following category element
     * can replace the empty category (id 0) the node was built with. String nodes leave it
     * unchanged.
     */
    private SearchConditionNode categoryWaitingNode;

    /**
     * Holds the node elements that are currently open, innermost last. startElement pushes and
     * endElement pops, so its size equals the current node nesting depth.
     */
    private List searchConditionNodeStack = new ArrayList();

    /**
     * Collects one SearchQueryFeature per closed searchQuery, in document order.
     */
    private List searchQueryList = new ArrayList();

    private SearchQuery searchQuery;

    /**
     * Keeps its last value when a searchQuery has no vid attribute, so such a query gets the
     * previous query's id (0 if none came before).
     */
    int vid;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    /** 
     * <p/>
     * 要素の終了タグを読み込んだときに呼び出されます。
     */

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if ("searchQueryTrigger".equals(qName))
        {
            // Every element was created as a SearchQueryFeature, so the typed toArray cannot fail
            // on element type.
            trigger.setSearchQueries((SearchQueryFeature[]) searchQueryList.toArray(new SearchQueryFeature[0]));

        }
        else if ("searchQuery".equals(qName))
        {

            // The query's tree is complete once its end tag arrives, because all inner node
            // elements have already been popped. The root is wrapped, the vid parsed at the start
            // tag becomes the query id, and root is cleared for the next query.
            SearchConditionImpl searchCondition = new SearchConditionImpl();
            searchCondition.setRootNode(rootSearchConditionNode);
            searchQuery.setSearchCondition(searchCondition);

            // この仕組みはどうかと思う
            ((SearchQueryFeature) searchQuery).setId(vid);

            searchQueryList.add(searchQuery);

            rootSearchConditionNode = null;

        }
        else if ("node".equals(qName))
        {
            // Pops the node pushed by the matching start tag. This keeps the second-to-last stack
            // entry the parent of any sibling that follows.
            searchConditionNodeStack.remove(searchConditionNodeStack.size() - 1);
        }
        else if ("category".equals(qName))
        {
        }

    }

    @Override
    public void startDocument() throws SAXException
    {
    }

    /**
     * コンストラクタです。
     */
    public SearchConditionTriggerReaderSAXHandler()
    {
        // No state is set here; all fields start at their declared defaults and are filled by the
        // parse callbacks.
        super();
    }

    public SearchConditionTrigger getSearchConditionTrigger()
    {
        // Valid only after the parse has passed the closing searchQueryTrigger tag, since the
        // queries are set on the trigger there.
        return trigger;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if ("searchQueryTrigger".equals(qName))
        {
            // TODO:根元はattrebuteしかもたない。
            String version = attributes.getValue("version");
            // This local shadows the field and is copied into it below.
            String dbname = attributes.getValue("dbname");
            String vector_id_size = attributes.getValue("vector_id_size");

            String category_id = attributes.getValue("category_id");
            String category_path = attributes.getValue("category_path");
            String category_name = attributes.getValue("category_name");

            this.dbname = dbname;

            // category_id must be a decimal integer; a missing or non-numeric value throws
            // NumberFormatException out of the callback.
            CategoryImpl category = new CategoryImpl(Integer.parseInt(category_id), category_path, category_name);

            trigger = new SearchConditionTrigger();
            trigger.setCategory(category);
            trigger.setDbName(dbname);
        }
        else if ("searchQuery".equals(qName))
        {
            String vid = attributes.getValue("vid");
            if (vid != null)
            {
                // vid is optional; when present it must parse as an int.
                this.vid = Integer.parseInt(vid);
            }

            searchQuery = new SearchQueryFeature();
        }
        else if ("node".equals(qName))
        {
            // Leaf types are built with an empty category (id 0, empty path and name). A nested
            // category element then supplies the real one via categoryWaitingNode. Construction
            // failures are logged at INFO rather than rethrown.
            SearchConditionNode node = null;
            String type = attributes.getValue("type");

            if ("OrSearchConditionNode".equals(type))
            {
                node = new OrSearchConditionNodeImpl();
            }
            else if ("AndSearchConditionNode".equals(type))
            {
                node = new AndSearchConditionNodeImpl();
            }
            else if ("NumberSearchConditionNode".equals(type))
            {
                String number = attributes.getValue("number");
                try
                {
                    // number must parse as an int; the category is replaced later by the category
                    // element.
                    node = new NumberSearchConditionNodeImpl(new CategoryImpl(0, "", ""), Integer.parseInt(number));
                }
                catch (InternalMilneException e)
                {
                    logger.log(Level.INFO, "IUSC0280I fail to create NumberSearchConditionNodeImpl", e);
                }
                categoryWaitingNode = node;
            }
            else if ("KeywordSearchConditionNode".equals(type))
            {
                String keyword = attributes.getValue("keyword");
                CategoryImpl category = new CategoryImpl(0, "", "");

                try
                {
                    node = new KeywordSearchConditionNodeImpl(category, keyword);
                }
                catch (InternalMilneException e)
                {
                    logger.log(Level.INFO, "IUSC0281I fail to create KeywordSearchConditionNodeImpl", e);
                }
                categoryWaitingNode = node;

            }
            else if ("CategorySearchConditionNode".equals(type))
            {
                try
                {
                    node = new CategorySearchConditionNodeImpl(new CategoryImpl(0, "", ""));
                }
                catch (InternalMilneException e)
                {
                    logger.log(Level.INFO, "IUSC0282I fail to create CategorySearchConditionNodeImpl", e);
                }
                categoryWaitingNode = node;

            }
            else if ("IntervalSearchConditionNode".equals(type))
            {
                String lowerBound = attributes.getValue("lowerBound");
                String upperBound = attributes.getValue("upperBound");
                try
                {
                    // Both bounds must parse as ints; they are passed as lowerBound then
                    // upperBound.
                    node = new IntervalSearchConditionNodeImpl(new CategoryImpl(0, "", ""), Integer
                            .parseInt(lowerBound), Integer.parseInt(upperBound));
                }
                catch (InternalMilneException e)
                {
                    logger.log(Level.INFO, "IUSC0283I fail to create IntervalSearchConditionNodeImpl", e);
                }
                categoryWaitingNode = node;

            }
            else if ("StringSearchConditionNode".equals(type))
            {
                String keyword = attributes.getValue("keyword");
                try
                {
                    node = new StringSearchConditionNodeImpl(keyword);
                }
                catch (InternalMilneException e)
                {
                    logger.log(Level.INFO, "IUSC0284I fail to create StringSearchConditionNodeImpl", e);
                }

            }

            //共通部分
            node.setNot(Boolean.valueOf(attributes.getValue("not")));
            // Every node type gets frequency, which must be an integer string, and not. not is
            // false when absent because Boolean.valueOf(null) is false, and true only for "true"
            // in any case.
            node.setFrequency(Integer.parseInt(attributes.getValue("frequency")));

            //search condition nodeリストにとりあえず登録
            searchConditionNodeStack.add(node);

            //親子関係を登録するのが大変

            //親elementがあるなら登録
            //1)and node
            //2)or node
            if (searchConditionNodeStack.size() > 1)
            {

                // The new node was just pushed, so its parent is at size-2. For example, with
                // [And, Or] open and a Keyword pushed, size is 3 and the parent is the Or at index
                // 1. Parents that are not And or Or get no child link.
                SearchConditionNode parent = (SearchConditionNode) searchConditionNodeStack.get(searchConditionNodeStack
                        .size()
                        - 1 - 1);
                if (parent instanceof AndSearchConditionNode)
                {
                    try
                    {
                        ((AndSearchConditionNode) parent).setChild((SearchConditionNode) node);
                    }
                    catch (InternalMilneException e)
                    {
                        logger.log(Level.INFO, "IUSC0285I fail to call setChild", e);
                    }
                }
                else if (parent instanceof OrSearchConditionNode)
                {
                    try
                    {
                        ((OrSearchConditionNode) parent).setChild((SearchConditionNode) node);
                    }
                    catch (InternalMilneException e)
                    {
                        logger.log(Level.INFO, "IUSC0286I fail to call setChild", e);
                    }
                }
            }

            //root nodeが未設定ならセット
            if (rootSearchConditionNode == null)
            {
                // Only the outermost node of a query reaches here with root still null. Nested
                // nodes find it already set.
                rootSearchConditionNode = node;
            }

        }
        else if ("category".equals(qName))
        {
            String id = attributes.getValue("id");
            String path = attributes.getValue("path");
            String name = attributes.getValue("name");

            // id must be a decimal integer; path and name are taken as given, possibly null.
            CategoryImpl category = new CategoryImpl(Integer.parseInt(id), path, name);

            try
            {
                // The category goes to whichever categorized node was opened most recently. If
                // none has been, or the waiting node is of another type, the category is built but
                // not attached.
                if (categoryWaitingNode instanceof NumberSearchConditionNode)
                {
                    ((NumberSearchConditionNode) categoryWaitingNode).setCategory(category);
                }
                else if (categoryWaitingNode instanceof KeywordSearchConditionNode)
                {
                    ((KeywordSearchConditionNode) categoryWaitingNode).setCategory(category);
                }
                else if (categoryWaitingNode instanceof CategorySearchConditionNode)
                {
                    ((CategorySearchConditionNode) categoryWaitingNode).setCategory(category);
                }
                else if (categoryWaitingNode instanceof IntervalSearchConditionNode)
                {
                    ((IntervalSearchConditionNode) categoryWaitingNode).setCategory(category);
                }

            }
            catch (InternalMilneException e)
            {
                // Failures from setCategory are logged at INFO and parsing continues.
                logger.log(Level.INFO, "IUSC0287I fail to call setChild", e);
            }
        }

    }

}
