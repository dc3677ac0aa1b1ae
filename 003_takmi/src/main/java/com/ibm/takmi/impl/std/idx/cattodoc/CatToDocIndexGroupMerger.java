/*
 * Copies the category-to-document record file from a source interval directory into an output
 * interval directory and builds the category pointer index for the copy. init reads the category
 * id bound, both cat_to_doc directories and the text entries from the configuration, so it must
 * run before merge. merge handles the main index first and then one index per text entry, each
 * kept under text/<URL-encoded entry>. Each pass streams records of category id, document count
 * and document ids from the reader to the writer and notes the byte offset of every record. It
 * then hands those offsets to the pointer index writer and closes all three files.
 */
package com.ibm.takmi.impl.std.idx.cattodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexWriter;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class to merge the category-to-document indices of different time
 * intervals.
 * <p>
 * The id mapping(category_id, freq, ids) (freq : number of ids) is stored in
 * OUT_INDEX_DIRECTORY/cat_to_doc. The category pointer index is stored in
 * the same directory.
 * 
 */
public class CatToDocIndexGroupMerger implements IndexGroupMergerComponent {

    /** The logger. */
    private static final Logger logger = Logger
            .getLogger(CatToDocIndexGroupMerger.class.getName());

    /** The directory including the indices of all time intervals. */
    private File inDirectory;

    /**
     * The directory to store the merged index(=the index of the
     * time interval including all involved time intervals).
     */
    private File outDirectory;

    /** The upper bound of the category id. */
    private int categoryIdUpperBound;

    /** The strings of text entries.  */
    String[] textEntries;
    
    /** {@inheritDoc} */
    public void init(DatabaseConfiguration config,
            IndexGroupMerger indexGroupMerger,
            CategoryTree categoryTree) throws InternalMilneException {

        // Sizes the per-category offset array in merge; every category id read from the input must
        // be below this bound.
        this.categoryIdUpperBound = categoryTree.categoryIdUpperBound();

        // Both base paths are the configured cat_to_doc subpath under the source and target
        // interval directories that the group merger supplies.
        this.inDirectory = new File(indexGroupMerger.getInDocIdIntervalDirectory(),
                config.getPathProperty("cat_to_doc"));

        this.outDirectory = new File(indexGroupMerger.getOutDocIdIntervalDirectory(),
                config.getPathProperty("cat_to_doc"));

        // May be null, in which case merge handles only the main index.
        textEntries = config.getTextEntries();
        
    }

    /** {@inheritDoc} */
    public void merge(final int[] documentIntervalIds) throws InternalMilneException {
        // The null entry selects the main index in the base directories. Each text entry then gets
        // its own pass with the same interval ids, so a failure in one pass stops the later ones.
        merge(documentIntervalIds, null);
        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++) {
                merge(documentIntervalIds, textEntries[i]);
            }
        }
    }
    
    /**
     * Runs one copy pass for the main index (textEntry null) or for one text entry. It opens the
     * reader, then creates the output directory, the pointer writer and the record writer in that
     * order, and closes whatever was opened even on failure.
     */
    private void merge(final int[] documentIntervalIds, String textEntry) throws InternalMilneException {

        /* The virtual file to be read. */
        VirtualFileReader vFileReader = null;

        /*
         * The writer of the mapping from a category id to a pointer to the
         * beginning of the id list.
         */
        CatPointerIndexWriter catPtrIndexWriter = null;

        /* The virtual file to be written. */
        VirtualFileWriter vFileWriter = null;

        // These locals shadow the fields, so appending text/<entry> here does not change the base
        // paths used by the next pass.
        File inDirectory = this.inDirectory;
        File outDirectory = this.outDirectory;
        
        // URL encoding turns the entry into a single path segment; for example "a b" becomes
        // "a+b". UTF-8 is always supported, so the empty catch is not reached.
        if (textEntry != null) {
            inDirectory = new File(inDirectory, "text");
            try {
                inDirectory = new File(inDirectory, URLEncoder.encode(textEntry, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // cannot occur
            }            
        }
        
        // The outer try turns read and write failures into InternalMilneException with both
        // directories in the message. The finally block closes whatever was opened.
        try {
            try {
                // open the virtual file to be read.
                vFileReader = new VirtualFileReader(inDirectory, "cat_to_doc",
                        ".int_to_ints");
            } catch (IOException e) {
                logger.log(Level.SEVERE,
                        "IUSS0282E IO error: failed to open the virtual file: "
                                + VirtualFileWriter.getAbsolutePath(
                                        inDirectory, "cat_to_doc", ".int_to_ints"));
                throw new InternalMilneException(
                        "IO error: failed to open the virtual file: "
                                + VirtualFileWriter.getAbsolutePath(
                                        inDirectory, "cat_to_doc", ".int_to_ints"), e);
            }

            // The output path is built the same way as the input path, so the copy lands in the
            // matching text/<entry> subdirectory.
            if (textEntry != null) {
                outDirectory = new File(outDirectory, "text");
                try {
                    outDirectory = new File(outDirectory, URLEncoder.encode(textEntry, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // cannot occur
                }            
            }
            
            // create a new directory for the output index if it doesn't exist.
            if (!outDirectory.exists() && !outDirectory.mkdirs()) {
                logger.log(Level.SEVERE,
                        "IUSS0281E IO error: failed to create the output directory: directory="
                                + outDirectory.getAbsolutePath());
                throw new InternalMilneException(
                        "IO error: failed to create the output directory: directory="
                                + outDirectory.getAbsolutePath());
            }

            // create the pointer index writer.
            catPtrIndexWriter = new CatPointerIndexWriter(categoryIdUpperBound,
                    outDirectory, "cat_to_doc");

            // The output directory was ensured above, so a failure here is a file-level error and
            // is logged with its own code.
            try {
                // open a new virtual file to be written.
                vFileWriter = new VirtualFileWriter(outDirectory, "cat_to_doc",
                        ".int_to_ints", true);
            } catch (IOException e) {
                logger.log(Level.SEVERE,
                        "IUSS0283E IO error: failed to open the virtual file: "
                                + VirtualFileWriter
                                        .getAbsolutePath(outDirectory, "cat_to_doc",
                                                ".int_to_ints"));
                throw new InternalMilneException(
                        "IO error: failed to open the virtual file: "
                                + VirtualFileWriter.getAbsolutePath(outDirectory,
                                        "cat_to_doc", ".int_to_ints"), e);
            }

            // initialize the array for the pointers in new vFile.
            long[] vFileCategoryPointers = new long[categoryIdUpperBound];
            // Long.MIN_VALUE marks a category that has no record. Only entries that change from it
            // reach the pointer index.
            for (int i = 0; i < categoryIdUpperBound; i++) {
                vFileCategoryPointers[i] = Long.MIN_VALUE;
            }

            // read the number of category for entire document interval.
            int numberOfCategories = vFileReader.readIntSequential();

            // write the number of categories.
            vFileWriter.writeIntSequential(numberOfCategories);

            // Offsets count four bytes per int. The first record starts at 4, right after the
            // category count written above.
            long pointer = 4L;

            // read and write the data from vFile.
            for (int i = 0; i < numberOfCategories; i++) {

                // Each record is a category id, a count n, then n document ids. The ids are
                // buffered, and the record is written out unchanged.
                int categoryId = vFileReader.readIntSequential();

                int numberOfDocumentIds = vFileReader.readIntSequential();

                int[] documentIds = new int[numberOfDocumentIds];

                for (int j = 0; j < numberOfDocumentIds; j++) {
                    documentIds[j] = vFileReader.readIntSequential();
                }

                vFileWriter.writeIntSequential(categoryId);

                vFileWriter.writeIntSequential(numberOfDocumentIds);

                for (int j = 0; j < numberOfDocumentIds; j++) {
                    vFileWriter.writeIntSequential(documentIds[j]);
                }

                // For example, if the first record holds 3 ids it sits at offset 4, and the next
                // one starts at 4 + 4 + 4 + 3*4 = 24. A repeated category id overwrites the
                // earlier offset. An id outside 0 to upper bound minus 1 makes this store throw
                // ArrayIndexOutOfBoundsException, which none of the catches handle.
                vFileCategoryPointers[categoryId] = pointer;
                pointer += 4 + 4
                        + numberOfDocumentIds * 4;

            }

            // put the pointers of the merged vFile to index file.
            for (int i = 0; i < categoryIdUpperBound; i++) {
                // Pointers are written in ascending category id order, whatever order the records
                // had in the file.
                if (vFileCategoryPointers[i] != Long.MIN_VALUE) {
                    catPtrIndexWriter.putCategoryPointer(i,
                            vFileCategoryPointers[i]);
                }
            }
        } catch (IOException e) {
            // Covers read and write failures during the copy; the new exception keeps the
            // IOException as its cause.
            logger
                    .log(
                            Level.SEVERE,
                            "IUSS0284E IO error: failed to merge the indices: in_directory="
                                    + inDirectory
                                            .getAbsolutePath()
                                    + " out_directory="
                                    + outDirectory
                                            .getAbsolutePath());
            throw new InternalMilneException(
                    "IO error: failed to merge the indices: in_directory="
                            + inDirectory.getAbsolutePath()
                            + " out_directory="
                            + outDirectory.getAbsolutePath(), e);
        } catch (InternalMilneException e) {
            // Also catches the exceptions thrown by the open steps above, which were already
            // logged with their own codes. Such a failure is therefore logged a second time and
            // wrapped once more.
            logger
                    .log(
                            Level.SEVERE,
                            "IUSS0285E IO error: failed to merge the indices: in_directory="
                                    + inDirectory
                                            .getAbsolutePath()
                                    + " out_directory="
                                    + outDirectory
                                            .getAbsolutePath());
            throw new InternalMilneException(
                    "IO error: failed to merge the indices: in_directory="
                            + inDirectory.getAbsolutePath()
                            + " out_directory="
                            + outDirectory.getAbsolutePath(), e);
        } finally {
            // close the resources.
            InternalMilneException ime = null;
            // Each resource is closed on its own, so one close failure does not leave the others
            // open. If several closes fail, the last one recorded in ime is the one thrown.
            if (vFileReader != null) {
                try {
                    vFileReader.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,
                            "IUSS0286E IO error: failed to close the virtual file: "
                                    + VirtualFileWriter
                                            .getAbsolutePath(inDirectory, "cat_to_doc",
                                                    ".int_to_ints"));
                    ime = new InternalMilneException(
                            "IO error: failed to close the virtual file: "
                                    + VirtualFileWriter.getAbsolutePath(inDirectory,
                                            "cat_to_doc", ".int_to_ints"), e);
                }
            }
            if (catPtrIndexWriter != null) {
                try {
                    catPtrIndexWriter.close();
                } catch (InternalMilneException e) {
                    // Unlike the two file closes, this failure is not logged here.
                    ime = e;
                }
            }
            if (vFileWriter != null) {
                try {
                    vFileWriter.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE,
                            "IUSS0287E IO error: failed to close the virtual file: "
                                    + VirtualFileWriter
                                            .getAbsolutePath(outDirectory, "cat_to_doc",
                                                    ".int_to_ints"));
                    ime = new InternalMilneException(
                            "IO error: failed to close the virtual file: "
                                    + VirtualFileWriter.getAbsolutePath(outDirectory,
                                            "cat_to_doc", ".int_to_ints"), e);
                }
            }
            // Thrown from finally, this replaces any exception already propagating from the try
            // block.
            if (ime != null) {
                throw ime;
            }
        }
    }
}
