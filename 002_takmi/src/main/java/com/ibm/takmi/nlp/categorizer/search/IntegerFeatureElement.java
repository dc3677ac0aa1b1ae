/*
 * Holds one integer-valued feature made of a required category path and an int value. Its
 * occurrence ID and span start at -1 until set, and equality and hashing cover all five fields.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.document.FeatureElement;

public class IntegerFeatureElement implements FeatureElement {
  private final String category;
  private final int value;
  private int occ_id;
  private int begin;
  private int end;

  /**
   * A null category is rejected here, which keeps getCategory, equals and hashCode free of null
   * checks.
   */
  public IntegerFeatureElement(String category, int value) {
    if (category == null) {
      throw new NullPointerException("Null arguments : (category,value)=(" + category + "," + value + ")");
    }
    this.category = category;
    this.value = value;
    occ_id = -1;
    begin =-1;
    end = -1;
  }

public int getBegin() {
    return begin;
}

public void setBegin(int i) {
    begin = i;
}

  public String getCategory() {
    return category;
  }

public int getEnd() {
    return end;
}

public void setEnd(int i) {
    end = i;

}

public int getOcc_id() {
    return occ_id;
}

public void setOcc_id(int i) {
    occ_id = i;
}

  public int getValue() {
    return value;
  }

  /**
   * Equality compares every field, including occurrence ID and span, so two elements with the same
   * category and value but different positions are not equal. hashCode uses the same fields.
   */
  public boolean equals(Object anObject) {
    if (!(anObject instanceof IntegerFeatureElement)) {
      return false;
    }
    if (this == anObject) {
      return true;
    }
    IntegerFeatureElement comp = (IntegerFeatureElement) anObject;
    return (category.equals(comp.category)
      && value == comp.value
      && occ_id == comp.occ_id
      && begin == comp.begin
      && end == comp.end);
  }

  /**
   * Folds the same five fields as equals with a multiplier of 31, so equal elements always hash
   * alike.
   */
  public int hashCode() {
    int h = category.hashCode();
    h = 31 * h + value;
    h = 31 * h + occ_id;
    h = 31 * h + begin;
    h = 31 * h + end;
    return h;
  }
}
