/*
 * Creates an LALWord from an annotation under an optional parent word.
 */
package com.ibm.takmi.nlp.atami.extractor;

import org.apache.uima.jcas.tcas.Annotation;

public interface LALWordFactory {
  public LALWord createLALWord(Annotation word, LALWord parent);
}
