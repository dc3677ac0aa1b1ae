/*
 * Holds one int mode, DELETE_SYNONYM or RISE_ALL_SYNONYM, read and written through getPolicy and
 * setPolicy.
 */
package com.ibm.takmi.dic.edit.policy;

/**
 * シノニムを持っているキーワードを削除する場合の動作を定義する。
 */
public interface KeywordWithSynonymRemovePolicy {
	int DELETE_SYNONYM = 1;		// キーワードと共にシノニムも削除する
	int RISE_ALL_SYNONYM = 2;	// キーワードのみを削除し全てのシノニムを繰り上げてキーワードにする

	public int getPolicy();

	public void setPolicy(int policy);
}
