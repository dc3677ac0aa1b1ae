/*
 * Answers string-condition nodes by sending a string-search query, limited to the node's text
 * entry, through the index reader and returning the matching document ids. It declares the
 * string-search reader function as required. init stores the reader and must run before search. A
 * static helper marks in a BitSet every character position covered by any occurrence of any search
 * string.
 */
package com.ibm.takmi.impl.std.search;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.idx.IndexReader;
import com.ibm.takmi.impl.common.search.StringSearchFunction;
import com.ibm.takmi.impl.common.search.query.StringSearchConditionNodeImpl;
import com.ibm.takmi.impl.std.idx.result.SearchedDocs;
import com.ibm.takmi.impl.std.idx.strsearch.StrSearchFunction;
import com.ibm.takmi.impl.std.idx.strsearch.StrSearchQueryGetDocs;
import com.ibm.takmi.search.query.SearchConditionNode;

import java.util.BitSet;

public class StandardStringSearchFunction extends StringSearchFunction {

	private IndexReader indexReader;

	public Class[] getRequiredIndexReaderFunctions() {
		return new Class[] { StrSearchFunction.class };
	}

	public void init(DatabaseConfiguration config, CategoryTree tree,
			IndexReader reader) throws InternalMilneException {
		this.indexReader = reader;
	}

	public int[] search(SearchConditionNode node) throws InternalMilneException {
		if (node == null) {
			throw new InternalMilneException("Null node.");
		}
		// Only StringSearchConditionNodeImpl is accepted; any other node type, like null, throws.
		if (node instanceof StringSearchConditionNodeImpl) {
			StringSearchConditionNodeImpl kWNode = (StringSearchConditionNodeImpl) node;
			String keyword = kWNode.getKeyword();
			StrSearchQueryGetDocs strSearchQuery = new StrSearchQueryGetDocs(
					keyword);
			strSearchQuery.setTextEntry(kWNode.getTextEntry());
			SearchedDocs searchedDocs = (SearchedDocs) this.indexReader
					.execute(strSearchQuery);
			return searchedDocs.getDocs();
		}
		throw new InternalMilneException("Invalid node : "
				+ node.getClass().getName());
	}

	/**
	 * Bits already set in bs are kept. Matching resumes one past each match start, so overlaps
	 * count: "aaa" with "aa" sets bits 0, 1 and 2, and "abab" with "ab" sets 0 to 3.
	 */
	public static void getHitPart(String text, String[] srchStr, BitSet bs) {
		int curPos = -1;
		for (int i = 0; i < srchStr.length; i++) {
			int pos = 0;
			// An empty search string matches at every position but marks nothing, and the loop
			// still ends because the position moves forward each time until it passes the text end.
			while (pos <= text.length() && (curPos = text.indexOf(srchStr[i], pos)) >= 0) {
				for (int k = 0; k < srchStr[i].length(); k++) {
					bs.set(curPos + k);
				}
				pos = curPos + 1;
			}
		}
	}
}
