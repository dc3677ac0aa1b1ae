/*
 * Static helpers that copy a file, check that a file or directory exists with the needed
 * permissions, and delete files or whole trees. Each validate method tests its conditions in a
 * fixed order and throws InternalMilneException for the first one that fails, naming the absolute
 * path. copy logs failures with message codes and passes them on to the caller; deleteFile reports
 * failure by exception, while removeDirRecursive returns false instead.
 */
package com.ibm.takmi.util;

import com.ibm.takmi.InternalMilneException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ファイル操作に関連するユーティリティクラス。
*/
/*
 * ファイル操作はファイルの書き込み元ディレクトリの読み込み、書き込み権をチェック、 書き込み先ディレクトリの読み込み、書き込み権をチェックするので、
 * 2種類のディレクトリの 読み込み権、書き込み権をチェックするメソッドを持つ
 */
public class FileUtil {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(FileUtil.class.getName());

    /**
     * 入力ファイルから出力ファイルへのコピーを行う。 コピーに失敗した場合は、ログに記録される。
     * 
     * @param fromFile 源のファイル
     * @param toFile 書き込み先のファイル
     * @throws FileNotFoundException ファイルが無いときにスローされる
     * @throws IOException コピーまたは出力ストリームのcloseに失敗した場合にスローされる
     */
    public static void copy(File fromFile, File toFile) throws FileNotFoundException, IOException {
        // Kept null until opened so the finally block closes only streams that exist.
        BufferedInputStream bufInStream = null;
        BufferedOutputStream bufOutStream = null;
        // ////////////
        // ファイルのコピーを行う。
        // ////////////
        try {
            // The input is opened first, so a missing source fails before the FileOutputStream
            // creates or empties toFile.
            bufInStream = new BufferedInputStream(new FileInputStream(fromFile));
            bufOutStream = new BufferedOutputStream(new FileOutputStream(toFile));
            byte[] buf = new byte[8192];
            int readLen = 0;
            // Only readLen bytes of each 8192-byte chunk are written, since the last read is
            // usually short.
            while ((readLen = bufInStream.read(buf)) != -1) {
                bufOutStream.write(buf, 0, readLen);
            }
        } catch (Throwable th) {
            // Both paths are logged, with null for a missing argument, and the same throwable is
            // rethrown unchanged.
            logger.log(
                    Level.SEVERE,
                    "IUSS0671E Failed to copy a file from " + (fromFile == null ? "null" : fromFile.getAbsolutePath()) + " to "
                            + (toFile == null ? "null" : toFile.getAbsolutePath()), th);
            throw th;
        } finally {
            // bufOutStream is only assigned after bufInStream, so nesting its close in this block
            // still reaches every output stream that was opened.
            if (bufInStream != null) {
                try {
                    // 入力ストリームを閉じてから、出力ストリームを閉じる
                    bufInStream.close();
                } catch (Throwable th) {
                    // A failed input close is only logged, so the output stream is still closed
                    // below.
                    logger.log(Level.SEVERE, "IUSS0672E Failed to close the stream for source file", th);
                } finally {
                    if (bufOutStream != null) {
                        // Closing the output flushes the last buffered bytes; a failure here also
                        // reaches the caller.
                        bufOutStream.close();
                    }
                }
            }
        }
    }

    /**
     * 対象のディレクトリの存在、読み込み権、変更権をチェックする。
     * 
     * @param dir ディレクトリ
     * @throws InternalMilneException ディレクトリが不正の場合にスローされる
     */
    public static void validateDirectoryForRW(File dir) throws InternalMilneException {
        // Checks run existence, directory type, read, then write, so a missing path reports not
        // found rather than a permission error.
        if (!dir.exists()) {
            throw new InternalMilneException("Directory not found: " + dir.getAbsolutePath());
        } else if (!dir.isDirectory()) {
            throw new InternalMilneException("Path " + dir.getAbsolutePath() + " is not a directory path.");
        } else if (!dir.canRead()) {
            throw new InternalMilneException("Cannot read the directory: " + dir.getAbsolutePath());
        } else if (!dir.canWrite()) {
            throw new InternalMilneException("Cannot edit the directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * 引数のディレクトリのread権限をチェックする
     * 
     * @param dir ディレクトリ
     * @throws InternalMilneException ディレクトリが不正の場合にスローされる
     */
    public static void validateDirectoryForR(File dir) throws InternalMilneException {
        // Same order as validateDirectoryForRW without the write check.
        if (!dir.exists()) {
            throw new InternalMilneException("Directory not found: " + dir.getAbsolutePath());
        } else if (!dir.isDirectory()) {
            throw new InternalMilneException("Path " + dir.getAbsolutePath() + " is not a directory path.");
        } else if (!dir.canRead()) {
            throw new InternalMilneException("Cannot read the directory: " + dir.getAbsolutePath());
        }
    }

    /**
     * 対象ファイルの読み込み権、変更権があるかどうかをチェックする。（変更権があれば書き込めるものとみなす）
     * 
     * @param file ファイル
     * @throws InternalMilneException 読み込み権や変更権がない場合にスローされる
     */
    public static void validateFileForRW(File file) throws InternalMilneException {
        // No directory check is made here, so a readable and writable directory also passes.
        if (!file.exists()) {
            throw new InternalMilneException("File not found: " + file.getAbsolutePath());
        } else if (!file.canRead()) {
            throw new InternalMilneException("Cannot read the file: " + file.getAbsolutePath());
        } else if (!file.canWrite()) {
            throw new InternalMilneException("Cannot edit the file: " + file.getAbsolutePath());
        }
    }

    /**
     * 引数のファイルのread権限をチェックする
     * 
     * @param file ファイル
     * @throws InternalMilneException ファイルが不正な場合にスローされる
     */
    public static void validateFileForR(File file) throws InternalMilneException {
        if (!file.exists()) {
            throw new InternalMilneException("File not found: " + file.getAbsolutePath());
        } else if (!file.canRead()) {
            throw new InternalMilneException("Cannot read the file: " + file.getAbsolutePath());
        }
    }

    /**
     * 引数FileオブジェクトがWrite可能かどうかチェック <br>
     * 親ディレクトリがない場合は生成の余地もないので中断
     * 
     * @param file ファイル
     * @throws InternalMilneException ファイルが不正な場合にスローされる。
     */
    public static void validateFileForW(File file) throws InternalMilneException {
        // An existing path fails if it is not writable or is a directory, both with the same
        // message.
        if (file.exists()) {
            // 書き込み権があるか
            if (!file.canWrite()) {
                throw new InternalMilneException("Cannot write the file: " + file.getAbsolutePath());
            }
            // ディレクトリではないか
            if (file.isDirectory()) {
                throw new InternalMilneException("Cannot write the file: " + file.getAbsolutePath());
            }
        } else {
            // 親ディレクトリが存在することを確認する
            if (!(file.getAbsoluteFile().getParentFile().exists())) {
                throw new InternalMilneException("Parent directory not found:" + file.getAbsoluteFile().getParentFile().getAbsolutePath());
            }
        }
    }

    /**
     * 引数のファイルを削除する。 ファイルが存在しない場合、書き込み禁止の場合、削除に失敗した場合は例外をスローする。
     * 
     * @param file 対象ファイル
     * @throws InternalMilneException ファイルを削除できない時にスローされる。
     */
    public static void deleteFile(File file) throws InternalMilneException {
        // File.delete reports failure by returning false, which is turned into an exception here;
        // a non-empty directory fails this way.
        if (!file.exists()) {
            throw new InternalMilneException("File(to delete) not found: " + file.getAbsolutePath());
        } else if (!file.canWrite()) {
            // 書き込み権限チェック
            throw new InternalMilneException("File(to delete) is write-protected: " + file.getAbsolutePath());
        } else {
            if (!file.delete()) {
                throw new InternalMilneException("Cannot delete the file(to delete): " + file.getAbsolutePath());
            }
        }
    }

    /**
     * 指定されたファイル以下のファイルを削除する。 ファイルが存在しない場合や削除に失敗した場合はfalse<br>
     * java.io.File#delete()での、空ディレクトリのみ消せる現象(リカーシブに消せない)に対する対処
     * 
     * @param dir ファイル以下のファイルを削除したいディレクトリ
     * @return すべて削除できた場合はtrue
     */
    public static boolean removeDirRecursive(File dir) {
        // Depth first: entries are removed before their directory, because File.delete only
        // removes empty directories; listFiles returns null for a plain file, which then skips the
        // loop and is deleted directly.
        boolean results = true;
        if (dir.exists()) {

            // dirがディレクトリの場合は再帰的にファイルを削除する。
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    boolean result = removeDirRecursive(files[i]);
                    // 再帰呼び出しの返り値がfalseの場合は、ここで中断してfalseを返す。
                    if (!result) {
                        // The first failure stops the walk, leaving the remaining entries and
                        // every enclosing directory in place.
                        return result;
                    }
                }
            }
            // ファイルが存在する場合は削除する。
            results = dir.delete();
        } else {
            // A path that does not exist counts as failure, so removing an already removed tree
            // returns false.
            results = false;
        }
        return results;
    }
}
