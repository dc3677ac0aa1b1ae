/*
 * Writes the manager's keyword set as a Windows-31J text user dictionary, one CRLF-terminated line
 * per distinct entry ID. write(File) first derives a .user.jma path in a "jsa" directory from the
 * dictionary file. It then checks that this path can be written and copies any existing file to a
 * backup before the stream truncates it. Entry IDs from each keyword and its synonyms go into a
 * set, and each is printed as its base string and a numeric pattern ID. getJMAEntryString picks
 * that ID from the part of speech and features, and for verbs it also cuts the inflected ending
 * off the base.
 */
package com.ibm.takmi.impl.atami.ja.dictionary.edit.model.io;

import com.ibm.takmi.dic.edit.model.DictionaryEditException;
import com.ibm.takmi.dic.edit.model.KeywordEntry;
import com.ibm.takmi.dic.model.POSFeatures;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionaryEditManagerImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.DictionarySourceImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.EntryIDImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.KeywordSetImpl;
import com.ibm.takmi.impl.atami.dictionary.edit.model.SynonymEntryImpl;
import com.ibm.takmi.util.FileUtil;
import com.ibm.takmi.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JMAUserDictionaryWriter
{

    /**
     * Suffix added to the output's absolute path to name its backup. A null or empty value turns
     * off backups in write.
     */
    private String backupFileNameExtension = "~";
    private final DictionaryEditManagerImpl manager;
    /**
     * An encoding the JVM does not support surfaces as a JMAUserDictionaryWriteException wrapping
     * UnsupportedEncodingException.
     */
    private static final String ENCODING = "Windows-31J";
    private static final String JMA_SEPARATOR = " ";
    private static final String JMA_ENTRY_SEPARATOR = "\r\n";
    private static final Logger logger = Logger.getLogger(com.ibm.takmi.impl.atami.ja.dictionary.edit.model.io.JMAUserDictionaryWriter.class.getName());

    public JMAUserDictionaryWriter(DictionaryEditManagerImpl manager)
    {
        this.manager = manager;
    }
    
    /**
     * The output path is derived from the source's file by getJMAFile, not taken from it directly.
     */
    public void write(DictionarySourceImpl src) throws JMAUserDictionaryWriteException, DictionaryEditException
    { 
        final File f = src.getFile();
        write(f);
    }

    public void write(File f) throws JMAUserDictionaryWriteException, DictionaryEditException
    { 
        // getJMAFile may create the "jsa" directory as a side effect, even if a later step fails.
        final File dest = getJMAFile(f);

        // Runs before the backup and before opening, so a read-only or directory target fails with
        // nothing copied or truncated. A target that does not exist yet passes.
        checkWritability(dest);
        // The copy must come before the FileOutputStream below, because opening that stream
        // empties dest and the previous content would be lost.
        if(backupFileNameExtension != null && backupFileNameExtension.length() > 0 && dest.exists())
            backup(dest);

        // The manager must hand back a KeywordSetImpl, or this cast throws ClassCastException.
        final KeywordSetImpl set = (KeywordSetImpl) manager.getKeywordSet();
        PrintWriter pw = null;
        try
        {
            pw = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(dest), ENCODING));
            
            // Keywords and synonyms that share an equal ID are written once. Line order follows
            // HashSet iteration, not keyword order.
            final Set entryIDs = new HashSet();
            for(Iterator it = set.iterator(); it.hasNext(); )
            {
                final KeywordEntry ke = (KeywordEntry) it.next();
                entryIDs.add(ke.getEntryID());
                if(ke.hasSynonym())
                {
                    final List synList = ke.getSynonymList(); 
                    for(int i=0; i<synList.size(); i++)
                    {
                        final SynonymEntryImpl se = (SynonymEntryImpl) synList.get(i);
                        entryIDs.add(se.getEntryID());
                    }
                }
            }

            EntryIDImpl ei = null;
            for(Iterator it = entryIDs.iterator(); it.hasNext(); )
            {
                // The cast is needed to reach getString and getPosFeatures, which the entry-line
                // builder uses.
                ei = (EntryIDImpl) it.next(); 
                pw.print(getJMAEntryString(ei.getString(), ei.getPosFeatures()));
                // Every line, including the last, ends with CRLF.
                pw.print(JMA_ENTRY_SEPARATOR);
            }
        } catch (FileNotFoundException e)
        {
            // Both caught exceptions come from opening the stream, and each is wrapped so callers
            // see one exception type.
            throw new JMAUserDictionaryWriteException(e);
        } catch (UnsupportedEncodingException e)
        {
            throw new JMAUserDictionaryWriteException(e);
        }
        finally
        {
            // The writer is closed even when opening or writing threw, and pw stays null if
            // construction failed.
            if(pw != null)
                pw.close();
        }
    }

    /**
     * Returns "base pattern", separated by one space. For example, verb "話す" ends with "す" and
     * gives "話 4", and verb "勉強する" gives "勉強 13". Nouns without a matching feature, and any part
     * of speech other than noun or verb, keep pattern 19 and the full base.
     */
    private String getJMAEntryString(String baseStr, POSFeatures posFeatures)
    {
        final StringBuffer buf = new StringBuffer();
        // Default pattern, kept when no branch below overrides it, including verbs with an
        // unsupported ending.
        String patternIDStr = "19"; 
        // posFeatures and its pos string must be non-null, or this throws NullPointerException.
        if(posFeatures.getPosString().equals("noun"))
        {
            final List f = posFeatures.getFeatures();
            if(posFeatures.getFeatures() != null && posFeatures.getFeatures().size() > 0)
            {
                // "proper" is tested first, so place, org, person or suffix override it. Features
                // [proper, person] give 146, while [proper] alone gives 145.
                if(f.contains("proper"))
                    patternIDStr = "145";
                if(f.contains("place")) // 地名
                    patternIDStr = "144";
                else if(f.contains("org")) // 組織
                    patternIDStr = "142";
                else if(f.contains("person")) // 人名
                    patternIDStr = "146";
                else if(f.contains("suffix")) // 接尾（名詞系）
                    patternIDStr = "24"; 
            }
        }else if(posFeatures.getPosString().equals("verb"))
        {
            // Keeps the full form for the endsWith tests and the warning, while baseStr is
            // trimmed.
            final String verbEntry = baseStr;
            // Two-character endings such as "する" and "ずる" are tested before the bare "る" case at
            // the end of the chain, so they get their own pattern. The cut length matches the
            // ending: two characters here, one for single-character endings.
            if(verbEntry.endsWith("する")) // サ変動詞
            {
                patternIDStr = "13";
                baseStr = baseStr.substring(0, baseStr.length()-2);
            }else if(verbEntry.endsWith("い")) // イ形容詞
            {
                patternIDStr = "17";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("だ")) // ナノ形容詞
            {
                patternIDStr = "18";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("ずる"))// ザ変動詞
            {
                patternIDStr = "15";
                baseStr = baseStr.substring(0, baseStr.length()-2);
            }else if(verbEntry.endsWith("く"))  // 五段・カ行イ音便
            {
                patternIDStr = "1";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("ぐ")) // 五段・ガ行
            {
                patternIDStr = "3";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else
            if(verbEntry.endsWith("す")) // 五段・サ行
            {
                patternIDStr = "4";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("つ")) // 五段・タ行
            {
                patternIDStr = "5";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("ぬ")) // 五段・ナ行
            {
                patternIDStr = "6";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("ぶ")) // 五段・バ行
            {
                patternIDStr = "7";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("む")) // 五段・マ行
            {
                patternIDStr = "8";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("う")) // 五段・ワア行
            {
                patternIDStr = "10";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else if(verbEntry.endsWith("る")) // 五段・ラ行
            {
                patternIDStr = "9";
                baseStr = baseStr.substring(0, baseStr.length()-1);
            }else
            {
                // other verbs are not supported
                if(logger.isLoggable(Level.WARNING))
                    logger.log(Level.WARNING, "IUSD0400W Unsupported verb: " + verbEntry);
            }
        }
        buf.append(baseStr);
        buf.append(JMA_SEPARATOR);
        buf.append(patternIDStr);
        return buf.toString();
    }

    /**
     * Needs at least two parent levels, or getParentFile returns null and this throws
     * NullPointerException. For example, base/dics/foo.adic.xml maps to base/jsa/foo.user.jma.
     */
    public File getJMAFile(File f) {
        final File baseDir = f.getParentFile().getParentFile();
        // the user dictionary goes into the "jsa" directory beside the dictionary's parent directory
        final File userDicDir = new File(baseDir, "jsa");
        // mkdir creates only the last level and its result is ignored. A failure shows up later
        // when the file is opened.
        if(!userDicDir.exists())
            userDicDir.mkdir();
        final File jma = new File(userDicDir, StringUtils.substringBeforeLast(f.getName(), ".adic.xml") + ".user.jma");
        return jma;
    }

    private void backup(File dest) throws JMAUserDictionaryWriteException
    {
        // For example, foo.user.jma with the default suffix backs up to foo.user.jma~.
        final File backup = new File(dest.getAbsolutePath() + backupFileNameExtension);
        // A backup path that is read-only or a directory aborts the write before dest is touched.
        checkWritability(backup);

        // copy
        try
        {
            // IO failures from the copy are wrapped so write reports one exception type.
            FileUtil.copy(dest, backup);
        } catch (FileNotFoundException e)
        {
            throw new JMAUserDictionaryWriteException(e);
        } catch (IOException e)
        {
            throw new JMAUserDictionaryWriteException(e);
        }
    }

    /**
     * Only existing paths are checked. A missing file passes even if its directory cannot be
     * written, and the open then fails instead.
     */
    private static void checkWritability(File f)
        throws JMAUserDictionaryWriteException
    {
        if(f.exists())
        {
            if(!f.canWrite())
                throw new JMAUserDictionaryWriteException(f.getAbsolutePath() + " is not writable.");
            
            if(f.isDirectory())
                throw new JMAUserDictionaryWriteException(f.getAbsolutePath() + " is a directory.");
        }
    }

    public String getBackupFileNameExtension()
    {
        return backupFileNameExtension;
    }

    /**
     * Passing null or "" disables backups on later writes.
     */
    public void setBackupFileNameExtension(String backupFileNameExtension)
    {
        this.backupFileNameExtension = backupFileNameExtension;
    }

}
