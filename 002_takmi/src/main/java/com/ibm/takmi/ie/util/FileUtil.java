/*
 * Makes a timestamped backup of a single file in the same directory, either by renaming the file
 * away or by copying it. Both methods build names of the form name.yyyyMMdd-HHmmss-N.bak and raise
 * N from 1 until no file has that name. A directory is refused with false.
 */
package com.ibm.takmi.ie.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
  private static final Logger logger = Logger
      .getLogger(
          FileUtil.class.getName(),
          "com.ibm.takmi.docat.resource.Messages");

  public static boolean backupFileByRename(final File file) {
    if (file.isDirectory()) {
      return false;
    }
    final File parent = file.getParentFile();
    final String fileName = file.getName();
    final String ext = ".bak";
    final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss")
        .format(new Date()).toString();
    int count = 1;
    File backup = null;

    // If the "-1" name already exists from an earlier backup in the same second, the loop tries
    // "-2", then "-3", and so on. The count is raised after each try.
    do {
      backup = new File(parent, fileName + "." + timestamp + "-" + count + ext);
      count++;
    } while (backup.exists());

    // renameTo reports failure by returning false rather than throwing, so the original is moved
    // off its path only when this returns true.
    return new File(file.getAbsolutePath()).renameTo(backup);
  }

  public static boolean backupFileByCopy(final File file) {
    if (file.isDirectory()) {
      return false;
    }
    final File parent = file.getParentFile();
    final String fileName = file.getName();
    final String ext = ".bak";
    final String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss")
        .format(new Date()).toString();
    int count = 1;
    File backup = null;

    try {
      do {
        backup = new File(parent, fileName + "." + timestamp + "-" + count
            + ext);
        count++;
      } while (backup.exists());
      com.ibm.takmi.util.FileUtil.copy(file, backup);
    } catch (IOException e) {
      logger.log(Level.INFO, "IUSC0338I fail to call FileUtil.copy", e);
      return false;
    }
    return true;
  }  
}
