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

/**
 * @generated */
public class Phrase_Type extends Base_Type {
  /** @generated 
   * @return the generator for this type
   */
  @Override
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			  if (Phrase_Type.this.useExistingInstance) {
  			    // Return eq fs instance if already created
  		      FeatureStructure fs = Phrase_Type.this.jcas.getJfsFromCaddr(addr);
  		      if (null == fs) {
  		        fs = new Phrase(addr, Phrase_Type.this);
  		  			  Phrase_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			        return fs;
  		      }
  		      return fs;
        } else return new Phrase(addr, Phrase_Type.this);
  	  }
    };
  /** @generated */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = Phrase.typeIndexID;
  /** @generated 
     @modifiable */
  @SuppressWarnings ("hiding")
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.lal.Phrase");
 
  /** @generated */
  final Feature casFeat_mod;
  /** @generated */
  final int     casFeatCode_mod;
  /** @generated */ 
  public int getMod(int addr) {
        if (featOkTst && casFeat_mod == null)
      jcas.throwFeatMissing("mod", "com.ibm.lal.Phrase");
    return ll_cas.ll_getRefValue(addr, casFeatCode_mod);
  }
  /** @generated */    
  public void setMod(int addr, int v) {
        if (featOkTst && casFeat_mod == null)
      jcas.throwFeatMissing("mod", "com.ibm.lal.Phrase");
    ll_cas.ll_setRefValue(addr, casFeatCode_mod, v);}
    
  
 
  /** @generated */
  final Feature casFeat_ref;
  /** @generated */
  final int     casFeatCode_ref;
  /** @generated */ 
  public int getRef(int addr) {
        if (featOkTst && casFeat_ref == null)
      jcas.throwFeatMissing("ref", "com.ibm.lal.Phrase");
    return ll_cas.ll_getRefValue(addr, casFeatCode_ref);
  }
  /** @generated */    
  public void setRef(int addr, int v) {
        if (featOkTst && casFeat_ref == null)
      jcas.throwFeatMissing("ref", "com.ibm.lal.Phrase");
    ll_cas.ll_setRefValue(addr, casFeatCode_ref, v);}
    
  
 
  /** @generated */
  final Feature casFeat_cat;
  /** @generated */
  final int     casFeatCode_cat;
  /** @generated */ 
  public String getCat(int addr) {
        if (featOkTst && casFeat_cat == null)
      jcas.throwFeatMissing("cat", "com.ibm.lal.Phrase");
    return ll_cas.ll_getStringValue(addr, casFeatCode_cat);
  }
  /** @generated */    
  public void setCat(int addr, String v) {
        if (featOkTst && casFeat_cat == null)
      jcas.throwFeatMissing("cat", "com.ibm.lal.Phrase");
    ll_cas.ll_setStringValue(addr, casFeatCode_cat, v);}
    
  
 
  /** @generated */
  final Feature casFeat_ftrs;
  /** @generated */
  final int     casFeatCode_ftrs;
  /** @generated */ 
  public int getFtrs(int addr) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    return ll_cas.ll_getRefValue(addr, casFeatCode_ftrs);
  }
  /** @generated */    
  public void setFtrs(int addr, int v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    ll_cas.ll_setRefValue(addr, casFeatCode_ftrs, v);}
    
   /** @generated */
  public String getFtrs(int addr, int i) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
    return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_ftrs), i);
  }
   
  /** @generated */ 
  public void setFtrs(int addr, int i, String v) {
        if (featOkTst && casFeat_ftrs == null)
      jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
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
      jcas.throwFeatMissing("rel", "com.ibm.lal.Phrase");
    return ll_cas.ll_getStringValue(addr, casFeatCode_rel);
  }
  /** @generated */    
  public void setRel(int addr, String v) {
        if (featOkTst && casFeat_rel == null)
      jcas.throwFeatMissing("rel", "com.ibm.lal.Phrase");
    ll_cas.ll_setStringValue(addr, casFeatCode_rel, v);}
    
  
 
  /** @generated */
  final Feature casFeat_bsem;
  /** @generated */
  final int     casFeatCode_bsem;
  /** @generated */ 
  public String getBsem(int addr) {
        if (featOkTst && casFeat_bsem == null)
      jcas.throwFeatMissing("bsem", "com.ibm.lal.Phrase");
    return ll_cas.ll_getStringValue(addr, casFeatCode_bsem);
  }
  /** @generated */    
  public void setBsem(int addr, String v) {
        if (featOkTst && casFeat_bsem == null)
      jcas.throwFeatMissing("bsem", "com.ibm.lal.Phrase");
    ll_cas.ll_setStringValue(addr, casFeatCode_bsem, v);}
    
  
 
  /** @generated */
  final Feature casFeat_ptype;
  /** @generated */
  final int     casFeatCode_ptype;
  /** @generated */ 
  public String getPtype(int addr) {
        if (featOkTst && casFeat_ptype == null)
      jcas.throwFeatMissing("ptype", "com.ibm.lal.Phrase");
    return ll_cas.ll_getStringValue(addr, casFeatCode_ptype);
  }
  /** @generated */    
  public void setPtype(int addr, String v) {
        if (featOkTst && casFeat_ptype == null)
      jcas.throwFeatMissing("ptype", "com.ibm.lal.Phrase");
    ll_cas.ll_setStringValue(addr, casFeatCode_ptype, v);}
    
  



  /** initialize variables to correspond with Cas Type and Features
	* @generated */
  public Phrase_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());
 

    casFeat_mod = jcas.getRequiredFeatureDE(casType, "mod", "com.ibm.lal.Base", featOkTst);
    casFeatCode_mod  = (null == casFeat_mod) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_mod).getCode();

 
    casFeat_ref = jcas.getRequiredFeatureDE(casType, "ref", "com.ibm.lal.Base", featOkTst);
    casFeatCode_ref  = (null == casFeat_ref) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ref).getCode();

 
    casFeat_cat = jcas.getRequiredFeatureDE(casType, "cat", "uima.cas.String", featOkTst);
    casFeatCode_cat  = (null == casFeat_cat) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_cat).getCode();

 
    casFeat_ftrs = jcas.getRequiredFeatureDE(casType, "ftrs", "uima.cas.StringArray", featOkTst);
    casFeatCode_ftrs  = (null == casFeat_ftrs) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ftrs).getCode();

 
    casFeat_rel = jcas.getRequiredFeatureDE(casType, "rel", "uima.cas.String", featOkTst);
    casFeatCode_rel  = (null == casFeat_rel) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_rel).getCode();

 
    casFeat_bsem = jcas.getRequiredFeatureDE(casType, "bsem", "uima.cas.String", featOkTst);
    casFeatCode_bsem  = (null == casFeat_bsem) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_bsem).getCode();

 
    casFeat_ptype = jcas.getRequiredFeatureDE(casType, "ptype", "uima.cas.String", featOkTst);
    casFeatCode_ptype  = (null == casFeat_ptype) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_ptype).getCode();

  }
}
