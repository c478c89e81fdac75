/*
 * Lets the user attach a camera photo, a gallery image, a recorded audio clip, or a doc, docx or
 * pdf file. Each source is gated by the matching permission check from PermissionsActivity.
 * onClick launches the chosen source for a result, and onActivityResult routes by request code to
 * a handler. Each handler builds an Attachment and passes it to sendNotification, which broadcasts
 * it under INTENTFILTER_NEW_ATTACHMENT and closes the screen. Camera capture writes into
 * _tempPhotoFile, which must survive until the result arrives; it is then compressed into a second
 * file and deleted. A denied permission leads to a dialog that either asks again or opens the app
 * settings.
 */
package com.zalvenex.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.AttachmentHelper;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DateTools;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AttachmentActivity extends PermissionsActivity implements View.OnClickListener {

    /**
     * Extensions accepted by isValidDoc, compared case-insensitively against the text after the
     * last dot.
     */
    private static final String[] ALLOWED_DOC_EXTENSIONS = {"doc", "docx", "pdf"};

    //View
    private View _takePhoto, _selectGallery, _cancelPhoto, _fileBrowser;
    private LinearLayout _popupPhoto;
    private View _recordAudio;
    
    private static final String TAG = "AttachmentActivity";

    /**
     * Each code is used both for the permission check and for startActivityForResult, so
     * onPermissionsSuccess and onActivityResult resume or finish the same action.
     */
    private static final int REQUEST_SELECT_PICTURE = 0x01;
    private static final int REQUEST_TAKE_PHOTO = 0x02;
    private static final int REQUEST_RECORD_AUDIO = 0x03;
    private static final int REQUEST_PICK_FILE = 0x04;

    /**
     * Broadcast action and extra key for a finished Attachment. KEY_NEW_ATTACHMENT is also the
     * extra from which the audio recorder's result is read.
     */
    public static final String INTENTFILTER_NEW_ATTACHMENT = "filter_new_attachment";
    public static final String KEY_NEW_ATTACHMENT = "key_new_attachment";

    /**
     * Camera output target, set by takePhoto and read in handleTakePhotoResult. It is kept as a
     * field because the file has to outlive the round trip to the camera app.
     */
    private File _tempPhotoFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog_add_attach);

        _popupPhoto = findViewById(R.id.cont_alert_foto);
        _popupPhoto.setVisibility(View.VISIBLE);
        _cancelPhoto = findViewById(R.id.popup_photo_cancel);
        _selectGallery = findViewById(R.id.popup_select_gallery);
        _takePhoto = findViewById(R.id.popup_take_photo);
        _recordAudio = findViewById(R.id.popup_record_audio);
        _fileBrowser = findViewById(R.id.popup_file_browser);

        _cancelPhoto.setOnClickListener(this);
        _selectGallery.setOnClickListener(this);
        _takePhoto.setOnClickListener(this);
        _recordAudio.setOnClickListener(this);
        _fileBrowser.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When a permission check returns false, the action is not started here. It is started
        // later from onPermissionsSuccess with the same request code.
        if (v == _cancelPhoto)
            finish();
        else if (v == _takePhoto) {
            if (checkCameraPermissions(REQUEST_TAKE_PHOTO))
                takePhoto();
        } else if (v == _selectGallery) {
            if (checkStoragePermissions(REQUEST_SELECT_PICTURE))
                selectFromGallery();
        } else if (v == _recordAudio) {
            if (checkAudioPermissions(REQUEST_RECORD_AUDIO))
                recordAudio();
        } else if (v == _fileBrowser) {
            if (checkStoragePermissions(REQUEST_PICK_FILE))
                pickFile();
        }

    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showToast(int messageResId) {
        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
    }

    private void recordAudio() {
        Intent intent = new Intent(this, AudioRecordActivity.class);
        startActivityForResult(intent, REQUEST_RECORD_AUDIO);
    }

    private void selectFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_SELECT_PICTURE);
    }

    private void pickFile() {
        // Generic document picker for any MIME type, limited to items that can be opened as
        // streams.
        Intent genericFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        genericFileIntent.setType("*/*");
        genericFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Intent samsumgMyFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsumgMyFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        samsumgMyFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // If a vendor file manager answers its own pick action, it becomes the chooser's main
        // target and the generic picker is added as an extra initial intent. Otherwise only the
        // generic picker is offered.
        if (getPackageManager().resolveActivity(samsumgMyFilesIntent, 0) != null) {
            // it is device with Samsung File Manager
            chooserIntent = Intent.createChooser(samsumgMyFilesIntent, getString(R.string.attachment_open_file));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{genericFileIntent});
        } else {
            chooserIntent = Intent.createChooser(genericFileIntent, getString(R.string.attachment_open_file));
        }
        try {
            // If nothing can handle the chooser, the user gets a toast instead of a crash.
            startActivityForResult(chooserIntent, REQUEST_PICK_FILE);
        } catch (ActivityNotFoundException ex) {
            showToast(R.string.attachment_file_browser_not_available);
        }
    }

    private void takePhoto() {
        /* Cria a intent */
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Reset before creating the file, so a failed creation leaves no stale path from an
            // earlier attempt.
            _tempPhotoFile = null;
            try {
                _tempPhotoFile = createImageFile();
            } catch (IOException ex) {
                AppLog.e("Error creating photo file for the camera", ex);
                _tempPhotoFile = null;
                showToast(R.string.photo_error_creating_file);
            }
            // Continue only if the File was successfully created
            if (_tempPhotoFile != null) {
                AppLog.d("Photo file created at: " + _tempPhotoFile.getAbsolutePath());
                // The camera app must be able to write to this URI. From Lollipop the grant flag
                // on the intent is enough. Jelly Bean also needs the URI placed in ClipData for
                // the flag to apply. Earlier versions grant write access explicitly to every
                // package that resolves the capture intent.
                Uri photoURI = AttachmentHelper.getFileUri(this, _tempPhotoFile);
                // grant the camera app write access to the photo URI
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    takePictureIntent.setClipData(ClipData.newUri(getContentResolver(), "", photoURI));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                // With EXTRA_OUTPUT the camera saves the full image at that URI, so
                // handleTakePhotoResult reads _tempPhotoFile rather than the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Start camera
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Names follow the pattern img_yyyyMMdd_HHmmss.jpg with the current time, so they differ only
     * when created in different seconds.
     */
    private File createImageFile() throws IOException {
        // Create a timestamped image file name
        String imageFileName = "img_" + DateTools.format(
                System.currentTimeMillis(),
                "yyyyMMdd_HHmmss") + ".jpg";

        return AttachmentHelper.createFile(imageFileName);
    }


    /**
     * Deletion failures are ignored, and the field is cleared in every case so the next capture
     * starts without a leftover path.
     */
    private void removeTempImageFile() {
        try {
            FileUtils.delete(_tempPhotoFile);
        } catch (IOException e) {
        } finally {
            _tempPhotoFile = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes not listed here are ignored.
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
                handleSelectPictureResult(resultCode, data);
                break;
            case REQUEST_TAKE_PHOTO:
                handleTakePhotoResult(resultCode);
                break;
            case REQUEST_RECORD_AUDIO:
                handleRecordAudioResult(resultCode, data);
                break;
            case REQUEST_PICK_FILE:
                handlePickFileResult(resultCode, data);
                break;
        }
    }


    private void handlePickFileResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri u = data.getData();
            String fileName = "";
            // For file: URIs the name and size come from the file itself. For content: URIs they
            // come from the provider's OpenableColumns row. Any other scheme leaves an empty name
            // and a size of 0, so the pick is dropped without a message.
            long fileSize = 0;
            if ("file".equals(u.getScheme())) {
                File file = new File(u.getPath());

                fileName = file.getName();
                fileSize = file.length();
            } else if ("content".equals(u.getScheme())) {
                Cursor returnCursor =
                        getContentResolver().query(u, null, null, null, null);
                // Only the first row is read, and the cursor is closed on both the filled and the
                // empty path.
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    String displayName = returnCursor.getString(nameIndex);
                    // The display name is cut to its last path segment, so "docs/report.pdf"
                    // becomes "report.pdf" and can serve as a local file name.
                    fileName = displayName != null ? new File(displayName).getName() : "";
                    fileSize = returnCursor.getLong(sizeIndex);
                    returnCursor.close();
                } else if (returnCursor != null) {
                    returnCursor.close();
                }
            }
            // The extension is checked before the size limit of 1048576 bytes (1 MiB). For
            // example, a 2 MB pdf gets the size toast and a 10 KB txt gets the unsupported-type
            // toast. An empty name or zero size is dropped silently.
            if (!GeneralUtils.isNullOrEmpty(fileName) && fileSize > 0) {
                if (!isValidDoc(fileName)) {
                    showToast(R.string.attachment_error_file_not_supported);
                } else if (fileSize > 1048576L) {
                    showToast(R.string.attachment_error_file_size);
                } else
                    saveFileDoc(fileName, u);
            }
        }
    }

    private void handleRecordAudioResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The recorder returns a finished Attachment in the same extra key used for the
            // broadcast.
            Attachment attachment = data.getParcelableExtra(KEY_NEW_ATTACHMENT);
            sendNotification(attachment);
        } else if (resultCode != RESULT_CANCELED) {
            showToast(R.string.audio_record_error_getting_file);
        }
    }

    private void handleTakePhotoResult(int resultCode) {
        // Needs both a success code and the file from takePhoto. A success without the file falls
        // to the else branch, which shows the error toast because RESULT_OK is not
        // RESULT_CANCELED.
        if (resultCode == RESULT_OK && _tempPhotoFile != null) {
            //first, try to compress the photo
            String filePath = _tempPhotoFile.getAbsolutePath();
            FileOutputStream outputStream = null;
            try {
                // The compressed copy goes to a new file, and the camera's original is deleted
                // below in every case. Any exception here leaves the screen open with the error toast.
                File outputFile = createImageFile();
                outputStream = new FileOutputStream(outputFile);

                // Reads the camera file by its path and writes the compressed image into
                // outputFile's stream.
                AttachmentHelper.compressImage(filePath, outputStream);

                Attachment attachment = new Attachment();
                attachment.setType(Attachment.TYPE_IMAGE);
                attachment.setName(outputFile.getName());
                attachment.setPath(outputFile.getAbsolutePath());

                sendNotification(attachment);
            } catch (Exception ex) {
                showToast(R.string.photo_error_take_photo);
            } finally {
                // Runs on success and failure alike; the stream is still null if createImageFile
                // threw.
                GeneralUtils.closeStream(outputStream);
            }
        } else if (resultCode != RESULT_CANCELED) {
            showToast(R.string.photo_error_take_photo);
        }
        // Eliminamos imagen temp del sistema
        removeTempImageFile();
    }


    private void handleSelectPictureResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Obtenemos la imagen seleccionada de la galería
            Uri uri = data.getData();
            // Obtenemos el nombre de la imagen seleccionada
            String fileName = ImageUtils.getNameFile(this, uri);
            // Obtenemos la ruta de la imagen seleccionada
            String photoPath = ImageUtils.getRealPathFromURI(this, uri);

            // Both a resolvable path and a non-empty name are required. Otherwise nothing is sent
            // and the picker stays open.
            if (photoPath != null && fileName != null && !fileName.isEmpty()) {
                Attachment attachment = new Attachment();
                attachment.setType(Attachment.TYPE_IMAGE);
                attachment.setName(fileName);
                attachment.setPath(photoPath);

                sendNotification(attachment);
            }
        }
    }

    /**
     * Notificamos para el envio del adjunto al chat.
     *
     * @param attachment: Adjunto seleccionado.
     */
    private void sendNotification(Attachment attachment) {
        // Receivers registered for INTENTFILTER_NEW_ATTACHMENT get the Attachment. Finishing here
        // means every successful path closes the picker.
        Intent i = new Intent();
        i.putExtra(KEY_NEW_ATTACHMENT, attachment);
        i.setAction(AttachmentActivity.INTENTFILTER_NEW_ATTACHMENT);
        sendBroadcast(i);
        finish();
    }

    @Override
    public void onPermissionsSuccess(int requestCode) {
        // Resumes the action whose permission check started the request, matched by the same
        // request code.
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
                selectFromGallery();
                break;
            case REQUEST_TAKE_PHOTO:
                takePhoto();
                break;
            case REQUEST_RECORD_AUDIO:
                recordAudio();
                break;
            case REQUEST_PICK_FILE:
                pickFile();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(final int requestCode, String[] permissions) {
        // shouldShowRequestPermissionRationale is false for a permission the system will no longer
        // prompt for, so the dialog re-requests only if every permission can still be prompted.
        // For example, with one permission true and one false, the AND gives false and Yes opens
        // the app settings.
        if (permissions != null && permissions.length > 0) {
            boolean allShowRationale = true;
            for (int i = 0; i < permissions.length; i++) {
                allShowRationale &= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }

            final boolean shouldAskPermissionsAgain = allShowRationale;

            DialogInterface.OnClickListener dialogButtonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (shouldAskPermissionsAgain)
                        checkPermissions(requestCode);
                    else
                        openAppSettings();

                    dialog.dismiss();
                }
            };

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.permissions_title));
            dialogBuilder.setMessage(getPermissionsMessage(requestCode));
            dialogBuilder.setPositiveButton(getString(R.string.common_yes), dialogButtonListener);
            // No only closes the dialog and leaves the picker as it is.
            dialogBuilder.setNegativeButton(getString(R.string.common_no), null);
            dialogBuilder.show();
        }
    }

    /**
     * Gallery and file picking share the storage message, and an unknown code gives an empty
     * message.
     */
    private String getPermissionsMessage(int requestCode) {
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
            case REQUEST_PICK_FILE:
                return getString(R.string.permissions_storage_denied);
            case REQUEST_TAKE_PHOTO:
                return getString(R.string.permissions_camera_denied);
            case REQUEST_RECORD_AUDIO:
                return getString(R.string.permissions_microphone_denied);
            default:
                return "";
        }
    }

    /**
     * Repeats the same check onClick used for this code, so a later grant still ends in
     * onPermissionsSuccess.
     */
    private void checkPermissions(int requestCode) {
        switch (requestCode) {
            case REQUEST_SELECT_PICTURE:
            case REQUEST_PICK_FILE:
                checkStoragePermissions(requestCode);
                break;
            case REQUEST_TAKE_PHOTO:
                checkCameraPermissions(requestCode);
                break;
            case REQUEST_RECORD_AUDIO:
                checkAudioPermissions(requestCode);
                break;
        }
    }

    private boolean isValidDoc(String fileName) {
        if (!GeneralUtils.isNullOrEmpty(fileName)) {
            // Uses the last dot, so "a.b.pdf" yields "pdf". A name ending in a dot gives an empty
            // extension, which matches nothing and is rejected.
            int posExt = fileName.lastIndexOf(".");
            if (posExt != -1) {
                String fileExt = fileName.substring(posExt + 1);
                boolean isDocSupported = false;
                for (String fileExtValid : ALLOWED_DOC_EXTENSIONS) {
                    isDocSupported = isDocSupported || fileExtValid.equalsIgnoreCase(fileExt);
                }
                return isDocSupported;
            }
        }
        return false;
    }

    private void saveFileDoc(String fileName, Uri uri) {
        try {
            // The picked content is copied into app storage under its display name, so the
            // Attachment path points to a local file rather than the provider URI.
            File docFile = AttachmentHelper.createFile(fileName);
            if (docFile != null) {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                FileUtils.copy(inputStream, docFile);
                long fileSize = FileUtils.sizeOf(docFile);
                // Only a copy larger than one byte is sent. Otherwise nothing happens and the
                // picker stays open.
                if (fileSize > 1) {
                    Attachment chatAttachment = new Attachment();
                    chatAttachment.setType(Attachment.TYPE_DOC);
                    chatAttachment.setName(fileName);
                    chatAttachment.setPath(docFile.getAbsolutePath());
                    sendNotification(chatAttachment);
                }
            }
        } catch (Exception ex) {
            // A failure while creating, opening or copying shows a toast and keeps the picker open
            // for another attempt.
            AppLog.e(TAG, "Error trying to copy the doc file to the internal storage", ex);
            showToast(R.string.attachment_error_on_create);
        }
    }
}
