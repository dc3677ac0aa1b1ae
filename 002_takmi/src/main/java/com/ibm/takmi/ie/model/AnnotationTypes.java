package com.ibm.takmi.ie.model;

/**
 * The values are compared with == against LabeledPositions types, so callers must pass these same
 * shared instances.
 */
public class AnnotationTypes {
  /** Enable this annotation to be assigned as categorized category for evaluation*/
  public static final Integer DOCUMENT_CATEGORY_TRIGGER = new Integer(0);
  /** Find the expressions to extract information entity*/
  public static final Integer INFORMATION_EXTRACTION_ENTITY = new Integer(1);
}
