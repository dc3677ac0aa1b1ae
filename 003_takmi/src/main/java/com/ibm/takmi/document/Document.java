package com.ibm.takmi.document;

import java.io.Serializable;

/**
 * データの入力単位となるドキュメントを表すインターフェース。
 * 
 */
public interface Document extends DataUnit, Serializable {

    /**
     * ドキュメントのIDを返します。
     * 
     * @return ドキュメントのID
     */
    public int getID();

    /**
     * ドキュメントのIDを設定します。
     * <p> <br>Sets the document ID.
     * 
     * @param id ドキュメントのID
     */
    void setID(int id);

    /**
     * ドキュメントの識別子を返します。
     * <br>Returns document ID
     * 
     * @return ドキュメントID
     */
    public String getDocumentID();

    /**
     * ドキュメントの識別子を設定します。
     * <br>Sets document ID.
     * 
     * @param documentID
     */
    public void setDocumentID(String documentID);

    /**
     * タイトルを取得します。
     * 
     * @return タイトル
     */
    public String getTitle();

    /**
     * タイトルを設定します。
     * @param title
     */
    public void setTitle(String title);

    /**
     * Raw input text of the document.
     */
    public String getInput();

    public void setInput(String input);

    /**
     * Returns the feature registered for the given class.
     */
    public Feature getFeature(Class clazz);

    /**
     * Stores a feature on this document.
     */
    public void setFeature(Feature feature);

}
