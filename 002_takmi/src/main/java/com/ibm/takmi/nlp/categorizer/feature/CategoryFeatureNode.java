/*
 * Matches a word against an optional string node and a regular-expression node for category paths,
 * checking the word's lexical form, its covered text, and then each word sense's categories and
 * lex. The node can only be evaluated through matchWordAndCategory, because the plain string
 * matches and find inherited from FeatureNode throw. Ordering and copying follow the FeatureNode
 * contract: the string node is compared before the category path node, and children are left to
 * the base class.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.lal.Word;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;
import com.ibm.takmi.util.StringUtils;

import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.StringArray;

public class CategoryFeatureNode extends FeatureNode {
	private final FeatureNode stringNode;
	private final RegexpFeatureNode categoryPathNode;
	
	public CategoryFeatureNode(FeatureNode stringNode, String[] categoryPathArray) {
		this.stringNode = stringNode;
		StringBuffer sb = new StringBuffer();
		// Joins the paths with ")|(?:" and wraps the whole, so each path becomes one non-capturing
		// alternative; {"a","b"} gives (?:a)|(?:b).
		sb.append("(?:").append(StringUtils.concatenate(categoryPathArray, ")|(?:")).append(")");
		this.categoryPathNode = new RegexpFeatureNode(new String(sb));
	}
	
	public CategoryFeatureNode(FeatureNode stringNode, String categoryPathString) {
		this.stringNode = stringNode;
		this.categoryPathNode = new RegexpFeatureNode(categoryPathString);
	}
	
	public CategoryFeatureNode(FeatureNode stringNode, RegexpFeatureNode categoryPathNode) {
		this.stringNode = stringNode;
		this.categoryPathNode = categoryPathNode;
	}
	
	/**
	 * Returns true at the first hit, in this order: the string node on the lex, the string node on
	 * the covered text, then for each word sense the category paths followed by the sense lex. A
	 * null string node skips every string test and leaves only the category paths.
	 */
	public boolean matchWordAndCategory(com.ibm.lal.Word word) {
		if (stringNode != null && stringNode.matches(word.getLex()))
			return true;
		
		final String coveredText = word.getCoveredText();
		if (stringNode != null && coveredText != null &&
				stringNode.matches(coveredText))
			return true;
		
		// カテゴリ情報を持たない解析結果の場合、マッチがない
		if (word.getClass() != TAKMIWord.class)
			return false;
		
		// The exact-class test above excludes subclasses of TAKMIWord as well as other Word types;
		// a null sense list ends the loop with no match.
		FSArray wsArray = ((TAKMIWord)word).getWordSenseList();
		for (int i = 0; wsArray != null && i < wsArray.size(); i++) {
			WordSense ws = (WordSense)wsArray.get(i);
			
			if (matchWithCategoryPath(ws, categoryPathNode))
				return true;
			
			String wsLex = ws.getLex();
			if (stringNode != null && wsLex != null &&
					stringNode.matches(wsLex))
				return true;
		}
		
		return false;
	}
	
	private boolean matchWithCategoryPath(WordSense ws, FeatureNode categoryPathNode) {
		// Expects getCategories to be non-null; any single category string matching the path node
		// is enough.
		StringArray categories = ws.getCategories();
		for (int j = 0; j < categories.size(); j++)
			if (categoryPathNode.matches(categories.get(j)))
				return true;
		
		return false;
	}
	
	/**
	 * このカテゴリ特徴ノードと子ノードを除いた他のカテゴリ特徴ノードとの比較
	 */
	public int compareToWithoutChild(Object obj) {
		int compareClassResult = compareClass(obj);
		if (compareClassResult != 0)
			return compareClassResult;
		// compareClass returned zero, so obj is of the same class and the cast holds.
		CategoryFeatureNode other = (CategoryFeatureNode)obj; 
		
		// Step 1: 文字列ノードを比較
		if (this.stringNode == null && other.stringNode != null) {
			// 文字列ノードが自分だけに無い場合、
			// 自分の方が小さい
			return -1;
		} else if (this.stringNode != null && other.stringNode == null) {
			// 文字列ノードが相手だけに無い場合、
			// 相手の方が小さい
			return 1;
		} else if (this.stringNode != null && other.stringNode != null) {
			// 文字列ノードが両方にある場合、
			// 比較を行う
			int tokenNodeCmpResult = this.stringNode.compareToWithoutChild(other.stringNode);
			if (tokenNodeCmpResult != 0)
				// 文字列ノードの比較結果が異なる場合、その結果を返す
				return tokenNodeCmpResult;
		}
		
		// Step 2: カテゴリパスノードを比較
		return categoryPathNode.compareToWithoutChild(other.categoryPathNode);
	}
	
	/**
	 * このカテゴリ特徴ノードから子ノードを除いたコピーノードを作るメソッド。
	 * 
	 * @return 子ノードを除いた自分のコピー
	 */
	public FeatureNode copyWithoutChild() {
		// The copy shares the same string node and category path node instances and starts with no
		// children.
		return new CategoryFeatureNode(stringNode, categoryPathNode);
	}
	
	public boolean find(String pattern) {
		throw new UnsupportedOperationException();
	}
	
	public boolean matches(String text) {
		throw new UnsupportedOperationException();
	}
	
	public RegexpFeatureNode getCategoryPathNode() {
		return categoryPathNode;
	}
	
	public FeatureNode getStringNode() {
		return stringNode;
	}

	/**
	 * self member 内容を String に変換して返す。
	 * 出力のフォーマットは以下のようにする。
	 *  cat=カテゴリパス[ or 文字列ノード][child1,child2...]
	 *  child は [] でくくる。
	 * @return String holding self member contents.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("cat=").append(categoryPathNode.toString());
		if (stringNode != null)
			sb.append(" or ").append(stringNode.toString());
		
		if (hasChild()) {
		    sb.append("[");
		    for (int i = 0; i < getChildren().length; i++) {
				if (i != 0) sb.append(",");
		    	// Each child is printed through its own toString, so nested category nodes recurse
		    	// into the same format.
		    	sb.append(getChildren()[i]);
		    }
		    sb.append("]");
		}
		return new String(sb);
	}
}
