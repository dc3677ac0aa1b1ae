/*
 * Wraps a Document so indexers can pass per-document results to one another. Each group id owns a
 * map from a feature key, null when none is given, to a map from indexer class to the
 * IndexerFeature that indexer stored. The set and get methods walk those two levels.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.document.Document;
import com.ibm.takmi.document.Feature;

import java.util.HashMap;

/**
 * Set the indexer feature into the HashMap[] when the indexer requires.
 * A "null" key of the map means that the feature is set without a key.
 * 
 */


public class DocumentWrapperForIndexers {
	private Document document;

	private int docId;

	/**
	 * Indexed by group id, so every groupId passed in must lie in 0..numOfGroups-1, or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	private HashMap[] generatedAnnotationMaps;

	public DocumentWrapperForIndexers(Document document, int numOfGroups) {
		this.document = document;
		this.docId = this.document.getID();
		this.generatedAnnotationMaps = new HashMap[numOfGroups];
		for (int i = 0; i < numOfGroups; i++) {
			this.generatedAnnotationMaps[i] = new HashMap();
		}
	}

	/**
	 * 
	 * @param key
	 *            a feature class.
	 * @return the specified feature.
	 */
	public Feature getFeature(Class key) {
		return document.getFeature(key);
	}

	public void setIndexerFeature(Class indexerClass,
			IndexerFeature indexerFeature, int groupId) {
		setIndexerFeature(indexerClass, indexerFeature, groupId, null);
	}

	public void setIndexerFeature(Class indexerClass,
			IndexerFeature indexerFeature, int groupId, String featureKey) {
		// Reuses the inner map for this key if it exists. Storing again for the same indexer class
		// replaces the earlier feature.
		HashMap annotationMap = (HashMap) generatedAnnotationMaps[groupId]
				.get(featureKey);
		if (annotationMap == null) {
			annotationMap = new HashMap();
		}
		annotationMap.put(indexerClass, indexerFeature);
		generatedAnnotationMaps[groupId].put(featureKey, annotationMap);
	}

	public IndexerFeature getIndexerFeature(Class indexerClass, int groupId) {
		return getIndexerFeature(indexerClass, groupId, null);
	}

	public IndexerFeature getIndexerFeature(Class indexerClass, int groupId,
			String featureKey) {
		HashMap annotationMap = (HashMap) generatedAnnotationMaps[groupId]
				.get(featureKey);
		// Null when nothing was stored under this key; the lookup below also yields null for an
		// indexer class that stored nothing.
		if (annotationMap == null) {
			return null;
		}
		return (IndexerFeature) annotationMap.get(indexerClass);
	}

	public Document getInnerDocument() {
		return this.document;
	}
}
