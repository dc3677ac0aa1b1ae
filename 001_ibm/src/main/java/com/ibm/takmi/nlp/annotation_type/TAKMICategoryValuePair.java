package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.jcas.cas.TOP_Type;

/** <!--
	・ID:TAKMICategoryValuePair
	・Purpose:カテゴリと値の組を表すアノテーション
--> */
public class TAKMICategoryValuePair extends TOP {
	@SuppressWarnings ("hiding")
	public final static int typeIndexID = JCasRegistry.register(com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair.class);
	/** @generated
	 * @ordered */
	@SuppressWarnings ("hiding")
	public final static int type = typeIndexID;
	/**  @generated */
	public int getTypeIndexID() {return typeIndexID;}
	/** Never called.  Disable default constructor
	 * @generated */
	protected TAKMICategoryValuePair() {/* intentionally empty block */}

	/** Internal - constructor used by generator
	 * @generated */
	public TAKMICategoryValuePair(int addr, TOP_Type type) {
		super(addr, type);
		readObject();
	}

	public TAKMICategoryValuePair(JCas jcas) {
		super(jcas);
		readObject();
	}

	/**
	 * <!-- begin-user-doc -->
	 * Write your own initialization here
	 * <!-- end-user-doc -->
	 * @generated modifiable
	 */
	private void readObject() {/*default - does nothing empty block */}

//*--------------*
//* Feature: category

	/** getter for category - gets・カテゴリ＋’：’＋カテゴリ値<br>
		 ・例”gengo:nihongo”
	 * @generated
	 * @return value of the feature
	 */
	public String getCategory() {
		if (TAKMICategoryValuePair_Type.featOkTst && ((TAKMICategoryValuePair_Type)jcasType).casFeat_category == null)
			jcasType.jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		return jcasType.ll_cas.ll_getStringValue(addr, ((TAKMICategoryValuePair_Type)jcasType).casFeatCode_category);}
    
	/** setter for category - sets・カテゴリ＋’：’＋カテゴリ値<br>
	 * ・例”gengo:nihongo” 
	 * @generated
	 * @param v value to set into the feature
	 */
	public void setCategory(String v) {
		if (TAKMICategoryValuePair_Type.featOkTst && ((TAKMICategoryValuePair_Type)jcasType).casFeat_category == null)
			jcasType.jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		jcasType.ll_cas.ll_setStringValue(addr, ((TAKMICategoryValuePair_Type)jcasType).casFeatCode_category, v);}
    
   
    
//*--------------*
//* Feature: value

	/** getter for value - gets・カテゴリの値を文字列で<br>
		・例”日本"
	 * @generated
	 * @return value of the feature
	 */
	public String getValue() {
		if (TAKMICategoryValuePair_Type.featOkTst && ((TAKMICategoryValuePair_Type)jcasType).casFeat_value == null)
			jcasType.jcas.throwFeatMissing("value", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		return jcasType.ll_cas.ll_getStringValue(addr, ((TAKMICategoryValuePair_Type)jcasType).casFeatCode_value);}
    
	/** setter for value - sets・カテゴリの値を文字列で<br>
	 * ・例”日本"
	 * @generated
	 * @param v value to set into the feature
	 */
	public void setValue(String v) {
		if (TAKMICategoryValuePair_Type.featOkTst && ((TAKMICategoryValuePair_Type)jcasType).casFeat_value == null)
			jcasType.jcas.throwFeatMissing("value", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		jcasType.ll_cas.ll_setStringValue(addr, ((TAKMICategoryValuePair_Type)jcasType).casFeatCode_value, v);}    
  

  
}
