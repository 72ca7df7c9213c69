package pritenia.core;

import android.content.Context;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;

import java.io.File;

/**
 * Every call goes to FL, so initFileLogger has to run before file logging takes effect.
 */
public class L
{
    /**
     * Passed to maxTotalSize, so it caps the whole logs folder: 50 * 1024 * 1024 = 52,428,800
     * bytes.
     */
    private final static long MAX_FILE_SIZE = 50 * 1024 * 1024; // 50MB

    /**
     * Initialize the File Logger library with the received path to create file logs in.
     * @param context The context to use to initalize the file logger.
     * @param signedOutPath The path to create the file logs at before the user logs into the app.
     */
    public static void initFileLogger(Context context, String signedOutPath)
    {
        // Log every level into the "logs" folder and limit the total size of the log files.
        FL.init(new FLConfig.Builder(context)
                .minLevel(0)
                .logToFile(true)
                .dir(new File(signedOutPath, "logs"))
                .retentionPolicy(2)
                .maxTotalSize(MAX_FILE_SIZE)
                .build());

        // Enable logger
        FL.setEnabled(true);
    }

    public static void v(String tag, String msg)
    {
        FL.v(tag, msg);
    }

    public static void i(String tag, String msg)
    {
        FL.i(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        FL.d(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        FL.e(tag, msg);
    }

    /**
     * Goes to FL.e with the exception, so s logs at error level.
     */
    public static void s(String tag, String msg, Exception e)
    {
        FL.e(tag, msg, e);
    }
}
