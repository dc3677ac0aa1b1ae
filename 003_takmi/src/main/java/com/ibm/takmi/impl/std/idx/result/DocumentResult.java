/*
 * Wraps a single Document as an index-reader result; toString delegates to the document and prints
 * "null" when none was given, so a result can be logged without a null check.
 */
package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.idx.IndexReaderResult;

/**
 * Invertedインデックスの文書を取り出した結果を表すクラスです。
 */
public final class DocumentResult implements IndexReaderResult {
    private Document document;

    /**
     * 新しく作られたDocumentResultを返します。
     */
    public DocumentResult(Document document) {
        this.document = document;
    }

    /**
     * 文書を返します。
     * @return Document
     */
    public Document getDocument() {
        return document;
    }
    
    public String toString(){
    	return document == null ? "null" : document.toString();
    }
}
