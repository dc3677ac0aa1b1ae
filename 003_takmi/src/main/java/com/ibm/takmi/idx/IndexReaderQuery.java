package com.ibm.takmi.idx;

/**
 * 索引読込みでクエリーを処理するためのインターフェース
 * 具体的なIndexReaderQueryは個々のApplicationの実装によるものとする。
 *
 */
public interface IndexReaderQuery{

}
