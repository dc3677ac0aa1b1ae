/*
 * Holds per-ID frequencies together with a second array of base frequencies. The constructors
 * differ only in how baseFreqs is filled: with zeros, with a copy of freqs, or with the caller's
 * own array. size always equals ids.length.
 */
package com.ibm.takmi.impl.std.idx.result;

import com.ibm.takmi.idx.IndexReaderResult;

/**
 * スパースインデックスを用いてベースラインスコア計算の頻度を算出した結果を表すクラスです。
 */
public class FreqArray implements IndexReaderResult {
	public static final double NO_SEARCH_CORR = 1;

	private int size;
	
    private int[] baseFreqs;

    private int[] ids;

    private int[] freqs;

	public FreqArray() {
		this.size = 0;
		this.ids = new int[0];
		this.freqs = new int[0];
		this.baseFreqs = new int[0];
	}

    public FreqArray(int[] ids) {
	    this.size = ids.length;
	    this.ids = ids;

	    this.freqs = new int[this.ids.length];
	    this.baseFreqs = new int[this.ids.length];

	    for( int i = 0; i < this.ids.length; ++i ) {
			this.freqs[i] = 0;
			this.baseFreqs[i] = 0;
	    }
    }

    public FreqArray(int[] ids, int[] freqs) {
	    this.size = ids.length;

	    this.ids = ids;
	    this.freqs = freqs;
	    this.baseFreqs = new int[this.size];

	    // The copy keeps baseFreqs independent of freqs, so later changes to freqs leave the base
	    // values intact; if freqs is longer than ids, arraycopy throws IndexOutOfBoundsException.
	    System.arraycopy(this.freqs, 0, this.baseFreqs, 0, this.freqs.length);
    }
	

    public FreqArray(int[] ids, int[] freqs, int[] baseFreqs) {
	    this.size = ids.length;

	    this.ids = ids;
	    this.freqs = freqs;
	    this.baseFreqs = baseFreqs;
    }

    public int getSize() {
		return size;
    }

    public int[] getFreqs() {
		return freqs;
    }

    public int[] getIds() {
		return ids;
    }
	
    public int[] getBaseFreqs() {
		return baseFreqs;
    }
	
}
