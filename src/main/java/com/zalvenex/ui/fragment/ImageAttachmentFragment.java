/*
 * Shows one image attachment in a zoomable view, downloading it first when the file is not on the
 * device. newInstance packs the attachment into the fragment arguments. onActivityCreated unpacks
 * it and either decodes the local file right away or starts GetAttachmentTask with this fragment
 * as its callback. When the download ends, onDownloadFinish records the new local path on the held
 * attachment and decodes that file. Decoding is sampled down to the screen dimensions, so a large
 * image is not loaded at full resolution.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.task.GetAttachmentTask;
import com.zalvenex.ui.activity.utils.TouchImageView;

import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.ImageUtils;

public class ImageAttachmentFragment extends Fragment implements GetAttachmentTask.OnDownloadAttachment {

    private static final String KEY_ATTACHMENT = "com.zalvenex.ui.fragment.ImageAttachmentFragment.key_path";

    private Activity _mActivity;
    private TouchImageView _imageAttachment;
    private Attachment _attachment;

    /**
     * The attachment travels in the arguments bundle rather than a field, so it is still there
     * when the framework recreates the fragment.
     */
    public static ImageAttachmentFragment newInstance(Attachment attachment) {
        ImageAttachmentFragment fragment = new ImageAttachmentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ATTACHMENT, attachment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_attachment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _imageAttachment = (TouchImageView)getView().findViewById(R.id.imageAttachment);

        if (getArguments() != null) {
            _attachment = getArguments().getParcelable(KEY_ATTACHMENT);
            // A file already at the stored path skips the download; otherwise the image appears
            // later, through the task's callback.
            if (FileUtils.existFile(_attachment.getPath())) {
                loadImage(_attachment.getPath());
            } else {
                new GetAttachmentTask(_mActivity, this, _attachment).execute();
            }
        }
    }

    @Override
    public void onDownloadFinish(Attachment attachment) {
        // Keeps the held attachment pointing at the downloaded file, not only the displayed
        // bitmap.
        _attachment.setPath(attachment.getPath());
        loadImage(attachment.getPath());
    }

    public void loadImage(String imagePath) {
        // The two screen dimensions are passed as the target bounds for the sampled decode.
        int[] screenSize = DeviceUtils.getScreenDimension(_mActivity);
        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, screenSize[0], screenSize[1], true, true);
        _imageAttachment.setImageBitmap(bitmap);
        System.gc();
    }
}
