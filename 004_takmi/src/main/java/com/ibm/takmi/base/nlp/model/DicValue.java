/*
 * Holds one dictionary search result: a keyword headword, its part of speech, one category path
 * and a feature array. Equality and hashing treat features as a set. setFtrs keeps a HashSet of
 * the array's elements in step with the array, and equals reads that set, so features are kept
 * consistent only when changed through setFtrs.
 */
package com.ibm.takmi.base.nlp.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DicValue {

	/**
	 * copyright.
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
	 * CategoryPaths
	 */
	private String category = null;

	/**
	 * 素性の集合（equalsでの比較用）
	 */
	private Set<String> ftrSet = null;
	
	/**
	 * コンストラクタ
	 */
	public DicValue() {
		this.lex = "";
		this.pos = "";
		this.category = "";
		this.ftrs = null;
		// Both feature fields stay null here, which equals treats as having no features.
		this.ftrSet = null;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param lex
	 * @param pos
	 * @param category
	 * @param ftrs
	 */
	public DicValue(String lex, String pos, String category, String[] ftrs) {
		this.lex = lex;
		this.pos = pos;
		this.category = category;
		// Going through setFtrs builds ftrSet as well; the array must be non-null because its
		// length is read.
		setFtrs(ftrs);
	}

	/**
	 * kywつまり、辞書表記を返します。
	 * 
	 * @return
	 */
	public String getLex() {
		return this.lex;
	}
	
	/**
	 * POSを返します。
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

	/**
	 * 抽出先カテゴリを返します。
	 * 
	 * @return
	 */
	public String getCategory() {
		return this.category;
	}

	public void setLex(String lex) {
		this.lex = lex;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Replaces the array and rebuilds ftrSet from it, with duplicate features collapsing into one
	 * set entry.
	 */
	public void setFtrs(String[] ftrs) {
		this.ftrs = ftrs;
		this.ftrSet = new HashSet<String>();
		for (int i = 0; i < this.ftrs.length; i++) {
			this.ftrSet.add(this.ftrs[i]);
		}
	}
	
	@Override
	public int hashCode() {
		String entry = this.lex + this.pos + this.category;
		// Features are appended in sorted order so the hash does not depend on their order; e.g.
		// lex k, pos n, category c and features {y,x} hash as "kncxy". The in-place sort leaves
		// ftrSet valid because the contents are unchanged.
		if (this.ftrs != null && this.ftrs.length != 0) {
			try {
				Arrays.sort(this.ftrs);
				for (int i = 0; i < this.ftrs.length; i++) {
					entry += this.ftrs[i];
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return entry.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof DicValue)) {
			return false;
		}
		
		DicValue dicValue = (DicValue) obj;
		if (!this.lex.equals(dicValue.getLex())) {
			return false;
		}
		if (!this.pos.equals(dicValue.getPos())) {
			return false;
		}
		if (!this.category.equals(dicValue.getCategory())) {
			return false;
		}
		
		/* 
		 * 素性の判定処理 
		 */
		if (this.ftrs == null) {
			if (dicValue.getFtrs() == null) {
				return true;
			}
			else {
				return false;
			}
		}

		if (dicValue.getFtrs() == null) {
			return false;
		}
		
		if (dicValue.getFtrs().length != this.ftrs.length) {
			return false;
		}
		
		// With both arrays the same length, each of the other value's features must be in this
		// value's ftrSet.
		for (int i = 0; i < this.ftrs.length; i++) {
			if (!ftrSet.contains(dicValue.getFtrs()[i])) {
				return false;
			}
		}

		return true;
	}
}
