package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.util.IntHashSet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * KeyStrSearchに関する定数及びストップ文字の設定を保持するクラスです。
 */
public class KeyStrSearchConstants {

    // ロガー
    private static final Logger logger = Logger.getLogger(KeyStrSearchConstants.class.getName());

    // 出現位置数の警告しきい値
    public static final int WARNING_NUMBER_OF_POSITIONS = 20000000;

    // ストップ文字の集合
    private IntHashSet stopCharSet = new IntHashSet();

    // ストップｂｉ－グラムの配列
    private char[][] stopBiGramsArray = new char[0][0];


    public KeyStrSearchConstants(DatabaseConfiguration config) throws InternalMilneException
    {
        boolean useDefaultStopChars = true;
        String defaultStopCharConfiguration = config.getParam(
            "standard",
            "key_str_search_not_use_default_stop_chars");
        if (defaultStopCharConfiguration != null && "yes".equals(defaultStopCharConfiguration)) {
            useDefaultStopChars = false;
            logger.log(Level.INFO, "IUSS0569I The default set of stop characters is not used.");
        }
        if (useDefaultStopChars) {
            // 0x8000
            this.stopCharSet.add('\u8000');

            // 0x00-0xff
            for (int i = 0; i <= 255; i++) {
                this.stopCharSet.add(i);
            }

            // 0x2000-0x22ff
            for (int i = 8192; i <= 8959; i++) {
                this.stopCharSet.add(i);
            }

            // 0x3000-0x30ff
            for (int i = 12288; i <= 12543; i++) {
                this.stopCharSet.add(i);
            }

            // 0xfb00-0xffff
            for (int i = 64256; i <= 65535; i++) {
                this.stopCharSet.add(i);
            }
        }

        // key_str_search_stop_chars パラメータの文字をストップ文字に加える
        String stopCharParam =
            config.getParam("standard", "key_str_search_stop_chars");
        if (stopCharParam != null) {
            for (int i = 0; i < stopCharParam.length(); i++) {
                this.stopCharSet.add(stopCharParam.charAt(i));
            }
        }

        String stopBiGramsParam =
            config.getParam("standard", "key_str_search_stop_bi_grams");
        if (stopBiGramsParam == null) {
            stopBiGramsParam = config.getParam("standard", "key str_search_stop_bi_grams");
        }
        if (stopBiGramsParam == null) {
            // stopBiGramがNULLの場合
            stopBiGramsArray = new char[0][0];// initialize by 0 size array
        } else if ((stopBiGramsParam.length() % 2 == 0) == false) {
            // 長さが2で割り切れない場合
            logger.log(Level.WARNING,
                "IUSS0568W Invalid configuration: The database configuration parameter "
                    + "the stop bi-grams must be even-length. param=key_str_search_stop_bi_grams");

            stopBiGramsArray = new char[0][0];
        } else {
            int stopBiGramsArrayLength = stopBiGramsParam.length() / 2;

            // 先頭から２文字ずつ区切り、ストップBiGramsとする
            stopBiGramsArray = new char[stopBiGramsArrayLength][];
            for (int i = 0; i < stopBiGramsArrayLength; i++) {
                stopBiGramsArray[i] = stopBiGramsParam.substring(2 * i, 2 * i + 2).toCharArray();
            }
        }

    }


    public boolean isStopChar(char stopChar) {
        return this.stopCharSet.contains(stopChar);
    }


    /**
     * @param chars ２文字の文字列です。
     */
    public boolean isStopCharBiGram(char[] chars) {
        for (int i = 0; i < this.stopBiGramsArray.length; i++) {
            if (this.stopBiGramsArray[i][0] == chars[0] && this.stopBiGramsArray[i][1] == chars[1]) {
                // ストップ文字の対がヒットする場合はtrueを返す
                return true;
            }
        }
        if (this.isStopChar(chars[0]) && chars[1] == '\u0000') {
            // ストップ文字単独の２－グラム（２文字目が空文字）も true とする
            return true;
        }
        return false;
    }

}
