/*
 * Evaluates a single category condition against one document's precomputed searchable feature.
 * search requires a non-null node of category type and a SearchableFeature already stored on the
 * document. It then looks up keyword elements by the condition's category ID and builds an interim
 * result whose match flag accounts for negation. init does nothing, so no setup is needed before
 * searching.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.search.query.CategorySearchConditionNodeImpl;
import com.ibm.takmi.search.query.CategorySearchConditionNode;
import com.ibm.takmi.search.query.SearchConditionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnlineCategorySearchFunction implements OnlineSearchFunction {

	private static final Logger logger =
		Logger.getLogger(
			OnlineCategorySearchFunction.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");

	public void init(DatabaseConfiguration config, CategoryTree categoryTree) throws MilneException {
	}

	public Class getSearchConditionNodeClass() {
		return CategorySearchConditionNodeImpl.class;
	}

	public OnlineSearchInterimResult search(SearchConditionNode node, Document document) throws MilneException {
		if(node == null){
			logger.log(Level.SEVERE,"IUSC0495E");
			throw new NullPointerException("Null node.");
		}
		
		if(!(node instanceof CategorySearchConditionNode)){
			String message = "Invalid node class: " + node.getClass().getName();
			logger.log(Level.SEVERE,"IUSC0496E",message);
			throw new MilneException(message);
		}
		
		// The document must have had a SearchableFeature attached beforehand, or the search fails
		// with IllegalStateException.
		Object feature = document.getFeature(SearchableFeature.class);
		if (feature == null) {
			logger.log(Level.SEVERE,"IUSC0497E");
			throw new IllegalStateException(
				"SearchableFeature is not setted in document");
		}

		CategorySearchConditionNode catNode = (CategorySearchConditionNode) node;
		KeywordFeatureElement[] features =
			((SearchableFeature) feature).getKeywordFeatureElement(
				catNode.getCategory().getCategoryId());
		// With no elements the flag equals isNot, so a negated condition matches a missing
		// category. Otherwise the flag is !isNot and the elements are attached; for example, isNot
		// true with elements present gives false.
		if (features == null) return new OnlineSearchInterimResult(catNode.isNot());

		OnlineSearchInterimResult result =
			new OnlineSearchInterimResult(!catNode.isNot());
		result.addKeywordFeatureElements(features);

		return result;
	}

}
