/*
 * Static helpers for files in the configured attachments folder. They create an empty file there,
 * turn a file into a content Uri through the app's FileProvider authority, and delete an
 * attachment's file only when it lives in that folder. They also write a downscaled JPEG copy of
 * an image file to a caller's stream.
 */
package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalvenex.Config;
import com.zalvenex.model.Attachment;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class AttachmentHelper {

    /**
     * Makes sure the attachments folder exists and removes any file already at that name, so the
     * result always starts empty. Returns null when createNewFile reports that it did not create
     * the file.
     */
    public static File createFile(String sFileName) throws IOException {
        String dirName = Config.getAttachmentsDir();

        FileUtils.createFolder(dirName);

        File attachFile = new File(dirName, sFileName);

        if (attachFile.exists()) {
            attachFile.delete();
        }

        if (attachFile.createNewFile()) {
            return attachFile;
        } else {
            return null;
        }
    }

    public static Uri getFileUri(Context pContext, File pFile) {
        // getUriForFile resolves this authority against the app's declared FileProvider, and the
        // file must lie inside one of that provider's configured paths.
        return FileProvider.getUriForFile(
                pContext,
                "com.zalvenex.fileprovider",
                pFile);
    }

    /**
     *
     * @param pAttachment attachment whose file is deleted from internal storage
     */
    public static void deleteAttachmentFile(Attachment pAttachment) {
        // Only paths containing the attachments folder are deleted, so attachments stored
        // elsewhere are left alone. A failed delete is logged rather than thrown.
        if (pAttachment != null && pAttachment.getPath().contains(Config.getAttachmentsDir())) {
            try {
                FileUtils.delete(pAttachment.getPath());
            } catch (Exception e) {
                AppLog.e("An error occurred while trying to delete an attachment file from internal storage", e);
            }
        }
    }

    public static void compressImage(String pPathAttachment, OutputStream pOS){
        try{
            // Decodes a sampled bitmap bounded by 1080 by 1080 and writes it as JPEG at quality
            // 70. Exceptions are caught below, so callers cannot tell whether anything was
            // written.
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(pPathAttachment, 1080,
                    1080, false, true);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, pOS);
            // recycle frees the pixel memory once the JPEG is written; the bitmap must not be used
            // after this.
            bitmap.recycle();
            System.gc();
        } catch (Exception e) {
        }
    }
}
