/*
 * Writes the int-to-int-set index that IntToIntSetIndexReader reads. An entry is a source id, the
 * number of destinations and then the destination ids, all as ints. serialize writes a whole
 * table, starting with a count of entries, with entries in key order, and returns the bytes
 * written. writeSourceToDestinationsEntry appends a single entry at the current sequential
 * position with its destinations in QuickSort order.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.util.IntKeyHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntToIntSetIndexWriter {

	private static final Logger logger = Logger.getLogger(IntToIntSetIndexWriter.class
			.getName());
	
	/**
	 * The reader opens the id-to-id-set virtual file with this same extension.
	 */
	public static final String EXT = ".int_to_ints";

	/**
	 * 整数値から整数値集合へのインデックスの内容を書き出す。
	 * @param srcToDst
	 * @param dstFile
	 * @param catPosOffset
	 * @throws InternalMilneException
	 */
	public long serialize(IntKeyHashTable srcToDst, VirtualFileWriter dstFile, 
			long catPosOffset)
			throws InternalMilneException {

		long numBytes = 0;
		
		try {
			// All writes of the table follow sequentially from the category's starting offset.
			dstFile.seek(catPosOffset);

			int[] keys = srcToDst.keys();
			
			int[] index = QuickSort.sort(keys);
			
			dstFile.writeIntSequential(keys.length);
			// Four bytes for the leading entry count.
			numBytes += 4;
			
			for (int i = 0; i < keys.length; i++) {
				dstFile.writeIntSequential(keys[index[i]]);
				
				int[] val = (int[])srcToDst.get(keys[index[i]]);
				// Unlike writeSourceToDestinationsEntry, destination ids here are written in their
				// stored order, not re-sorted.
				dstFile.writeIntSequential(val.length);
				
				for (int j = 0; j < val.length; j++) {
					dstFile.writeIntSequential(val[j]);
				}
				
				// Eight bytes for the key and length ints plus four per value: one key with two
				// values gives 4 + 8 + 8 = 20 bytes in all.
				numBytes += 8 + val.length * 4;
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "IUSS0387E IO error: failed to write int_to_ints index file: "
					+ dstFile.getAbsolutePath());
			
			throw new InternalMilneException("IO error: failed to write int_to_ints index file: "
					+ dstFile.getAbsolutePath(), ioe);
		}
		
		return numBytes;
	}
	
	/**
	 * sourceのユニーク数を書き出す。
	 * @param numBytes
	 * @param dstFile
	 * @throws InternalMilneException
	 */
	public void writeNumberOfSources(int numBytes, VirtualFileWriter dstFile)
			throws InternalMilneException {
		try {
			// Uses the random-access write rather than the sequential writes the entries use.
			dstFile.writeIntRandom(numBytes);
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "IUSS0388E IO error: failed to write int_to_ints index file: "
					+ dstFile.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to write int_to_ints index file: "
					+ dstFile.getAbsolutePath(), ioe);
		}
	}
	
	/**
	 * 整数値から整数値集合へのインデックスのエントリを１件書き出す。
	 * @param srcId 入力値
	 * @param destSet 出力値の集合
	 * @param file 
	 * @throws InternalMilneException
	 */
	public void writeSourceToDestinationsEntry(int srcId, int[] destSet, VirtualFileWriter file)
			throws InternalMilneException {
		try {
			file.writeIntSequential(srcId);
			file.writeIntSequential(destSet.length);
			
			// Destinations are written in the order given by the index from QuickSort.sort, while
			// the count written above is the full array length.
			int[] index = QuickSort.sort(destSet);
			
			for (int i = 0; i < destSet.length; i++) {
				file.writeIntSequential(destSet[index[i]]);
			}
		} catch (IOException ioe) {
			logger.log(Level.SEVERE, "IUSS0389E IO error: failed to write int_to_ints index file: "
					+ file.getAbsolutePath());
			throw new InternalMilneException("IO error: failed to write int_to_ints index file: "
					+ file.getAbsolutePath(), ioe);
		}
	}
}
