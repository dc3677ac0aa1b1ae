/*
 * Copies a bigram posting index from an input directory to an output directory and builds 24 hash
 * tables per category that map each bigram key to the offset of its record in the copied file. The
 * public merge first handles the index with no text entry prefix, then the index of each
 * configured text entry. The private merge works in two passes. The first pass copies every
 * category's records and sorts each key and its output offset into one of 24 temporary bucket
 * files. The second pass turns each category's slice of a bucket into a serialized hash table,
 * then deletes the temporary directory.
 */
package com.ibm.takmi.impl.std.idx.keystrsearch;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.SerializableIntLongHashtable;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;
import com.ibm.takmi.impl.std.idx.strsearch.NGramUtil;
import com.ibm.takmi.util.FileUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The directory and category bound fields are set by init, so init must run before merge.
 */
public class KeyStrSearchIndexGroupMerger implements IndexGroupMergerComponent {

    private static final Logger logger = Logger.getLogger(KeyStrSearchIndexGroupMerger.class.getName());

    /**
     * Pointer files name prefix.
     */
    public static final String POINTER_FILE_NAME = "pointers_";

    /**
     * Number of bucket files, and of output pointer and hash table file pairs, that each merge
     * produces.
     */
    public static final int HASHTABLE_COUNT = 24;

    /**
     * Ratio of hash table capacity to entry count, giving free slots beyond the entries.
     */
    private static final double HASHTABLE_SIZE_FACTOR = 1.5;

    /**
     * Exclusive upper bound of category ids; every pointer array and loop over categories uses it.
     */
    private int ea_cat_id_ubd;

    private File in_dir, out_dir, temp_dir;
    /**
     * Prefixes of the text entries, each merged from its own subdirectory; null means only the
     * base index is merged.
     */
    String[] text_entries;

    public void init(DatabaseConfiguration db_conf, IndexGroupMerger idx_group_merger, CategoryTree cat_tree) throws InternalMilneException {
        this.ea_cat_id_ubd = cat_tree.categoryIdUpperBound();
        this.in_dir = new File(idx_group_merger.getInDocIdIntervalDirectory(), db_conf.getPathProperty("key_str_search"));
        this.out_dir = new File(idx_group_merger.getOutDocIdIntervalDirectory(), db_conf.getPathProperty("key_str_search"));
        this.temp_dir = new File(this.out_dir, "temp");
        this.text_entries = db_conf.getTextEntries();
    }
	
    /**
     * The base index (null prefix) is merged first, then each text entry in array order, and each
     * call runs a full two-pass merge.
     */
    public void merge(int[] category_ids) throws InternalMilneException {
	merge(category_ids, null);
	if (text_entries != null) {
	    for (int i = 0; i < text_entries.length; i++) {
		merge(category_ids, text_entries[i]);
	    }
	}
    }

    /**
     * With a prefix, both directories become text/<UTF-8 URL-encoded prefix> under the base
     * directories. The temp directory always sits under the base output directory, whatever the
     * prefix.
     */
    private void merge(int[] category_ids, String text_entry_prefix) throws InternalMilneException {
	File in_dir = this.in_dir;
	if (text_entry_prefix != null) {
	    in_dir = new File(in_dir, "text");
	    try {
		in_dir = new File(in_dir, java.net.URLEncoder.encode(text_entry_prefix, "UTF-8"));
	    } catch (java.io.UnsupportedEncodingException ex) {
		// UTF-8 is always supported
	    }
	}
	File out_dir = this.out_dir;
	if (text_entry_prefix != null) {
	    out_dir = new File(out_dir, "text");
	    try {
		out_dir = new File(out_dir, java.net.URLEncoder.encode(text_entry_prefix, "UTF-8"));
	    } catch (java.io.UnsupportedEncodingException ex) {
		// UTF-8 is always supported
	    }
	}

	// mkdirs also creates the base output directory, so the later mkdir of the temp directory has
	// an existing parent.
	if (!out_dir.exists()) {
	    if (!out_dir.mkdirs()) {
		String message = "IO error: failed to create the output directory: directory=" + out_dir.getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0576E " + message);
		throw new InternalMilneException(message);
	    }
	}

	// The temp directory is deleted at the end of each call, so the next text entry's call creates
	// it again here.
	File temp_dir = this.temp_dir;
	if (!temp_dir.exists()) {
	    if (!temp_dir.mkdir()) {
		String message = "failed to create the temp index directory: " + temp_dir.getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0577E " + message);
		throw new InternalMilneException(message);
	    }
	}

	CatPointerIndexReader in_bigram_idx_pointer_r = null;
	VirtualFileReader in_bigram_idx_r = null;
	VirtualFileWriter out_bigram_idx_w = null;
	CatPointerIndexWriter[] out_index_pos_pointer_w =
	    new CatPointerIndexWriter[HASHTABLE_COUNT];
	VirtualFileWriter[] out_index_pos_w =
	    new VirtualFileWriter[HASHTABLE_COUNT];
		
	// A category pointer of Long.MIN_VALUE marks a category with no data, and both passes skip it.
	in_bigram_idx_pointer_r = new CatPointerIndexReader(this.ea_cat_id_ubd,
							    in_dir, "key_str_search");
	try {
	    in_bigram_idx_r = new VirtualFileReader(in_dir,
							"key_str_search",
							".bigram");
	} catch (java.io.IOException ex) {
	    String message = "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(in_dir, "key_str_search", ".bigram");
	    logger.log(Level.SEVERE, "IUSS0578E " + message, ex);
	    throw new InternalMilneException(message, ex);
	}
	try {
	    out_bigram_idx_w = new VirtualFileWriter(out_dir,
							 "key_str_search",
							 ".bigram",
							 true);
	} catch (java.io.IOException ex) {
	    String message = "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(out_dir, "key_str_search", ".bigram");
	    logger.log(Level.SEVERE, "IUSS0578E " + message, ex);
	    throw new InternalMilneException(message, ex);
	}
	// Bucket i gets its own temporary pointer file and data file, both named key_str_search_i.
	for (int i = 0; i < HASHTABLE_COUNT; i++) {
	    out_index_pos_pointer_w[i] = new CatPointerIndexWriter(this.ea_cat_id_ubd,
								   temp_dir,
								   "key_str_search" + "_" + i);
	    try {
		out_index_pos_w[i] = new VirtualFileWriter(temp_dir,
							       "key_str_search" + "_" + i,
							       ".bigram",
							       true);
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(temp_dir, "key_str_search" + "_" + i, ".bigram");
		logger.log(Level.SEVERE, "IUSS0578E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	}

	// Tracks the largest document count of any single bigram across all categories, for the
	// closing log message.
	int max_ndocs_per_poslen_bigram = 0;
	char[] bigram_of_max_ndocs_per_poslen_bigram = new char[2];

	try {
	    long[] in_cat_index_pos_pointer = in_bigram_idx_pointer_r.read();
	    for (int cat_id = 0; cat_id < this.ea_cat_id_ubd; cat_id++) {
		if (in_cat_index_pos_pointer[cat_id] != Long.MIN_VALUE) {
		    in_bigram_idx_r.seek(in_cat_index_pos_pointer[cat_id]);
		    // The output is written at the same offset as the input, and each record is copied
		    // field for field, so a category keeps its input offsets in the output file.
		    out_bigram_idx_w.seek(in_cat_index_pos_pointer[cat_id]);
		    int ea_poslen_bigram_count = in_bigram_idx_r.readIntSequential();
		    out_bigram_idx_w.writeIntSequential(ea_poslen_bigram_count);
	
		    // Each bucket file gets a block for this category: the start position is stored as the
		    // category's pointer, and four bytes are skipped to hold the entry count written after
		    // the records.
		    long[] poslen_bigram_pos = new long[HASHTABLE_COUNT];
		    int[] ea_poslen_bigram_count_set = new int[HASHTABLE_COUNT];
 		    for (int i = 0; i < HASHTABLE_COUNT; i++) {
			poslen_bigram_pos[i] = out_index_pos_w[i].position();
			out_index_pos_pointer_w[i].putCategoryPointer(cat_id,
								      poslen_bigram_pos[i]);
			out_index_pos_w[i].seek(poslen_bigram_pos[i] + 4);
			ea_poslen_bigram_count_set[i] = 0;
		    }
		
		    for (int i = 0; i < ea_poslen_bigram_count; i++) {
			int poslen_bigram = in_bigram_idx_r.readIntSequential();
			int ndoc = in_bigram_idx_r.readIntSequential();
			
			// The mask clears the sign bit so the remainder is never negative. For example, a hash
			// of -5 becomes 2147483643, which gives bucket 3, whereas -5 % 24 would be -5.
			int ht_index = (NGramUtil.hashCode(poslen_bigram) & 0x7FFFFFFF) % HASHTABLE_COUNT;
			out_index_pos_w[ht_index].writeIntSequential(poslen_bigram);
			// The output position is taken before the record is written, so it points to this
			// bigram's key field.
			out_index_pos_w[ht_index].writeLongSequential(out_bigram_idx_w.position());
			ea_poslen_bigram_count_set[ht_index]++;
			    
			out_bigram_idx_w.writeIntSequential(poslen_bigram);
			out_bigram_idx_w.writeIntSequential(ndoc);
			
			// Each of the ndoc postings is a (doc_id, poslen) int pair copied unchanged.
			for (int j = 0; j < ndoc; j++) {
			    int doc_id = in_bigram_idx_r.readIntSequential();
			    int poslen = in_bigram_idx_r.readIntSequential();
			    out_bigram_idx_w.writeIntSequential(doc_id);
			    out_bigram_idx_w.writeIntSequential(poslen);
			}
			
			// Strictly greater keeps the first bigram seen when counts tie.
			if (ndoc > max_ndocs_per_poslen_bigram) {
			    max_ndocs_per_poslen_bigram = ndoc;
			    bigram_of_max_ndocs_per_poslen_bigram = NGramUtil.intToCharBiGram(poslen_bigram);
			}
		    }
		    
		    // Goes back to each block's reserved slot to write its final count. It then seeks to
		    // the end of the file, so the next category's block starts after all the data written
		    // so far.
		    for (int i = 0; i < HASHTABLE_COUNT; i++) {
			out_index_pos_w[i].seek(poslen_bigram_pos[i]);
			out_index_pos_w[i].writeIntRandom(ea_poslen_bigram_count_set[i]);
			out_index_pos_w[i].seek(out_index_pos_w[i].length());
		    }
		}
	    }
	} catch (java.io.IOException ex) {
	    String message = "IO error: failed to merge the indices: in_directory=" + in_dir.getAbsolutePath() + " out_directory=" + out_dir.getAbsolutePath();
	    logger.log(Level.SEVERE, "IUSS0581E " + message, ex);
	    throw new InternalMilneException(message, ex);
	}
	    
	// Inputs and outputs are closed before the second pass, because it reopens the temporary
	// bucket files for reading.
	try {
	    in_bigram_idx_r.close();
	} catch (java.io.IOException ex) {
	    String message = "IO error: failed to close the virtual file: " + in_bigram_idx_r.getAbsolutePath();
	    logger.log(Level.SEVERE, "IUSS0582E " + message, ex);
	    throw new InternalMilneException(message, ex);
	}
	try {
	    out_bigram_idx_w.close();
	} catch (java.io.IOException ex) {
	    String message = "IO error: failed to close the virtual file: " + out_bigram_idx_w.getAbsolutePath();
	    logger.log(Level.SEVERE, "IUSS0582E " + message, ex);
	    throw new InternalMilneException(message, ex);
	}
	for (int i = 0; i < HASHTABLE_COUNT; i++) {
	    out_index_pos_pointer_w[i].close();
	    try {
		out_index_pos_w[i].close();
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to close the virtual file: " + out_index_pos_w[i].getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0582E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	}

	// For bucket h, reads the key and offset entries of each category and writes them as one hash
	// table to pointers_h.int_long_ht. The category's offset in that file goes to the matching
	// pointers_h pointer file.
	for (int ht_index = 0; ht_index < HASHTABLE_COUNT; ht_index++) {
	    in_bigram_idx_pointer_r = null;
	    in_bigram_idx_r = null;
	    CatPointerIndexWriter out_pointer_writer = null;
	    VirtualFileWriter out_writer = null;
	    
	    in_bigram_idx_pointer_r = new CatPointerIndexReader(this.ea_cat_id_ubd, temp_dir, "key_str_search" + "_" + ht_index);
	    try {
		in_bigram_idx_r = new VirtualFileReader(temp_dir, "key_str_search" + "_" + ht_index, ".bigram");
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(temp_dir, "key_str_search" + "_" + ht_index, ".bigram");
		logger.log(Level.SEVERE, "IUSS0578E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	    out_pointer_writer = new CatPointerIndexWriter(this.ea_cat_id_ubd, out_dir, POINTER_FILE_NAME + ht_index);
	    try {
		out_writer = new VirtualFileWriter(out_dir, POINTER_FILE_NAME + ht_index, ".int_long_ht", true);
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to open the virtual file: " + VirtualFileWriter.getAbsolutePath(out_dir, POINTER_FILE_NAME + ht_index, ".int_long_ht");
		logger.log(Level.SEVERE, "IUSS0578E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
    
	    long[] in_cat_index_pos_pointer = in_bigram_idx_pointer_r.read();
	    try {
		for (int cat_id = 0; cat_id < this.ea_cat_id_ubd; cat_id++) {
		    if (in_cat_index_pos_pointer[cat_id] != Long.MIN_VALUE) {
			in_bigram_idx_r.seek(in_cat_index_pos_pointer[cat_id]);
			int ea_poslen_bigram_count = in_bigram_idx_r.readIntSequential();
			SerializableIntLongHashtable poslen_bigram_idx_hashtable =
			    new SerializableIntLongHashtable((int) (ea_poslen_bigram_count * HASHTABLE_SIZE_FACTOR) + 2);
			for (int i = 0; i < ea_poslen_bigram_count; i++) {
			    int poslen_bigram = in_bigram_idx_r.readIntSequential();
			    long poslen_bigram_pos = in_bigram_idx_r.readLongSequential();
			    poslen_bigram_idx_hashtable.put(poslen_bigram, poslen_bigram_pos);
			}
			// The table's start position is passed to serialize as well as stored as the category
			// pointer.
			long out_cat_idx_pos = out_writer.position();
			out_pointer_writer.putCategoryPointer(cat_id, out_cat_idx_pos);
			poslen_bigram_idx_hashtable.serialize(out_writer, out_cat_idx_pos);
		    }
		}
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to write to the virtual file: file=" + out_writer.getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0587E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	    
	    in_bigram_idx_pointer_r = null;
	    try {
		in_bigram_idx_r.close();
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to close the virtual file: " + in_bigram_idx_r.getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0582E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	    in_bigram_idx_r = null;
	    out_pointer_writer.close();
	    out_pointer_writer = null;
	    try {
		out_writer.close();
	    } catch (java.io.IOException ex) {
		String message = "IO error: failed to close the virtual file: " + out_writer.getAbsolutePath();
		logger.log(Level.SEVERE, "IUSS0582E " + message, ex);
		throw new InternalMilneException(message, ex);
	    }
	    out_writer = null;
        }
    
	// Failing to delete the temp directory stops the merge, because the next call's mkdir would
	// find it still there.
	if (!FileUtil.removeDirRecursive(temp_dir)) {
	    String message = "IO error :failed to delete string search temp merged index directory. directory=" + temp_dir.getAbsolutePath();
	    logger.log(Level.SEVERE, "IUSS0589E " + message);
	    throw new InternalMilneException(message);
	}

	// At 20,000,000 or more documents for a single bigram, a warning is logged; otherwise the
	// maximum is logged as information. Both messages name the bigram decoded from its int key.
	if (max_ndocs_per_poslen_bigram >= 20000000) {
	    String message = "The maximum number of the positions reached the warning level. number_of_positions=" + max_ndocs_per_poslen_bigram
		+ " bi_gram=" + NGramUtil.stringValueOf(bigram_of_max_ndocs_per_poslen_bigram);
	    logger.log(Level.WARNING, "IUSS0590W " + message);
	} else {
	    String message = "The maximum number of the positions: number_of_positions=" + max_ndocs_per_poslen_bigram
		+ " bi_gram=" + NGramUtil.stringValueOf(bigram_of_max_ndocs_per_poslen_bigram);
	    logger.log(Level.INFO, "IUSS0591I " + message);
	}
    }
}
