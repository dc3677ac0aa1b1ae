/*
 * Answers "which target ids do these documents map to, and how often" for one category of an
 * int-to-int-set index stored in two virtual files. The constructor loads two per-category offset
 * tables and opens the doc-pointer file and the id-to-id-set file. Each query reads a doc-pointer
 * hashtable for the category, uses it to find each input document's entry in the id-to-id-set
 * file, and tallies the target ids it lists. It then ranks those ids by count and cuts the list to
 * the requested size. Both query methods seek the same idToIdSetVFile, so its file position is
 * state they share, and close should be called once queries are done.
 */
package com.ibm.takmi.impl.std.idx;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.IntHashSet;
import com.ibm.takmi.util.IntIntHashTable;
import com.ibm.takmi.util.IntKeyHashTable;
import com.ibm.takmi.util.QuickSort;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntToIntSetIndexReader {
	
	private static Logger logger = Logger.getLogger(IntToIntSetIndexReader.class.getName());
	
	/**
	 * Milliseconds charged per document by processTimeEstimation.
	 */
	private static final int TIME_FOR_ONE_DOC = 10;
	
	/**
	 * キーIDの種別ごとの、DOCのポインタへのポインタ
	 */
	private long[] docPointerCatPointers;
	
	/**
	 * Per-category base offsets into the id-to-id-set file: the pointer stored in a doc-pointer
	 * hashtable is relative, and adding this category's base gives the absolute entry position.
	 */
	private long[] idToIdSetCatPointers;

    private VirtualFileReader docPointerVFile;
    
    private VirtualFileReader idToIdSetVFile;

	public IntToIntSetIndexReader(int categories, File idxDir, String docPointerFileName,
			String idToIdSetFileName) throws InternalMilneException {
		// Both offset tables are indexed by the same category id in the query methods, but only
		// docPointerCatPointers.length is checked as the upper bound.
		idToIdSetCatPointers = new CatPointerIndexReader(categories, idxDir, "doc_to_key").read();
		docPointerCatPointers = new CatPointerIndexReader(categories, idxDir, "doc_ptr").read();
		
		try {
			docPointerVFile = new VirtualFileReader(idxDir, docPointerFileName, ".int_long_ht");
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0371E IO error: failed to open the virtual file: file="
					+ VirtualFileWriter.getAbsolutePath(idxDir, docPointerFileName, ".int_long_ht"),
					e);
			throw new InternalMilneException("IO error: failed to open the virtual file: file="
					+ VirtualFileWriter.getAbsolutePath(idxDir, docPointerFileName, ".int_long_ht"), e);
		}

		try {
			idToIdSetVFile = new VirtualFileReader(idxDir, idToIdSetFileName, IntToIntSetIndexWriter.EXT);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IUSS0372E IO error: failed to open the virtual file: file="
					+ VirtualFileWriter.getAbsolutePath(idxDir, idToIdSetFileName, IntToIntSetIndexWriter.EXT),
					e);
			throw new InternalMilneException("IO error: failed to open the virtual file: file="
					+ VirtualFileWriter.getAbsolutePath(idxDir, idToIdSetFileName, IntToIntSetIndexWriter.EXT), e);
		}
	}

	/**
	 * 指定したDociID集合に含まれるDocID集合を出現度数順に並べ、度数データと共に返す。
	 * @param docIds　docID集合。
	 * @param category IDの種別
	 * @param maxLinesToDisplay 返す行数。このパラメータで指定した数で度数順に並んだリストの先頭から返る。
	 * @return 出現度数順に並んだリスト 
	 * @throws InternalMilneException
	 */
	public FreqArray getDistribution(int category, int[] docIds,
			int maxLinesToDisplay) throws InternalMilneException {
		if(docIds == null) {
			logger.log(Level.SEVERE, "IUSS0373E Invalid parameter: searchDocs=null");
			throw new InternalMilneException("Invalid parameter: searchDocs=null");
		}
		
		if(category >= docPointerCatPointers.length) {
			logger.log(Level.SEVERE, "IUSS0374E Invalid parameter: category id is over the upper bound."
					+ " category_id=" + category + " upper_bound=" + docPointerCatPointers.length);
			
			throw new InternalMilneException("Invalid parameter: category id is over the upper bound."
					+ " category_id=" + category + " upper_bound=" + docPointerCatPointers.length);
		}
		
		long docPtrOffset = docPointerCatPointers[category];
		// Long.MIN_VALUE marks a category with no doc-pointer hashtable, so an empty result is
		// returned even before maxLinesToDisplay is validated.
		if (docPtrOffset == Long.MIN_VALUE) {
			return new FreqArray();
		}
		
		if(maxLinesToDisplay <= 0) {
			logger.log(Level.SEVERE, "IUSS0375E Invalid parameter: max_lines_to_display=" 
					+ maxLinesToDisplay);
			throw new InternalMilneException("Invalid parameter: max_lines_to_display=" 
					+ maxLinesToDisplay);
		}
		
		SerializableIntLongHashtableReader reader = null;
		try {
			// The hashtable is read from this category's offset in the doc-pointer file and maps a
			// doc id to the relative offset of its entry.
			reader = new SerializableIntLongHashtableReader(this.docPointerVFile,
					docPtrOffset);
		} catch(InternalMilneException e) {
			logger.log(Level.SEVERE, "IUSS0376E IO error: failed to get doc-pointer hashtable:"
					+ " file=" + this.docPointerVFile.getAbsolutePath()
					+ " category_id=" + category + " offset=" + docPtrOffset , e);
			
			throw new InternalMilneException("IO error: failed to get doc-pointer hashtable:"
					+ " file=" + this.docPointerVFile.getAbsolutePath()
					+ " category_id=" + category + " offset=" + docPtrOffset, e);
		}
		
		IntIntHashTable counter = new IntIntHashTable();
		for(int i = 0; i < docIds.length; i++) {
			try {
				long pointer = reader.get(docIds[i]);
				
				// A document with no entry in this category yields Long.MIN_VALUE and contributes
				// nothing to the counts.
				if(pointer != Long.MIN_VALUE) {
					long fileOffset = pointer + idToIdSetCatPointers[category];
					// Each document needs its own seek because entries are looked up in input
					// order, not file order; the entry layout is source id, count, then that many
					// ids, as writeSourceToDestinationsEntry writes it.
					this.idToIdSetVFile.seek(fileOffset);
					
					// skip the source id of the entry
					this.idToIdSetVFile.readIntSequential();
					int numDocs2    = this.idToIdSetVFile.readIntSequential();
					
					for(int j=0; j<numDocs2; j++) {
						int docId2 = this.idToIdSetVFile.readIntSequential();
						// A doc id repeated in docIds is counted again. For example, docIds {10,
						// 11} with entries 10 to {5, 6} and 11 to {6} give the counts 5 to 1 and 6
						// to 2.
						counter.add(docId2, 1);
					}
				}
				
			} catch(InternalMilneException e) {
				logger.log(Level.SEVERE, "IUSS0377E IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", e);
				
				throw new InternalMilneException(
						"IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", e);
				
			} catch(IOException ioe) {
				logger.log(Level.SEVERE, "IUSS0378E IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", ioe);
				
				throw new InternalMilneException(
						"IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", ioe);
			}
		}
		
		// Row 0 holds the target ids and row 1 the parallel counts.
		int[][] result = counter.keysAndValues();
		
		// The index array is read from its last element backwards below, so the highest counts
		// come first.
		int[] index = QuickSort.sort(result[1]);
		
		// Truncates to maxLinesToDisplay: in the example above, a limit of 1 returns keys [6] and
		// values [2].
		int length = result[0].length < maxLinesToDisplay ? result[0].length : maxLinesToDisplay;
		
		int[] keys   = new int[length];
		int[] values = new int[length];
		for(int i = 0; i < length; i++) {
			keys[i]   = result[0][index[index.length - i -1]];
			values[i] = result[1][index[index.length - i -1]];
		}
		
		return new FreqArray(keys, values);
	}
	
	/**
	 * 指定したDociID集合に含まれるDocID集合を出現度数順に並べ、各DocID所属のDocID集合と共に返す。
	 * @param docIds　docID集合。
	 * @param category IDの種別
	 * @param maxLinesToDisplay 返す行数。このパラメータで指定した数で度数順に並んだリストの先頭から返る。
	 * @return 出現度数順に並んだリスト 
	 * @throws InternalMilneException
	 */
	public DocSetArray getDistributionWithDocs(int category, int[] docIds,
			int maxLinesToDisplay) throws InternalMilneException {
		if(docIds == null) {
			logger.log(Level.SEVERE, "IUSS0379E Invalid parameter: searchDocs=null");
			throw new InternalMilneException("Invalid parameter: searchDocs=null");
		}
		
		if(category >= docPointerCatPointers.length) {
			logger.log(Level.SEVERE, "IUSS0380E Invalid parameter: category id is over the upper bound."
					+ " category_id=" + category + " upper_bound=" + docPointerCatPointers.length);
			
			throw new InternalMilneException("Invalid parameter: category id is over the upper bound."
					+ " category_id=" + category + " upper_bound=" + docPointerCatPointers.length);
		}
		
		long docPtrOffset = docPointerCatPointers[category];
		if (docPtrOffset == Long.MIN_VALUE) {
			return new DocSetArray();
		}
		
		if(maxLinesToDisplay <= 0) {
			logger.log(Level.SEVERE, "IUSS0381E Invalid parameter: max_lines_to_display=" 
					+ maxLinesToDisplay);
			throw new InternalMilneException("Invalid parameter: max_lines_to_display=" 
					+ maxLinesToDisplay);
		}
		
		SerializableIntLongHashtableReader reader = null;
		try {
			reader = new SerializableIntLongHashtableReader(this.docPointerVFile,
					docPtrOffset);
		} catch(InternalMilneException e) {
			logger.log(Level.SEVERE, "IUSS0382E IO error: failed to get doc-pointer hashtable:"
					+ " file=" + this.docPointerVFile.getAbsolutePath()
					+ " category_id=" + category + " offset=" + docPtrOffset , e);
			
			throw new InternalMilneException("IO error: failed to get doc-pointer hashtable:"
					+ " file=" + this.docPointerVFile.getAbsolutePath()
					+ " category_id=" + category + " offset=" + docPtrOffset, e);
		}
		
		// Maps each target id to the set of input doc ids whose entries list it.
		IntKeyHashTable ht = new IntKeyHashTable();
		for(int i = 0; i < docIds.length; i++) {
			try {
				long pointer = reader.get(docIds[i]);
				
				if(pointer != Long.MIN_VALUE) {
					long fileOffset = pointer + idToIdSetCatPointers[category];
					this.idToIdSetVFile.seek(fileOffset);
					
					// skip the source id of the entry
					this.idToIdSetVFile.readIntSequential();
					int numDocs2    = this.idToIdSetVFile.readIntSequential();
					
					for(int j = 0; j < numDocs2; j++) {
						int docId2 = this.idToIdSetVFile.readIntSequential();
						IntHashSet set = (IntHashSet)ht.get(docId2);
						if(set == null) {
							set = new IntHashSet();
							ht.put(docId2, set);
						}
						// Because a set is used, a doc id repeated in docIds is recorded once,
						// unlike the count in getDistribution.
						set.add(docIds[i]);
					}
				}
				
			} catch(InternalMilneException e) {
				logger.log(Level.SEVERE, "IUSS0383E IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", e);
				
				throw new InternalMilneException(
						"IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", e);
				
			} catch(IOException ioe) {
				logger.log(Level.SEVERE, "IUSS0384E IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", ioe);
				
				throw new InternalMilneException(
						"IO error: failed to read the doc-pointer file:"
						+ " file=" + this.docPointerVFile
						+ " category_id=" + category 
						+ " document_id="  + docIds[i]
						+ " internal_milne_exception_message=", ioe);
			}
		}
		
		int[] keys = ht.keys();
		
		int[] numOfElemInEachSet = new int[keys.length];
		for(int i = 0; i < keys.length; i++) {
			numOfElemInEachSet[i] = ((IntHashSet)ht.get(keys[i])).size();
		}
		
		// Targets are ranked by the number of distinct input documents, read backwards from the
		// index array as in getDistribution.
		int[] index = QuickSort.sort(numOfElemInEachSet);
		
		int length = keys.length < maxLinesToDisplay ? keys.length : maxLinesToDisplay;
		
		int[] keysResult           = new int[length];
		int[] valuesResult         = new int[length];
		int[][] convertedDocsResult= new int[length][];
		
		for(int i = 0; i < keys.length && i < maxLinesToDisplay; i++) {
			keysResult[i]                  = keys[index[index.length - i -1]];
			valuesResult[i]                = numOfElemInEachSet[index[index.length - i -1]];
			int[] docs                     = ((IntHashSet)ht.get(keys[index[index.length - i -1]])).values();
			convertedDocsResult[i]         = new int[docs.length];
			// The member doc ids of each row are reordered through the index from QuickSort.sort,
			// read forwards.
			int[] docIndex                 = QuickSort.sort(docs);
			for(int j = 0; j < docs.length; j++) {
				convertedDocsResult[i][j]  = docs[docIndex[j]];
			}
		}
		
		return new DocSetArray(keysResult, convertedDocsResult);
	}

	/**
	 * 処理にかかると予想される時間を計算する。
	 * DOCが１件処理されるのにかかる時間は、単語の分布が一様でありDOCの登録件数にかかわらず一定であると仮定する。
	 * @param numOfDocs 処理対象とするDOCの件数
	 * @return 処理にかかると予想される時間。単位はミリセカンド。
	 */
	public static int processTimeEstimation(int numOfDocs) {
		// Plain int arithmetic: 1000 documents give 10000 ms, and products past Integer.MAX_VALUE
		// wrap.
		int total = TIME_FOR_ONE_DOC * numOfDocs;
		return total;
	}

	public void close() throws InternalMilneException {

        // Both files are closed even if the first close fails; the error is held and thrown
        // afterwards.
        InternalMilneException exceptionToBeThrown = null;

        if (this.docPointerVFile != null) {
			try {
				this.docPointerVFile.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0385E IO error: failed to close the virtual file: file=" 
						+ this.docPointerVFile.getAbsolutePath());
				exceptionToBeThrown = new InternalMilneException("IO error: failed to close the virtual file: file="
								+ this.docPointerVFile.getAbsolutePath(), e);
			}
		}
		
		if(this.idToIdSetVFile != null) {
			try {
				this.idToIdSetVFile.close(); 
			} catch (IOException e) {
				logger.log(Level.SEVERE, "IUSS0386E IO error: failed to close the virtual file: file=" 
						+ this.idToIdSetVFile.getAbsolutePath());
				// If both closes fail, this exception replaces the first one, so only the last
				// failure reaches the caller.
				exceptionToBeThrown = new InternalMilneException("IO error: failed to close the virtual file: file="
								+ this.idToIdSetVFile.getAbsolutePath(), e);
			}
		}
		
		if(exceptionToBeThrown != null) {
			throw exceptionToBeThrown;	
		}		
	}
}
