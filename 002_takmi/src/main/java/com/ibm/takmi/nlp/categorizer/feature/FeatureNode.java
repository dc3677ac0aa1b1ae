/*
 * Forms the base of a tree of match nodes, each of which evaluates a string through matches or
 * find and may hold child nodes. Ordering through compareTo runs in three stages: the class, then
 * the node's own content through the subclass's compareToWithoutChild, then the children. The
 * protected equals overload compares only the child trees.
 */
package com.ibm.takmi.nlp.categorizer.feature;

public abstract class FeatureNode implements Comparable {
	/**
	 * Null and an empty array both mean no children; setChildren keeps the caller's array
	 * reference.
	 */
	private FeatureNode[] children;
	
	// このノードを評価するメソッド
	public abstract boolean matches(String word);
	public abstract boolean find(String word);
	public abstract FeatureNode copyWithoutChild();
	
	// 子ノードを管理するメソッド
	public boolean hasChild() {
		return children != null && children.length > 0;
	}
	
	public boolean isLeaf() {
		return !hasChild();
	}
	
	public FeatureNode[] getChildren() {
		return children;
	}
	
	public void setChildren(FeatureNode[] children) {
		this.children = children;
	}
	
	/**
	 * equals 用のメソッド。
	 * このノードの子ノードと、引数によって指定された別のノードの子ノードとの等しさを確認する。
	 * 
	 * @param otherFeatureNode このノードと比較する FeatureNode オブジェクト
	 * @return 同じなら true
	 */
	protected boolean equals(FeatureNode otherFeatureNode) {
		// 子ツリーをもつかどうかの比較
		if(otherFeatureNode.hasChild() != this.hasChild()) {
			return false;
		}
		
		// 子ツリーの各ノードの比較
		if (otherFeatureNode.hasChild()) {
			FeatureNode[] otherChildren = otherFeatureNode.getChildren();
			
			// 子ノード数が同じか
			if (otherChildren.length != this.getChildren().length) {
				return false;
			}
			
			// 各ノードを比較
			for (int i = 0; i < this.getChildren().length; i++) {
				// Calls this same FeatureNode overload on each child pair, so the check recurses
				// through whole subtrees in order.
				if (!otherChildren[i].equals(this.getChildren()[i])) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 子ノードを除いて、このノードと別のノードを比較する
	 * 
	 * @param obj このノードと比較するオブジェクト
	 * @return 比較結果
	 */
	public abstract int compareToWithoutChild(Object obj);
	public int compareTo(Object obj) {
		int compareClassResult = compareClass(obj);
		if (compareClassResult != 0)
			return compareClassResult;
		
		int compareToWithoutChildResult = compareToWithoutChild(obj);
		if (compareToWithoutChildResult != 0)
			return compareToWithoutChildResult;
		
		return compareChildren((FeatureNode)obj);
	}
	
	protected int compareClass(Object obj) {
		// Classes are ordered by the difference of their Class hash codes, and the same class
		// gives 0; anything that is not a FeatureNode throws IllegalArgumentException.
		if (obj instanceof FeatureNode)
			return getClass().hashCode() - obj.getClass().hashCode();
		else
			throw new IllegalArgumentException("Illegal class:" + obj.getClass().getName());
	}
	
	/**
	 * A node with children sorts after one without, and two nodes without children compare equal
	 * here.
	 */
	protected int compareChildren(FeatureNode otherFeatureNode) {
		// 子ノードを持っているかどうかの検査
		if (this.hasChild() && otherFeatureNode.hasChild()) {
			// 両方が子ノードを持っている
			
			// 子ノードの数が多い方が大きい
			final FeatureNode[] myChildren = this.getChildren();
			final FeatureNode[] otherChildren = otherFeatureNode.getChildren();
			// More children sorts higher, so 2 children against 3 gives -1; with equal counts, the
			// first child pair that differs decides.
			int diff = myChildren.length - otherChildren.length;
			if (diff != 0)
				return diff;
			
			// 子ノード数が一緒なので、ノードごと比較
			for (int i = 0; i < myChildren.length; i++) {
				int childCmpResult = myChildren[i].compareTo(otherChildren[i]);
				if (childCmpResult != 0) {
					return childCmpResult;
				}
			}
		} else if (this.hasChild()) {
			// 自分は子ノードを持っている
			return 1;
		} else if (otherFeatureNode.hasChild()) {
			// 相手は子ノードを持っている
			return -1;
		} else {
			// どちらも子ノードを持っていない
		}
		
		return 0;
	}
}
