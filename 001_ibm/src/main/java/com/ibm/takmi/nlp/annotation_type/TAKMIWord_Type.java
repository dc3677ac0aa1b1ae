package com.ibm.takmi.nlp.annotation_type;

import com.ibm.lal.Word_Type;

import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;

public class TAKMIWord_Type extends Word_Type {
  /** @generated */
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (TAKMIWord_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     FeatureStructure fs = TAKMIWord_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       fs = new TAKMIWord(addr, TAKMIWord_Type.this);
  			   TAKMIWord_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			   return fs;
  		     }
  		     return fs;
        } else return new TAKMIWord(addr, TAKMIWord_Type.this);
  	  }
    };
  /** @generated */
  public final static int typeIndexID = TAKMIWord.typeIndexID;
  /** @generated 
     @modifiable */
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.takmi.nlp.annotation_type.TAKMIWord");
 
  /** @generated */
  final Feature casFeat_wordSenseList;
  /** @generated */
  final int     casFeatCode_wordSenseList;
  /** @generated */ 
  public int getWordSenseList(int addr) {
        if (featOkTst && casFeat_wordSenseList == null)
      jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    return ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList);
  }
  /** @generated */    
  public void setWordSenseList(int addr, int v) {
        if (featOkTst && casFeat_wordSenseList == null)
      jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    ll_cas.ll_setRefValue(addr, casFeatCode_wordSenseList, v);}
    
   /** @generated */
  public int getWordSenseList(int addr, int i) {
        if (featOkTst && casFeat_wordSenseList == null)
      jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i);
	return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i);
  }

  /** @generated */
  public void setWordSenseList(int addr, int i, int v) {
        if (featOkTst && casFeat_wordSenseList == null)
      jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    if (lowLevelTypeChecks)
      ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i);
    ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_wordSenseList), i, v);
  }
 


  /** initialize variables to correspond with Cas Type and Features
	* @generated */
  public TAKMIWord_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

     
    casFeat_wordSenseList = jcas.getRequiredFeatureDE(casType, "wordSenseList", "uima.cas.FSArray", featOkTst);
    casFeatCode_wordSenseList  = (null == casFeat_wordSenseList) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_wordSenseList).getCode();

  }
}
