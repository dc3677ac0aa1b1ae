package com.ibm.takmi.impl.std.idx.metadata;

import com.ibm.takmi.impl.std.idx.IndexerFeature;
import com.ibm.takmi.util.IntBuffer;
import com.ibm.takmi.util.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data object to make MetadataFeature.
 */
public class MetadataFeature implements IndexerFeature {
	// list of input tags
	private List inputList;
	// map of param name and value
	private Map paramMap;

	/**
	 * Contains input tag data.
	 * This is a data layer set of input tag.
	 */
	public static class Input {
		/**
		 * Values come from the attributes of one <input> element in the metadata file.
		 */
		private String path;
		private int minDocId;
		private int maxDocId;
		private IntBuffer docIdBuffer;

		public Input () {
			docIdBuffer = new IntBuffer();
		}

		/** Set the min_doc_id attribute */
		public void setMinDocId(int minDocId) {
			this.minDocId = minDocId;
		}

		/** Get the min_doc_id attribute */
		public int getMinDocId() {
			return minDocId;
		}

		/** Set the max_doc_id attribute */
		public void setMaxDocId(int maxDocId) {
			this.maxDocId = maxDocId;
		}

		/** Get the max_doc_id attribute */
		public int getMaxDocId() {
			return maxDocId;
		}

		/** Set the path attribute */
		public void setPath(String path) {
			this.path = path;
		}

		/** Get the path attribute */
		public String getPath() {
			return path;
		}

		/** Add document id */
		public void addDocumentId(int docId) {
			docIdBuffer.append(docId);
		}

		/** Get document ID list */
		public int[] getDocumentIdList() {
			int[] arr = docIdBuffer.toIntArray();
			// Sorted on every call; the buffer itself keeps insertion order and any duplicates.
			Arrays.sort(arr);
			return arr;
		}

		/** Get number of document IDs */
		public int getDocumentIdNum() {
			// Counts appended ids, duplicates included, and is compared against doc_num by the
			// handler.
			return docIdBuffer.getSize();
		}
	}

	/** Constructor */
	public MetadataFeature() {
		inputList = new ArrayList();
		// Hashtable rejects null names and values; the handler passes only non-null pairs.
		paramMap = new Hashtable();
	}

	/** Get number of document IDs */
	public int getDocumentIdNum() {
		// Sums per-input counts, so this is the size of the merged list from getDocumentIdList.
		int count = 0;
		int size = inputList.size();
		for (int i = 0; i < size; i++) {
			Input input = (Input)inputList.get(i);
			count += input.getDocumentIdNum();
		}
		return count;
	}

	/** Get document ID list */
	public int[] getDocumentIdList() {
		int allCount = getDocumentIdNum();
		int[] allList = new int[allCount];
		int offset = 0;
		int size = inputList.size();
		for (int i = 0; i < size; i++) {
			Input input = (Input)inputList.get(i);
			int[] buf = input.getDocumentIdList();
			System.arraycopy(buf, 0, allList, offset, buf.length);
			offset += buf.length;
		}
		// Each input is sorted already, but merging them needs one final sort; duplicates across
		// inputs stay.
		Arrays.sort(allList);
		return allList;
	}

	/**
	 * Gets the input list.
	 * @return array of Input
	 */
	public Input[] getInputList() {
		Input[] results = (Input[])inputList.toArray(new Input[0]);
		return results;
	}

	/** Add input */
	public void addInput(Input input) {
		inputList.add(input);
	}

	/** Set input, replacing any inputs added before. */
	public void setInput(Input input) {
		inputList.clear();
		if (input != null) {
			inputList.add(input);
		}
	}

	/** Set parameter */
	public void setParameter(String name, String value) {
		paramMap.put(name, value);
	}

	/** Get parameter value */
	public String getParameterValue(String name) {
		// Hashtable never holds null values, so this check only spells out the null result for a
		// missing name.
		if ( !paramMap.containsKey(name)) {
			return null;
		}
		return (String)paramMap.get(name);
	}

	/** Get all the parameters. */
	public NameValuePair[] getParameters() {
		Set entrySet = paramMap.entrySet();
		NameValuePair[] results = new NameValuePair[entrySet.size()];
		Iterator iter = entrySet.iterator();
		// Pair order follows Hashtable iteration, which is not insertion order.
		for (int i = 0; i < results.length; i++) {
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			results[i] = new NameValuePair(key, value);
		}
		return results;
	}

	/** Get all the parameter keys. */
	public String[] getParameterKeys() {
		Set keySet = paramMap.keySet();
		String[] keyArr = (String[])keySet.toArray(new String[0]);
		return keyArr;
	}
}
