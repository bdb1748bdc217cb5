/*
 * Writes timestamped text entries to files under /sdcard and turns stack traces into strings.
 * logError adds the caller's class name and appends to gl_exception.log through writeLogFile. Each
 * entry is written as a date-time line, the message and a blank line.
 */
package app.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class FileLogger {

    /**
     * Prints the trace into an in-memory StringWriter so that it can be passed to writeLogFile as
     * plain text.
     */
    public static String stackTraceToString(Throwable th) {
        StringWriter errors = new StringWriter();
        try {
            PrintWriter pw = new PrintWriter(errors, true);
            th.printStackTrace(pw);
            pw.flush();
            errors.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = errors.toString();
        return result;
    }

    public static void logError(Object caller, String message) {
        // The caller must not be null, because its runtime class name is read to prefix the
        // message.
        writeLogFile("gl_exception.log", caller.getClass().getName() + ":"
                + message + "\n", true);

    }

    public static void writeLogFile(String filename, String message,
            boolean append) {
        BufferedWriter writer = null;
        try {
            String crashLogfilePath = "/sdcard/" + filename;
            String dateTimeStamp = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
                    .format(new Date());

            // In append mode the log is dropped once it grows beyond about 5 MB
            if (append) {
                File outFile = new File(crashLogfilePath);
                if (outFile.exists() && outFile.isFile()) {
                    // The limit is 5,000,000 bytes. A 5,000,001-byte file is deleted, and the
                    // FileWriter below then creates a new file holding only this entry.
                    if (outFile.length() > 5000000) {
                        outFile.delete();
                        Log.i("asdf", "Logfile was deleted.");
                    }
                }
            }
            if (!append) {
                // With append false, the FileWriter truncates any existing file, so the log is
                // replaced by this single entry.
                new File(crashLogfilePath).createNewFile();
            }
            writer = new BufferedWriter(new FileWriter(new File(
                    crashLogfilePath), append));
            writer.write(dateTimeStamp + "\n");
            writer.write(message);
            writer.write("\n");
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The writer is closed even when a write fails. I/O errors are only printed and never
            // thrown, so callers get no sign that a write failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
