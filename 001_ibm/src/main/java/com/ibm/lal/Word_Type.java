package com.ibm.lal;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;

/** A word.  Roughly maps to an XML Node tag.
 * @generated */
public class Word_Type extends Base_Type {
 
  /** @generated 
   * @return the generator for this type
   */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			if (Word_Type.this.useExistingInstance) {
  			  // Return eq fs instance if already created
  		      FeatureStructure fs = Word_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        fs = new Word(addr, Word_Type.this);
  			    Word_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			    return fs;
  		      }
  		      return fs;
        } else return new Word(addr, Word_Type.this);
  	  }
    };
  /** @generated */
  public final static int typeIndexID = Word.typeIndexID;
  /** @generated 
     @modifiable */
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.lal.Word");
 
  /** @generated */
  final Feature casFeat_ref;
  /** @generated */
  final int     casFeatCode_ref;
  /** @generated */ 
  public int getRef(int addr) {
        if (featOkTst && casFeat_ref == null)
      jcas.throwFeatMissing("ref", "com.ibm.lal.Word");
    return ll_cas.ll_getRefValue(addr, casFeatCode_ref);
  }
  /** @generated */ 
  public void setRef(int addr, int v) {
        if (featOkTst && casFeat_ref == null)
      jcas.throwFeatMissing("ref", "com.ibm.lal.Word");
    ll_cas.ll_setRefValue(addr, casFeatCode_ref, v);}
    
  
 
  /** @generated */
  final Feature casFeat_lex;
  /** @generated */
  final int     casFeatCode_lex;
  /** @generated */ 
  public String getLex(int addr) {
        if (featOkTst && casFeat_lex == null)
      jcas.throwFeatMissing("lex", "com.ibm.lal.Word");
    return ll_cas.ll_getStringValue(addr, casFeatCode_lex);
  }
  /** @generated */ 
  public void setLex(int addr, String v) {
        if (featOkTst && casFeat_lex == null)
      jcas.throwFeatMissing("lex", "com.ibm.lal.Word");
    ll_cas.ll_setStringValue(addr, casFeatCode_lex, v);}
    
  
 
  /** @generated */
  final Feature casFeat_pos;
  /** @generated */
  final int     casFeatCode_pos;
  /** @generated */ 
  public String getPos(int addr) {
        if (featOkTst && casFeat_pos == null)
      jcas.throwFeatMissing("pos", "com.ibm.lal.Word");
    return ll_cas.ll_getStringValue(addr, casFeatCode_pos);
  }
  /** @generated */ 
  public void setPos(int addr, String v) {
        if (featOkTst && casFeat_pos == null)
      jcas.throwFeatMissing("pos", "com.ibm.lal.Word");
    ll_cas.ll_setStringValue(addr, casFeatCode_pos, v);}
    
   
 
  /** @generated */
  final Feature casFeat_ftrs;
  /** @generated */
  final int     casFeatCode_ftrs;
  /** @generated */ 
  public int getFtrs(int addr) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    return ll_cas.ll_getRefValue(addr, casFeatCode_ftrs);
  }
  /** @generated */ 
  public void setFtrs(int addr, int v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    ll_cas.ll_setRefValue(addr, casFeatCode_ftrs, v);}
    
   
  /** @generated */
  public String getFtrs(int addr, int i) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
  return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
  }
   
  /** @generated */ 
  public void setFtrs(int addr, int i, String v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    if (lowLevelTypeChecks)
      ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
        ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, v);
  }
 
 
  /** @generated */
  final Feature casFeat_rel;
  /** @generated */
  final int     casFeatCode_rel;
  /** @generated */ 
  public String getRel(int addr) {
        if (featOkTst && casFeat_rel == null)
      jcas.throwFeatMissing("rel", "com.ibm.lal.Word");
    return ll_cas.ll_getStringValue(addr, casFeatCode_rel);
  }
  /** @generated */ 
  public void setRel(int addr, String v) {
        if (featOkTst && casFeat_rel == null)
      jcas.throwFeatMissing("rel", "com.ibm.lal.Word");
    ll_cas.ll_setStringValue(addr, casFeatCode_rel, v);}
    
  
 
  /** @generated */
  final Feature casFeat_sem;
  /** @generated */
  final int     casFeatCode_sem;
  /** @generated */ 
  public String getSem(int addr) {
        if (featOkTst && casFeat_sem == null)
      jcas.throwFeatMissing("sem", "com.ibm.lal.Word");
    return ll_cas.ll_getStringValue(addr, casFeatCode_sem);
  }
  /** @generated */ 
  public void setSem(int addr, String v) {
        if (featOkTst && casFeat_sem == null)
      jcas.throwFeatMissing("sem", "com.ibm.lal.Word");
    ll_cas.ll_setStringValue(addr, casFeatCode_sem, v);}
    
   
 
  /** @generated */
  final Feature casFeat_bgh;
  /** @generated */
  final int     casFeatCode_bgh;
  /** @generated */ 
  public int getBgh(int addr) {
        if (featOkTst && casFeat_bgh == null)
      jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    return ll_cas.ll_getRefValue(addr, casFeatCode_bgh);
  }
  /** @generated */ 
  public void setBgh(int addr, int v) {
        if (featOkTst && casFeat_bgh == null)
      jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    ll_cas.ll_setRefValue(addr, casFeatCode_bgh, v);}
    
   
  /** @generated */
  public String getBgh(int addr, int i) {
        if (featOkTst && casFeat_bgh == null)
      jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i);
  return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i);
  }
   
  /** @generated */ 
  public void setBgh(int addr, int i, String v) {
        if (featOkTst && casFeat_bgh == null)
      jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    if (lowLevelTypeChecks)
      ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i);
        ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_bgh), i, v);
  }

  /** initialize variables to correspond with Cas Type and Features
	 * @generated
	 * @param jcas JCas
	 * @param casType Type 
	 */
  public Word_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

 
    casFeat_ref = jcas.getRequiredFeatureDE(casType, "ref", "com.ibm.lal.Base", featOkTst);
    casFeatCode_ref  = (null == casFeat_ref) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ref).getCode();

 
    casFeat_lex = jcas.getRequiredFeatureDE(casType, "lex", "uima.cas.String", featOkTst);
    casFeatCode_lex  = (null == casFeat_lex) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_lex).getCode();

 
    casFeat_pos = jcas.getRequiredFeatureDE(casType, "pos", "uima.cas.String", featOkTst);
    casFeatCode_pos  = (null == casFeat_pos) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_pos).getCode();

 
    casFeat_ftrs = jcas.getRequiredFeatureDE(casType, "ftrs", "uima.cas.StringArray", featOkTst);
    casFeatCode_ftrs  = (null == casFeat_ftrs) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ftrs).getCode();

 
    casFeat_rel = jcas.getRequiredFeatureDE(casType, "rel", "uima.cas.String", featOkTst);
    casFeatCode_rel  = (null == casFeat_rel) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_rel).getCode();

 
    casFeat_sem = jcas.getRequiredFeatureDE(casType, "sem", "uima.cas.String", featOkTst);
    casFeatCode_sem  = (null == casFeat_sem) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_sem).getCode();

 
    casFeat_bgh = jcas.getRequiredFeatureDE(casType, "bgh", "uima.cas.StringArray", featOkTst);
    casFeatCode_bgh  = (null == casFeat_bgh) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_bgh).getCode();

  }
}
