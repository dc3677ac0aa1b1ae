package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;
import org.apache.uima.jcas.tcas.Annotation;

public class TAKMIText extends Annotation {
  /** @generated
   * @ordered 
   */
  public final static int typeIndexID = JCasRegistry.register(TAKMIText.class);
  /** @generated
   * @ordered 
   */
  public final static int type = typeIndexID;
  /** @generated  */
  public              int getTypeIndexID() {return typeIndexID;}
 
  /** Never called.  Disable default constructor
   * @generated */
  protected TAKMIText() {/* intentionally empty block */}
    
  /** Internal - constructor used by generator 
   * @generated */
  public TAKMIText(int addr, TOP_Type type) {
    super(addr, type);
    readObject();
  }
  
  /** @generated */
  public TAKMIText(JCas jcas) {
    super(jcas);
    readObject();   
  } 

  /** @generated */  
  public TAKMIText(JCas jcas, int begin, int end) {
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
  //* Feature: name

  /** getter for name - gets 
   * @generated */
  public String getName() {
    if (TAKMIText_Type.featOkTst && ((TAKMIText_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.ibm.takmi.nlp.annotation_type.TAKMIText");
    return jcasType.ll_cas.ll_getStringValue(addr, ((TAKMIText_Type)jcasType).casFeatCode_name);}
    
  /** setter for name - sets  
   * @generated */
  public void setName(String v) {
    if (TAKMIText_Type.featOkTst && ((TAKMIText_Type)jcasType).casFeat_name == null)
      jcasType.jcas.throwFeatMissing("name", "com.ibm.takmi.nlp.annotation_type.TAKMIText");
    jcasType.ll_cas.ll_setStringValue(addr, ((TAKMIText_Type)jcasType).casFeatCode_name, v);}    
}
