package com.ibm.takmi.document;

import com.ibm.takmi.InternalMilneException;

/**
 * ドキュメントをシリアライズするインターフェースです。
 *
 */
public interface DocumentSetSerializer {

    /**
     * シリアライズ処理を開始します。
     * @throws InternalMilneException
     */
    public void start() throws InternalMilneException;

    /**
     * 指定されたドキュメントをシリアライズ先に記録します。
     * @param document
     * @throws InternalMilneException
     */
    public void addDocument(Document document) throws InternalMilneException;

    /**
     * シリアライズ処理を終了します。
     * @throws InternalMilneException
     */
    public void end() throws InternalMilneException;
    
}
