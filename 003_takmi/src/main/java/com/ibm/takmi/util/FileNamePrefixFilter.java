/*
 * Accepts a File when its last name element starts with the prefix given to the constructor,
 * compared with case-sensitive String.startsWith.
 */
package com.ibm.takmi.util;

import java.io.File;
import java.io.FileFilter;

/**
 * ファイル名のprefixによって、受理するかしないかを判断するフィルタリングファイル。
 */
public class FileNamePrefixFilter implements FileFilter {

    /**
     * 受理するprefix
     */
    private final String fileNamePrefix;

    /**
     * コンストラクタ
     * 
     * @param fileNamePrefix 受理するprefixの文字列
     */
    public FileNamePrefixFilter(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // getName drops the directory part, so the prefix never matches against parent folders.
        return file.getName().startsWith(fileNamePrefix);
    }
}
