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
import org.apache.uima.jcas.tcas.Annotation_Type;

public class TAKMIMetaData_Type extends Annotation_Type {
  /** @generated */
  protected FSGenerator getFSGenerator() {return fsGenerator;}
  /** @generated */
  private final FSGenerator fsGenerator = 
    new FSGenerator() {
      public FeatureStructure createFS(int addr, CASImpl cas) {
  			 if (TAKMIMetaData_Type.this.useExistingInstance) {
  			   // Return eq fs instance if already created
  		     FeatureStructure fs = TAKMIMetaData_Type.this.jcas.getJfsFromCaddr(addr);
  		     if (null == fs) {
  		       fs = new TAKMIMetaData(addr, TAKMIMetaData_Type.this);
  			   TAKMIMetaData_Type.this.jcas.putJfsFromCaddr(addr, fs);
  			   return fs;
  		     }
  		     return fs;
        } else return new TAKMIMetaData(addr, TAKMIMetaData_Type.this);
  	  }
    };
  /** @generated */
  public final static int typeIndexID = TAKMIMetaData.typeIndexID;
  /** @generated 
     @modifiable */
  public final static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
 
  /** @generated */
  final Feature casFeat_id;
  /** @generated */
  final int     casFeatCode_id;
  /** @generated */ 
  public String getId(int addr) {
        if (featOkTst && casFeat_id == null)
      jcas.throwFeatMissing("id", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    return ll_cas.ll_getStringValue(addr, casFeatCode_id);
  }
  /** @generated */    
  public void setId(int addr, String v) {
        if (featOkTst && casFeat_id == null)
      jcas.throwFeatMissing("id", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    ll_cas.ll_setStringValue(addr, casFeatCode_id, v);}
    
  
 
  /** @generated */
  final Feature casFeat_title;
  /** @generated */
  final int     casFeatCode_title;
  /** @generated */ 
  public String getTitle(int addr) {
        if (featOkTst && casFeat_title == null)
      jcas.throwFeatMissing("title", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    return ll_cas.ll_getStringValue(addr, casFeatCode_title);
  }
  /** @generated */    
  public void setTitle(int addr, String v) {
        if (featOkTst && casFeat_title == null)
      jcas.throwFeatMissing("title", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    ll_cas.ll_setStringValue(addr, casFeatCode_title, v);}
    
  
 
  /** @generated */
  final Feature casFeat_itemCategoryValuePairList;
  /** @generated */
  final int     casFeatCode_itemCategoryValuePairList;
  /** @generated */ 
  public int getItemCategoryValuePairList(int addr) {
        if (featOkTst && casFeat_itemCategoryValuePairList == null)
      jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    return ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList);
  }
  /** @generated */    
  public void setItemCategoryValuePairList(int addr, int v) {
        if (featOkTst && casFeat_itemCategoryValuePairList == null)
      jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    ll_cas.ll_setRefValue(addr, casFeatCode_itemCategoryValuePairList, v);}
    
   /** @generated */
  public int getItemCategoryValuePairList(int addr, int i) {
        if (featOkTst && casFeat_itemCategoryValuePairList == null)
      jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i);
	return ll_cas.ll_getRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i);
  }

  /** @generated */
  public void setItemCategoryValuePairList(int addr, int i, int v) {
        if (featOkTst && casFeat_itemCategoryValuePairList == null)
      jcas.throwFeatMissing("itemCategoryValuePairList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    if (lowLevelTypeChecks)
      ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i);
    ll_cas.ll_setRefArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_itemCategoryValuePairList), i, v);
  }
 
  /** @generated */
  final Feature casFeat_documentCategoryList;
  /** @generated */
  final int     casFeatCode_documentCategoryList;
  /** @generated */ 
  public int getDocumentCategoryList(int addr) {
        if (featOkTst && casFeat_documentCategoryList == null)
      jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    return ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList);
  }
  /** @generated */    
  public void setDocumentCategoryList(int addr, int v) {
        if (featOkTst && casFeat_documentCategoryList == null)
      jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    ll_cas.ll_setRefValue(addr, casFeatCode_documentCategoryList, v);}
    
   /** @generated */
  public String getDocumentCategoryList(int addr, int i) {
        if (featOkTst && casFeat_documentCategoryList == null)
      jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    if (lowLevelTypeChecks)
      return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i);
	return ll_cas.ll_getStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i);
  }

  /** @generated */
  public void setDocumentCategoryList(int addr, int i, String v) {
        if (featOkTst && casFeat_documentCategoryList == null)
      jcas.throwFeatMissing("documentCategoryList", "com.ibm.takmi.nlp.annotation_type.TAKMIMetaData");
    if (lowLevelTypeChecks)
      ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i, v, true);
    jcas.checkArrayBounds(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i);
    ll_cas.ll_setStringArrayValue(ll_cas.ll_getRefValue(addr, casFeatCode_documentCategoryList), i, v);
  }
 


  /** initialize variables to correspond with Cas Type and Features
	* @generated */
  public TAKMIMetaData_Type(JCas jcas, Type casType) {
    super(jcas, casType);
    casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());

     
    casFeat_id = jcas.getRequiredFeatureDE(casType, "id", "uima.cas.String", featOkTst);
    casFeatCode_id  = (null == casFeat_id) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_id).getCode();

 
    casFeat_title = jcas.getRequiredFeatureDE(casType, "title", "uima.cas.String", featOkTst);
    casFeatCode_title  = (null == casFeat_title) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_title).getCode();

 
    casFeat_itemCategoryValuePairList = jcas.getRequiredFeatureDE(casType, "itemCategoryValuePairList", "uima.cas.FSArray", featOkTst);
    casFeatCode_itemCategoryValuePairList  = (null == casFeat_itemCategoryValuePairList) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_itemCategoryValuePairList).getCode();

 
    casFeat_documentCategoryList = jcas.getRequiredFeatureDE(casType, "documentCategoryList", "uima.cas.StringArray", featOkTst);
    casFeatCode_documentCategoryList  = (null == casFeat_documentCategoryList) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_documentCategoryList).getCode();

  }
}
