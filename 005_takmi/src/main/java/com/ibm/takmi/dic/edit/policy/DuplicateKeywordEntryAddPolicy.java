/*
 * Holds an int mode chosen from the three constants below, plus separate int options for merging
 * synonyms and categories.
 */
package com.ibm.takmi.dic.edit.policy;

/**
 * CORE で登録済のキーワードを UI で再度登録しようとした際、あるいは CORE で登録済のキーワードを含む
 * 辞書情報を登録する際、既存の情報を上書きするのか否かを定めるオプション
 */
public interface DuplicateKeywordEntryAddPolicy {
	int NO_ADDITION = 1;	// 既存のエントリーを保持して同義語の新規登録動作をキャンセルする
	int OVERWRITE = 2;		// 既存のエントリーの情報を全て上書きして新しい登録情報に置換する
	int MERGE = 3;			// 既存のエントリーを保持して二つの登録動作をマージする

	// マージの場合のオプション
	int MERGE_AND = 1;
	/**
	 * The merge options reuse the values 1 and 2, which NO_ADDITION and OVERWRITE also hold, so a
	 * bare int does not say which set it belongs to.
	 */
	int MERGE_OR = 2;

	public int getPolicy();

	public void setPolicy(int policy);

	public int getSynonymMergePolicy();

	public void setSynonymMergePolicy(int policy);

	public int getCategoryMergePolicy();

	/**
	 * Unlike the other setters, this one returns an int.
	 */
	public int setCategoryMergePolicy(int policy);

}
