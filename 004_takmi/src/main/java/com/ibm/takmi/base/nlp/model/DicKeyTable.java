/*
 * Groups dictionary keys under their headword and part-of-speech pair, so a lookup first narrows
 * to the keys sharing that pair and the caller then tests features on each one. Each pair maps to
 * a list that put creates on first use and appends to afterwards.
 */
package com.ibm.takmi.base.nlp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DicKeyTable {

	/**
	 * copyright.
	 */
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	/**
	 * LexPosPair=>DicKeyのリスト。
	 */
	private Map<LexPosPair, List<DicKey>> lexPosPairDicKeyMap = null;

	/**
	 * コンストラクタ
	 */
	public DicKeyTable() {
		this.lexPosPairDicKeyMap = new HashMap<LexPosPair, List<DicKey>>();
	}

	/**
	 * テーブルにキーを格納します。
	 * 
	 * @param lexPosPair
	 * @param dicKey
	 */
	public void put(LexPosPair lexPosPair, DicKey dicKey) {
		// getDicKeys returns the stored list, so adding to it updates the map without a second
		// put; an equal key is appended again rather than merged.
		List<DicKey> dicKeys = getDicKeys(lexPosPair);
		if (dicKeys != null) {
			dicKeys.add(dicKey);
		} else {
			dicKeys = new ArrayList<DicKey>();
			dicKeys.add(dicKey);
			lexPosPairDicKeyMap.put(lexPosPair, dicKeys);
		}
	}

	/**
	 * LexPosPairに対応するリストを取得します。
	 * 
	 * @param lexPosPair
	 * @return
	 */
	public List<DicKey> getDicKeys(LexPosPair lexPosPair) {
		// Returns null, not an empty list, for a pair that was never put.
		List<DicKey> dicKeys = lexPosPairDicKeyMap.get(lexPosPair);
		return dicKeys;
	}
	
	/**
	 * テーブルにLexPosPairが含まれている場合にはtrue。それ以外の場合にはfalseを返します。
	 * 
	 * @param lexPosPair
	 * @return
	 */
	public boolean containsLexPosPair(LexPosPair lexPosPair) {
		return lexPosPairDicKeyMap.containsKey(lexPosPair); 
	}
}
