/*
 * Groups lex features whose root nodes are equal apart from their children, so each word of a
 * document is tested against the shared root only once. includes walks the document's Word
 * annotations. For each word that passes the root test, matchCommonNode records the indices of
 * features whose child patterns are satisfied by the word's modifiers. The recorded indices then
 * become the returned array.
 */
package com.ibm.takmi.nlp.categorizer.feature;

import com.ibm.lal.Word;
import com.ibm.takmi.util.IntHashSet;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

public class LexCompiledFeature {
  private static final Logger logger = Logger.getLogger((LexCompiledFeature.lexCompiledFeatureClass == null ? (LexCompiledFeature.lexCompiledFeatureClass = loadClass("com.ibm.takmi.nlp.categorizer.feature.LexCompiledFeature")) : LexCompiledFeature.lexCompiledFeatureClass).getName(), "com.ibm.takmi.docat.resource.Messages");
  /**
   * commonNode is a childless copy of the first feature's node and stands for the root that every
   * grouped feature shares.
   */
  private FeatureNode commonNode; private final LexFeature[] features;

  static Class lexCompiledFeatureClass;
  
  /**
   * Only bfsNumber 1 is accepted; larger values throw. The list must be non-empty, because its
   * first element supplies commonNode.
   */
  public LexCompiledFeature(List features, int bfsNumber) {
    if (bfsNumber > 1) {
      throw new IllegalArgumentException("Currently suport only bfsNumber == 1");
    }
    this.commonNode = ((LexFeature)features.get(0)).getFeatureNode().copyWithoutChild();
    this.features = (LexFeature[])features.toArray((LexFeature[])new LexFeature[features.size()]);
  }

 
  public LexFeature[] includes(JCas jcas) {
    IntHashSet results = new IntHashSet();
    if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "IUSC0448I", jcas.getDocumentText());
    }
    FSIterator it = jcas.getJFSIndexRepository().getAnnotationIndex(Word.type).iterator();
    if (!it.hasNext() && 
      logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, "IUSC0449I", jcas.getDocumentText());
    }

    
    // Stops early once every feature in the group has matched, since no further word can add a
    // result.
    while (it.hasNext() && results.size() != this.features.length) {
      Word word = (Word)it.next();
      matchCommonNode(word, results);
    } 
    // Returns null rather than an empty array when nothing matched.
    if (results.size() < 1) {
      return null;
    }
    LexFeature[] matchedFeatures = new LexFeature[results.size()];
    int[] indices = results.values();
    for (int i = 0; i < indices.length; i++) {
      matchedFeatures[i] = this.features[indices[i]];
    }
    
    return matchedFeatures;
  }
  
  /**
   * Adds to results the index of each not-yet-matched feature that this word satisfies. Leaf
   * features need only the root match. Other features need their children matched in order against
   * the word's modifiers. For children [A, B] and modifiers [x, a, y, b], where a fits A and b
   * fits B, A consumes up to index 1, then B searches from index 2 and matches at 3, so the
   * feature is added.
   */
  private void matchCommonNode(Word word, IntHashSet results) {
    if (!LexFeature.matchWord(word, this.commonNode)) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.log(Level.FINEST, "IUSC0450I", new Object[] { word.getLex(), this.commonNode });
      }
      return;
    }  if (logger.isLoggable(Level.FINEST)) {
      logger.log(Level.FINEST, "IUSC0451I", new Object[] { word.getLex(), this.commonNode });
    }

    
    FSArray modifiers = word.getModifiers();
    


    
    for (int i = 0; i < this.features.length; i++) {
      if (results.contains(i)) {
        continue;
      }
      FeatureNode node = this.features[i].getFeatureNode();
      if (node.isLeaf()) {
        results.add(i);



      
      }
      else if (modifiers != null) {
        boolean bfsMatch = false;
        FeatureNode[] toMatchNodes = node.getChildren();
        int modOffset = 0;
        int modEnd = 0;
        for (modOffset = 0, modEnd = 0; modOffset < toMatchNodes.length; modOffset++) {



          
          // Gives up when fewer modifiers remain than children still to match, because each child
          // needs a distinct later modifier.
          if (modifiers.size() - modEnd < toMatchNodes.length - modOffset) {
            break;
          }
          FeatureNode featureModNode = toMatchNodes[modOffset];
          while (modEnd < modifiers.size()) {
            Word modWord = (Word)modifiers.get(modEnd++);
            if (LexFeature.match(modWord, featureModNode)) {
              bfsMatch = true; break;
            } 
            bfsMatch = false;
          } 
        } 
        
        // Both tests are needed. bfsMatch alone only says the last child searched matched, while
        // modOffset confirms the loop did not break early.
        if (bfsMatch && modOffset == toMatchNodes.length) {
          results.add(i);
        }
      } 
    } 
  }
  static Class loadClass(String className) {
	  try {
	  return Class.forName(className);
	  } catch (ClassNotFoundException e) {
	  throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
	} }
}
