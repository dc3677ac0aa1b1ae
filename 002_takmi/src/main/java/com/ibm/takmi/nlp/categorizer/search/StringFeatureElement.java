/*
 * Holds a keyword found in document text together with its begin and end offsets, fixed at
 * construction.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.document.FeatureElement;

/**
 * Holds a string found in the document text and its span.
 */
public class StringFeatureElement implements FeatureElement {
  private final String keyword;
  private final int begin;
  private final int end;

  public StringFeatureElement(String keyword, int begin, int end) {
    // Only the keyword is checked here; begin and end are stored as given, without range or
    // ordering checks.
    if (keyword == null) {
      throw new NullPointerException("Null arguments : (keyword,begin,end)=(" + keyword + "," + begin + "," + end + ")");
    }
    this.keyword = keyword;
    this.begin = begin;
    this.end = end;
  }

  public String getKeyword() {
    return keyword;
  }

  public int getBegin() {
    return begin;
  }

  public int getEnd() {
    return end;
  }
}
