/*
 * Accepts a File whose last name element ends with the given text; a dot matches only when
 * included, so .csv accepts data.csv but not data.csv.bak.
 */
package com.ibm.takmi.util;

import java.io.File;
import java.io.FileFilter;

/**
 * ファイルの拡張子を指定して、受理するかしないかを判断するフィルタリングファイル。
 */
public class FileNameSuffixFilter implements FileFilter {

    /**
     * 受理する拡張子
     */
    private final String fileNameSuffix;

    /**
     * コンストラクタ
     * 
     * @param fileNameSuffix 受理する拡張子の文字列
     */
    public FileNameSuffixFilter(String fileNameSuffix) {
        this.fileNameSuffix = fileNameSuffix;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        return file.getName().endsWith(fileNameSuffix);
    }
}
