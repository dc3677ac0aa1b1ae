/*
 * Renders a condition node as text in two forms. The XML form wraps the node in a fresh query and
 * passes it to SearchQueryWriter. The readable infix form is built by recursion into one shared
 * StringBuffer. In the infix form a negated node is prefixed with " NOT ", each And or Or child is
 * bracketed, and each leaf's category follows its own text.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.base.search.query.io.SearchQueryWriter;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.impl.common.search.query.SearchConditionImpl;
import com.ibm.takmi.impl.common.search.query.SearchQueryImpl;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import java.io.StringWriter;

public class SearchConditionNodeUtil {
    /*
     * Serializes the node as the XML of a query wrapping it
     */
    public static String toString(SearchConditionNode node) {
        // The new query and condition exist only to carry the node, because the writer takes a
        // whole query.
        SearchQuery query = new SearchQueryImpl();
        SearchConditionImpl cond = new SearchConditionImpl();
        query.setSearchCondition(cond);
        cond.setRootNode(node);
        SearchQueryWriter writer = new SearchQueryWriter();
        StringWriter sw = new StringWriter();
        writer.write(query, sw);
        return sw.toString();
    }

    public static void toPlainString(Category category, StringBuffer buf) {
        // The category named "root" adds nothing, so a leaf over the root category prints only its
        // own text, while any other category prints "(cat=Name)".
        if (!"root".equals(category.getName())) {
            buf.append("(");
            buf.append("cat=" + category.getName());

            buf.append(")");
        }
    }

    public static void toPlainString(SearchConditionNode node, StringBuffer buf) {
        // NOT is written before the node's own brackets, so a negated And prints " NOT ((...) AND
        // (...))".
        if(node.isNot()) {
          buf.append(" NOT ");
        }

        if (node instanceof AndSearchConditionNode) {
            SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
            AndSearchConditionNode n = (AndSearchConditionNode) node;
            buf.append("(");
            for (int i = 0; i < nodes.length; i++) {
                // The separator goes only between children: three children print "((a) AND (b) AND
                // (c))", one child prints "((a))" and none prints "()".
                if (i > 0) {
                    buf.append(" AND ");
                }
                buf.append("(");
                toPlainString(nodes[i], buf);
                buf.append(")");
            }

            buf.append(")");
        } else if (node instanceof CategorySearchConditionNode) {
            CategorySearchConditionNode n = (CategorySearchConditionNode) node;
            toPlainString(n.getCategory(), buf);
        } else if (node instanceof IntervalSearchConditionNode) {
            IntervalSearchConditionNode n = (IntervalSearchConditionNode) node;
            
            buf.append("Interval:");
            // Bounds 1 and 5 in category A print "Interval:(1 <= value <= 5 )(cat=A)".
            buf.append("(" + n.getLowerBound() + " <= ");
            buf.append("value <= " + n.getUpperBound() + " )");
            
            toPlainString(n.getCategory(), buf);
        } else if (node instanceof KeywordSearchConditionNode) {
            KeywordSearchConditionNode n = (KeywordSearchConditionNode) node;
          

            // Keyword foo in category A prints "KW=foo(cat=A)". Inside an And with a negated
            // category B, the whole tree prints "((KW=foo(cat=A)) AND ( NOT (cat=B)))".
            buf.append("KW="+n.getKeyword());

            toPlainString(n.getCategory(), buf);
           
        } else if (node instanceof NumberSearchConditionNode) {
            NumberSearchConditionNode n = (NumberSearchConditionNode) node;
            buf.append("N="+n.getNumber());         
            
            toPlainString(n.getCategory(), buf);
           
        } else if (node instanceof OrSearchConditionNode) {
            SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
            OrSearchConditionNode n = (OrSearchConditionNode) node;
            buf.append("(");
            for (int i = 0; i < nodes.length; i++) {
                if (i > 0) {
                    buf.append(" OR ");
                }
                buf.append("(");
                toPlainString(nodes[i], buf);
                buf.append(")");
            }
            buf.append(")");
        } else if (node instanceof StringSearchConditionNode) {
            StringSearchConditionNode n = (StringSearchConditionNode) node;          
            // A string condition prints only "ST=" and its keyword, with no category after it.
            buf.append("ST="+n.getKeyword());
        }      

    }

    /**
     * Builds a fresh buffer for the recursive overload. The node must not be null, because isNot
     * is called on it first.
     */
    public static String toPlainString(SearchConditionNode node) {
        StringBuffer buf = new StringBuffer();
        toPlainString(node, buf);
        return buf.toString();

    }

    
}
