/*
 * Downloads an attachment's content from the web service into the attachments folder unless a
 * local path is already recorded, and shows a progress dialog while it runs. The constructor picks
 * which attachment record to use and sets the dialog message. doInBackground trims the folder,
 * streams the response to disk and persists the outcome. onProgressUpdate turns byte counts into a
 * percentage, and onPostExecute closes the dialog and reports to the listener. A non-empty path on
 * the returned attachment means the file is on disk, while an empty path with createdOn of zero
 * marks a failed, rejected or cancelled download.
 */
package com.zalvenex.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvenex.Config;
import com.zalvenex.R;
import com.zalvenex.controller.AttachmentController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.CustomProgressGetAttachment;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.GetAttachmentRequest;
import com.zalvenex.ws.rest.response.GetAttachmentResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Download and save attachment in WS async task.
 */

public class GetAttachmentTask extends AsyncTask<Void, Integer, Attachment> {

    //region Interfaces

    /**
     * The interface that allows communicate the postExecute result.
     */
    public interface OnDownloadAttachment {
        /**
         * Method called when the download finish.
         *
         * @param attachment attachment.
         */
        void onDownloadFinish(Attachment attachment);
    }

    //endregion

    //region Members

    private Context _context;
    /**
     * Receives the attachment only when the task finishes without being cancelled.
     */
    private OnDownloadAttachment _listener;
    private CustomProgressGetAttachment _progressDialog;

    private Attachment _attachment;
    /**
     * Total byte count reported by the service, used as the denominator of the progress
     * percentage; values not above zero leave the dialog indeterminate.
     */
    private long _fileLength;

    //endregion

    /**
     * Constructor.
     *
     * @param context    context.
     * @param listener   listener.
     * @param attachment attachment.
     */
    public GetAttachmentTask(Context context, OnDownloadAttachment listener, Attachment attachment) {
        _context = context;
        _progressDialog = new CustomProgressGetAttachment(_context);
        _progressDialog.setIndeterminate(true);
        _listener = listener;
        // A stored record for this id wins over the passed object, so a path saved by an earlier
        // download is reused and no second request is made.
        _attachment = DataAccessController.getInstance().getAttachmetById(attachment.getId());
        if (_attachment == null) {
            _attachment = attachment;
        }
        // The message comes from the same empty-path test that doInBackground uses to decide
        // whether to download.
        if (GeneralUtils.isNullOrEmpty(_attachment.getPath())) {
            _progressDialog.setMessage(_context.getResources().getString(R.string.general_downloading));
        } else { // The file is already downloaded.
            _progressDialog.setMessage(_context.getResources().getString(R.string.general_loading));
        }
    }

    @Override
    protected void onPreExecute() {
        _progressDialog.show();
    }

    @Override
    protected Attachment doInBackground(Void... params) {
        String userName = DataAccessController.getInstance().getUsername();
        String deviceId = DataAccessController.getInstance().getDeviceId();
        if (GeneralUtils.isNullOrEmpty(_attachment.getPath())) { // We only make the WS if we haven't downloaded the attachment yet.
            String destPath = Config.getAttachmentsDir();
            File folder = new File(destPath);
            if (folder.exists() == true) {
                // Eviction only runs when the folder already exists; a newly created folder starts
                // empty.
                long size = sizeOfDirectory(folder);
                // The oldest attachments are removed one at a time, and the folder is measured
                // again after each removal.
                while (size > Config.ATTACHMENT_FOLDER_MAX_SIZE) { // Keep the attachments cache under 50 MB.
                    AttachmentController.getInstance().removeMostOlderAttachment();
                    size = sizeOfDirectory(folder);
                }
            } else {
                folder.mkdir();
            }
            GetAttachmentResponse response = WSManager.getAttachment(new GetAttachmentRequest(userName, deviceId, _attachment));
            InputStream is = response.getInputData();
            _fileLength = response.getFileLength();
            // A success flag and a non-null stream are both required; otherwise the attachment
            // comes back with a cleared path and nothing is saved.
            if (response.isSuccess() == true && is != null) {
                String fileName = _attachment.getName();
                String path = destPath + "/" + fileName;
                File createFile = new File(destPath, fileName);
                // Canonical paths resolve any ".." segments in the attachment name, so a name that
                // would land outside the attachments folder is rejected and reported as not
                // downloaded.
                if (!isInsideFolder(folder, createFile)) {
                    GeneralUtils.closeStream(is);
                    _attachment.setPath("");
                    _attachment.setCreatedOn(0L);
                    return _attachment;
                }
                // An older file with the same name is removed so the new content is written from
                // scratch.
                if (createFile.exists() == true) {
                    createFile.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(createFile);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Reads in 4 KB chunks and stops early once the task is cancelled; each chunk
                    // publishes (bytes so far, total bytes) before it is written.
                    while (((count = is.read(data)) != -1) && !isCancelled()) {
                        total += count;
                        publishProgress((int) total, (int) _fileLength);
                        fos.write(data, 0, count);
                    }
                    // Only a complete read records the path and a download timestamp; a cancelled
                    // read deletes the partial file.
                    if (!isCancelled()) {
                        _attachment.setPath(path);
                        _attachment.setCreatedOn(System.currentTimeMillis());
                    } else {
                        createFile.delete();
                        _attachment.setPath("");
                        _attachment.setCreatedOn(0L);
                    }
                    // Persisted in both the finished and the cancelled case, while the exception
                    // path below only clears the fields in memory.
                    DataAccessController.getInstance().saveAttachmet(_attachment);
                } catch (Exception e) {
                    AppLog.e("Error while downloading the file", e);
                    _attachment.setPath("");
                    _attachment.setCreatedOn(0L);
                } finally {
                    // Both streams are closed whether writing succeeded or failed.
                    GeneralUtils.closeStream(is);
                    GeneralUtils.closeStream(fos);
                }
            } else {
                _attachment.setPath("");
                _attachment.setCreatedOn(0L);
            }
        }
        return _attachment;
    }

    @Override
    protected void onPostExecute(Attachment attachment) {
        if (_progressDialog != null && _progressDialog.isShowing() == true) {
            _progressDialog.dismiss();
        }
        if (!isCancelled()) {
            _listener.onDownloadFinish(attachment);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int currentProgress = values[0];
        int totalProgress = values[1];
        // Example: 2048 of 8192 bytes gives 25 percent; a total of zero or less keeps the dialog
        // indeterminate and avoids dividing by zero.
        if (totalProgress > 0) {
            _progressDialog.setIndeterminate(false);
            float percent = (float) currentProgress * 100 / totalProgress;
            _progressDialog.setProgress((int) percent);
        }
    }

    private long sizeOfDirectory(File directory) {
        return FileUtils.sizeOfDirectory(directory);
    }

    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Appending the separator stops the folder itself, or a sibling whose name starts with
            // the same text, from counting as inside; an IOException while resolving counts as
            // outside.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
