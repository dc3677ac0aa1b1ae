package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.Category;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.search.query.KeywordSearchConditionNodeImpl;
import com.ibm.takmi.search.query.KeywordSearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

/** Online search function class for keyword (corresponded word).
 *
 */
public class OnlineKeywordSearchFunction implements OnlineSearchFunction {
	/**
	 * Empty because this function needs no configuration or category tree.
	 */
	public void init(DatabaseConfiguration dbc, CategoryTree categoryTree) throws MilneException {
	}
	
	/**
	 * Returns the implementation class, while search accepts any implementation of the keyword
	 * node interface.
	 */
	public Class getSearchConditionNodeClass() {
		return KeywordSearchConditionNodeImpl.class;
	}
	
	/** Performs online search for given node.
	 *
	 * @param node search node (search condition)
	 * @param document source document
	 * @return result of online search
	 * @throws MilneException if error occurs
	 * @throws NullPointerException if node is null
	 * @throws IllegalStateException if document does not have SearchableFeature
	 */
	public OnlineSearchInterimResult search(SearchConditionNode node, Document document) throws MilneException {
		if (node == null) {
			throw new NullPointerException("Null node.");
		}

		// Checked before the document is read, so a wrong node type is reported first.
		if (!(node instanceof KeywordSearchConditionNode)) {
			throw new MilneException("Invalid node class: " + node.getClass().getName());
		}
		
		SearchableFeature searchableFeature = (SearchableFeature) document.getFeature(SearchableFeature.class);
		if (searchableFeature == null) {
			throw new IllegalStateException("SearchableFeature is not setted in document");
		}
		
		KeywordSearchConditionNode ksc = (KeywordSearchConditionNode) node;
		Category c = ksc.getCategory();
		String keyword = ksc.getKeyword();
		// Looked up by category id together with the keyword; a null array means the keyword does
		// not occur under that category.
		KeywordFeatureElement[] kfes = searchableFeature.getKeywordFeatureElement(c.getCategoryId(), keyword);
		
		// With no match the result is true only for a negated condition, and no elements are
		// attached.
		if (kfes == null) {
			return new OnlineSearchInterimResult(ksc.isNot());
		}
		
		// Matching elements are attached even when negation makes the result false.
		OnlineSearchInterimResult result = new OnlineSearchInterimResult(!ksc.isNot());
		result.addKeywordFeatureElements(kfes);
		return result;
	}
}
