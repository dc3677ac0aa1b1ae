package com.ibm.takmi.ie.model;

/**
 * Class to hold options from category documents
 */
public class DocumentCategoryOption implements LabeledPositionsOption {
  /** 文字列はtriggerになるか */
  private boolean isStringTrigger = true;
  /** LEX構文はtriggerになるか */
  private boolean isLexTrigger = true;

  /**
   * @return DOCUMENT_CATEGORY_TRIGGER
   */
  public Integer getType() {
    // Returns the shared constant so the reference comparison in DocumentAnnotation matches.
    return AnnotationTypes.DOCUMENT_CATEGORY_TRIGGER;
  }
  
  /**
   * @return Returns the lexTrigger.
   */
  public boolean isLexTrigger() {
    return isLexTrigger;
  }
  /**
   * @param lexTrigger The lexTrigger to set.
   */
  public void setLexTrigger(boolean lexTrigger) {
    this.isLexTrigger = lexTrigger;
  }
  /**
   * @return Returns the stringTrigger.
   */
  public boolean isStringTrigger() {
    return isStringTrigger;
  }
  /**
   * @param stringTrigger The stringTrigger to set.
   */
  public void setStringTrigger(boolean stringTrigger) {
    this.isStringTrigger = stringTrigger;
  }
  
  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // For example "stringTrigger=true,lexTrigger=false"; both flags start out true.
    StringBuffer sb = new StringBuffer();
    sb.append("stringTrigger=").append(isStringTrigger());
    sb.append(",lexTrigger=").append(isLexTrigger());
    
    return new String(sb);
  }
}
