/*
 * Copies the id_to_doc offset file from a group merger's input doc-ID-interval directory into its
 * output interval directory. init resolves both directories from the IndexGroupMerger and creates
 * the output one, so it must run before merge. merge then copies the file byte for byte, leaving
 * record contents and document IDs unchanged.
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.InternalMilneException;
import com.ibm.takmi.category.CategoryTree;
import com.ibm.takmi.config.DatabaseConfiguration;
import com.ibm.takmi.impl.std.idx.IndexGroupMerger;
import com.ibm.takmi.impl.std.idx.IndexGroupMergerComponent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IdToDocIndexGroupMerger implements IndexGroupMergerComponent {

    private File inputDir;
    private File outputDir;

    private static final Logger logger = Logger.getLogger(IdToDocIndexGroupMerger.class.getName());

	public void init(DatabaseConfiguration dbConf,
			IndexGroupMerger groupMerger, CategoryTree categoryTree)
			throws InternalMilneException {

		// Input Directory
		this.inputDir = new File(groupMerger.getInDocIdIntervalDirectory(),
				dbConf.getPathProperty("id_to_doc"));

		// Output Directory
		this.outputDir = new File(groupMerger.getOutDocIdIntervalDirectory(),
				dbConf.getPathProperty("id_to_doc"));
		if (!outputDir.exists()) {
			// mkdir creates only the id_to_doc level, so the output interval directory must
			// already exist; an id_to_doc directory that already exists is reused.
			if (!outputDir.mkdir()) {
				String msg = "IUSS0345E Failed to create the directory : "
						+ outputDir.getAbsolutePath();
				logger.log(Level.SEVERE, msg);
				throw new InternalMilneException(
						"Failed to create the directory : "
								+ outputDir.getAbsolutePath());
			}
		}
	}

    public void merge(int[] arrDocIDInterval) throws InternalMilneException {

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(new FileInputStream(new File(inputDir,
					IdToDocIndexWriter.getOffsetFileName())));

			// FileOutputStream truncates, so any offset file already in the output directory is
			// replaced rather than appended to.
			out = new BufferedOutputStream(new FileOutputStream(new File(
					outputDir, IdToDocIndexWriter.getOffsetFileName())));

			// The copy is streamed through a 1 MiB buffer, so memory use stays fixed whatever the
			// file size.
			final int LEN = 1024 * 1024;

			byte[] bytes = new byte[LEN];
			int len = 0;

			while ((len = in.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
			out.flush();
		} catch (IOException ex) {
			logger.log(Level.SEVERE,
					"IUSS0346E Failed to copy the offset file.", ex);
			throw new InternalMilneException(ex);
		} finally {

			// The input is closed first; the nested finally still flushes and closes the output
			// even if closing the input throws.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException ex) {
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
				}
			}
		}
	}
}
