/*
 * Holds one int mode, NO_ADDITION (1) or ADDITION (2), read and set through getPolicy and
 * setPolicy; DictionaryEditManager.getSynonymAddPolicy hands it out.
 */
package com.ibm.takmi.dic.edit.policy;

/**
 * 既に別のキーワードの同義語として登録されている単語を登録しようとする際の動作。
 */
public interface PreexistingSynonymEntryAddPolicy {
	int NO_ADDITION = 1;	// 既に他のキーワードのシノニムとなっているので
							// キャンセルする（登録の意志は維持）
	int ADDITION = 2;		// 既に他のキーワードのシノニムとなっているが
							// 構わず登録する（複数キーワードにシノニムとして
							// 登録した状態が発生する）

	public int getPolicy();

	public void setPolicy(int policy);
}
