/*
 * Writes CRLF-terminated lines to a new append-mode file in the app-specific external "Log"
 * directory. Before picking the file, the constructor deletes the oldest files there until their
 * total fits the "pref_maximum_log_size_mb" preference, 6 MB by default. It then tries path +
 * timestamp + postfix, adding _1 to _99 when a name is taken. After close, output calls write
 * nothing.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.Context;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MyLogger {
    private static final int FILE_MAX = 100; //ファイル生成数のMAX

    private static final String EXT = ".log";
    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);
    private FileOutputStream mOut;

    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK);

    private Context mContext = null;
    private Uri contentUri = null;
    File dirLogs = null;

    public MyLogger(Context context, String path, String postfix) throws FileNotFoundException {
        mContext = context;

        dirLogs = context.getExternalFilesDir("Log");

        checkLogFileSize(dirLogs);

        int i = 0;
        // The timestamp is read again on each try, so path "app_" and postfix ".log" give
        // app_<timestamp>.log, then app_<timestamp>_1.log and so on; the first name not yet
        // present is opened.
        for(i = 0; i < FILE_MAX; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(path);
            sb.append(mDateFormat.format(new Date()));
            if (i > 0) sb.append("_").append(i);

            String filename = sb.toString();

            sb = new StringBuilder();
            filename = sb.append(filename).append(postfix).toString();

            File file = new File(dirLogs, filename);

            if (!file.exists()) {
                mOut = new FileOutputStream(file, true);
                break;
            } else {
                continue;
            }
        }

        // i reaches FILE_MAX only when all 100 candidate names already existed, because a
        // successful open breaks out earlier.
        if(i >= FILE_MAX) {
            throw new FileNotFoundException("reached file max, should give a different filename.");
        }
    }


    public void output(String msg) throws IOException {
        output(msg.getBytes(StandardCharsets.UTF_8));
    }

    public void output(byte[] bytes) throws IOException {

            if (mOut != null) {
                // The message and CRLF are joined into one array so that each line goes out in a
                // single write.
                byte[] bytes_ = new byte[bytes.length + CRLF.length];
                System.arraycopy(bytes, 0, bytes_, 0, bytes.length);
                System.arraycopy(CRLF, 0, bytes_, bytes.length, CRLF.length);
                mOut.write(bytes_);
            }
    }


    public void close() throws IOException {
        if(mOut != null) {
            mOut.close();
            mOut = null;
        }
    }

    public void update(){}

    private void checkLogFileSize(File dir) {
        //ログファイル最大サイズ[MB]
        String maxSizeStr =
                PreferenceManager.getDefaultSharedPreferences(mContext).getString("pref_maximum_log_size_mb", "6");
        // The preference is in megabytes, so "6" becomes 6 × 1024 × 1024 = 6291456 bytes; a
        // non-numeric value throws NumberFormatException out of the constructor.
        Long maxSize = (Long.parseLong(maxSizeStr)) *1024 *1024;

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            long logsize = 0;
            if (files != null) {
                for (File f : files) {
                    if (f.isFile())
                        logsize += f.length();
                }
            }
            // This also covers a null listing, so the sort below never receives null.
            if (logsize == 0) {
                return;
            }

            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                }
            });

            int i = 0;
            // Deletes oldest first until the total fits. With a 6 MB limit and files of 3, 3 and 2
            // MB from oldest to newest (8 MB), only the oldest goes, leaving 5 MB. The new log
            // file does not exist yet, so it is not counted.
            while (maxSize < logsize && i < files.length) {
                File file = files[i++];
                long fileSize = file.length();
                logsize -= fileSize;
                file.delete();
            }
        }
    }
}
