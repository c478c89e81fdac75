// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. Messages go to android.util.Log when their priority (Log.VERBOSE to
 * Log.ASSERT) reaches the log level and, while the file log runs, are appended to the log file
 * when they reach its level.
 */
public class AppLog {

	private static final String[] LEVEL_NAMES = {"", "", "V", "D", "I", "W", "E", "A"};

	private static String _appName = "AppLog";
	private static int _logLevel = Log.VERBOSE;
	private static File _logFile;
	private static int _fileLevel;
	private static PrintWriter _fileWriter;

	public static void setAppName(String appName) {
		_appName = appName;
	}

	public static void setLogLevel(int logLevel) {
		_logLevel = logLevel;
	}

	public static void d(String msg) {
		log(Log.DEBUG, _appName, msg, null);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void d(String tag, Throwable t) {
		log(Log.DEBUG, tag, String.valueOf(t), t);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void e(String msg) {
		log(Log.ERROR, _appName, msg, null);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String msg, Throwable t) {
		log(Log.ERROR, _appName, msg, t);
	}

	public static void e(String tag, String msg, Throwable t) {
		log(Log.ERROR, tag, msg, t);
	}

	/**
	 * Appends every later message of at least the given level to logFile.
	 */
	public static synchronized void startFileLog(File logFile, int level) {
		stopFileLog();
		try {
			_fileWriter = new PrintWriter(new FileWriter(logFile, true));
			_logFile = logFile;
			_fileLevel = level;
		} catch (IOException e) {
			Log.e(_appName, "Cannot open the log file " + logFile, e);
		}
	}

	public static synchronized void stopFileLog() {
		if (_fileWriter != null) {
			_fileWriter.close();
			_fileWriter = null;
			_logFile = null;
		}
	}

	/**
	 * Copies the running file log over dest; dest is left as it is when no file log runs.
	 */
	public static synchronized void copyFileLogTo(File dest) throws IOException {
		if (_fileWriter == null) {
			return;
		}
		_fileWriter.flush();
		FileUtils.copy(new FileInputStream(_logFile), dest);
	}

	private static void log(int priority, String tag, String msg, Throwable t) {
		msg = String.valueOf(msg);
		if (priority >= _logLevel) {
			Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
		}
		synchronized (AppLog.class) {
			if (_fileWriter != null && priority >= _fileLevel) {
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
				_fileWriter.println(time + ' ' + LEVEL_NAMES[priority] + '/' + tag + ": " + msg);
				if (t != null) {
					t.printStackTrace(_fileWriter);
				}
				_fileWriter.flush();
			}
		}
	}
}
