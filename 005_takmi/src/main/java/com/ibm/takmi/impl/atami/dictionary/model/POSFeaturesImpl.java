/*
 * Holds a part-of-speech string with an optional list of unique feature strings and renders them
 * as one comma-separated string; parseConmaSeparatedList splits such a string back into tokens.
 */
package com.ibm.takmi.impl.atami.dictionary.model;

import com.ibm.takmi.dic.model.POSFeatures;
import com.ibm.takmi.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class POSFeaturesImpl implements POSFeatures{

	private String posString;
	/**
	 * Null until the first feature is added, unless a list was passed to the constructor.
	 */
	private List features;

	public POSFeaturesImpl(String posString){
		this(posString, null);
	}
	
	public POSFeaturesImpl(String posString, List features){
		this.posString = posString;
		this.features = features;
	}
	
	public String getPosString(){
		return posString;
	}

	public List getFeatures(){
		return features;
	}

	/**
	 * Returns true only when the feature was actually added; null and duplicate features are
	 * rejected.
	 */
	public boolean addFeature(String feature){
		if (feature==null) return false;
		if (features==null) features = new ArrayList();
		if (features.contains(feature)) return false;
		features.add(feature);
		return true;
	}

	public boolean addAllFeatures(Collection _features){
		Iterator iter = _features.iterator();
		boolean ret = false;
		while (iter.hasNext()){
			// The non-short-circuit | makes sure every element is still added after the first
			// success; the result is true if any element was added.
			ret = ret|addFeature((String)iter.next());
		}
		return ret;
	}
	
	public String toString(){
		StringBuffer _postStr = new StringBuffer();
		_postStr.append(getPosString());
		if ((features!=null)&&(features.size() > 0)){
			_postStr.append(",");
			_postStr.append(StringUtils.concatenate(features, ","));
		}

		return new String(_postStr);
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" gives [a, b] and "" gives an empty list, while
	 * null gives null.
	 */
	public static List parseConmaSeparatedList(String featureString){
		if (featureString!=null){
			List list = new ArrayList();
			StringTokenizer st = new StringTokenizer(featureString, ",");
			while (st.hasMoreElements()) {
				list.add(st.nextToken());
			}
			return list;
		}else return null;
	}
}
