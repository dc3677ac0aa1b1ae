/*
 * Matches one FeatureNode tree against the Word annotations of a document. matchWord tests a
 * single word against a node's own pattern. match extends this recursively, requiring the node's
 * children to match the word's modifiers in order. includes reports whether any word in the
 * document matches, and compareTo orders features by their nodes so FeatureSetImpl can keep them
 * sorted.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.lal.Word;
import com.ibm.takmi.nlp.annotation_type.TAKMIWord;
import com.ibm.takmi.nlp.annotation_type.WordSense;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

public class LexFeature extends AbstractFeature {
  private static final Logger logger = Logger.getLogger((LexFeature.lexFeatureClass == null ? (LexFeature.lexFeatureClass = loadClass("com.ibm.takmi.nlp.categorizer.feature.LexFeature")) : LexFeature.lexFeatureClass).getName(), "com.ibm.takmi.docat.resource.Messages");
  
  private final FeatureNode node;
  
  public LexFeature(FeatureNode node) {
    this.node = node;
  }
  
  /**
   * Returns true as soon as one word matches the whole tree, and false for a document without Word
   * annotations.
   */
  public boolean includes(JCas jcas) {
    FSIterator it = jcas.getJFSIndexRepository().getAnnotationIndex(Word.type).iterator();
    while (it.hasNext()) {
      Word word = (Word)it.next();
      if (match(word, this.node))
        return true; 
    } 
    return false;
  }
  
  /**
   * A node whose class is exactly CategoryFeatureNode decides the match on its own. Otherwise the
   * node is tried against the word's lex, then its covered text, and then, only for words whose
   * class is exactly TAKMIWord, the lex of each word sense. The first hit returns true.
   */
  protected static boolean matchWord(Word word, FeatureNode node) {
	    if (node.getClass() == (categoryFeatureNodeClass == null ? (categoryFeatureNodeClass = loadClass("com.ibm.takmi.nlp.categorizer.feature.CategoryFeatureNode")) : categoryFeatureNodeClass)) {
	      CategoryFeatureNode catNode = (CategoryFeatureNode)node;
	      return catNode.matchWordAndCategory(word);
	    } 
	  
	    String lex = word.getLex();
	    if (node.matches(lex)) {
	      return true;
	    }
	    String coveredText = word.getCoveredText();

	    if (coveredText != null && node.matches(coveredText)) {
	      return true;
	    }
	    
	    if (word.getClass() == (takmiWordClass == null ? (takmiWordClass = loadClass("com.ibm.takmi.nlp.annotation_type.TAKMIWord")) : takmiWordClass)) {
	      TAKMIWord tword = (TAKMIWord)word;
	      FSArray wordSenseList = tword.getWordSenseList();

	      for (int i = 0; wordSenseList != null && i < wordSenseList.size(); i++) {
	        WordSense wordSense = (WordSense)wordSenseList.get(i);
	        String sense = wordSense.getLex();
	        if (sense != null && node.matches(sense))
	        	return true; 
	        if (logger.isLoggable(Level.FINEST)) {
	          logger.log(Level.FINEST, "IUSC0462I", new Object[] { lex, sense, node });
	        }
	      } 
	    } 
	    return false;
	  }

  /**
   * Recursive tree match. The word must pass matchWord, then each child in order must match some
   * modifier later than the one the previous child used, and matching a child includes its own
   * children. A node with children never matches a word that has no modifiers.
   */
  public static boolean match(Word word, FeatureNode node) {
    if (matchWord(word, node)) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "IUSC0463I", new Object[] { word.getLex(), node });
      }
      if (!node.hasChild())
        return true; 
      FeatureNode[] toMatchNodes = node.getChildren();
      FSArray modifiers = word.getModifiers();
      if (modifiers == null) {
        return false;
      }
      boolean bfsMatch = false;
      int modOffset;
      int modEnd;
      for (modOffset = 0, modEnd = 0; modOffset < toMatchNodes.length; modOffset++) {
        // Fails fast when the modifiers left cannot cover the children left.
        if (modifiers.size() - modEnd < toMatchNodes.length - modOffset)
          return false; 
        FeatureNode featureModNode = toMatchNodes[modOffset];
        while (modEnd < modifiers.size()) {
          Word modWord = (Word)modifiers.get(modEnd++);
          if (match(modWord, featureModNode)) {
            bfsMatch = true; break;
          } 
          bfsMatch = false;
        } 
      } 
      
      // modOffset reaching the end with bfsMatch true means every child found a modifier.
      if (bfsMatch && modOffset == toMatchNodes.length) {
        return true;
      }
    } else if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "IUSC0464I", new Object[] { word.getLex(), node });
    } 
    return false;
  }
  
  public FeatureNode getFeatureNode() {
    return this.node;
  }
  
  /**
   * An argument of any other class throws IllegalArgumentException, so a sorted list must hold
   * only one feature class.
   */
  public int compareTo(Object obj) {
    if (obj.getClass() != getClass()) {
      throw new IllegalArgumentException(new StringBuffer().append("Illegal class:").append(obj.getClass().getName()).toString());
    }
    LexFeature lf = (LexFeature)obj;
    return this.node.compareTo(lf.node);
  }

  public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(",").append(this.node.toString());
        return new String(sb);
      }

   static Class lexFeatureClass;
   static Class categoryFeatureNodeClass;
   static Class takmiWordClass;	

  static Class loadClass(String className) {
	  try {
	  return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	  throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	} }
  
  

}
