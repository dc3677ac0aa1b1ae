package com.ibm.takmi.nlp.annotation_type;

import com.ibm.lal.Word;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;

public class TAKMIWord extends Word {
  /** @generated
   * @ordered 
   */
  public final static int typeIndexID = JCasRegistry.register(TAKMIWord.class);
  /** @generated
   * @ordered 
   */
  public final static int type = typeIndexID;
  /** @generated  */
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected TAKMIWord() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public TAKMIWord(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated */
  public TAKMIWord(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated */  
  public TAKMIWord(JCas jcas, int begin, int end) {
    super(jcas);
    setBegin(begin);
    setEnd(end);
    readObject();
  }   

  /** <!-- begin-user-doc -->
   * Write your own initialization here
   * <!-- end-user-doc -->
   * @generated modifiable */
  private void readObject() {/*default - does nothing empty block */}
     
 
    
  //*--------------*
  //* Feature: wordSenseList

  /** getter for wordSenseList - gets 
   * @generated */
  public FSArray getWordSenseList() {
    if (TAKMIWord_Type.featOkTst && ((TAKMIWord_Type)jcasType).casFeat_wordSenseList == null)
      jcasType.jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    return (FSArray)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList)));}
    
  /** setter for wordSenseList - sets  
   * @generated */
  public void setWordSenseList(FSArray v) {
    if (TAKMIWord_Type.featOkTst && ((TAKMIWord_Type)jcasType).casFeat_wordSenseList == null)
      jcasType.jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    jcasType.ll_cas.ll_setRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList, jcasType.ll_cas.ll_getFSRef(v));}
    
  /** indexed getter for wordSenseList - gets an indexed value - 
   * @generated */
  public TOP getWordSenseList(int i) {
    if (TAKMIWord_Type.featOkTst && ((TAKMIWord_Type)jcasType).casFeat_wordSenseList == null)
      jcasType.jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList), i);
    return (TOP)(jcasType.ll_cas.ll_getFSForRef(jcasType.ll_cas.ll_getRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList), i)));}

  /** indexed setter for wordSenseList - sets an indexed value - 
   * @generated */
  public void setWordSenseList(int i, TOP v) { 
    if (TAKMIWord_Type.featOkTst && ((TAKMIWord_Type)jcasType).casFeat_wordSenseList == null)
      jcasType.jcas.throwFeatMissing("wordSenseList", "com.ibm.takmi.nlp.annotation_type.TAKMIWord");
    jcasType.jcas.checkArrayBounds(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList), i);
    jcasType.ll_cas.ll_setRefArrayValue(jcasType.ll_cas.ll_getRefValue(addr, ((TAKMIWord_Type)jcasType).casFeatCode_wordSenseList), i, jcasType.ll_cas.ll_getFSRef(v));}
}
