/*
 * Detects queries that refer to categories no longer matching a CategoryTree. It walks the
 * condition tree and asks a CategoryValidator about each leaf that carries a category. The tree
 * reaches the validator only through setCategoryTree, so that must be called before any
 * hasOldCategory that meets such a leaf.
 */
package com.ibm.takmi.base.search.query.util;

import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.search.query.AndSearchConditionNode;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.IntervalSearchConditionNode;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.NumberSearchConditionNode;
import com.ibm.takmi.search.query.OrSearchConditionNode;
import com.ibm.takmi.search.query.SearchCondition;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.SearchQuery;
import com.ibm.takmi.search.query.StringSearchConditionNode;

import java.util.logging.Logger;

public class SearchQueryValidator {

    private static final Logger logger = Logger.getLogger(
            SearchQueryValidator.class.getName(), "com.ibm.takmi.docat.resource.Messages");
    
    
    String dbName = null;
    CategoryValidator cv = null;
    public SearchQueryValidator(String dbName) {
        this.dbName = dbName;
        // The validator starts without a tree and gets one later through setCategoryTree.
        cv = new CategoryValidator();
       
    }
    
    /**
     * A query with no search condition counts as having no old category.
     */
    public boolean hasOldCategory(SearchQuery searchQuery) {
        SearchCondition sc = searchQuery.getSearchCondition();
        if (sc==null) {
            return false;
        }
        return hasOldCategory(sc.getRootNode());
    }
    
    /**
     * Returns true as soon as any Number, Keyword, Category or Interval leaf, at any depth below
     * And and Or, has a category whose id is missing from the tree or whose path differs. For
     * example, id 7 stored with path "/a/b" while the tree has "/a/c" gives true. String leaves,
     * null and other node types give false, and negation is ignored.
     */
    public boolean hasOldCategory(SearchConditionNode node) {
        if (node instanceof OrSearchConditionNode) {
            SearchConditionNode[] nodes = ((OrSearchConditionNode) node).getChildren();
            OrSearchConditionNode n = (OrSearchConditionNode) node;
            // Or and And are treated alike: one old category anywhere below them is enough.
            for (int i=0; i<nodes.length; i++) {
                if (hasOldCategory(nodes[i]) ) {
                    return true;
                }
            }
        } else if (node instanceof AndSearchConditionNode) {
            SearchConditionNode[] nodes = ((AndSearchConditionNode) node).getChildren();
            AndSearchConditionNode n = (AndSearchConditionNode) node;
            for (int i=0; i<nodes.length; i++) {
                if (hasOldCategory(nodes[i]) ) {
                    return true;
                }
            }
        } else if (node instanceof NumberSearchConditionNode) {
            NumberSearchConditionNode n = (NumberSearchConditionNode) node;
            if (!cv.isValid(n.getCategory()) ) {
                return true;
            }

            return false;
        } else if (node instanceof KeywordSearchConditionNode) {
            KeywordSearchConditionNode n = (KeywordSearchConditionNode) node;
            if (!cv.isValid(n.getCategory()) ) {
                return true;
            }
            return false;
        } else if (node instanceof CategorySearchConditionNode) {
            CategorySearchConditionNode n = (CategorySearchConditionNode) node;
            if (!cv.isValid(n.getCategory()) ) {
                return true;
            }
            return false;
        } else if (node instanceof IntervalSearchConditionNode) {
            IntervalSearchConditionNode n = (IntervalSearchConditionNode) node;
            if (!cv.isValid(n.getCategory()) ) {
                return true;
            }
            return false;
        } else if (node instanceof StringSearchConditionNode) {
            StringSearchConditionNode n = (StringSearchConditionNode) node;
            return false;
        } else {
            return false;
        }
        // Reached when an And or Or has no child with an old category, including when it has no
        // children at all.
        return false;
    }

	/**
	 * Hands the tree to the shared CategoryValidator, so later checks use the new tree.
	 */
	public void setCategoryTree(CategoryTree ct) {
		cv.setCategoryTree(ct);
	}
    
    
}
