/*
 * Describes one data source by its path, path type, type and the document-id range it covers, and
 * sorts entries by that range.
 */
package com.ibm.takmi.config;

public class DataEntry implements Comparable {
	
	private String path;
	private String pathType;
	private String type;
	private int minDocId;
	private int maxDocId;
	
	public DataEntry(String pathType, String path, String type, int minDocId, int maxDocId) {
		this.pathType = pathType;
		this.path = path;
		this.type = type;
		this.minDocId = minDocId;
		this.maxDocId = maxDocId;
	}
	
	public int getMaxDocId() {
		return maxDocId;
	}

	public String getPath() {
		return path;
	}

	public String getPathType() {
		return pathType;
	}

	public int getMinDocId() {
		return minDocId;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Orders ascending by minDocId and breaks ties by maxDocId; e.g. ranges (1,5) and (1,9) tie on
	 * 1, then 5-9=-4 puts (1,5) first.
	 */
	public int compareTo(Object o) {
		int i = minDocId - ((DataEntry)o).getMinDocId();
		if (i == 0) {
			i = maxDocId - ((DataEntry)o).getMaxDocId();
		}
		return i;
	}	
}
