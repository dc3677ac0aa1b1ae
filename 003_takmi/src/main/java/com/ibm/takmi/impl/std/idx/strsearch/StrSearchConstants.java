/*
 * Builds, from the database configuration, the set of characters and the list of character pairs
 * that string search treats as stop entries, and answers membership checks against them. The
 * constructor fills both once, and isStopChar and isStopCharBiGram only read them afterwards.
 */
package com.ibm.takmi.impl.std.idx.strsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.util.IntHashSet;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StrSearchConstants {
	private static final Logger logger = Logger.getLogger(StrSearchConstants.class.getName());
	
	public static final int WARNING_NUMBER_OF_POSITIONS = 20000000;

	private IntHashSet stopCharSet;
	private char[][] stopBiGramsArray;
	
	public StrSearchConstants(DatabaseConfiguration databaseConfiguration) throws InternalMilneException {
		stopCharSet = new IntHashSet();
		
		// Only the exact value "yes" turns off the default ranges. Any other value, or a missing
		// parameter, keeps them.
		String notUseDefaultStopChars = databaseConfiguration.getParam("standard", "str_search_not_use_default_stop_chars");
		if (notUseDefaultStopChars != null && "yes".equals(notUseDefaultStopChars)) {
			logger.log(Level.INFO, "IUSS0569I The default set of stop characters is not used.");
		} else {
			// The defaults are 0x8000 alone plus four inclusive blocks: 0x00–0xFF, 0x2000–0x22FF,
			// 0x3000–0x30FF and 0xFB00–0xFFFF. Configured characters are added on top of these in
			// either case.
			stopCharSet.add(0x8000);
			// ASCII
			for (int i = 0; i <= 0xFF; i++)
				stopCharSet.add(i);
			// 一般句読点, 記号, 数学記号
			for (int i = 0x2000; i <= 0x22FF; i++)
				stopCharSet.add(i);
			// 記号
			//
			// 12289 "、"
			// 12290 "。"
			// 12296 "〈"
			// 12297 "〉"
			// 12298 "《"
			// 12299 "》"
			// 12300 "「"
			// 12301 "」"
			// 12302 "『"
			// 12303 "』"
			// 12304 "【"
			// 12305 "】"
			// 12306 "〒"
			// 12316 "〜"
			// 12317 "〝"
			// 12318 "〞"
			// 12319 "〟"
			// 12320 "〠"
			// 12321+ 漢数字音訓
			// 12353+ ひらがな文字
			for (int i = 0x3000; i <= 0x30FF; i++)
				stopCharSet.add(i);
			//　アルファベット、数字、・
			// 65290 "＊"
			// 65296 "０"
			// 65313 "Ａ"
			// 65345 "ａ"
			for (int i = 0xFB00; i <= 0xFFFF; i++)
				stopCharSet.add(i);
		}

		// パラメータから無視する文字を読み込む
		String stopChars = databaseConfiguration.getParam("standard", "str_search_stop_chars");
		// Each char of the value becomes a stop char. Repeats change nothing because the chars go
		// into a set.
		if(stopChars != null){
			for (int i = 0; i < stopChars.length(); ++i)
				stopCharSet.add(stopChars.charAt(i));
		}

		String stopBiGrams = databaseConfiguration.getParam("standard", "str_search_stop_bi_grams");
		if(stopBiGrams == null){
			stopBiGramsArray = new char[0][0];
		}else if(stopBiGrams.length() % 2 == 0){
			// The value is read as back-to-back pairs, e.g. "abcd" gives "ab" and "cd". An empty
			// string gives no pairs.
			stopBiGramsArray = new char[stopBiGrams.length() / 2][];
			for(int i = 0; i < stopBiGramsArray.length; i ++)
				stopBiGramsArray[i] = stopBiGrams.substring(2 * i, 2 * i + 2).toCharArray();
		}else{
			// An odd length rejects the whole value, not only its last char, and leaves no stop
			// bi-grams.
			logger.log(Level.WARNING,
					"IUSS0568W Invalid configuration: "
					+"The database configuration parameter the stop bi-grams must be even-length. "
					+"param=str_search_stop_bi_grams");
			stopBiGramsArray = new char[0][0];
		}
	}

	public boolean isStopChar(char c) {
		return stopCharSet.contains(c);
	}

	/**
	 * Scans the configured pairs one by one, then checks for a stop char followed by a 0 char.
	 * ngram needs at least two elements. For example, with 'a' a stop char, {'a', 0} returns true,
	 * but {'a', 'b'} does only if "ab" was configured.
	 */
	public boolean isStopCharBiGram(char[] ngram) {
		// 無視Bi-Gram
		for(int i = 0; i < stopBiGramsArray.length; i ++){
			if(stopBiGramsArray[i][0] == ngram[0] && stopBiGramsArray[i][1] == ngram[1])
				return true;
		}

		// 無視Char
		if(isStopChar(ngram[0]) && ngram[1] == 0)
			return true;

		return false;
	}
}
