/*
 * Holds a dictionary lookup key made of a headword, a part of speech and an optional feature
 * array. It answers two questions: whether its features are a subset of another key's (contains),
 * and whether two keys are equal when used in hash-based collections. A null feature array means
 * the key sets no feature condition. Both tests compare features as sets. hashCode sorts the array
 * in place so that the same features in any order build the same hash string.
 */
package com.ibm.takmi.base.nlp.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * DicSearchにおける検索キーです。 <br>
 * LAL標準品詞タグセットを持つ形態素の見出し語、品詞から構成されるキーがLexPosPairで、それに素性が加わって
 * 検索キーとなります。
 */
public class DicKey {

	/**
	 * copy right.
	 */
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	/**
	 * LexPosPairの辞書見出し
	 */
	private String lex = null;

	/**
	 * LexPosPairの品詞
	 */
	private String pos = null;

	/**
	 * 素性
	 */
	private String[] ftrs = null;

	/**
	 * コンストラクタ
	 */
	public DicKey() {
		this.lex = "";
		this.pos = "";
		this.ftrs = null;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param lex
	 * @param pos
	 * @param ftrs
	 */
	public DicKey(String lex, String pos, String[] ftrs) {
		this.lex = lex;
		this.pos = pos;
		this.ftrs = ftrs;
	}

	/**
	 * このDicKeyの素性がすべて入力として与えられたDicKeyの素性に含まれている場合にはtrueを、そうでなければfalseを返します。
	 * 
	 * @param dicKey
	 * @return
	 */
	public boolean contains(DicKey dicKey) {
		// A key with no features matches any input, even one whose own features are null.
		if (this.ftrs == null) {
			return true;
		}
		// This key requires features but the input has none, so nothing can satisfy them.
		if (dicKey.getFtrs() == null) {
			return false;
		}

		String[] inputFtrs = dicKey.getFtrs();
		// The input features go into a set so that each membership test below is a hash lookup;
		// e.g. this {a,c} against input {a,b} fails on c, while this {a} passes.
		Set<String> ftrsSet = new HashSet<String>();
		for (int i = 0; i < inputFtrs.length; i++) {
			ftrsSet.add(inputFtrs[i]);
		}
		
		for (int i = 0; i < this.ftrs.length; i++) {
			if (!ftrsSet.contains(this.ftrs[i])) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 辞書見出しを返します。
	 * 
	 * @return
	 */
	public String getLex() {
		return this.lex;
	}
	
	/**
	 * 品詞を返します。
	 * 
	 * @return
	 */
	public String getPos() {
		return this.pos;
	}
	
	/**
	 * 素性を返します。
	 * 
	 * @return
	 */
	public String[] getFtrs() {
		return this.ftrs;
	}

	public void setLex(String lex) {
		this.lex = lex;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public void setFtrs(String[] ftrs) {
		this.ftrs = ftrs;
	}
	
	@Override
	public int hashCode() {
		String entry = this.lex + this.pos;
		if (this.ftrs != null) {
			// The sort reorders the stored array itself and makes the string independent of order;
			// e.g. lex "x", pos "n" and features {b,a} hash as "xnab".
			Arrays.sort(this.ftrs); 
			for (int i = 0; i < this.ftrs.length; i++) {
				entry += this.ftrs[i];
			}
		}
		return entry.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof DicKey) {
			DicKey dicKey = (DicKey) obj;
			
			/* 
			 * 見出し語、品詞の判定処理 
			 */
			String lexLocal = dicKey.getLex();
			if (!lexLocal.equals(this.lex)) {
				return false;
			}
			
			String posLocal = dicKey.getPos();
			if (!posLocal.equals(this.pos)) {
				return false;
			}
			
			/* 
			 * 素性の判定処理 
			 */
			// どちらかのftrsがnullだった場合
			if (dicKey.getFtrs() == null && this.ftrs != null) {
				return false;
			}
			if (dicKey.getFtrs() != null && this.ftrs == null) {
				return false;
			}
			// 両方共nullだった場合
			if (dicKey.getFtrs() == null && this.ftrs == null) {
				return true;
			}
			
			// Two keys with equal lengths, where every feature of this key is found in the other's
			// set, count as equal.
			if (dicKey.getFtrs().length != this.ftrs.length) {
				return false;
			}
			
			String[] ftrsLocal = dicKey.getFtrs();
			Set<String> ftrsMap = new HashSet<String>();
			for (int i = 0; i < ftrsLocal.length; i++) {
				ftrsMap.add(ftrsLocal[i]);
			}
			
			for (int i = 0; i < this.ftrs.length; i++) {
				String ftr = this.ftrs[i];
				if (!ftrsMap.contains(ftr)) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
		
	/**
	 * テスト用
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		String lex1 = "lex1";
		String pos1 = "pos1";
		String[] ftrs1 = {"ftr11", "ftr12"};
		
		String lex2 = "lex1";
		String pos2 = "pos1";
		String[] ftrs2 = {"ftr12", "ftr12"};
				
		DicKey dicKey1 = new DicKey(lex1, pos1, ftrs1);
		DicKey dicKey2 = new DicKey(lex2, pos2, ftrs2);
		
		// Test driver: puts the first key in a HashSet and prints whether the set finds the
		// second; their hash strings are lex1pos1ftr11ftr12 and lex1pos1ftr12ftr12.
		Set<DicKey> testSet = new HashSet<DicKey>();
		testSet.add(dicKey1);
		System.out.println(testSet.contains(dicKey2));
	}
}
