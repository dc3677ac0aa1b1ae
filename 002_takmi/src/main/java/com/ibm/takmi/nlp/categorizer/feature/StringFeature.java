/*
 * Holds when its node occurs in the text of any Sentence annotation of a document. A string
 * argument is compiled into a regular expression node. compareTo orders features by node, so
 * FeatureSetImpl can keep them sorted and merge equal ones.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.lal.Sentence;

import java.util.logging.Logger;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;

public class StringFeature extends AbstractFeature {
  private static final Logger logger = Logger.getLogger((StringFeature.stringFeatureClass == null ? (StringFeature.stringFeatureClass = loadClass("com.ibm.takmi.nlp.categorizer.feature.StringFeature")) : StringFeature.stringFeatureClass).getName(), "com.ibm.takmi.docat.resource.Messages");
  
  private final FeatureNode node;
  
  /**
   * The string is treated as a regular expression, not as a literal.
   */
  public StringFeature(String regExpr) { this.node = new RegexpFeatureNode(regExpr); }
  
  public StringFeature(FeatureNode node) {
    this.node = node;
  }
  
  /**
   * Uses find, so the node may occur anywhere in a sentence; a document without Sentence
   * annotations yields false.
   */
  public boolean includes(JCas jcas) {
    FSIterator it = jcas.getJFSIndexRepository().getAnnotationIndex(Sentence.type).iterator();
    while (it.hasNext()) {
      Sentence sent = (Sentence)it.next();
      if (this.node.find(sent.getCoveredText()))
        return true; 
    } 
    return false;
  }
  
  public FeatureNode getFeatureNode() {
    return this.node;
  }
  
  /**
   * An argument of another class throws IllegalArgumentException. Equal nodes compare as 0, which
   * is what makes FeatureSetImpl.add merge them.
   */
  public int compareTo(Object obj) {
    if (obj.getClass() != getClass()) {
      throw new IllegalArgumentException(new StringBuffer().append("Illegal class:").append(obj.getClass().getName()).toString());
    }
    StringFeature sf = (StringFeature)obj;
    return this.node.compareTo(sf.node);
  }

  public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(",").append(this.node.toString());
        return new String(sb);
      }
  
  static Class stringFeatureClass;
  
  
  static Class loadClass(String className) {
	  try {
	  return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	  throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	} }
}
