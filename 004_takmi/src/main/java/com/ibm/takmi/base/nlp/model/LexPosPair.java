/*
 * Pairs a headword with a part of speech as the first-stage search key; it is compared on both
 * strings and hashed from them so it can key a HashMap.
 */
package com.ibm.takmi.base.nlp.model;

/**
 * DicSearch検索キーの一部です。<br>
 * LAL標準品詞タグセットを持つ形態素の見出し語、品詞の組み合わせです。
 */
public class LexPosPair {
	
	/**
	 * copy right.
	 */
	private static final String COPYRIGHT = "IBM Confidential OCO Source Materials Program Number: 5724-V36 (c) Copyright IBM Corp. 2006, 2008. All Rights Reserved."
			+ "The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";
	
	/**
	 * LexPosPairを構成する辞書表記
	 */
	private String lex = null;

	/**
	 * LexPosPairを構成する品詞
	 */
	private String pos = null;

	/**
	 * コンストラクタ
	 */
	public LexPosPair() {
		this.lex = "";
		this.pos = "";
	}

	/**
	 * コンストラクタ
	 * 
	 * @param lex
	 * @param pos
	 */
	public LexPosPair(String lex, String pos) {
		this.lex = lex;
		this.pos = pos;
	}
		
	/**
	 * Lexを返します。
	 * 
	 * @return
	 */
	public String getLex() {
		return this.lex;
	}
	
	/**
	 * Posを返します。
	 * 
	 * @return
	 */
	public String getPos() {
		return this.pos;
	}

	/**
	 * Lexを設定します。
	 * 
	 * @param lex
	 */
	public void setLex(String lex) {
		this.lex = lex;
	}
	
	/**
	 * Posを設定します。
	 * 
	 * @param pos
	 */
	public void setPos(String pos) {
		this.pos = pos;
	}
	
	@Override
	public int hashCode() {
		// Combines the two string hashes; e.g. lex "a" (97) and pos "b" (98) give 97*31+98 = 3105.
		// Both fields must be non-null.
		return this.lex.hashCode() * 31 + this.pos.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		// Equal only when both the headword and the part of speech match exactly, case included.
		if (obj != null && obj instanceof LexPosPair) {
			LexPosPair lexPosPair = (LexPosPair) obj;
			String lexLocal = lexPosPair.getLex();
			String posLocal = lexPosPair.getPos();
			if (lexLocal.equals(this.lex) && posLocal.equals(this.pos)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
}
