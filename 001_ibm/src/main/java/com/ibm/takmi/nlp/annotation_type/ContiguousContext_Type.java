package com.ibm.takmi.nlp.annotation_type;

import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSGenerator;
import org.apache.uima.cas.impl.FeatureImpl;
import org.apache.uima.cas.impl.TypeImpl;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.JCasRegistry;
import org.apache.uima.jcas.tcas.Annotation_Type;

/** <!--
	・ID:ContiguousContext_Type
	・Purpose:ContiguousContextを表すアノテーション
--> */
public class ContiguousContext_Type extends Annotation_Type {
	/** @generated */
	protected FSGenerator getFSGenerator() {return fsGenerator;}
	/** @generated */
	private final FSGenerator fsGenerator = 
		new FSGenerator() {
			public FeatureStructure createFS(int addr, CASImpl cas) {
		  		if (ContiguousContext_Type.this.useExistingInstance) {
		   			// Return eq fs instance if already created
		    			FeatureStructure fs = ContiguousContext_Type.this.jcas.getJfsFromCaddr(addr);
		    			if (null == fs) {
		     				fs = new ContiguousContext(addr, ContiguousContext_Type.this);
		     				ContiguousContext_Type.this.jcas.putJfsFromCaddr(addr, fs);
		     				return fs;
		    			}
		    			return fs;
		   		} else return new ContiguousContext(addr, ContiguousContext_Type.this);
	  		}		};	
	/** @generated
	 * @ordered */
	@SuppressWarnings ("hiding")
	final public static int typeIndexID = ContiguousContext.typeIndexID;
	/** @generated
	@modifiable */
	@SuppressWarnings ("hiding")
	final public static boolean featOkTst = JCasRegistry.getFeatOkTst("com.ibm.takmi.nlp.annotation_type.ContiguousContext");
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
			jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		return ll_cas.ll_getStringValue(addr, casFeatCode_category);
	}
    
	/** @generated 
	@param addr low level Feature Structure reference
	@param v value to set */ 
	public void setCategory(int addr, String v) {
		if (featOkTst && casFeat_category == null)
			jcas.throwFeatMissing("category", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		ll_cas.ll_setStringValue(addr, casFeatCode_category, v);}
    
   
  



	//*--------------*
	//* Feature: representation

	/** @generated */
	final org.apache.uima.cas.Feature casFeat_representation;
	/** @generated */
	final int casFeatCode_representation;
	/** @generated 
	@param addr low level Feature Structure reference
	@return the feature value */ 
	public String getRepresentation(int addr) {
		if (featOkTst && casFeat_representation == null)
			jcas.throwFeatMissing("representation", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		return ll_cas.ll_getStringValue(addr, casFeatCode_representation);}
	/** @generated 
	@param addr low level Feature Structure reference
	@param v value to set */ 
	public void setRepresentation(int addr, String v) {
		if (featOkTst && casFeat_representation == null)
			jcas.throwFeatMissing("representation", "com.ibm.takmi.nlp.annotation_type.ContiguousContext");
		ll_cas.ll_setStringValue(addr, casFeatCode_representation, v);	}
    





	
	/** initialize variables to correspond with Cas Type and Features
	 *	@generated
	@param jcas JCas
	@param casType Type 
	 */
	public ContiguousContext_Type(JCas jcas, Type casType) {
		super(jcas, casType);
		casImpl.getFSClassRegistry().addGeneratorForType((TypeImpl)this.casType, getFSGenerator());
	
		casFeat_category = jcas.getRequiredFeatureDE(casType, "category", "uima.cas.String", featOkTst);
		casFeatCode_category  = (null == casFeat_category) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_category).getCode();
	    
		
        
	  
	

	
		casFeat_representation = jcas.getRequiredFeatureDE(casType, "representation", "uima.cas.String", featOkTst);
		casFeatCode_representation  = (null == casFeat_representation) ? JCas.INVALID_FEATURE_CODE : ((FeatureImpl)casFeat_representation).getCode();
  
	}
}
