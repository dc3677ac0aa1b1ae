/*
 * Combines several FileFilter objects into one that accepts a file only when every filter in the
 * array accepts it, checking them in array order.
 */
package com.ibm.takmi.util;

import java.io.File;
import java.io.FileFilter;

/**
 * 複数のフィルタをすべて満たすファイルだけを受理するフィルタリングファイル。
 */
public class FileNameMultiFilter implements FileFilter {

    /**
     * すべてが受理しなければならないフィルタ
     */
    private final FileFilter[] filters;

    /**
     * コンストラクタ
     * 
     * @param filters すべてが受理しなければならないフィルタ
     */
    public FileNameMultiFilter(FileFilter[] filters) {
        this.filters = filters;
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File file) {
        // Stops at the first filter that rejects, so later filters are not called; an empty array
        // accepts every file.
        for (int i = 0; i < filters.length; i++) {
            if (!filters[i].accept(file)) {
                return false;
            }
        }
        return true;
    }
}
