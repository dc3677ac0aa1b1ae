package com.ibm.takmi.document;

import com.ibm.takmi.InternalMilneException;

/**
 * 入力データの読み込みのためのIteratorです。
 * <br> This interface is for interface to read input data.
 *
 */
public interface DocumentIterator {

    /**
     * このDocumentIteratorの種類を返します。
     * @return DocumentIteratorの種類
     */
    public String getType();

    /**
     * 入力にもとづくドキュメントが次にあるかどうかを返します。<br>
     * Indicate whether there is next document in input.
     * @return ドキュメントが次にあればtrueを、なければfalseを返します。
     */
    public boolean hasNext();

    /**
     * 次のドキュメントオブジェクトを返します。<br>
     * Returns document object.
     * @return 次の入力から取得されたドキュメントオブジェクト。
     *
     */
    public Document nextDocument() throws InternalMilneException;

    /**
     * Releases the resources held by the iterator.
     */
    public void close() throws InternalMilneException;

}
