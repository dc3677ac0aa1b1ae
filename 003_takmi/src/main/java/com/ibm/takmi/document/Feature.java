package com.ibm.takmi.document;

import java.io.Serializable;

/**
 * Document featureに必要なメソッドを定義したインターフェースです。
 */
public interface Feature extends Serializable {

    /** Document typeを保持するキーに使用可能な値。 */
    public static final String KEY_TYPE = "type";

    /**
     * このFeatureのtypeを返します。
     * @return このFeatureのtype
     */
    public String getType();
}
