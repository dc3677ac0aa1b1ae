package com.ibm.takmi.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.document.Document;
import com.ibm.takmi.util.Metadata;

/**
 * 単一のDocumentをインデックスに書き込むインタフェース。
 */
public interface IndexWriter {
	
	/**
	 * 単一のDocumentを書き込む。
	 * @param	doc		書き込むDocument
	 * @param	metadata	 処理対象のテキストに対応するメタデータ。
	 */
	void addDocument(Document doc ,Metadata metadata) throws InternalMilneException;

	/**
	 * IndexWriterをクローズする。
	 * @throws	InternalMilneException
	 */
	void close() throws InternalMilneException;

}
