/*
 * Writes the manager's candidate set to a CSV file in the column layout that CandidateListReader
 * reads: string, POS, features, frequency, confidence, compound flag, new-word flag and then the
 * synonyms. As with the dictionary writer, the target is checked and any existing file is first
 * copied to its path plus the backup extension. Rows for CandidateEntryImpl entries carry all the
 * detail columns. Other CandidateEntry types get only the string, the POS and, when present, the
 * features, which keeps them short enough for the reader to rebuild them as entries without
 * details.
 */
package com.ibm.takmi.impl.atami.dictionary.edit.model.io;

import com.ibm.takmi.dic.edit.model.CandidateEntry;
import com.ibm.takmi.dic.edit.model.CandidateWriteException;
import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateEntryImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateListSourceImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.CandidateSetImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.SynonymCandidateEntryImpl;
import com.ibm.takmi.util.CsvWriter;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CandidateListWriter {

    private static final Logger logger = Logger.getLogger(CandidateListWriter.class.getName());

    /**
     * Suffix for the backup copy; null or an empty string skips the backup.
     */
    private String backupFileNameExtension = "~";

    private final DictionaryEditManagerImpl manager;

    /**
     * Passed to CsvWriter as the output encoding.
     */
    private String encoding = "UTF-8";

    public CandidateListWriter(final DictionaryEditManagerImpl manager) {
        this.manager = manager;
    }

    public void write(CandidateListSourceImpl source)
        throws CandidateWriteException, DictionaryEditException {
        final File file = source.getFile();
        write(file);
    }

    /**
     * The target is checked and backed up before the CsvWriter is opened on it, so the copy holds
     * the file as it was before this write.
     */
    public void write(final File file) throws CandidateWriteException, DictionaryEditException {
        checkWritability(file);

        if (this.backupFileNameExtension != null
            && this.backupFileNameExtension.length() > 0
            && file.exists()) {
            backup(file);
        }

        CsvWriter csvWriter = null;
        try {
            csvWriter = new CsvWriter(file, this.encoding);

            final CandidateSetImpl candidateSetImpl = (CandidateSetImpl) this.manager.getCandidateSet();
            // Each entry from this collection becomes one CSV row, in the collection's iteration
            // order.
            final Collection collection = candidateSetImpl.getRowCandidateEntryCollection();

            final Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                final CandidateEntry candidateEntry = (CandidateEntry) iterator.next();
                write(csvWriter, candidateEntry);
            }

            logger.log(Level.INFO, new StringBuffer()
                .append("IUSD0300I candidate list wrote: ")
                .append(file.getAbsolutePath())
                .toString());
        } catch (final FileNotFoundException e) {
            throw new CandidateWriteException(e);
        } catch (final UnsupportedEncodingException e) {
            throw new CandidateWriteException(e);
        } finally {
            // The writer is closed whether or not writing succeeded; a failure on close is
            // reported as CandidateWriteException.
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (final IOException ie) {
                    throw new CandidateWriteException(ie);
                }
            }
        }
    }

    /**
     * Builds the cell list for one row. For a CandidateEntryImpl, an empty features cell is still
     * added as null so that frequency stays in column 4 and the later columns keep their places.
     */
    private static void write(final CsvWriter csvWriter,
        final CandidateEntry candidateEntry) throws CandidateWriteException {
        final List data = new ArrayList();
        final EntryIDImpl entryIDImpl = (EntryIDImpl) candidateEntry.getEntryID();
        // column1: string
        data.add(entryIDImpl.getString());
        // column2: pos
        data.add(entryIDImpl.getPosFeatures().getPosString());
        // column3: features
        final List posFeatures = entryIDImpl.getPosFeatures().getFeatures();
        if (posFeatures != null && posFeatures.size() > 0) {
            data.add(StringUtils.concatenate(posFeatures, ","));
        } else {
            // For other entry types without features, the row stops at two cells, which the reader
            // turns back into a NullCandidateEntry.
            if (candidateEntry instanceof CandidateEntryImpl) {
                data.add(null);
            }
        }
        if (candidateEntry instanceof CandidateEntryImpl) {
            // column4: frequency
            if (candidateEntry.getFrequency() >= 0) {
                data.add(String.valueOf(candidateEntry.getFrequency()));
            } else {
                data.add(null);
            }
            // column5: confidence score
            data.add(String.valueOf(candidateEntry.getConfidenceScore()));
            // column6: compound
            if (candidateEntry.isCompoundWord()) {
                data.add("1");
            } else {
                data.add(null);
            }
            // column7: new word
            if (candidateEntry.isNewWord()) {
                data.add("1");
            } else {
                data.add(null);
            }
            // column8~n: synonyms
            if (candidateEntry.hasSynonymCandidate()) {
                final List synonymList = candidateEntry.getSynonymCandidateList();
                for (int i = 0; i < synonymList.size(); i++) {
                    SynonymCandidateEntryImpl synonymCandidateEntryImpl =
                        (SynonymCandidateEntryImpl) synonymList.get(i);
                    EntryIDImpl synonymEntryIDImpl = (EntryIDImpl) (synonymCandidateEntryImpl.getEntryID());
                    data.add(synonymEntryIDImpl.getString());
                }
            }
        }
        try {
            csvWriter.write(data);
        } catch (final IOException e) {
            throw new CandidateWriteException(e);
        }
    }

    /**
     * Example: /data/cand.csv with "~" is copied to /data/cand.csv~. The backup path passes the
     * same writability check first.
     */
    private void backup(final File file) throws CandidateWriteException {
        final File backupFile =
            new File(new StringBuffer().append(file.getAbsolutePath()).append(
                this.backupFileNameExtension).toString());
        checkWritability(backupFile);

        try {
            FileUtil.copy(file, backupFile);
            logger.log(Level.INFO, new StringBuffer()
                .append("IUSD0301I Backup: ")
                .append(file.getAbsolutePath())
                .append(" to ")
                .append(backupFile.getAbsolutePath())
                .toString());
        } catch (final FileNotFoundException fe) {
            throw new CandidateWriteException(fe);
        } catch (final IOException ie) {
            throw new CandidateWriteException(ie);
        }
    }

    /**
     * Unlike the XML writer's check, this one uses else-if, so a non-writable directory is
     * reported as "not writable". A missing path only gets its parent directories created.
     */
    private static void checkWritability(final File file) throws CandidateWriteException {
        if (file.exists()) {
            if (!file.canWrite()) {
                throw new CandidateWriteException(new StringBuffer()
                    .append(file.getAbsolutePath())
                    .append(" is not writable.")
                    .toString());
            } else if (file.isDirectory()) {
                throw new CandidateWriteException(new StringBuffer()
                    .append(file.getAbsolutePath())
                    .append(" is a directory.")
                    .toString());
            }
        } else {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }
    }
}
