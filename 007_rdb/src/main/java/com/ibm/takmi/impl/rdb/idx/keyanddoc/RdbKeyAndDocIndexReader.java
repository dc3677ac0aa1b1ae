/*
 * Combines a key-to-document reader and a document-to-key reader over the same configuration to
 * answer keyword searches and keyword-distribution queries. Each distribution query goes first to
 * the key-to-doc reader, and a null result from it hands the work to the doc-to-key reader. The
 * constructor opens both readers, and close releases them in turn.
 */
package com.ibm.takmi.impl.rdb.idx.keyanddoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.rdb.idx.doctokey.RdbDocToKeyIndexReader;
import com.ibm.takmi.impl.rdb.idx.keytodoc.RdbKeyToDocIndexReader;
import com.ibm.takmi.impl.std.idx.result.DocSetArray;
import com.ibm.takmi.impl.std.idx.result.FreqArray;
import com.ibm.takmi.util.IdSetOperationUtil;

public class RdbKeyAndDocIndexReader {
    
    /**
     * Passed as the last argument to both key-to-doc distribution calls; with it false, the null
     * checks that follow decide whether the doc-to-key reader is used.
     */
    private static final boolean FORCE_KEY_TO_DOC = false;
    private RdbKeyToDocIndexReader keyToDocReader;
    private RdbDocToKeyIndexReader docToKeyReader;
    
    public RdbKeyAndDocIndexReader(DatabaseConfiguration config) throws InternalMilneException {
        keyToDocReader = new RdbKeyToDocIndexReader(config);
        docToKeyReader = new RdbDocToKeyIndexReader(config);
    }
    
    public int[] getDocumentsForKeyword(int cat, int key) throws InternalMilneException {
        return keyToDocReader.getDocumentsForKeyword(cat, key);
    }

    public FreqArray getFreqArray(int cat, int[] searchDocs, int[] baseDocs, int maxLines)
            throws InternalMilneException {
        FreqArray freqArray = keyToDocReader.getKeywordDistribution(cat, searchDocs, baseDocs, maxLines, FORCE_KEY_TO_DOC);
        // On this path the doc-to-key reader supplies the keywords, and the loop below overwrites
        // each base frequency from the key-to-doc lists.
        if (freqArray == null) {
            // choose doc to key
            freqArray = docToKeyReader.getKeywordDistribution(cat, searchDocs, maxLines);
            int[] keywords = freqArray.getIds();
            int[] baseFreqs = freqArray.getBaseFreqs();
            // One call fetches a document list per keyword, so docs[i] lines up with keywords[i].
            int[][] docs = keyToDocReader.getDocumentsForKeywords(cat, keywords);
            for (int i = 0; i < keywords.length; i++) {
                // With no baseDocs the base frequency is the keyword's whole document count:
                // docs[i] of three ids gives 3. Otherwise it is the count andNum returns for
                // docs[i] against baseDocs.
                baseFreqs[i] = (baseDocs == null) ? docs[i].length : IdSetOperationUtil.andNum(docs[i], baseDocs);
            }
        }
        return freqArray;
    }
    
    public DocSetArray getDocSetArray(int cat, int[] searchDocs, int maxLines)
            throws InternalMilneException {
        DocSetArray docSetArray = keyToDocReader.getKeywordDistributionWithDocs(cat, searchDocs, maxLines, FORCE_KEY_TO_DOC);
        // Same fallback as getFreqArray, but no base frequencies are filled in on this path.
        if (docSetArray == null)
            docSetArray = docToKeyReader.getKeywordDistributionWithDocs(cat, searchDocs, maxLines);
        return docSetArray;
    }
    
    public void close() {
        // Each reader has its own try/finally, so its field becomes null once its close has been
        // attempted.
        try {
            if (keyToDocReader != null)
                keyToDocReader.close();
        } finally {
            keyToDocReader = null;
        }
        try {
            if (docToKeyReader != null)
                docToKeyReader.close();
        } finally {
            docToKeyReader = null;
        }
    }

}
