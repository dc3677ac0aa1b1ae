/*
 * Pairs a fixed word with a replaceable POSFeatures and serves as the entry identity handed out by
 * the dictionary manager. getFeatures and getPosString read through the features object, so they
 * need features to be set. The static equals compares the words and then the features: two null
 * features count as equal, exactly one null counts as different, and otherwise POSFeatures.equals
 * decides.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model;

import com.ibm.takmi.dic.edit.model.EntryID;
import com.ibm.takmi.dic.model.POSFeatures;

import java.util.List;

/**
 * エントリIDの実装クラス
 */
public class EntryIDImpl implements EntryID{
	
	// 具体的な単語
	private final String lex;
	
	// 品詞情報
	private POSFeatures posFeatures;
	
	/**
	 * 単語を返す
	 */
	public String getString(){
		return lex;
	}
	
	protected EntryIDImpl(String lex){
		// Leaves the features null, so setPosFeatures must be called before getFeatures or
		// getPosString.
		this(lex, null);
	}

	/**
	 * 単語と，品詞情報を保持する
	 */
	protected EntryIDImpl(String lex, POSFeatures posFeatures){
		this.lex = lex;
		this.posFeatures = posFeatures;
	}
	
	/**
	 * 品詞フィーチャを返す
	 */
	public List /* String */ getFeatures(){
		return posFeatures.getFeatures();
	}
	
	/** 
	 * POSFeaures instanceを上書きする.
	 * @param posFeatures
	 */
	protected void setPosFeatures(POSFeatures posFeatures){
		// Protected, so the manager in this package can replace the shared default features with a
		// caller's own.
		this.posFeatures = posFeatures;
	}
	
	/**
	 * 品詞文字列を返す
	 */
	public String getPosString() throws UnsupportedOperationException{
		return posFeatures.getPosString();
	}
	
	/**
	 * POSFeatureまで含めて同一のエントリかどうかを返す
	 * @param entryId1 エントリID
	 * @param entryId2 エントリID
	 * @return true：同一 false：不一致
	 */
	public static boolean equals(EntryIDImpl entryId1, EntryIDImpl entryId2) {
		// 同一の参照かチェック
		if (entryId1 == entryId2) return true;
		// どちらかがnullかチェック
		else if (entryId1 == null || entryId2 == null) return false;
		else {
			// Keywordが異なる場合
			if (!entryId1.getString().equals(entryId2.getString())) return false;
			else {
				// どちらかのpos featureがnullの場合
				if (entryId1.getPosFeatures() == null || entryId2.getPosFeatures() == null) {
					// どちらもnullの場合のみ同一
					if (!(entryId1.getPosFeatures() == entryId2.getPosFeatures())) return false;
					else return true;
				} else {
					// どちらもnullではないが、異なるエントリ
					if (!entryId1.getPosFeatures().equals(entryId2.getPosFeatures())) return false;
					else return true;
				}
			}
		}
	}
	
	/**
	 * 文字列のデバッグ表示
	 * @return 文字列表現
	 */
	public String toString() {
		// Null parts are left out; features that are present are appended in parentheses after the
		// word.
		StringBuffer sbuf = new StringBuffer();
		String k = getString();
		if (k != null) sbuf.append(getString());
		POSFeatures p = getPosFeatures();
		if (p != null) sbuf.append("(" + getPosFeatures() + ")");
		return new String(sbuf);
	}

	/**
	 * @return pos feature set held by this EntryID
	 */
	public POSFeatures getPosFeatures() {
		return this.posFeatures;
	}

}
