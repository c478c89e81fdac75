/*
 * Emails the app log as a zip attachment, using SMTP settings read from Config, as an AsyncTask
 * whose lifecycle is forwarded to callbacks. doInBackground copies the live log into a dated file,
 * zips it only when all four mail settings are present, sends it with a device and app report as
 * the body, and always deletes both the log and the zip in finally. Its status string is what
 * onPostExecute hands to the callbacks.
 */
package com.zalvenex.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.controller.DataAccessController;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DateTools;
import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.Mail;
import es.dratafen.skeleton.util.MailUtils;

import java.io.File;

public class SendMailLogTask extends AsyncTask<String, Void, String> {


    private TaskCallbacks mCallbacks;

    public SendMailLogTask(TaskCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        if (this.mCallbacks != null) {
            mCallbacks.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(String message) {
        if (this.mCallbacks != null) {
            mCallbacks.onPostExecute(message);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String logPath = Config.getLogsDir();
        // One name per day: a second send on the same day reuses the same file, which is recreated
        // and then deleted.
        String logFileName = "/" + "log_" + DateTools.formatCurrent("dd_MM_yy") + ".txt";
        File logFile = new File(logPath, logFileName);
        // Fixed zip name in the same directory, overwritten on each send and removed in finally.
        File zipLogFile = new File(logPath + "/log.zip");

        // Stays as the result if anything in the try block throws.
        String result = "Error sending log file";
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            AppLog.copyFileLogTo(logFile);

            if (logFile.exists() && logFile.isFile()) {
                String username = Config.getProperty(Config.PROPERTY_LOG_EMAIL_FROM_USER);
                String password = Config.getProperty(Config.PROPERTY_LOG_EMAIL_FROM_PASS);
                String mailServerHost = Config.getProperty(Config.PROPERTY_LOG_EMAIL_HOST);
                String mailServerPort = Config.getProperty(Config.PROPERTY_LOG_EMAIL_PORT);

                // Username, password, host and port must all be non-empty; otherwise nothing is
                // zipped or sent.
                if (!GeneralUtils.isNullOrEmpty(username)
                        && !GeneralUtils.isNullOrEmpty(password)
                        && !GeneralUtils.isNullOrEmpty(mailServerHost)
                        && !GeneralUtils.isNullOrEmpty(mailServerPort)) {

                    FileUtils.zip(logFile, zipLogFile);

                    String onpageId = DataAccessController.getInstance().getUsername();
                    Mail mailConfig = new Mail(username, password,
                            mailServerHost, mailServerPort, null);

                    String subject = "Log Report for the account: " + onpageId;
                    // Recipients are split on commas with no trimming, so "a, b" yields "a" and "
                    // b".
                    String[] to = Config.getProperty(Config.PROPERTY_LOG_EMAIL_TO).split(",");
                    String messageText = buildMessageText(onpageId);
                    File[] files = new File[]{zipLogFile};

                    boolean sent = MailUtils.sendMail(mailConfig, to, subject, messageText, files);
                    result = sent ? "Log was sent successfully" : "Log was not sent";

                } else {
                    result = "Log email is not configured";
                }

            } else {
                result = "Log file is not available";
            }
        } catch (Throwable t) {
            AppLog.e("Error sending log file", t);
        } finally {
            // Cleanup runs on every path, so neither file stays on disk after the task.
            if (zipLogFile.exists()) {
                zipLogFile.delete();
            }

            if (logFile.exists()) {
                logFile.delete();
            }
        }

        return result;
    }

    /**
     * Builds the mail body: the account, the app version as name.code, then OS, device and build
     * details between separator lines.
     */
    private String buildMessageText(String userId) {

        Context context = OnPageApp.getAppContext();

        final StringBuilder bld = new StringBuilder();

        bld.append("Account: ").append(userId).append('\n');
        bld.append("App version: ").append(DeviceUtils.getVersionName(context)).append('.').
                append(DeviceUtils.getVersionCode(context)).append('\n');
        bld.append("-------------------------------------------------------").append('\n');
        bld.append("Android version: ");
        bld.append(DeviceUtils.getDeviceOsVersion()).append('\n');
        bld.append("Device model: ").append(DeviceUtils.getDeviceName()).append('\n');
        bld.append("Device manufacturer: ").append(DeviceUtils.getDeviceManufacturer()).append('\n');
        bld.append("Device product: ").append(Build.PRODUCT).append('\n');
        bld.append("Board: ").append(Build.BOARD).append('\n');
        bld.append("Brand: ").append(Build.BRAND).append('\n');
        bld.append("Baseband: ").append(DeviceUtils.getRadioBand()).append('\n');
        bld.append("Fingerprint: ").append(Build.FINGERPRINT).append('\n');
        bld.append("Kernel version: ").append(System.getProperty("os.version")).append('\n');
        bld.append("-------------------------------------------------------").append('\n');

        return bld.toString();
    }

    public interface TaskCallbacks {

        void onPreExecute();

        void onPostExecute(String message);

        void onCancelled();
    }

}
