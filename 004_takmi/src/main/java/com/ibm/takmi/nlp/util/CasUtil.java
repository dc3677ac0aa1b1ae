/*
 * Finds the TAKMIMetaData annotation of a CAS, creating an empty one when none exists. The size of
 * the annotation index chooses the path. With zero entries, a new metadata with empty strings,
 * empty arrays and a zero-length span is added to the index. With one entry, that entry is
 * returned. With more, all entries are iterated, their ids are gathered into a warning, and the
 * last one in index order is returned.
 */
package com.ibm.takmi.nlp.util;

import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;

import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JFSIndexRepository;
import org.apache.uima.util.Level;
import org.apache.uima.util.Logger;

/**
 * CAS操作用のメソッドを定義したクラス。
 */
public abstract class CasUtil {
	private static final String COPYRIGHT = "Examplesoft Confidential OCO Source Materials "
		+ "Program Number: 5724-V36 "
		+ "(c) Copyright Examplesoft Ltd. 2006, 2008. All Rights Reserved."
		+ "The source code for this program is not published or otherwise " 
		+ "divested of its trade secrets, irrespective of what has "
		+ "been deposited with the U.S. Copyright Office.";
	
	/**
	 * CASから TAKMIMetaDataを取り出すメソッド。
	 * TAKMIMetaDataが無い場合は空の TAKMIMetaDataを作成してインデックスに追加する。
	 * 複数ある場合は警告を出力し、最後の TAKMIMetaDataを返却する。
	 * 
	 * @param	jcas	TAKMIMetaDataを解析するCAS
	 * @param	logger	ロガー
	 * @return	取り出した、または作成した TAKMIMetaData
	 */
	public static TAKMIMetaData getTAKMIMetaData(JCas jcas, Logger logger) {
		JFSIndexRepository indexes = jcas.getJFSIndexRepository();
		FSIndex ix = indexes
				.getAnnotationIndex(TAKMIMetaData.type);
		TAKMIMetaData metadata;
		FSIterator it;
		String id;

		// TAKMIMetaData が見つからない場合は TAKMIMetaData を追加してリターンする。
		switch (ix.size()) {
		case 0:
			logger.log(Level.INFO, MsgCat.getMsg("IUSN8069I"));
			metadata = new TAKMIMetaData(jcas);
			metadata.setBegin(0);
			metadata.setEnd(0);
			metadata.setDocumentCategoryList(jcas.getStringArray0L());
			metadata.setId("");
			metadata.setItemCategoryValuePairList(jcas.getFSArray0L());
			metadata.setTitle("");
			// Indexing the new instance lets later calls take the one-entry path instead of
			// creating another.
			metadata.addToIndexes();
			return metadata;
		case 1:
			// 通常ケース.
			return (TAKMIMetaData) ix.iterator().get();
		default:
			// ひとつより多い TAKMIMetaDataが見つかった場合、最後の TAKMIMetaDataを取り出す。

			it = ix.iterator();
			// Each id is followed by quote, comma, quote, so for ids a and b the buffer holds
			// a","b"," at the end of the loop.
			StringBuffer docIDs = new StringBuffer(34);
			metadata = null;
			while (it.hasNext()) {
				metadata = (TAKMIMetaData) it.next();
				// A null id is written as [null] so it still shows in the warning.
				id = metadata.getId();
				docIDs.append(id == null ? "[null]" : id)
						.append("\",\"");

				// The guard avoids building the toString text when FINE logging is off.
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,
							MsgCat.getMsg("IUSN8070I", metadata.toString()));
				}
			}
			// Dropping the last two characters turns a","b"," into a","b" for the warning.
			logger.log(Level.WARNING, MsgCat.getMsg("IUSN8071W", docIDs
					.substring(0, docIDs.length() - 2)));
			return metadata;
		}
	}
}
