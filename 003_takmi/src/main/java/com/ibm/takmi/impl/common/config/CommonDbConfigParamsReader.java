package com.ibm.takmi.impl.common.config;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.config.DatabaseConfiguration;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To read common DB parameters from database_config.xml. <br>
 */
public final class CommonDbConfigParamsReader {

    private final static Logger logger = Logger.getLogger(CommonDbConfigParamsReader.class.getName());

    /** Program completed successfully */
    public static final int SUCCESS = 0;

    /** Program aborted. */
    public static final int FAIL = 1;

    /**
     * Getter.
     * 
     * @param dictionaryDirectory
     * @param key
     * @return String
     * @throws InternalMilneException
     */
    public static String getParam(final File dictionaryDirectory, final String key)
            throws InternalMilneException {
        // The second constructor argument is passed as an empty string. The configuration is read
        // from the given directory, and initFactory must run before getParam.
        final DatabaseConfiguration dbConfig = new DatabaseConfiguration(
                dictionaryDirectory, "");
        dbConfig.initFactory();
        // All keys are looked up in the "common" section, so the result is null or another value
        // as DatabaseConfiguration decides for an absent key.
        return dbConfig.getParam("common", key);
    }

    private CommonDbConfigParamsReader() {
    }

    /**
     * Prints the value of the specified common setting as a standalone program.
     * 
     * @param args
     */
    public static void main(final String[] args) {
        // Check if the number of arguments is valid.
        if (args.length != 2) {
            // Exit code FAIL (1) tells a calling script that nothing usable was printed.
            System.out.println("Usage : java " + CommonDbConfigParamsReader.class.getName() + " database_directory param_key");
            System.exit(FAIL);
        }

        // Get dictionary directory.
        final File dictionaryDirectory = new File(args[0]);

        // Check if the dictionaryDirectory indicates a real directory.
        if (!dictionaryDirectory.isDirectory()) {
            logger.log(Level.SEVERE, "IUSS0079E [" + dictionaryDirectory.getAbsolutePath() + "] is not a directory.");
            System.err.println("[" + dictionaryDirectory.getAbsolutePath() + "] is not a directory.");
            System.exit(FAIL);
        }
        final String key = args[1];

        // Throwable is caught so that any failure while reading the configuration still ends with
        // exit code FAIL instead of a stack trace and a default exit status.
        try {
            final String val = getParam(dictionaryDirectory, key);
            // A null value prints nothing and still exits with SUCCESS, so a caller sees an empty
            // output for an absent key.
            if (val != null) {
                // print, not println, leaves no trailing newline, so a shell can capture the value
                // exactly.
                System.out.print(val);
                // The flush is needed because System.exit follows, and the value must reach the
                // output before the process ends.
                System.out.flush();
            }
        } catch (final Throwable t) {
            logger.log(Level.SEVERE, "IUSS0080E Error occurred when reading database_config.xml.", t);
            System.err.println("Error occurred when reading database_config.xml.");
            System.exit(FAIL);
        }
        System.exit(SUCCESS);
    }

}
