/*
 * Concatenates the per-interval id_to_doc offset files written by IdToDocIndexWriter into one
 * offset file, placed under a directory named after the combined document ID range. init stores
 * the configuration and group ID. Each merge overload then reads its input files in array order
 * and appends their records to the single output file, so the output order follows the input
 * order. The DataEntry overload finds its inputs from the entries' data paths and rebases each
 * record's document ID. The int[][] overload finds its inputs by interval directory names and
 * copies bytes unchanged, and postProcess does nothing.
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DataEntry;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.config.DatabaseConfigurationFileGenerator;
import com.ibm.takmi.impl.std.idx.FileIndexer;
import com.ibm.takmi.impl.std.idx.IndexFileMerger;
import com.ibm.takmi.impl.std.idx.IndexFileMergerComponent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IdToDocIndexFileMerger implements IndexFileMergerComponent {

	private DatabaseConfiguration dbConfig;
	private int groupID;

	private static final Logger logger = Logger.getLogger(IdToDocIndexFileMerger.class.getName());

	public void init(DatabaseConfiguration dbConf, IndexFileMerger fileMerger, CategoryTree categoryTree, int groupID)
			throws InternalMilneException {
		this.dbConfig = dbConf;
		this.groupID = groupID;
	}

	public void postProcess() throws InternalMilneException {
	}

	public void merge(DataEntry[] entries) throws InternalMilneException {
		// Only group 0 performs the merge; for any other groupID the call returns without touching
		// files. init must run first because dbConfig is read here.
		if (groupID == 0) {

			File indexDir = FileIndexer.getIndexDirectory(dbConfig);
			File[] indexFile = new File[entries.length];

			String optionalDir = null;
			File absOutputDir = new File(dbConfig.getDirectory(), DatabaseConfigurationFileGenerator.DEFAULT_RELATIVE_INPUT_PATH);
			File inputDir = null;
			for (int i = 0; i < indexFile.length; i++) {
				optionalDir = null;
				inputDir = null;

				// A "relative" path type resolves against the database directory; any other value,
				// including null, uses the path exactly as given.
				if ("relative".equals(entries[i].getPathType())) {
                    inputDir = new File(dbConfig.getDirectory(), entries[i].getPath());
                } else {
                    inputDir = new File(entries[i].getPath());
                }

				try {
                    // An input directory that sits directly inside the default input directory is
                    // keyed by its bare name. Any other location is keyed by its full canonical
                    // path, URL-encoded so it forms a single directory name; for example, /data/in
                    // becomes %2Fdata%2Fin.
                    if (absOutputDir.getCanonicalPath().equals(inputDir.getCanonicalFile().getParent())) {
						optionalDir = inputDir.getName();
                    } else {
                        // encode Absolute path as dirname
                        optionalDir = inputDir.getCanonicalPath();
                        try {
                            optionalDir = URLEncoder.encode(optionalDir, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always supported
                        }
                    }
				} catch (IOException ex) {
					throw new InternalMilneException(ex);
				}

				// Each input offset file is expected at indexDir/key/<id_to_doc path
				// property>/<offset file name>.
				indexFile[i] = new File(indexDir + "/" + optionalDir + "/"
						+ dbConfig.getPathProperty("id_to_doc") + "/" + IdToDocIndexWriter.getOffsetFileName());
			}

            // The output directory is named firstMin_lastMax, so entries covering 0–99 and 100–199
            // give 0_199. This name spans the whole range only if the entries are ordered by
            // ascending doc ID, and entries must be non-empty. mkdir creates only the last level,
            // so the 0_199 directory must already exist.
            File outputDir = new File(indexDir.getAbsolutePath() + "/" + entries[0].getMinDocId() + "_"
							+ entries[entries.length - 1].getMaxDocId() + "/"
							+ dbConfig.getPathProperty("id_to_doc"));
            if (!outputDir.exists()) {
                if (!outputDir.mkdir()) {
                    String msg = "IUSS0342E Failed to create the directory : " + outputDir.getAbsolutePath();
                    logger.log(Level.SEVERE, msg);
                    throw new InternalMilneException("Failed to create the directory : " + outputDir.getAbsolutePath());
                }
            }

            DataOutputStream dataout = null;
            DataInputStream datain = null;
            try {
				dataout = new DataOutputStream(new FileOutputStream(new File(outputDir, IdToDocIndexWriter.getOffsetFileName())));
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "IUSS0343E Failed to initialize OutputStream", ex);
				throw new InternalMilneException(ex);
            }

            try {
                int startDocID;
                int endDocID;
				for (int i = 0; i < indexFile.length; i++) {
					datain = new DataInputStream(new FileInputStream(indexFile[i]));
                    startDocID = entries[i].getMinDocId();
                    endDocID = entries[i].getMaxDocId();
					// Each entry's file is read as one record per document in its inclusive range:
					// an int ID followed by two longs, 20 bytes in all. The stored ID is local to
					// the entry, so adding startDocID rebases it; for an entry starting at 100,
					// stored ID 3 is written as 103. Both longs pass through unchanged. A file
					// with fewer records than the range ends in an EOFException, which is reported
					// as an IOException.
					for (int j = startDocID; j <= endDocID; j++) {
						dataout.writeInt(datain.readInt() + startDocID);
                        dataout.writeLong(datain.readLong());
                        dataout.writeLong(datain.readLong());
                    }

					if (datain != null) {
                        datain.close();
						datain = null;
                    }
				}
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "IUSS0344E Failed to write to OutputStream", ex);
				throw new InternalMilneException(ex);
            }finally{
                try {
					if (dataout != null) {
                        dataout.flush();
                        dataout.close();
						dataout = null;
                    }
                }catch (IOException ex) {
					throw new InternalMilneException(ex);
                } finally {
                    try {
						if (datain != null) {
                            datain.close();
							datain = null;
                        }
                    } catch (IOException ex) {
                        throw new InternalMilneException(ex);
                    }
                }
            }
        }
    }

	/**
	 * Uses the same layout as the other overload, but each {start, end} pair names an existing
	 * start_end directory. The offset files are appended byte for byte through a 1 MiB buffer,
	 * without rebasing IDs. arrDocIDInterval must be non-empty, and the output directory is named
	 * from the first start and the last end.
	 */
	public void merge(int[][] arrDocIDInterval) throws InternalMilneException {

		if (groupID == 0) {

			File indexDir = FileIndexer.getIndexDirectory(dbConfig);
			File[] indexFile = new File[arrDocIDInterval.length];
			File eachIndexDir;

			for (int i = 0; i < indexFile.length; i++) {

				eachIndexDir = new File(arrDocIDInterval[i][0] + "_"
						+ arrDocIDInterval[i][1]);
				indexFile[i] = new File(indexDir.toString() + "/"
						+ eachIndexDir.toString() + "/"
						+ dbConfig.getPathProperty("id_to_doc") + "/"
						+ IdToDocIndexWriter.getOffsetFileName());
			}

			File outputDir = new File(indexDir.getAbsolutePath() + "/"
					+ arrDocIDInterval[0][0] + "_"
					+ arrDocIDInterval[arrDocIDInterval.length - 1][1] + "/"
					+ dbConfig.getPathProperty("id_to_doc"));
			if (!outputDir.exists()) {
				if (!outputDir.mkdir()) {
					String msg = "IUSS0342E Failed to create the directory : "
							+ outputDir.getAbsolutePath();
					logger.log(Level.SEVERE, msg);
					throw new InternalMilneException(
							"Failed to create the directory : "
									+ outputDir.getAbsolutePath());
				}
			}

			BufferedOutputStream out = null;
			BufferedInputStream in = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(new File(
						outputDir, IdToDocIndexWriter.getOffsetFileName())));
			} catch (IOException ex) {
				logger.log(Level.SEVERE,
						"IUSS0343E Failed to initialize OutputStream", ex);
				throw new InternalMilneException(ex);
			}

			try {
				final int LEN = 1024 * 1024;
				byte[] bytes = new byte[LEN];
				int len = 0;
				for (int i = 0; i < indexFile.length; i++) {
					in = new BufferedInputStream(new FileInputStream(
							indexFile[i]));
					while ((len = in.read(bytes)) != -1) {
						out.write(bytes, 0, len);
					}
					if (in != null) {
						in.close();
						in = null;
					}
				}
			} catch (IOException ex) {
				logger.log(Level.SEVERE,
						"IUSS0344E Failed to write to OutputStream", ex);
				throw new InternalMilneException(ex);
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
						out = null;
					}
				} catch (IOException ex) {
					throw new InternalMilneException(ex);
				} finally {
					try {
						if (in != null) {
							in.close();
							in = null;
						}
					} catch (IOException ex) {
						throw new InternalMilneException(ex);
					}
				}
			}
		}
	}
}
