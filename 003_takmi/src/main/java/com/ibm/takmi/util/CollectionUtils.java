package com.ibm.takmi.util;

import java.util.List;

import com.ibm.takmi.impl.std.ml.io.ReaderUtils;

/**
 * コレクションに関するユーティリティ。
 */
public class CollectionUtils {

    /**
     * Integerのリストをintの配列に変換する。
     * 
     * @param list Integerのリスト
     * @return intの配列
     */
    public static int[] toIntArray(List list) {
        // Null lists and non-Integer elements are handled by ReaderUtils.toIntArray.
        return ReaderUtils.toIntArray(list);
    }
}
