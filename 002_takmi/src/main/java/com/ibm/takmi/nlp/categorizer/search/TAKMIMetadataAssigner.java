/*
 * Copies a document's id, title and standard keyword metadata into the UIMA CAS as a TAKMIMetaData
 * annotation. The id and title are set in every case. When the document has a standard feature,
 * each of its keyword elements becomes an indexed TAKMICategoryValuePair in an FSArray, kept in
 * element order. That array is attached to the metadata before the metadata itself is indexed.
 */
package com.ibm.takmi.nlp.categorizer.search;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.impl.common.document.KeywordFeatureElement;
import com.ibm.takmi.impl.common.document.StandardFeature;
import com.ibm.takmi.nlp.annotation_type.TAKMICategoryValuePair;
import com.ibm.takmi.nlp.annotation_type.TAKMIMetaData;

import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

public class TAKMIMetadataAssigner {
	
	public static void annotate(Document document, JCas jcas) {

		TAKMIMetaData metadata = new TAKMIMetaData(jcas);

		metadata.setId(document.getDocumentID());
		metadata.setTitle(document.getTitle());

		// Without a standard feature the metadata is added to the indexes with only its id and
		// title set.
		StandardFeature standardFeature = (StandardFeature)document.getFeature(StandardFeature.class);
		if (standardFeature == null) {
			metadata.addToIndexes();
			return;
		}

		KeywordFeatureElement[] elements = standardFeature.getFeatureElements();
		// The FSArray is sized to the element count, so three elements fill slots 0 to 2 exactly.
		FSArray categoryValuePairFSArray = new FSArray(jcas, elements.length);
		for (int i = 0; i < elements.length; ++i) {
			String category = elements[i].getCategory();
			String value = elements[i].getValue();
			TAKMICategoryValuePair pair = new TAKMICategoryValuePair(jcas);
			pair.setCategory(category);
			pair.setValue(value);
			// Each pair is added to the indexes on its own, as well as being referenced from the
			// array.
			pair.addToIndexes();
			categoryValuePairFSArray.set(i, pair);
		}
		metadata.setItemCategoryValuePairList(categoryValuePairFSArray);

		// Indexing comes last so that the metadata is indexed with its pair list already attached.
		metadata.addToIndexes();
	}

}
