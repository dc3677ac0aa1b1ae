/*
 * Supplies the annotation type that LabeledPositions returns and tests in toString.
 */
package com.ibm.takmi.ie.model;

/**
 * LabeledPositionsに入れるオプション
 * @see LabeledPositions
 */
public interface LabeledPositionsOption {

   public Integer getType();
   
}
