package com.ibm.lal;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.StringArray;
import org.apache.uima.jcas.cas.TOP_Type;

/** A word.  Roughly maps to an XML Node tag.
 * @generated */
public class Word extends Base {
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int typeIndexID = JCasRegistry.register(Word.class);
  /** @generated
   * @ordered 
   */
  @SuppressWarnings ("hiding")
  public final static int type = typeIndexID;
  /** @generated  */
  @Override
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected Word() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public Word(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated */
  public Word(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated */  
  public Word(JCas jcas, int begin, int end) {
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
  //* Feature: ref

  /** getter for ref - gets The type of this word.  Typically to be a dependency-type constituent and/or a phrase-type.
   * @generated */
  public Base getRef() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ref == null)
      jcasType.jcas.throwFeatMissing("ref", "com.ibm.lal.Word");
    return (Base)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ref)));}
    
  /** setter for ref - sets The type of this word.  Typically to be a dependency-type constituent and/or a phrase-type. 
   * @generated */
  public void setRef(Base v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ref == null)
      jcasType.jcas.throwFeatMissing("ref", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setRefValue(addr, ((Word_Type)jcasType).casFeatCode_ref, jcasType.ll_cas.ll_getFSRef(v));}    
   
    
  //*--------------*
  //* Feature: lex

  /** getter for lex - gets The lexiconic form of this word.
   * @generated */
  public String getLex() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_lex == null)
      jcasType.jcas.throwFeatMissing("lex", "com.ibm.lal.Word");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Word_Type)jcasType).casFeatCode_lex);}
    
  /** setter for lex - sets The lexiconic form of this word. 
   * @generated */
  public void setLex(String v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_lex == null)
      jcasType.jcas.throwFeatMissing("lex", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setStringValue(addr, ((Word_Type)jcasType).casFeatCode_lex, v);}    
   
    
  //*--------------*
  //* Feature: pos

  /** getter for pos - gets The part of speech of this word.
   * @generated */
  public String getPos() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_pos == null)
      jcasType.jcas.throwFeatMissing("pos", "com.ibm.lal.Word");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Word_Type)jcasType).casFeatCode_pos);}
    
  /** setter for pos - sets The part of speech of this word. 
   * @generated */
  public void setPos(String v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_pos == null)
      jcasType.jcas.throwFeatMissing("pos", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setStringValue(addr, ((Word_Type)jcasType).casFeatCode_pos, v);}    
   
    
  //*--------------*
  //* Feature: ftrs

  /** getter for ftrs - gets The features of this word.
   * @generated */
  public StringArray getFtrs() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs)));}
    
  /** setter for ftrs - sets The features of this word. 
   * @generated */
  public void setFtrs(StringArray v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs, jcasType.ll_cas.ll_getFSRef(v));}    
    
  /** indexed getter for ftrs - gets an indexed value - The features of this word.
   * @generated
   * @param i index in the array to get
   * @return value of the element at index i 
   */
  public String getFtrs(int i) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs), i);
    return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs), i);}
   
  /** indexed setter for ftrs - sets an indexed value - The features of this word.
   * @generated
   * @param i index in the array to set
   * @param v value to set into the array 
   */
  public void setFtrs(int i, String v) { 
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_ftrs == null)
      jcasType.jcas.throwFeatMissing("ftrs", "com.ibm.lal.Word");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs), i);
    jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_ftrs), i, v);}
   
    
  //*--------------*
  //* Feature: rel

  /** getter for rel - gets The Stanford dependency relation for this word.
   * @generated */
  public String getRel() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_rel == null)
      jcasType.jcas.throwFeatMissing("rel", "com.ibm.lal.Word");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Word_Type)jcasType).casFeatCode_rel);}
    
  /** setter for rel - sets The Stanford dependency relation for this word. 
   * @generated */
  public void setRel(String v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_rel == null)
      jcasType.jcas.throwFeatMissing("rel", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setStringValue(addr, ((Word_Type)jcasType).casFeatCode_rel, v);}    
   
    
  //*--------------*
  //* Feature: sem

  /** getter for sem - gets The wordnet ID for this word-sense.
   * @generated */
  public String getSem() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_sem == null)
      jcasType.jcas.throwFeatMissing("sem", "com.ibm.lal.Word");
    return jcasType.ll_cas.ll_getStringValue(addr, ((Word_Type)jcasType).casFeatCode_sem);}
    
  /** setter for sem - sets The wordnet ID for this word-sense. 
   * @generated */
  public void setSem(String v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_sem == null)
      jcasType.jcas.throwFeatMissing("sem", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setStringValue(addr, ((Word_Type)jcasType).casFeatCode_sem, v);}    
   
    
  //*--------------*
  //* Feature: bgh

  /** getter for bgh - gets The Basic Government and Head tokens immediately connecting to this word.  They are in the format RelationType-WordLex.
   * @generated */
  public StringArray getBgh() {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_bgh == null)
      jcasType.jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    return (StringArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh)));}
    
  /** setter for bgh - sets The Basic Government and Head tokens immediately connecting to this word.  They are in the format RelationType-WordLex. 
   * @generated */
  public void setBgh(StringArray v) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_bgh == null)
      jcasType.jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    jcasType.ll_cas.ll_setRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh, jcasType.ll_cas.ll_getFSRef(v));}    
    
  /** indexed getter for bgh - gets an indexed value - The Basic Government and Head tokens immediately connecting to this word.  They are in the format RelationType-WordLex.
   * @generated
   * @param i index in the array to get
   * @return value of the element at index i 
   */
  public String getBgh(int i) {
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_bgh == null)
      jcasType.jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh), i);
    return jcasType.ll_cas.ll_getStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh), i);}
   
  /** indexed setter for bgh - sets an indexed value - The Basic Government and Head tokens immediately connecting to this word.  They are in the format RelationType-WordLex.
   * @generated
   * @param i index in the array to set
   * @param v value to set into the array 
   */
  public void setBgh(int i, String v) { 
    if (Word_Type.featOkTst && ((Word_Type)jcasType).casFeat_bgh == null)
      jcasType.jcas.throwFeatMissing("bgh", "com.ibm.lal.Word");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh), i);
    jcasType.ll_cas.ll_setStringArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((Word_Type)jcasType).casFeatCode_bgh), i, v);}
  }
