package com.ibm.takmi.idx;

/**
 * 索引読込みにおける出力を表すインタフェース
 */
public interface IndexReaderResult{

}
