/*
 * Static file helpers that share no state. They delete files by suffix or a whole tree, create a
 * folder under the app's files directory, and copy from a File, a content Uri or a raw resource.
 * They also split a name at its last period and write an AES-256 encrypted zip with zip4j. Each
 * reports failure its own way: the copyFile methods rethrow, copyFromRaw returns false, deleteFile
 * logs exceptions and createZip returns null.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * ファイル操作クラス
 *
 */
public class FileUtil {

    /**
     * 該当ファイルを削除(再帰的に削除)
     *
     * @param dir    削除対象ファイル名
     * @param suffix ファイル拡張子
     */
    public static void deleteDir(File dir, String suffix) {
        // A path that is itself a file is deleted whatever its name. Inside a directory, files are
        // deleted only when their path ends with suffix, and subdirectories are searched but never
        // removed. With suffix ".log", a.log and sub/c.log are deleted while b.txt and sub stay;
        // an empty suffix matches every file.
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } else if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null when the directory cannot be read, and then nothing is
                // deleted.
                if (files == null) {
                    return;
                }
                for (int i = 0; i < files.length; i++) {
                    File target = files[i];
                    if (files[i].exists()) {
                        if (files[i].isFile()) {
                            String targetName = target.getPath();
                            if (targetName.endsWith(suffix)) {
                                deleteDir(files[i], suffix);
                            }
                        } else if (files[i].isDirectory()) {
                            deleteDir(files[i], suffix);
                        }
                    }
                }
            }
        } else {
            System.out.println("ディレクトリが存在しない");
        }
    }

    /**
     * ディレクトリ、ファイルを全て削除
     *
     * @param rootFile 削除対象のディレクトリ/ファイル
     */
    public static void deleteAllFiles(File rootFile) {
        if (!rootFile.exists())
            return;                            //存在しない場合は処理終了
        if (rootFile.isFile())
            rootFile.delete();        //ファイルの場合は削除
        // A file deleted just above no longer reports isDirectory, so the method stops here.
        if (!rootFile.isDirectory())
            return;                    //ディレクトリでない場合は処理終了

        File[] files = rootFile.listFiles();
        if (files == null || files.length == 0) {
            rootFile.delete();
            return;
        }

        // Children go first because File.delete fails on a non-empty directory; the delete below
        // repeats the one the recursive call already tried on each subdirectory.
        for (File file : files) {
            //自身をコール(再帰)
            deleteAllFiles(file);

            if (file.exists()) {
                if (file.isDirectory())
                    file.delete();    //中身が空になったディレクトリを削除
            }
        }
        rootFile.delete();
        return;
    }

    /**
     * 該当ディレクトリ作成
     *
     * @param context コンテキスト
     * @param dirName ディレクトリ名
     */
    public static void mkDir(Context context, String dirName) {
        // mkdir creates one level only, so a nested dirName whose parent is missing is not
        // created, and no error is reported.
        final File dir = new File(context.getFilesDir().getPath(), dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * コピー処理
     *
     * @param srcFile
     * @param destFile
     */
    public static void copyFile(final File srcFile, final File destFile) throws Exception {
        // Copies in 1 KB chunks and creates or overwrites the destination. try-with-resources
        // closes both streams even when a read or write throws, and the exception is then passed
        // on.
        try (final FileInputStream fis = new FileInputStream(srcFile);
             final FileOutputStream fos = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reading through the ContentResolver accepts content and file Uris. destPath is overwritten,
     * and the finally block closes whichever streams were opened before any exception is rethrown.
     */
    public static void copyFile(Context context, Uri srcUri, String destPath) throws Exception {
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            is = resolver.openInputStream(srcUri);
            fos = new FileOutputStream(new File(destPath));

            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = is.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * raw フォルダ内のファイルをコピー
     *
     * @param context context
     * @param srcId   srcId
     * @param destDir destDir
     * @param dest    dest
     */
    public static boolean copyFromRaw(Context context, int srcId, String destDir, String dest) {
        // The existence check looks at destDir/dest, but openFileOutput writes dest inside the
        // app's private files directory, so the two paths match only when destDir is that
        // directory. An existing file returns true without copying.
        final File destFile = new File(destDir + "/" + dest);
        if (!destFile.exists()) {
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            Resources resources = context.getResources();

            try (InputStream is = resources.openRawResource(srcId);
                 FileOutputStream fos = context.openFileOutput(dest, Context.MODE_PRIVATE)) {

                while (true) {
                    final int count = is.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    fos.write(buffer, 0, count);
                }

                fos.flush();
            } catch (FileNotFoundException e) {
                e.getMessage();
                return false;
            } catch (IOException e) {
                e.getMessage();
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 該当ファイルを削除
     *
     * @param path 削除対象ファイル名
     */
    public static void deleteFile(final String path) {
        // A missing file is ignored and a false result from delete is not reported; only
        // exceptions are logged.
        try {
            final File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ex) {
            Log.e("FileUtil", "deleteFile: Error", ex);
        }
    }

    /**
     * 先頭からサフィックス分だけをカットした文字列を返します。
     *
     * @param fileName カット対象ファイル名
     * @return サフィックス分カット後の文字列
     */
    public static String getPrefix(String fileName) {
        if (fileName == null)
            return null;
        // Cuts at the last period: "archive.tar.gz" gives "archive.tar", ".profile" gives an empty
        // string, and a name without a period comes back unchanged.
        final int lastPeriodPos = fileName.lastIndexOf(".");
        if (lastPeriodPos != -1)
            fileName = fileName.substring(0, lastPeriodPos);
        return fileName;
    }

    /**
     * 先頭からプレフィックス分だけをカットした文字列を返します。
     *
     * @param fileName カット対象ファイル名
     * @return プレフィックス分カット後の文字列
     */
    public static String getSuffix(String fileName) {
        if (fileName == null)
            return null;
        // Keeps what follows the last period: "archive.tar.gz" gives "gz", while a name without a
        // period comes back whole, so "README" stays "README".
        final int lastPeriodPos = fileName.lastIndexOf(".");
        if (lastPeriodPos != -1)
            fileName = fileName.substring(lastPeriodPos + 1);
        return fileName;
    }

    /**
     * Zips path into the file named zipName, encrypted with password: a directory goes in through
     * addFolder and a single file through createZipFile. Returns the zip's File, or null when
     * zip4j throws a ZipException.
     */
    public static File createZip(final  String path, final  String zipName, final String password) {
        final ZipParameters parameters = new ZipParameters();
        try {
            final ZipFile zipFile = new ZipFile(zipName);
            parameters.setEncryptFiles(true);
            // AES-256 の ZIP 暗号化 (the import reads it, and older zips with standard encryption)
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            // 圧縮レベル 5
            parameters.setCompressionLevel(5);
            parameters.setPassword(password);
            final File filetocreate = new File(path);
            if (filetocreate.isDirectory()) {
                zipFile.addFolder(filetocreate, parameters);
            } else {
                zipFile.createZipFile(filetocreate, parameters);
            }
            return zipFile.getFile();
        } catch (ZipException e) {
        }
        return null;
    }
}
