/*
 * Tests a string search condition against a document's raw input text. init must run first,
 * because it builds the stop-bigram constants that isStopWord consults. search treats a stop-word
 * keyword or missing input as not found, otherwise looks for the keyword in the input. It inverts
 * the matched flag for a negated condition. A hit carries one string feature element holding the
 * keyword and its start and end offsets.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.MilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.std.idx.strsearch.StrSearchConstants;
import com.ibm.takmi.search.query.SearchConditionNode;
import com.ibm.takmi.search.query.StringSearchConditionNode;
import com.ibm.takmi.util.SearchBM;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OnlineStringSearchFunction implements OnlineSearchFunction {
	private static final Logger logger = Logger.getLogger(OnlineStringSearchFunction.class.getName(),
			"com.ibm.takmi.docat.resource.Messages");
	private StrSearchConstants strSearchConstants;
	
	public void init(DatabaseConfiguration configuration, CategoryTree categoryTree) throws MilneException  {
		try {
			this.strSearchConstants = new StrSearchConstants(configuration);
		} catch (InternalMilneException e) {
			throw new MilneException(e);
		}
	}
	
	/**
	 * Names the condition node implementation class that this function evaluates.
	 */
	public Class getSearchConditionNodeClass() {
		return com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl.class;
	}
	
	public OnlineSearchInterimResult search(SearchConditionNode node, Document document)
			throws MilneException {
		if (node == null) {
			throw new NullPointerException("Null node.");
		}
		if (!(node instanceof StringSearchConditionNode)) {
			throw new MilneException("Invalid node class: " + node.getClass().getName());
		}
		StringSearchConditionNode stringNode = (StringSearchConditionNode)node;
		final String keyword = stringNode.getKeyword();
		// A stop-word keyword counts as not found: the result matches only for a negated
		// condition, and it carries no elements.
		if (isStopWord(keyword)) {
			return new OnlineSearchInterimResult(stringNode.isNot());
		}

		final String input = document.getInput();
		// Missing input is handled like a miss, with the same negation rule.
		if (input == null) {
			return new OnlineSearchInterimResult(stringNode.isNot());
		}
		
		int index = -1;
		// Inputs shorter than 20 characters use String.indexOf, and longer ones build a SearchBM
		// over the keyword. Either branch yields a start index, and any negative value is treated
		// as no match.
		if (input.length() < 20) {
			index = input.indexOf(keyword);
		} else {
			SearchBM searchbm = new SearchBM(keyword);
			index = searchbm.indexOf(input.toCharArray());
		}

		if (index >= 0) {
			OnlineSearchInterimResult result = new OnlineSearchInterimResult(!stringNode.isNot());
			// The end offset is the start plus the keyword length, so "ab" found at 4 gives 4 and
			// 6.
			result.addStringFeatureElement(new StringFeatureElement(keyword, index, index + keyword.length()));
			return result;
		} else {
			return new OnlineSearchInterimResult(stringNode.isNot());
		}
	}

	/**
	 * A null string is logged with message id IUSC0555E and rejected. An empty string produces no
	 * bigrams and is reported as not a stop word.
	 */
	public boolean isStopWord(String str) throws MilneException {
		if (str == null) {
			String message = "Invalid parameter: Search string must not be null.";
			logger.log(Level.SEVERE, "IUSC0555E", message);
			throw new MilneException(message);
		}

		final char[][] charBiGramArray = stringToCharBiGrams(str);
		// With this left null, each index lookup below falls back to the plain bigram position i.
		final int[][] sortedIndexArray = null;
		final int sortedIndexArrayLength = sortedIndexArray == null ? charBiGramArray.length : sortedIndexArray.length;

		if (charBiGramArray.length == 0) {
			return false;
		}
		// Checks every other bigram; on a hit, the preceding bigram is checked as well.
		for (int i = 0; i < sortedIndexArrayLength; i += 2) {
			final int arrayIndex = sortedIndexArray == null ? i : sortedIndexArray[i][0];
			if (strSearchConstants.isStopCharBiGram(charBiGramArray[arrayIndex])) {
				if (arrayIndex == 0) {
					return true;
				}
				// Moving i back one selects the preceding bigram and also shifts the scan. A hit
				// at 2 whose bigram 1 is not a stop bigram continues at 3.
				--i;
				if (strSearchConstants.isStopCharBiGram(charBiGramArray[sortedIndexArray == null ? i : sortedIndexArray[i][0]])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes NUL characters, then pairs each character with its successor and pads the last one
	 * with '\0', so "abc" gives ab, bc, c\0.
	 */
	private static char[][] stringToCharBiGrams(String str) {
		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == '\0') {
				str = str.substring(0, i) + str.substring(i + 1, str.length());
			}
		}
		final char[][] charBiGramArray = new char[str.length()][2];
		for (int i = 0; i < charBiGramArray.length; ++i) {
			charBiGramArray[i][0] = str.charAt(i);
			if (i + 1 < str.length()) {
				charBiGramArray[i][1] = str.charAt(i + 1);
			} else {
				charBiGramArray[i][1] = '\0';
			}
		}
		return charBiGramArray;
	}
}
