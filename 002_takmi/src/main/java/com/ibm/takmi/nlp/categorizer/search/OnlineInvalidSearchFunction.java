package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.search.query.InvalidSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

/** Online search function class for expression excluded by operator.
 *
 */
public class OnlineInvalidSearchFunction implements OnlineSearchFunction {
	/**
	 * Empty because this function needs no configuration or category tree.
	 */
	public void init(DatabaseConfiguration dbc, CategoryTree categoryTree) throws MilneException {
	}
	
	public Class getSearchConditionNodeClass() {
		return com.ibm.takmi.impl.common.search.query.InvalidSearchConditionNodeImpl.class;
	}
	
	/** Performs online search for given node.
	 *
	 * @param node search node (search condition)
	 * @param document source document
	 * @return result of online search
	 * @throws MilneException if node class is invalid
	 * @throws NullPointerException if node is null
	 */
	public OnlineSearchInterimResult search(SearchConditionNode node, Document document) throws MilneException {
		if (node == null) {
			throw new NullPointerException("Null node.");
		}

		// The document is never read, so it may be null or lack any feature.
		if (!(node instanceof InvalidSearchConditionNode)) {
			throw new MilneException("Invalid node class: " + node.getClass().getName());
		}
		
		InvalidSearchConditionNode isc = (InvalidSearchConditionNode) node;
		// An excluded expression never matches anything, so the result depends only on negation:
		// false normally, true when negated.
		return new OnlineSearchInterimResult(isc.isNot());
	}
}
