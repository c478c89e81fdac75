/*
 * Copies the app's current log file into the external logs directory under a timestamped name, as
 * an AsyncTask whose start and finish are forwarded to callbacks. doInBackground returns either a
 * success message or the full text of the exception.
 */
package com.zalvenex.task;

import android.os.AsyncTask;

import com.zalvenex.Config;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DateTools;

import java.io.File;

public class SaveLogsToDocumentsTask extends AsyncTask<String, Void, String> {

    private static final String MESSAGE_SUCCESS = "Completed successfully";
    private static final String MESSAGE_ERROR = "Something went wrong!";

    private final TaskCallbacks mCallbacks;


    public SaveLogsToDocumentsTask(final TaskCallbacks callbacks) {
        mCallbacks = callbacks;
    }


    @Override
    protected void onPreExecute() {
        if (mCallbacks != null) {
            mCallbacks.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(final String message) {
        if (mCallbacks != null) {
            mCallbacks.onPostExecute(message);
        }
    }

    /**
     * The returned string reaches onPostExecute; on failure it holds the exception text followed
     * by one stack frame per line.
     */
    @Override
    protected String doInBackground(final String... params) {
        try {

            String outputDir = Config.getLogsExternalDir();
            File dir = new File(outputDir);
            // Missing parent directories are created before copying, because the copy target sits
            // inside them.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String outputFileName = generateLogFileName();
            AppLog.copyFileLogTo(new File(outputDir, outputFileName));
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder(e.toString());
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                sb.append('\n');
                sb.append(stackTraceElement.toString());
            }
            return sb.toString();
        }
        return MESSAGE_SUCCESS;
    }

    /**
     * The name has minute resolution, so two copies made in the same minute get the same file
     * name.
     */
    private String generateLogFileName() {
        return "log_" + DateTools.formatCurrent("dd_MM_yy_HH_mm") + ".txt";
    }

    public interface TaskCallbacks {

        void onPreExecute();

        void onPostExecute(String message);

        void onCancelled();
    }
}
