package com.ibm.takmi.document;

import java.io.Serializable;

/**
 * 字句解析器など語句レベルの処理を表すクラスに必要なメソッドを定義したインターフェースです。
 */
public interface FeatureElement extends Serializable {

}
