package com.ibm.takmi.ie.model;

/**
 * Option class for information extraction entities
 */
public class ExtractionEntityOption implements LabeledPositionsOption {

	/**
	 * @return INFORMATION_EXTRACTION_ENTITY
	 */
	public Integer getType() {
		// Returns the shared constant, which lets DocumentAnnotation's reference check tell these
		// positions apart.
		return AnnotationTypes.INFORMATION_EXTRACTION_ENTITY;
	}
}
