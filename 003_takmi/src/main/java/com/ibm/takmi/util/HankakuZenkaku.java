/*
 * Converts half-width characters to full-width, one character at a time. normalize walks the input
 * and sends only Basic Latin and Halfwidth-and-Fullwidth-Forms characters through the ASCII and
 * katakana lookups. Every character, converted or not, then goes through the static
 * post-conversion map. The constructor fills the lookup maps from the paired-string tables, and
 * four flags, set through the setters, decide which lookups normalize applies. A half-width voiced
 * or semi-voiced mark is merged into the character before it by looking one character ahead, and
 * the mark itself then becomes an empty string.
 */
package com.ibm.takmi.util;

import java.util.HashMap;

/**
 * 
 * 半角文字を全角文字に変換する．変換文字は下記の通り．<br>
 * ・半角英数と記号 ・半角カタカナ ・半角濁点，半角半濁点は直前の文字とまとめて全角文字にマップされる ・半角スペースは全角スペースとなる<br>
 * ・引用符などの一部の文字は変換後に別の文字へ置き換えられる
 */
public class HankakuZenkaku {
	private static final String SOURCE_FULL_SINGLE_QUOTE_OPEN = new String(new char[] { 0x2018 });
	private static final String SOURCE_SINGLE_QUOTE = new String(new char[] { 0xff07 });
	private static final String DEST_SINGLE_QUOTE = new String(new char[] { 0x2019 });
	private static final String SOURCE_FULL_DOUBLE_QUOTE_OPEN = new String(new char[] { 0x201c });
	private static final String SOURCE_DOUBLE_QUOTE = new String(new char[] { 0xff02 });
	private static final String DEST_DOUBLE_QUOTE = new String(new char[] { 0x201d });

	/*
	 * 変換後の文字をさらに置き換えるためのマップ．
	 */
	private static final HashMap postConversion = new HashMap();

	/**
	 * シングルコーテーション，ダブルコーテーションなどを後処理で置き換える
	 */
	static {
		postConversion.put(SOURCE_SINGLE_QUOTE, DEST_SINGLE_QUOTE);
		postConversion.put(SOURCE_FULL_SINGLE_QUOTE_OPEN, DEST_SINGLE_QUOTE);
		postConversion.put(SOURCE_DOUBLE_QUOTE, DEST_DOUBLE_QUOTE);
		postConversion.put(SOURCE_FULL_DOUBLE_QUOTE_OPEN, DEST_DOUBLE_QUOTE);
		postConversion.put("\u301C", "\uFF5E");
		postConversion.put("\u2014", "\u2015");
		postConversion.put("\u2016", "\u2225");
		postConversion.put("\u2212", "\uFF0D");
		postConversion.put("\u00A6", "\uFFE4");
	}

	/**
	 * 半角文字と全角文字のマップ．
	 */
	private final String[] utfAscii = new String[] {
			" \u3000", "!\uFF01", "\"\uFF02", "#\uFF03", "$\uFF04", "%\uFF05", "&\uFF06", "\'\uFF07", "(\uFF08",
			")\uFF09", "*\uFF0A", "+\uFF0B", ",\uFF0C", "-\uFF0D", ".\uFF0E", "/\uFF0F", "0\uFF10", "1\uFF11",
			"2\uFF12", "3\uFF13", "4\uFF14", "5\uFF15", "6\uFF16", "7\uFF17", "8\uFF18", "9\uFF19", ":\uFF1A",
			";\uFF1B", "<\uFF1C", "=\uFF1D", ">\uFF1E", "?\uFF1F", "@\uFF20", "A\uFF21", "B\uFF22", "C\uFF23",
			"D\uFF24", "E\uFF25", "F\uFF26", "G\uFF27", "H\uFF28", "I\uFF29", "J\uFF2A", "K\uFF2B", "L\uFF2C",
			"M\uFF2D", "N\uFF2E", "O\uFF2F", "P\uFF30", "Q\uFF31", "R\uFF32", "S\uFF33", "T\uFF34", "U\uFF35",
			"V\uFF36", "W\uFF37", "X\uFF38", "Y\uFF39", "Z\uFF3A", "[\uFF3B", "\\\uFFE5", "]\uFF3D", "^\uFF3E",
			"_\uFF3F", "`\uFF40", "a\uFF41", "b\uFF42", "c\uFF43", "d\uFF44", "e\uFF45", "f\uFF46", "g\uFF47",
			"h\uFF48", "i\uFF49", "j\uFF4A", "k\uFF4B", "l\uFF4C", "m\uFF4D", "n\uFF4E", "o\uFF4F", "p\uFF50",
			"q\uFF51", "r\uFF52", "s\uFF53", "t\uFF54", "u\uFF55", "v\uFF56", "w\uFF57", "x\uFF58", "y\uFF59",
			"z\uFF5A", "{\uFF5B", "|\uFF5C", "}\uFF5D", "~\uFF5E", };

	/**
	 * Each entry is two chars: the half-width base at index 0 and its full-width result at index
	 * 1. The constructor splits entries with substring, so every entry must be exactly two chars
	 * long.
	 */
	private final String[] utfDakuten = new String[] {
			"\uFF73\u30F4", "\uFF76\u30AC", "\uFF77\u30AE", "\uFF78\u30B0", "\uFF79\u30B2", "\uFF7A\u30B4",
			"\uFF7B\u30B6", "\uFF7C\u30B8", "\uFF7D\u30BA", "\uFF7E\u30BC", "\uFF7F\u30BE", "\uFF80\u30C0",
			"\uFF81\u30C2", "\uFF82\u30C5", "\uFF83\u30C7", "\uFF84\u30C9", "\uFF8A\u30D0", "\uFF8B\u30D3",
			"\uFF8C\u30D6", "\uFF8D\u30D9", "\uFF8E\u30DC", };

	/**
	 * A base listed both here and in utfDakuten gives a different result depending on which mark
	 * follows it.
	 */
	private final String[] utfHandakuten = new String[] { "\uFF8A\u30D1", "\uFF8B\u30D4", "\uFF8C\u30D7", "\uFF8D\u30DA",
			"\uFF8E\u30DD", };

	/**
	 * The lone marks are included here, so with dakutenFlag off a mark still converts on its own
	 * instead of being dropped.
	 */
	private final String[] utfKatakana = new String[] {
			"\uFF61\u3002", "\uFF62\u300C", "\uFF63\u300D", "\uFF64\u3001", "\uFF65\u30FB", "\uFF66\u30F2",
			"\uFF67\u30A1", "\uFF68\u30A3", "\uFF69\u30A5", "\uFF6A\u30A7", "\uFF6B\u30A9", "\uFF6C\u30E3",
			"\uFF6D\u30E5", "\uFF6E\u30E7", "\uFF6F\u30C3", "\uFF70\u30FC", "\uFF71\u30A2", "\uFF72\u30A4",
			"\uFF73\u30A6", "\uFF74\u30A8", "\uFF75\u30AA", "\uFF76\u30AB", "\uFF77\u30AD", "\uFF78\u30AF",
			"\uFF79\u30B1", "\uFF7A\u30B3", "\uFF7B\u30B5", "\uFF7C\u30B7", "\uFF7D\u30B9", "\uFF7E\u30BB",
			"\uFF7F\u30BD", "\uFF80\u30BF", "\uFF81\u30C1", "\uFF82\u30C4", "\uFF83\u30C6", "\uFF84\u30C8",
			"\uFF85\u30CA", "\uFF86\u30CB", "\uFF87\u30CC", "\uFF88\u30CD", "\uFF89\u30CE", "\uFF8A\u30CF",
			"\uFF8B\u30D2", "\uFF8C\u30D5", "\uFF8D\u30D8", "\uFF8E\u30DB", "\uFF8F\u30DE", "\uFF90\u30DF",
			"\uFF91\u30E0", "\uFF92\u30E1", "\uFF93\u30E2", "\uFF94\u30E4", "\uFF95\u30E6", "\uFF96\u30E8",
			"\uFF97\u30E9", "\uFF98\u30EA", "\uFF99\u30EB", "\uFF9A\u30EC", "\uFF9B\u30ED", "\uFF9C\u30EF",
			"\uFF9D\u30F3", "\uFF9E\u309B", "\uFF9F\u309C", };

	private final String[] utfSpecial = new String[] {
			"\uFF9E"/*
					 * 濁点部
					 */, "\uFF9F"/*
								 * 半濁点部
								 */, };

	/**
	 * Set from utfSpecial in the constructor; replaceKatakana compares both the current and the
	 * next character against this and handakutenStr.
	 */
	private String dakutenStr;

	private String handakutenStr;

	private HashMap ascii;

	private HashMap revAscii;

	private HashMap katakana;

	private HashMap revKatakana;

	private HashMap dakuten;

	private HashMap handakuten;

	/**
	 * All four flags start true. A setter affects every later call to normalize on this instance.
	 */
	private boolean asciiFlag = true;

	private boolean katakanaFlag = true;

	private boolean dakutenFlag = true;

	private boolean spaceFlag = true;

	/**
	 * コンストラクタ
	 */
	public HankakuZenkaku() {
		ascii = new HashMap();
		revAscii = new HashMap();
		katakana = new HashMap();
		revKatakana = new HashMap();
		dakuten = new HashMap();
		handakuten = new HashMap();

		// Keys come from index 0 of each pair and values from index 1. If two pairs shared a key,
		// the later pair would win.
		for (int i = 0; i < utfAscii.length; i++) {
			ascii.put(utfAscii[i].substring(0, 1), utfAscii[i].substring(1, 2));
			revAscii.put(utfAscii[i].substring(1, 2), utfAscii[i].substring(0, 1));
		}
		for (int i = 0; i < utfKatakana.length; i++) {
			katakana.put(utfKatakana[i].substring(0, 1), utfKatakana[i].substring(1, 2));
			revKatakana.put(utfKatakana[i].substring(1, 2), utfKatakana[i].substring(0, 1));
		}
		for (int i = 0; i < utfDakuten.length; i++) {
			dakuten.put(utfDakuten[i].substring(0, 1), utfDakuten[i].substring(1, 2));
		}
		for (int i = 0; i < utfHandakuten.length; i++) {
			handakuten.put(utfHandakuten[i].substring(0, 1), utfHandakuten[i].substring(1, 2));
		}
		dakutenStr = utfSpecial[0];
		handakutenStr = utfSpecial[1];
	}

	/**
	 * 指定された文字列を半角から全角に変換．
	 * 
	 * @param strS
	 *            文字列(String型)
	 * @return 文字列(String型)
	 */
	public String normalize(String strS) {
		if (strS == null)
			return null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < strS.length(); i++) {
			String str1 = strS.substring(i, i + 1);
			String str2 = "";
			// At the last position the lookahead stays empty, so a base character ending the input
			// never combines and takes its plain katakana form.
			if (i < strS.length() - 1)
				str2 = strS.substring(i + 1, i + 2);

			// Characters from other blocks skip both lookups but still reach the post-conversion
			// map.
			if (check(str1)) {
				if (asciiFlag)
					str1 = replaceAscii(str1);
				// Runs after replaceAscii. No full-width value produced there is a katakana key,
				// so the two steps never act on the same character.
				if (katakanaFlag)
					str1 = replaceKatakana(str1, str2, dakutenFlag);
			}

			/* 後処理による置換 */
			if (postConversion.containsKey(str1)) {
				/* マップ内にある場合のみ置換 */
				str1 = (String) postConversion.get(str1);
			}

			buffer.append(str1);
		}
		return new String(buffer);
	}
	
	/**
	 * 1文字のみ正規化可能であれば true.
	 * @param cstr 1文字以上の文字
	 * @return true:正規化対象, false:非対象
	 */
	private boolean check(String cstr){
		// Only the first char is examined; normalize always passes exactly one char.
		char c = cstr.toCharArray()[0];
		if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS){
			return true;
		}
		if(Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN){
			return true;
		}
		return false;		
	}
	

	/**
	 * 半角から全角に変換．スペース変換なしの場合，半角スペースは半角のまま
	 * 
	 * @param str1
	 *            文字列
	 * @return 文字列
	 */
	private String replaceAscii(String str1) {
		// With spaceFlag off, only the half-width space is returned unchanged; other characters
		// still go through the map.
		if (!spaceFlag) {
			if (str1.equals(" "))
				return " ";
		}
		if (ascii.containsKey(str1))
			return (String) ascii.get(str1);
		return str1;
	}

	/**
	 * カタカナの変換
	 * 
	 * @param str1
	 *            文字列
	 * @param str2
	 *            次の文字列
	 * @param dakutenFlag
	 *            濁点・半濁点を変換するかどうか
	 * @return 変換後の文字列．単独の半角濁点・半濁点は空文字列
	 */
	private String replaceKatakana(String str1, String str2, boolean dakutenFlag) {
		if (dakutenFlag) {
			/* 濁点・半濁点は直前の文字と合わせて変換する */
			if (str1.equals(dakutenStr) || str1.equals(handakutenStr))
				return "";
			if (dakuten.containsKey(str1) && str2.equals(dakutenStr)) {
				return (String) dakuten.get(str1);
			}
			if (handakuten.containsKey(str1) && str2.equals(handakutenStr)) {
				return (String) handakuten.get(str1);
			}
		}
		// Reached when dakutenFlag is off or no combination applies.
		if (katakana.containsKey(str1))
			return (String) katakana.get(str1);
		return str1;
	}

	/**
	 * 英数記号変換の有無
	 * 
	 * @param b
	 *            true:変換する
	 */
	public void setAsciiFlag(boolean b) {
		asciiFlag = b;
	}

	/**
	 * 濁点・半濁点変換の有無
	 * 
	 * @param b
	 *            true:変換する
	 */
	public void setDakutenFlag(boolean b) {
		// Only replaceKatakana reads this, so it has no effect while katakanaFlag is false.
		dakutenFlag = b;
	}

	/**
	 * カタカナ変換の有無
	 * 
	 * @param b
	 *            true:変換する
	 */
	public void setKatakanaFlag(boolean b) {
		// With this off, half-width katakana and marks are changed only by the post-conversion
		// map.
		katakanaFlag = b;
	}

	/**
	 * スペース変換の有無．falseの場合，半角スペース→半角スペース
	 * 
	 * @param b
	 *            true:変換する
	 */
	public void setSpaceFlag(boolean b) {
		// Only replaceAscii reads this, so it has no effect while asciiFlag is false.
		spaceFlag = b;
	}

}
