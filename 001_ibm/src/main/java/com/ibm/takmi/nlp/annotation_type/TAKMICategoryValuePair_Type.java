package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.cas.TOP_Type;

/** <!--
	・ID:TAKMICategoryValuePair_Type
	・Purpose:カテゴリと値の組を表すアノテーション
--> */
public class TAKMICategoryValuePair_Type extends TOP_Type {
	/** @generated */
	protected FSGenerator getFSGenerator() {return fsGenerator;}
	/** @generated */
	private final FSGenerator fsGenerator = 
	new FSGenerator() {
		public FeatureStructure createFS(int addr, CASImpl cas) {
			if (TAKMICategoryValuePair_Type.this.useExistingInstance) {
				// Return eq fs instance if already created
				FeatureStructure fs = TAKMICategoryValuePair_Type.this.jcas.getJfsFromCaddr(addr);
				if (null == fs) {
					fs = new TAKMICategoryValuePair(addr, TAKMICategoryValuePair_Type.this);
					TAKMICategoryValuePair_Type.this.jcas.putJfsFromCaddr(addr, fs);
					return fs;
				}
				return fs;
			} else return new TAKMICategoryValuePair(addr, TAKMICategoryValuePair_Type.this);
		}	};	
				
	/** @generated
	 * @ordered */
	@SuppressWarnings ("hiding")
	final public static int typeIndexID = TAKMICategoryValuePair.typeIndexID;
	/** @generated
	@modifiable */
	@SuppressWarnings ("hiding")
	final public static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
	/** @generated */
	@SuppressWarnings ("hiding")
	final org.apache.uima.cas.Feature casFeat_category;
	/** @generated */
	@SuppressWarnings ("hiding")
	final int casFeatCode_category;
	/** @generated 
	@param addr low level Feature Structure reference
	@return the feature value */ 
	public String getCategory(int addr) {
		if (featOkTst && casFeat_category == null)
			jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		return ll_cas.ll_getStringValue(addr, casFeatCode_category);
	}
	
	/** @generated 
	@param addr low level Feature Structure reference
	@param v value to set */ 
	public void setCategory(int addr, String v) {
		if (featOkTst && casFeat_category == null)
			jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		ll_cas.ll_setStringValue(addr, casFeatCode_category, v);}
	
	
	
	
	
	//*--------------*
	//* Feature: value
	
	/** @generated */
	final org.apache.uima.cas.Feature casFeat_value;
	/** @generated */
	final int casFeatCode_value;
	/** @generated 
	@param addr low level Feature Structure reference
	@return the feature value */ 
	public String getValue(int addr) {
		if (featOkTst && casFeat_value == null)
			jcas.throwFeatMissing("value", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		return ll_cas.ll_getStringValue(addr, casFeatCode_value);}
	/** @generated 
	@param addr low level Feature Structure reference
	@param v value to set */ 
	public void setValue(int addr, String v) {
		if (featOkTst && casFeat_value == null)
			jcas.throwFeatMissing("value", "com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair");
		ll_cas.ll_setStringValue(addr, casFeatCode_value, v);	}
    
	
	
	
	
	
	/** initialize variables to correspond with Cas Type and Features
	 *	@generated
	@param jcas JCas
	@param casType Type 
	 */
	public TAKMICategoryValuePair_Type(JCas jcas, Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());
		
		casFeat_category = jcas.getRequiredFeatureDE(casType, "category", "uima.cas.String", featOkTst);
		casFeatCode_category  = (null == casFeat_category) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_category).getCode();
		
		
		
		
		
		
		
		
		casFeat_value = jcas.getRequiredFeatureDE(casType, "value", "uima.cas.String", featOkTst);
		casFeatCode_value  = (null == casFeat_value) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_value).getCode();
		
	}
}
