/*
 * Keeps the Feature handles and int feature codes for WordSense's four features, resolved once per
 * JCas in the constructor from the CAS type. WordSense objects reach these through jcasType. The
 * constructor also registers an FSGenerator with the CAS class registry, so CAS addresses of this
 * type come back wrapped as WordSense objects. When useExistingInstance is set, that generator
 * reuses a cached wrapper for an address it has already seen. The address-based accessors give the
 * same reads and writes as WordSense without building a Java object; for ftrs and categories they
 * deal in raw int references.
 */
package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;

public class WordSense_Type extends TOP_Type {

  /**
   * The field initializer sets fsGenerator before the constructor body runs, so the registration
   * call in the constructor receives a non-null generator.
   */
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  private final FSGenerator fsGenerator = 
	new FSGenerator() {
	  public FeatureStructure createFS(int addr, CASImpl cas) {
  	  // With reuse on, each address maps to one Java object: a cache miss creates and stores the
  	  // wrapper, and a hit returns the stored one. With reuse off, every call builds a new
  	  // wrapper, so two wrappers for one address are not identical.
  	  if (WordSense_Type.this.useExistingInstance) {
        // Return eq fs instance if already created
        TOP fs = WordSense_Type.this.jcas.getJfsFromCaddr(addr);
        if (null == fs) {
          fs = new WordSense(addr, WordSense_Type.this);
          WordSense_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			  return fs;
        }
        return fs;
      } else return new WordSense(addr, WordSense_Type.this);
  	}
  };
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = WordSense.typeIndexID;
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.takmi.nlp.annotation_type.WordSense");
 
  /**
   * Null when the type system has no lex feature; the code beside it then holds
   * JCas.INVALID_FEATURE_CODE.
   */
  final Feature casFeat_lex;
  final int     casFeatCode_lex;
  /**
   * addr must be the address of a WordSense feature structure; nothing here checks its type.
   */
  public String getLex(int addr) {
        if (featOkTst && casFeat_lex == null)
      jcas.throwFeatMissing("lex", "com.ibm.takmi.nlp.annotation_type.WordSense");
    return ll_cas.ll_getStringValue(addr, casFeatCode_lex);
  }
  public void setLex(int addr, String v) {
        if (featOkTst && casFeat_lex == null)
      jcas.throwFeatMissing("lex", "com.ibm.takmi.nlp.annotation_type.WordSense");
    ll_cas.ll_setStringValue(addr, casFeatCode_lex, v);}
    
  
 
  final Feature casFeat_pos;
  final int     casFeatCode_pos;
  public String getPos(int addr) {
        if (featOkTst && casFeat_pos == null)
      jcas.throwFeatMissing("pos", "com.ibm.takmi.nlp.annotation_type.WordSense");
    return ll_cas.ll_getStringValue(addr, casFeatCode_pos);
  }
  public void setPos(int addr, String v) {
        if (featOkTst && casFeat_pos == null)
      jcas.throwFeatMissing("pos", "com.ibm.takmi.nlp.annotation_type.WordSense");
    ll_cas.ll_setStringValue(addr, casFeatCode_pos, v);}
    
  
 
  final Feature casFeat_ftrs;
  final int     casFeatCode_ftrs;
  /**
   * Returns the raw int reference to the StringArray, not a Java object; setFtrs stores such a
   * reference unchanged.
   */
  public int getFtrs(int addr) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    return ll_cas.ll_getRefValue(addr, casFeatCode_ftrs);
  }
  public void setFtrs(int addr, int v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    ll_cas.ll_setRefValue(addr, casFeatCode_ftrs, v);}
    
   
  public String getFtrs(int addr, int i) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    // With lowLevelTypeChecks on, the checked read does its own validation and returns, so the
    // bounds check below runs only when the flag is off.
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
	return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
  }

  public void setFtrs(int addr, int i, String v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.takmi.nlp.annotation_type.WordSense");
    if (lowLevelTypeChecks)
      ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, v, true);
    // checkArrayBounds raises an exception for an out-of-range i before the plain write.
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
    ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, v);
  }
 
  final Feature casFeat_categories;
  final int     casFeatCode_categories;
  /**
   * Same raw-reference access as getFtrs, applied to categories.
   */
  public int getCategories(int addr) {
        if (featOkTst && casFeat_categories == null)
      jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    return ll_cas.ll_getRefValue(addr, casFeatCode_categories);
  }
  public void setCategories(int addr, int v) {
        if (featOkTst && casFeat_categories == null)
      jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    ll_cas.ll_setRefValue(addr, casFeatCode_categories, v);}
    
   
  public String getCategories(int addr, int i) {
        if (featOkTst && casFeat_categories == null)
      jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    // Same split as for ftrs: either the checked read returns at once, or the bounds check guards
    // the plain read.
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i);
	return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i);
  }

  public void setCategories(int addr, int i, String v) {
        if (featOkTst && casFeat_categories == null)
      jcas.throwFeatMissing("categories", "com.ibm.takmi.nlp.annotation_type.WordSense");
    if (lowLevelTypeChecks)
      ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i);
    ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_categories), i, v);
  }
 



  /**
   * The order matters: the superclass binds jcas and casType, the generator is registered, and
   * then each feature is resolved by name and expected range type. A null result leaves the
   * feature handle null and its code set to INVALID_FEATURE_CODE, which the accessors catch
   * through featOkTst.
   */
  public WordSense_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    // Registration routes the CAS's creation of wrappers for this type through createFS above.
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

    casFeat_lex = jcas.getRequiredFeatureDE(casType, "lex", "uima.cas.String", featOkTst);
    casFeatCode_lex  = (null == casFeat_lex) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_lex).getCode();

 
    casFeat_pos = jcas.getRequiredFeatureDE(casType, "pos", "uima.cas.String", featOkTst);
    casFeatCode_pos  = (null == casFeat_pos) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pos).getCode();

 
    // Both array features must have the range uima.cas.StringArray; the string features must have
    // uima.cas.String.
    casFeat_ftrs = jcas.getRequiredFeatureDE(casType, "ftrs", "uima.cas.StringArray", featOkTst);
    casFeatCode_ftrs  = (null == casFeat_ftrs) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ftrs).getCode();

 
    casFeat_categories = jcas.getRequiredFeatureDE(casType, "categories", "uima.cas.StringArray", featOkTst);
    casFeatCode_categories  = (null == casFeat_categories) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_categories).getCode();

  }
}
