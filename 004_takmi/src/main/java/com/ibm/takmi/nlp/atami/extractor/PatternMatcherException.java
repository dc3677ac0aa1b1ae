/*
 * Checked exception whose three constructors pass a message, a cause, or both straight to
 * Exception.
 */
package com.ibm.takmi.nlp.atami.extractor;

/**
 * パターンの読み込み、コンパイル、照合で発生する例外。
 */
public class PatternMatcherException extends Exception {

  public PatternMatcherException(String message) {
    super(message);
  }

  public PatternMatcherException(Throwable cause) {
    super(cause);
  }

  public PatternMatcherException(String message, Throwable cause) {
    super(message, cause);
  }

}
