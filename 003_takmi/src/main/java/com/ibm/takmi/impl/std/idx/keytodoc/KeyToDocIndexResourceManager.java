/*
 * Opens, for one key-to-document index directory, the category pointer tables and virtual files
 * that the search and rank readers share. The number of search groups comes from the
 * "number_of_groups" parameter of the "standard" section. For each group i, the manager reads a
 * pointer table and opens an ".int_int_ht" file named by the search prefix plus ".grp_i". It also
 * opens one rank pointer table with its ".darray_ptr" file and one distribution pointer table with
 * its ".darray" file. Everything is loaded in the constructor. The getters return the internal
 * arrays themselves, so callers share them, and close releases all open files.
 */
package com.ibm.takmi.impl.std.idx.keytodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.CatPointerIndexReader;
import com.ibm.takmi.impl.std.idx.VirtualFileReader;
import com.ibm.takmi.impl.std.idx.VirtualFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyToDocIndexResourceManager {
    private static final Logger logger;

    static { logger = Logger.getLogger(KeyToDocIndexResourceManager.class.getName()); }

    private int categoryIdUpperBound;
    private int numberOfGroups;

    private File directory; // base directory

    /**
     * The first index is the group number, from 0 to numberOfGroups - 1. Each inner array is what
     * CatPointerIndexReader.read returns for that group's file, read with categoryIdUpperBound.
     */
    private long[][] searchCatPointers;
    private long[] rankCatPointers;
    private long[] darrayCatPointers;

    private VirtualFileReader[] searchVFiles;
    private VirtualFileReader rankVFile;
    private VirtualFileReader darrayVFile;

    public long[][] getSearchCatPointers() {
        return searchCatPointers;
    }
    public long[] getRankCatPointers() {
        return rankCatPointers;
    }
    public long[] getDarrayCatPointers() {
        return darrayCatPointers;
    }
    public VirtualFileReader[] getSearchVFiles() {
        return searchVFiles;
    }
    public VirtualFileReader getRankVFile() {
        return rankVFile;
    }
    public VirtualFileReader getDarrayVFile() {
        return darrayVFile;
    }
    public int getCategoryIdUpperBound() {
        return categoryIdUpperBound;
    }

    public KeyToDocIndexResourceManager(DatabaseConfiguration config, int categoryIdUpperBound, File directory) throws InternalMilneException {
        this.categoryIdUpperBound = categoryIdUpperBound;
        this.directory = directory;
        // This value must match the number of group files on disk, because each group's files are
        // opened by name. A zero gives empty group arrays and opens no search files. A negative
        // value throws NegativeArraySizeException at the allocation.
        numberOfGroups = config.getIntegerParam("standard", "number_of_groups");
        // All pointer tables are read before any virtual file is opened, so a failure while
        // reading them leaves no virtual file open.
        searchCatPointers = new long[numberOfGroups][];
        for (int i = 0; i < numberOfGroups; i++) {
            CatPointerIndexReader reader = new CatPointerIndexReader(this.categoryIdUpperBound, this.directory,
                                                                     KeyToDocIndexGroupMerger.getSearchFileNamePrefix()
                                                                             + ".grp_" + i);
            searchCatPointers[i] = reader.read();
        }
        rankCatPointers = new CatPointerIndexReader(this.categoryIdUpperBound, this.directory,
                                                    KeyToDocIndexGroupMerger.getRankFileNamePrefix()).read();
        darrayCatPointers = new CatPointerIndexReader(this.categoryIdUpperBound, this.directory,
                                                      KeyToDocIndexGroupMerger.getDistributionFileNamePrefix()).read();

        // Each open failure is logged at SEVERE with its own message code and then rethrown as
        // InternalMilneException with the IOException as its cause. Any failure stops the
        // constructor, so the remaining files are not opened.
        try {
            searchVFiles = new VirtualFileReader[numberOfGroups];
            for (int i = 0; i < numberOfGroups; i++) {
                searchVFiles[i] = new VirtualFileReader(this.directory, KeyToDocIndexGroupMerger.getSearchFileNamePrefix()
                                                        + ".grp_" + i, ".int_int_ht");
            }
        } catch (IOException e) {
            logger.log(
                       Level.SEVERE,
                       "IUSS0456E IO error: failed to open the virtual file: file="
                       + VirtualFileWriter.getAbsolutePath(this.directory,
                                                           KeyToDocIndexGroupMerger.getSearchFileNamePrefix(),
                                                           ".int_int_ht"),
                       e);
            throw new InternalMilneException("IO error: failed to open the virtual file: file=" + VirtualFileWriter
                    .getAbsolutePath(this.directory, KeyToDocIndexGroupMerger.getSearchFileNamePrefix(),
                                     ".int_int_ht"), e);
        }
        try {
            rankVFile = new VirtualFileReader(this.directory, KeyToDocIndexGroupMerger.getRankFileNamePrefix(),
                                              ".darray_ptr");
        } catch (IOException e) {
            logger.log(
                       Level.SEVERE,
                       "IUSS0457E IO error: failed to open the virtual file: file="
                       + VirtualFileWriter.getAbsolutePath(this.directory,
                                                           KeyToDocIndexGroupMerger.getRankFileNamePrefix(),
                                                           ".darray_ptr"),
                       e);
            throw new InternalMilneException("IO error: failed to open the virtual file: file=" + VirtualFileWriter
                    .getAbsolutePath(this.directory, KeyToDocIndexGroupMerger.getRankFileNamePrefix(),
                                     ".darray_ptr"), e);
        }
        try {
            darrayVFile = new VirtualFileReader(this.directory, KeyToDocIndexGroupMerger.getDistributionFileNamePrefix(),
                                                ".darray");
        } catch (IOException e) {
            logger.log(
                       Level.SEVERE,
                       "IUSS0458E IO error: failed to open the virtual file: file="
                       + VirtualFileWriter.getAbsolutePath(this.directory,
                                                           KeyToDocIndexGroupMerger.getDistributionFileNamePrefix(),
                                                           ".darray"),
                       e);
            throw new InternalMilneException("IO error: failed to open the virtual file: file=" + VirtualFileWriter
                    .getAbsolutePath(this.directory, KeyToDocIndexGroupMerger.getDistributionFileNamePrefix(),
                                     ".darray"), e);
        }

    }

    /**
     * Every file is tried even after an earlier close fails, so one failure does not keep the
     * others open. Each failure is logged, but only the last one is thrown. For example, if both
     * the rank and the distribution file fail to close, the distribution error is thrown and the
     * rank error appears only in the log.
     */
    public synchronized void close() throws InternalMilneException {
        InternalMilneException exception = null;
        for (int i = 0; i < numberOfGroups; i++) {
            if (searchVFiles[i] != null) {
                try {
                    searchVFiles[i].close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IUSS0459E IO error: failed to close the virtual file: file="
                            + searchVFiles[i].getAbsolutePath(), e);
                    exception = new InternalMilneException("IO error: failed to close the virtual file: file="
                                                           + searchVFiles[i].getAbsolutePath(),
                            e);
                }
            }
        }
        // The null checks skip files that were never assigned.
        if (rankVFile != null) {
            try {
                rankVFile.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0460E IO error: failed to close the virtual file: file="
                        + rankVFile.getAbsolutePath(), e);
                exception = new InternalMilneException("IO error: failed to close the virtual file: file="
                                                       + rankVFile.getAbsolutePath(), e);
            }
        }
        if (darrayVFile != null) {
            try {
                darrayVFile.close();
            } catch (IOException e) {
                logger.log(Level.SEVERE, "IUSS0461E IO error: failed to close the virtual file: file="
                        + darrayVFile.getAbsolutePath(), e);
                exception = new InternalMilneException("IO error: failed to close the virtual file: file="
                                                       + darrayVFile.getAbsolutePath(), e);
            }
        }
        if (exception != null) {
            throw exception;
        }
    }
}
