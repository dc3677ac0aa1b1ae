/*
 * Command-line tool that removes data entries from a database's configuration file. main parses
 * the directory and a required -removenum count through getopt, then reads the configuration. It
 * renames the configuration file to a timestamped temporary name and streams that copy through a
 * SAX parser into an editor, which writes the result under the original name with the count
 * applied. Success deletes the temporary copy. A failure after the rename deletes the partial
 * output and renames the copy back, logging if that restore fails, and every path ends the JVM
 * with SUCCESS or FAIL.
 */
package com.ibm.takmi.impl.std.config;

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

public class DatabaseConfiguration_RemoveEntry {
    private static final Logger logger = Logger.getLogger(DatabaseConfiguration_RemoveEntry.class.getName());
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    
    private File databaseDir = null;
    /**
     * This stays null until -removenum is parsed; getopt uses null both to detect a repeated
     * option and to reject a command line without one.
     */
    private Integer removeNum = null;
    
    File getDatabaseDir() { return databaseDir; }
    Integer getRemoveNum() { return removeNum; }
    
    /**
     * args[0] is the database directory, and only -removenum may follow. Any other word, a
     * repeated -removenum, or a missing or non-numeric value makes this return false, and main
     * then prints usage and exits with FAIL.
     */
    private boolean getopt(String[] args) {
        if (args == null || args.length == 0) {
            return false;
        }
        databaseDir = new File(args[0]);
        try {
            for (int i = 1; i < args.length; i++) {
                if ("-removenum".equals(args[i])) {
                    if (removeNum != null) {
                        System.out.println("Duplicate -removenum.");
                        return false;
                    }
                    removeNum = new Integer( Integer.parseInt(args[++i]) );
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
        if (removeNum == null) {
            return false;
        }
        return true;
    }
    
    public static void printUsage() {
        System.out.println("Usage : DatabaseConfiguration_RemoveEntry database_directory [-removenum number]");
        System.out.println("If no miml files are registered in the database_config.xml, then this tool does nothing. ");
    }
    
    public static void main(String[] args) {
        // The directory alone is rejected up front, because -removenum is required.
        if (args.length <= 1) {
            printUsage();
            System.exit(FAIL);
        }
        DatabaseConfiguration_RemoveEntry tool = new DatabaseConfiguration_RemoveEntry();
        if (!tool.getopt(args)) {
            printUsage();
            System.exit(FAIL);
        }
        
        File databaseDir = tool.getDatabaseDir();
        Integer removeNum = tool.getRemoveNum();
        
        File src = null;
        File dest = null;
        try {
            DatabaseConfiguration dbconfig = new DatabaseConfiguration(databaseDir, "");
            new DatabaseConfigurationReader(databaseDir).read(dbconfig);
            
            // move the original file aside; the edited copy is written under the original name
            src = new File(dbconfig.getFilePath());
            // The timestamp suffix gives each run its own temporary name, and the original stays
            // intact under it until the edit succeeds.
            dest = new File(dbconfig.getFilePath() + ".tmp." + System.currentTimeMillis());
            if (!src.renameTo(dest)) {
                logger.log(Level.SEVERE, "IUSS0224E Failed to rename the original database_config.xml temporarily.");
                System.exit(FAIL);
            }
            
            File outFile = new File(dbconfig.getFilePath());
            
            XMLSerializer serializer = new XMLSerializer();
            // Opening this stream creates the replacement file at the original path, which is why
            // failures below must restore from dest.
            serializer.setOutputByteStream(new FileOutputStream(outFile));
            OutputFormat format = new OutputFormat();
            format.setIndenting(true);
            format.setEncoding("UTF-8");
            
            DatabaseConfigurationDataEntryEditor editor = new DatabaseConfigurationDataEntryEditor();
            editor.setXMLSerializer(serializer);
            // The count must be set before parse, since the editor acts on it while copying the
            // old document's events into the serializer.
            editor.setNumberOfRemoveEntries(removeNum);
            
            XMLReader reader = XMLReaderFactory.createXMLReader();
            InputSource source = new InputSource(new FileInputStream(dest));
            reader.setContentHandler(editor);
            reader.parse(source);
            
            // The copy is deleted only after parse returns; if deletion fails, the new file stays
            // in place yet the run exits with FAIL.
            if (!dest.delete()) {
                logger.log(Level.WARNING, "IUSS0225W Failed to delete temporary file (the previous database_config.xml) " + dest.getAbsolutePath() + ".");
                System.exit(FAIL);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "IUSS0226E Failed to remove entries.", t);
            // dest exists only after a successful rename, so this deletes the partial output and
            // moves the original back; earlier failures leave nothing to undo.
            if (dest != null && dest.exists()) {
                src.delete();
                // If the rename back fails, the original survives only under the temporary name,
                // so the log names that path for manual recovery.
                if (!dest.renameTo(src)) {
                    logger.log(Level.SEVERE, "IUSS0226E Failed to restore the original database_config.xml from " + dest.getAbsolutePath() + ".");
                }
            }
            System.exit(FAIL);
        }
        
        System.exit(SUCCESS);
    }
}
