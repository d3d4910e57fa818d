/*
 * Static logger that sends each message to Android's Log under one fixed tag and, when file
 * logging is on, also appends it with a timestamp and level label to a dated text file in the
 * app's external files directory. init must run first: it stores the Context and the flag, then
 * turns file logging off unless a marker file can be opened in that directory. Every public method
 * hands its message, or a stack trace string, to the private file writer, which filters by the
 * configured minimum level. All state sits in static fields shared by every caller.
 */
package pl.bralelix.push_client_android.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bralelix.push_client_android.PushConfig;

public class Debug {

    /**
     * Minimum severity written to the file; logcat output is not filtered by it. Stays DEBUG
     * unless the three-argument init replaces it.
     */
    private static Level loggingLevel = Level.DEBUG;
    private static final String TAG = PushConfig.TAG;
    /**
     * Null until init runs; it is only dereferenced when writeLogEnable is true, and only init can
     * set that flag.
     */
    private static Context context;
    private static boolean writeLogEnable;

    public static void init(boolean writeLogEnable, Context context) {
        Debug.writeLogEnable = writeLogEnable;
        Debug.context = context;
        checkIfFileExist();
    }

    public static void init(boolean writeLogEnable, Level loggingLevel, Context context) {
        // The level is set before delegating so the shared init still runs the marker-file check.
        Debug.loggingLevel = loggingLevel;
        init(writeLogEnable, context);
    }

    public static void e(String message) {
        Log.e(TAG, message);
        writeToLogFile(message, Level.ERROR);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
        writeToLogFile(Log.getStackTraceString(throwable), Level.ERROR);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
        // The file entry joins message and stack trace with " \n ", so the trace starts on its own
        // line.
        writeToLogFile(message + " \n " + Log.getStackTraceString(t), Level.ERROR);
    }

    public static void e(Throwable t, String message) {
        // Argument-order variant that produces the same output as e(String, Throwable).
        Debug.e(message, t);
    }

    public static void d(String message) {
        Log.d(TAG, message);
        writeToLogFile(message, Level.DEBUG);
    }

    public static void d(String message, Throwable t) {
        Log.d(TAG, message, t);
        writeToLogFile(message + " \n " + Log.getStackTraceString(t), Level.DEBUG);
    }

    public static void d(Throwable t, String message) {
        Debug.d(message, t);
    }

    public static void i(String message) {
        Log.i(TAG, message);
        writeToLogFile(message, Level.INFO);
    }

    public static void i(String message, Throwable t) {
        Log.d(TAG, message, t);
        writeToLogFile(message + " \n " + Log.getStackTraceString(t), Level.INFO);
    }

    public static void w(String message) {
        Log.w(TAG, message);
        writeToLogFile(message, Level.WARNING);
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
        writeToLogFile(Log.getStackTraceString(t), Level.WARNING);
    }

    public static void w(String message, Throwable t) {
        Log.w(TAG, message, t);
        writeToLogFile(message + " \n " + Log.getStackTraceString(t), Level.WARNING);
    }

    public static void w(Throwable t, String message) {
        Debug.w(message, t);
    }

    public static void wtf(String message) {
        Log.wtf(TAG, message);
        writeToLogFile(message, Level.WTF);
    }

    public static void wtf(Throwable t) {
        Log.wtf(TAG, t);
        writeToLogFile(Log.getStackTraceString(t), Level.WTF);
    }

    public static void wtf(String message, Throwable t) {
        Log.wtf(TAG, message, t);
        writeToLogFile(message + " \n " + Log.getStackTraceString(t), Level.WTF);
    }

    private static void writeToLogFile(String message, Level level) {
        if (!writeLogEnable) {
            return;
        }
        // Example: with loggingLevel WARNING (3), an INFO (2) call is skipped because 3 <= 2 is
        // false, while an ERROR (4) call is written.
        if (loggingLevel.getLevel() <= level.getLevel()) {
            try {
                Date timeNow = new Date(System.currentTimeMillis());
                // A new formatter is built on every call, using the default time zone and locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String localeTime = simpleDateFormat.format(timeNow);
                File filePublicPath = getPublicAlbumStorageDir("/Bralelix_logs");
                // One file per calendar day, named from the yyyy-MM-dd date, e.g.
                // Bralelix2024-03-05.txt. Lines from the same day are appended to the same file.
                File file = new File(filePublicPath, "Bralelix" + localeTime + ".txt");
                if (!file.exists()) {
                    file.createNewFile();
                }
                // The append flag keeps earlier lines; the writer is opened and closed per
                // message, so each line reaches the file before the method returns.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                // The level name carries its own spaces and colon, giving lines like
                // "<Date.toString()>  ERROR:  : message".
                bufferedWriter.write(timeNow + " " + level.getLevelName() + " : " + message);
                bufferedWriter.newLine();
                bufferedWriter.close();
            } catch (Exception e) {
                // Any failure is only logged under a separate tag, so a failed write never reaches
                // the caller.
                Log.e("ReadWriteFile", "Unable to write to the log file.", e);
            }
        }

    }

    private static File getPublicAlbumStorageDir(String albumName) {
        // Directory inside the app's external files directory.
        File file = new File(context.getExternalFilesDir(null), albumName);
        // A failed mkdirs is only logged and the File is still returned; the later createNewFile
        // then throws and is caught by the writer.
        if (!file.exists() && !file.mkdirs()) {
            Log.e(TAG, "Directory not created");
        }
        return file;
    }

    public enum Level {
        /**
         * Only the number is compared when filtering; a higher number means more severe.
         */
        WTF(5, " WTF: "),
        ERROR(4, " ERROR: "),
        WARNING(3, " WARNING: "),
        INFO(2, " INFO: "),
        DEBUG(1, " DEBUG: "),
        VERBOSE(0, " VERBOSE: ");

        private int level;
        private String name;

        Level(int level, String name) {
            this.level = level;
            this.name = name;
        }

        public int getLevel() {
            return this.level;
        }

        public String getLevelName() {
            return this.name;
        }
    }

    // File logging stays enabled only when the marker file can be opened.
    private static void checkIfFileExist(){
        // Disables file logging when the marker file BralelixEnableLogs.txt cannot be opened; a true
        // writeLogEnable passed to init is not enough on its own. The reader is closed at once,
        // so the open only serves as an existence check.
        try{
            File filePublicPath = context.getExternalFilesDir(null);
            File infoFile = new File(filePublicPath, "BralelixEnableLogs.txt");
            // A missing file makes the FileReader constructor throw FileNotFoundException, an
            // IOException, which lands in the catch below.
            new FileReader(infoFile).close();

        }catch (IOException e){
            Log.d(TAG, "File BralelixEnableLogs.txt not found");
            // This check can only turn file logging off, never on.
            writeLogEnable=false;
        }
    }
}
