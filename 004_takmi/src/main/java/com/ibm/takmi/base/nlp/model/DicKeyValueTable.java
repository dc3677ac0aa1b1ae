/*
 * Maps each full dictionary key to every value stored under it, so one key can lead to several
 * category results. Key matching relies on DicKey.equals and hashCode, which compare features as
 * sets.
 */
package com.ibm.takmi.base.nlp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DicKeyValueTable {

	/**
	 * copyright.
	 */
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	/**
	 * DicKey=>DicValueのリスト。
	 */
	private Map<DicKey, List<DicValue>> dicKeyValueMap = null;

	/**
	 * コンストラクタ
	 */
	public DicKeyValueTable() {
		dicKeyValueMap = new HashMap<DicKey, List<DicValue>>();
	}

	/**
	 * テーブルにキーと値のペアを格納します。
	 * 
	 * @param dicKey
	 * @param dicValue
	 */
	public void put(DicKey dicKey, DicValue dicValue) {
		// An existing key appends to its list, and the put that follows stores that same list
		// object again; a new key gets a fresh one-element list.
		if (dicKeyValueMap.containsKey(dicKey)) {
			List<DicValue> dicValues = dicKeyValueMap.get(dicKey);
			dicValues.add(dicValue);
			dicKeyValueMap.put(dicKey, dicValues);
		} else {
			List<DicValue> dicValues = new ArrayList<DicValue>();
			dicValues.add(dicValue);
			dicKeyValueMap.put(dicKey, dicValues);
		}
		return;
	}

	/**
	 * DicKeyに対応するDicValueを取得します。
	 * 
	 * @param dicKey
	 * @return
	 */
	public List<DicValue> getDicValues(DicKey dicKey) {
		List<DicValue> dicValues = null;
		// Yields null for a key that was never stored; every stored key has a list with at least
		// one value.
		if (dicKeyValueMap.get(dicKey) == null) {
			return null;
		} else {
			dicValues = dicKeyValueMap.get(dicKey);
			return dicValues;
		}
	}
	
	/**
	 * テーブルにDicKeyが含まれている場合にはtrue。それ以外の場合にはfalseを返します。
	 * 
	 * @param dicKey
	 * @return
	 */
	public boolean containsDicKey(DicKey dicKey) {
		return dicKeyValueMap.containsKey(dicKey);
	}
}
