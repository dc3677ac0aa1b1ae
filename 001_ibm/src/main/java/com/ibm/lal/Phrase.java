package com.ibm.lal;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.cas.TOP_Type;

/**
 * @generated */
public class Phrase extends Base {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(Phrase.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /* @generated */
  @Override
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected Phrase() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public Phrase(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated */
  public Phrase(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated */  
  public Phrase(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
    readObject();
  }   

  /** <!-- begin-user-doc -->
    * Write your own initialization here
    * <!-- end-user-doc -->
  @generated modifiable */
  private void readObject() {/*default - does nothing empty block */}
     
 
    
  //*--------------*
  //* Feature: mod

  /** getter for mod - gets 
   * @generated
   * @return value of the feature 
   */
  public Base getMod() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_mod == null)
      jcasType.jcas.throwFeatMissing("mod", "com.ibm.lal.Phrase");
    return (Base)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_mod)));}
    
  /** setter for mod - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setMod(Base v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_mod == null)
      jcasType.jcas.throwFeatMissing("mod", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_mod, jcasType.ll_cas.ll_getFSRef(v));}
    
   
    
  //*--------------*
  //* Feature: ref

  /** getter for ref - gets 
   * @generated
   * @return value of the feature 
   */
  public Base getRef() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ref == null)
      jcasType.jcas.throwFeatMissing("ref", "com.ibm.lal.Phrase");
    return (Base)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ref)));}
    
  /** setter for ref - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setRef(Base v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ref == null)
      jcasType.jcas.throwFeatMissing("ref", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ref, jcasType.ll_cas.ll_getFSRef(v));}
    
   
    
  //*--------------*
  //* Feature: cat

  /** getter for cat - gets 
   * @generated
   * @return value of the feature 
   */
  public String getCat() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_cat == null)
      jcasType.jcas.throwFeatMissing("cat", "com.ibm.lal.Phrase");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_cat);}
    
  /** setter for cat - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setCat(String v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_cat == null)
      jcasType.jcas.throwFeatMissing("cat", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_cat, v);}    
   
    
  //*--------------*
  //* Feature: ftrs

  /** getter for ftrs - gets 
   * @generated
   * @return value of the feature 
   */
  public StringArray getFtrs() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs)));}
    
  /** setter for ftrs - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setFtrs(StringArray v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs, jcasType.ll_cas.ll_getFSRef(v));}
    
  /** indexed getter for ftrs - gets an indexed value - 
   * @generated
   * @param i index in the array to get
   * @return value of the element at index i 
   */
  public String getFtrs(int i) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs), i);
    return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs), i);}

  /** indexed setter for ftrs - sets an indexed value - 
   * @generated
   * @param i index in the array to set
   * @param v value to set into the array 
   */
  public void setFtrs(int i, String v) { 
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Phrase");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs), i);
    jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Phrase_Type)jcasType).casFeatCode_ftrs), i, v);}
   
    
  //*--------------*
  //* Feature: rel

  /** getter for rel - gets 
   * @generated
   * @return value of the feature 
   */
  public String getRel() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_rel == null)
      jcasType.jcas.throwFeatMissing("rel", "com.ibm.lal.Phrase");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_rel);}
    
  /** setter for rel - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setRel(String v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_rel == null)
      jcasType.jcas.throwFeatMissing("rel", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_rel, v);}    
   
    
  //*--------------*
  //* Feature: bsem

  /** getter for bsem - gets 
   * @generated
   * @return value of the feature 
   */
  public String getBsem() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_bsem == null)
      jcasType.jcas.throwFeatMissing("bsem", "com.ibm.lal.Phrase");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_bsem);}
    
  /** setter for bsem - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setBsem(String v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_bsem == null)
      jcasType.jcas.throwFeatMissing("bsem", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_bsem, v);}    
   
    
  //*--------------*
  //* Feature: ptype

  /** getter for ptype - gets 
   * @generated
   * @return value of the feature 
   */
  public String getPtype() {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ptype == null)
      jcasType.jcas.throwFeatMissing("ptype", "com.ibm.lal.Phrase");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_ptype);}
    
  /** setter for ptype - sets  
   * @generated
   * @param v value to set into the feature 
   */
  public void setPtype(String v) {
    if (Phrase_Type.featOkTst && ((Phrase_Type)jcasType).casFeat_ptype == null)
      jcasType.jcas.throwFeatMissing("ptype", "com.ibm.lal.Phrase");
    jcasType.ll_cas.ll_setStringValue(addr, ((Phrase_Type)jcasType).casFeatCode_ptype, v);}    
  }
