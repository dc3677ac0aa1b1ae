/*
 * Command-line tool that adds one data entry to a database's configuration file. main checks
 * arguments through getopt, reads the existing configuration, refuses a file already listed unless
 * -force is given, and reserves the next block of ids after the current maximum. It then renames
 * the configuration file to a timestamped temporary name. It streams that copy through a SAX
 * parser into an editor that writes the updated XML under the original name, then deletes the
 * temporary copy. A failure after the rename puts the original file back, and every outcome ends
 * the JVM with SUCCESS or FAIL.
 */
package com.ibm.takmi.impl.std.config;

import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.config.DatabaseConfigurationReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DatabaseConfiguration_AppendEntry {
    private static final Logger logger = Logger.getLogger(DatabaseConfiguration_AppendEntry.class.getName());
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    
    /**
     * Number of ids reserved for each new entry unless -idwidth overrides it.
     */
    public static final int DEFAULT_ID_WIDTH = 100000;
    private File databaseDir = null;
    private File mimlFile = null;
    /**
     * Holds the -input value in relative mode and is null in absolute mode; main uses null to
     * choose an absolute entry.
     */
    private String relativePath = null;
    private int idWidth = DEFAULT_ID_WIDTH;
    private boolean isForce = false; 
    
    File getDatabaseDir() { return databaseDir; }
    File getMimlFile() { return mimlFile; }
    int getIdWidth() { return idWidth; }
    String getRelativePath() { return relativePath; }
    boolean isForce() { return isForce; }
    
    /**
     * Fills the fields from args and returns false on any problem, which main answers with usage
     * output and FAIL. args[0] is always the database directory, and options may follow in any
     * order; a later -relative or -absolute overrides an earlier one. A missing value after -input
     * or -idwidth, or a non-numeric width, throws and is caught here, so it also yields false.
     */
    private boolean getopt(String[] args) {
        if (args == null || args.length == 0) {
            return false;
        }
        databaseDir = new File(args[0]);
        String filename = null;
        boolean isrelative = true;
        try {
            for (int i = 1; i < args.length; i++) {
                if ("-input".equals(args[i])) {
                    filename = args[++i];
                } else if ("-relative".equals(args[i])) {
                    isrelative = true;
                } else if ("-absolute".equals(args[i])) {
                    isrelative = false;
                } else if ("-idwidth".equals(args[i])) {
                    idWidth = Integer.parseInt(args[++i]);
                } else if ("-force".equals(args[i])) {
                    isForce = true;
                } else {
                    System.out.println("Illegal argument : " + args[i]);
                    throw new Exception();
                }
            }
        } catch (Throwable t) {
            return false;
        }
        if (databaseDir == null) {
            return false;
        }
        // -input is mandatory, since without it there is no file to add.
        if (filename == null) {
            return false;
        }
        // Relative mode resolves the file under the database directory and keeps the path as
        // typed; for example, directory db with -input a.miml reads db/a.miml and records a.miml.
        if (isrelative) {
            mimlFile = new File(databaseDir, filename);
            relativePath = filename;
        } else {
            mimlFile = new File(filename);
            relativePath = null;
        }
        return true;
    }
    
    public static void printUsage() {
        System.out.println("Usage : DatabaseConfiguration_AppendEntry database_directory -input mimlfile [-relative|-absolute] [-idwidth number] [-force]");
        System.out.println("Default mimlfile is defined as a relative path with respect to database_directory.");
        System.out.println("Default idwidth is " + DEFAULT_ID_WIDTH + ".");
        System.out.println("If -force option is specified, then the new miml file will be appended ");
        System.out.println("even when the same file is registered in the current database_config.xml.");
    }
    
    public static void main(String[] args) {
        // At least the directory and one more word are needed, because a lone directory can never
        // carry the required -input.
        if (args.length <= 1) {
            printUsage();
            System.exit(FAIL);
        }
        DatabaseConfiguration_AppendEntry tool = new DatabaseConfiguration_AppendEntry();
        if (!tool.getopt(args)) {
            printUsage();
            System.exit(FAIL);
        }
        
        File databaseDir = tool.getDatabaseDir();
        File mimlFile = tool.getMimlFile();
        // This is checked before the configuration is touched, so an unreadable input leaves
        // everything unchanged.
        if (!mimlFile.canRead()) {
            logger.log(Level.SEVERE, "IUSS0218E File cannot read : " + mimlFile.getAbsolutePath());
            System.exit(FAIL);
        }
        
        File src = null;
        File dest = null;
        try {
            DatabaseConfiguration dbconfig = new DatabaseConfiguration(databaseDir, "");
            new DatabaseConfigurationReader(databaseDir).read(dbconfig);
            
            // An indexOf result of -1 is treated as no existing entry for this file; any other
            // index exits before anything is renamed.
            if (!tool.isForce()) {
            	System.out.println("force じゃないよ");
                int preIdx = DatabaseConfigurationUtil.indexOf(databaseDir, dbconfig.getDataEntries(), mimlFile);
                if (preIdx != -1) {
                    logger.log(Level.SEVERE, "IUSS0219E Duplicate entry : " + mimlFile.getAbsolutePath());
                    System.exit(FAIL);
                }
            }
            
            // New ids start right after the current maximum; for example, a maximum of 200000 with
            // the default width gives 200001 to 300000.
            int currentMaxId = DatabaseConfigurationUtil.getMaxId(dbconfig.getDataEntries());
            int newStartEntryId = currentMaxId + 1;
            int newEndEntryId = currentMaxId + tool.getIdWidth();
            
            // The sum is computed in long so it cannot wrap, and the range end must stay below
            // Integer.MAX_VALUE or the tool exits without changes.
            if (((long)currentMaxId) + tool.getIdWidth() >= Integer.MAX_VALUE) {
                logger.log(Level.SEVERE, "IUSS0220E All available doc id ranges are exhausted. Please re-index all the existing entries first."); 
                System.exit(FAIL);
            }
            
            // move the original file aside; the edited copy is written under the original name
            src = new File(dbconfig.getFilePath());
            // The timestamp suffix gives each run its own temporary name.
            dest = new File(dbconfig.getFilePath() + ".tmp." + System.currentTimeMillis());
            if (!src.renameTo(dest)) {
                logger.log(Level.SEVERE, "IUSS0221E Failed to rename the original database_config.xml temporarily.");
                System.exit(FAIL);
            }
            
            File outFile = new File(dbconfig.getFilePath());
            
            XMLSerializer serializer = new XMLSerializer();
            // Opening this stream creates the new file at the original path, so from here on a
            // failure must restore from dest.
            serializer.setOutputByteStream(new FileOutputStream(outFile));
            OutputFormat format = new OutputFormat();
            format.setIndenting(true);
            format.setEncoding("UTF-8");
            
            DatabaseConfigurationDataEntryEditor editor = new DatabaseConfigurationDataEntryEditor();
            editor.setXMLSerializer(serializer);
            
            DataEntry newEntry = null;
            
            // Relative mode records the path as typed, and absolute mode records the file's full
            // path.
            if (tool.getRelativePath() != null) {
                newEntry = new DataEntry("relative", tool.getRelativePath(), DatabaseConfigurationUtil.getDataType(tool.getRelativePath()), newStartEntryId, newEndEntryId);    
            } else {
                newEntry = new DataEntry("absolute", mimlFile.getAbsolutePath(), DatabaseConfigurationUtil.getDataType(mimlFile.getAbsolutePath()), newStartEntryId, newEndEntryId);
            }
            // The entry is queued before parsing so the editor holds it while it copies the old
            // document's events to the serializer.
            editor.appendDataEntry(newEntry);
            
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // The parser reads the moved original while the editor writes through the serializer
            // to outFile.
            InputSource source = new InputSource(new FileInputStream(dest));
            reader.setContentHandler(editor);
            reader.parse(source);
            
            // Deleting the old copy is the last step; if it fails, the new file is already in
            // place but the run still reports FAIL.
            if (!dest.delete()) {
                logger.log(Level.WARNING, "IUSS0222W Failed to delete temporary file (the previous database_config.xml) " + dest.getAbsolutePath() + ".");
                System.exit(FAIL);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "IUSS0223E Failed to append an entry.", t);
            // dest exists only after a successful rename, so this branch discards the partial new
            // file and moves the original back; a failure before the rename leaves nothing to
            // undo.
            if (dest != null && dest.exists()) {
                src.delete();
                dest.renameTo(src);
            }
            System.exit(FAIL);
        }
        
        System.exit(SUCCESS);
    }
}
