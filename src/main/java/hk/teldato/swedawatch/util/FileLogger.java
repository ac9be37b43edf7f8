/*
 * Keeps one shared logger that stamps each message with the local time to the second and appends
 * it as a line to a fixed file at the external storage root. The file is reopened on every call.
 */
package hk.teldato.swedawatch.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file on external storage. Needs no Context, so it can be
 * used before one is set.
 */
public class FileLogger {

	private static final String TAG = "FileLogger";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static FileLogger instance = new FileLogger();

	public static FileLogger getInstance() {
		return instance;
	}

	/**
	 * synchronized keeps lines from concurrent callers whole. Each call opens the file in append
	 * mode, and try-with-resources closes the writer even when the write fails.
	 */
	public synchronized void appendLog(String text) {
		File file = new File(Environment.getExternalStorageDirectory(), "swedawatch_log.txt");
		// A new SimpleDateFormat on every call, since that class is not thread-safe. Locale.US
		// keeps the digits ASCII whatever the phone's locale.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(time + " " + text + "\n");
		} catch (IOException e) {
			// Failures such as unmounted storage are only logged to logcat; the message is lost
			// and the caller never sees an exception.
			Log.d(TAG, "FileLogger appendLog - error: " + e.getMessage());
		}
	}
}
