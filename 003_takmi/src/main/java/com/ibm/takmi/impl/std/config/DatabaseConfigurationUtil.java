/*
 * Defines the data-type and path-type strings used by configuration entries, builds DataEntry
 * arrays that cover consecutive document-id ranges, classifies paths by extension, and finds,
 * sorts or locates entries. The array builders give each file a block of width ids in array order
 * from an offset, so their output is contiguous in the way DataEntryList.addEntryToLast requires.
 * The path type decides how a path is resolved: relative against the database directory, absolute
 * on its own.
 */
package com.ibm.takmi.impl.std.config;

import com.ibm.takmi.MilneException;
import com.ibm.takmi.config.DataEntry;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DatabaseConfigurationUtil {
    public static final String DATA_TYPE_MIML = "miml";

    public static final String DATA_TYPE_ATML = "atml";

    public static final String DATA_TYPE_OTHER = "other";

    public static final String PATH_TYPE_ABSOLUTE = "absolute";

    public static final String PATH_TYPE_RELATIVE = "relative";

    private static final String EXT_MIML = ".miml";

    private static final String EXT_ATML = ".atml";

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    public DatabaseConfigurationUtil() {
        super();
    }

    public static DataEntry[] getDataEntriesRelative(String[] files, int offsetMinId, int width)
            throws MilneException {
        if (files == null) throw new MilneException("Null files.");
        if (offsetMinId < 0) throw new MilneException("Negative offsetMinId.");
        if (width <= 0) throw new MilneException("Non-positive width.");

        // Files get ids in array order: offset 10, width 5 and three files give [10-14], [15-19]
        // and [20-24]; an empty array gives an empty result.
        DataEntry[] result = new DataEntry[files.length];
        int minId = offsetMinId;
        for (int i = 0; i < result.length; i++) {
            String pathType = DatabaseConfigurationUtil.PATH_TYPE_RELATIVE;
            int maxId = minId + (width - 1);
            // The file name is stored as given, to be resolved later against the database
            // directory, and its type comes from its extension.
            String type = DatabaseConfigurationUtil.getDataType(files[i]);
            result[i] = new DataEntry(pathType, files[i], type, minId, maxId);
            minId += width;
        }
        return result;
    }

    public static DataEntry[] getDataEntriesRelative(String[] files, int width)
            throws MilneException {
        return getDataEntriesRelative(files, 0, width);
    }

    public static DataEntry[] getDataEntriesAbsolute(File[] files, int offsetMinId, int width)
            throws MilneException {
        if (files == null) throw new MilneException("Null files.");
        if (offsetMinId < 0) throw new MilneException("Negative offsetMinId.");
        if (width <= 0) throw new MilneException("Non-positive width.");
        DataEntry[] result = new DataEntry[files.length];

        int minId = offsetMinId;
        for (int i = 0; i < result.length; i++) {
            // Each File is stored by absolute path, so a relative File is resolved against the
            // working directory at this point.
            String path = files[i].getAbsolutePath();
            String pathType = DatabaseConfigurationUtil.PATH_TYPE_ABSOLUTE;
            String type = DatabaseConfigurationUtil.getDataType(path);
            result[i] = new DataEntry(pathType, path, type, minId, minId + (width - 1));
            minId += width;
        }

        return result;
    }

    public static DataEntry[] getDataEntriesAbsolute(File[] files, int width)
            throws MilneException {
        return getDataEntriesAbsolute(files, 0, width);
    }

    public static String getDataType(String path) {
        // Matching is case-sensitive and by suffix only: "a.miml" is miml, while "a.MIML" and null
        // are other.
        if (path == null) return DATA_TYPE_OTHER;
        else if (path.endsWith(EXT_MIML)) return DATA_TYPE_MIML;
        else if (path.endsWith(EXT_ATML)) return DATA_TYPE_ATML;
        else return DATA_TYPE_OTHER;
    }

    public static String getDataType(DataEntry entry) {
        if (entry == null) return DATA_TYPE_OTHER;
        return getDataType(entry.getPath());
    }

    public static String isUnderDir(File dir, String path) {
        if (dir == null || path == null) return null;

        // Compares each ancestor of path with dir using File.equals, which compares the paths as
        // given, not their canonical forms.
        File file = new File(path);
        File file2 = file.getParentFile();

        if (file2 == null) return null;

        while (file2 != null) {
            if (dir.equals(file2)) {
            }

            file2 = file2.getParentFile();
        }

        return null;
    }

    public static int getMinId(DataEntry[] entries) {
        // Null or empty input gives -1; otherwise every entry is scanned, so the array need not be
        // sorted.
        if (entries == null || entries.length == 0) return -1;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < entries.length; i++) {
            int minId = entries[i].getMinDocId();
            if (minId < min) min = minId;
        }
        return min;
    }

    public static int getMaxId(DataEntry[] entries) {
        if (entries == null || entries.length == 0) return -1;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < entries.length; i++) {
            int maxId = entries[i].getMaxDocId();
            if (maxId > max) max = maxId;
        }
        return max;
    }

    public static int indexOf(File databaseDir, DataEntry[] entries, File file) {
        if (entries == null || file == null) return -1;
        try {
            for (int i = 0; i < entries.length; i++) {
                // Relative paths resolve against databaseDir, and both sides are made canonical,
                // so "data/../x.miml" matches "x.miml". The first match wins, entries with any
                // other path type never match, and any exception, such as an IOException from
                // canonicalization, gives -1.
                if ("relative".equals(entries[i].getPathType())) {
                    File f = new File(databaseDir, entries[i].getPath()).getCanonicalFile();
                    if (file.getCanonicalFile().equals(f)) {
                        return i;
                    }
                } else if ("absolute".equals(entries[i].getPathType())) {
                    File f = new File(entries[i].getPath()).getCanonicalFile();
                    if (file.getCanonicalFile().equals(f)) {
                        return i;
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // Sort by last modified timestamp.
    public static void sortByTimestamp(File[] files) throws MilneException {
        if (files == null) throw new MilneException("Null files.");

        // Oldest first; File.lastModified gives 0 for a file that does not exist, so such files
        // sort to the front.
        Comparator comp = new FileTimestampComparator();
        Arrays.sort(files, comp);
    }

    public static void sortByMinId(DataEntry[] entries) {
        if (entries == null || entries.length <= 1) return;

        // Orders entries by ascending min id.
        Comparator comp = new DataEntryMinIdComparator();
        Arrays.sort(entries, comp);
    }

    public static boolean isExistOriginalFile(File dbDir, DataEntry entry) throws MilneException {
        if (dbDir == null) throw new MilneException("Null database directory.");

        // A null entry or an unrecognized path type counts as not existing, while a null directory
        // throws.
        if (entry == null) return false;
        String path = entry.getPath();
        String pathType = entry.getPathType();

        File originalFile = null;
        if (DatabaseConfigurationUtil.PATH_TYPE_RELATIVE.equals(pathType)) {
            originalFile = new File(dbDir, path);
        } else if (DatabaseConfigurationUtil.PATH_TYPE_ABSOLUTE.equals(pathType)) {
            originalFile = new File(path);
        } else {
            return false;
        }

        if (originalFile == null) return false;
        return originalFile.exists();
    }

    /**
     * Comparing explicitly returns -1, 0 or 1; the difference of two long timestamps would not fit
     * the int result.
     */
    static class FileTimestampComparator implements Comparator {

        public int compare(Object o1, Object o2) {
            File f1 = (File) o1;
            File f2 = (File) o2;

            long t1 = f1.lastModified();
            long t2 = f2.lastModified();

            if (t1 > t2)
                return 1;
            else if (t1 < t2)
                return -1;
            else
                return 0;
        }

    }

    /**
     * Orders entries by ascending min doc id.
     */
    static class DataEntryMinIdComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            DataEntry e1 = (DataEntry) o1;
            DataEntry e2 = (DataEntry) o2;

            return e1.getMinDocId() - e2.getMinDocId();
        }
    }
}
