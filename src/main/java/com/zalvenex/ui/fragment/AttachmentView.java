/*
 * A LinearLayout row shows one message attachment by name with a type icon, and previews, plays,
 * opens or downloads it depending on its type and on whether a file exists at its path. Each
 * public constructor picks a mode. A draft attachment shows a remove button. A saved attachment
 * shows a collapsible image preview, or an already expanded one in alert mode. When the file is
 * absent, a GetAttachmentTask fetches it and calls back onDownloadFinish, which stores the
 * returned path and then loads the image, starts playback or opens a viewer. createUI must run
 * before any init method, because the init methods use the child views it looks up.
 */
package com.zalvenex.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.task.GetAttachmentTask;
import com.zalvenex.ui.activity.ViewPagerAttachmentActivity;
import com.zalvenex.ui.activity.utils.AttachmentHelper;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.AnimationTools;
import es.dratafen.skeleton.util.AudioHelper;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentView extends LinearLayout implements
        GetAttachmentTask.OnDownloadAttachment {

    /**
     * Bounds passed to decodeSampledBitmapFromFile in loadImage; the decoded bitmap's height then
     * sets how far the preview expands.
     */
    private final int IMG_MAX_WIDTH = 400, IMG_MAX_HEIGHT = 400;

    private Context _context;

    private Attachment _attachment;

    private List<Attachment> _attachmentList;

    private ImageView _removeView, _attachImgPreview, _iconExpand, _iconPlay;

    private TextView _fileNameText;

    /**
     * Decides what a tap on the play icon does: true means the next tap stops playback. It is set
     * from AudioHelper's result in startPlayer and cleared in stopPlayer, which also runs when
     * playback completes.
     */
    private boolean _isPlaying = false;

    /**
     * Index of this attachment in _attachmentList, handed to the pager so it opens on this item.
     */
    private int position;

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this view
     * and the later findViewById calls on this view find them. Margins are 10 above and 5 below.
     */
    private AttachmentView(Context context, int position) {
        super(context);

        _context = context;

        LayoutInflater layoutInflater;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.view_item_attachment, this, true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 5);
        view.setLayoutParams(params);
        setPosition(position);
    }

    public AttachmentView(Context context, int position, List<Attachment> attachments) {
        this(context, position);

        _attachmentList = attachments;

        // position must be a valid index into attachments, or List.get throws
        // IndexOutOfBoundsException.
        _attachment = _attachmentList.get(position);

        createUI();

        initAttachSavedMessage();
    }

    public AttachmentView(Context context, int position, List<Attachment> attachments, boolean isAlert) {
        this(context, position);

        _attachmentList = attachments;

        _attachment = _attachmentList.get(position);

        createUI();

        // Alert mode loads and expands the image preview at once; otherwise the preview starts
        // collapsed and waits for a tap.
        if (isAlert) {
            initAttachSavedMessageShowImage();
        } else {
            initAttachSavedMessage();
        }
    }

    /**
     * Used for an attachment of a message being written, so _attachmentList stays null and image
     * taps go through createFragmentImage, which builds a one-item list instead.
     */
    public AttachmentView(Context context, int position, Attachment attachment) {
        this(context, position);

        _attachment = attachment;

        createUI();

        initAttachNewMessage();
    }

    private void createUI() {

        _fileNameText = (TextView) findViewById(R.id.item_attach_filename);
        _removeView = (ImageView) findViewById(R.id.item_attach_btn_remove);
        _iconExpand = (ImageView) findViewById(R.id.item_attach_btn_expand);
        _iconPlay = (ImageView) findViewById(R.id.item_attach_btn_play);
        ImageView typeView = (ImageView) findViewById(R.id.item_attach_type);
        typeView.setVisibility(View.VISIBLE);

        _fileNameText.setText(_attachment.getName());

        // The constant comes first so a null type falls through to the document icon rather than
        // throwing.
        if (Attachment.TYPE_IMAGE.equals(_attachment.getType())) {
            typeView.setImageResource(R.drawable.ic_attachment_picture);
        } else if (Attachment.TYPE_AUDIO.equals(_attachment.getType())) {
            typeView.setImageResource(R.drawable.ic_attachment_audio);
        } else {
            typeView.setImageResource(R.drawable.ic_attachment_file_document);
        }

        _iconPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (_isPlaying) {
                    stopPlayer();
                } else {
                    // A missing file triggers a download, and onDownloadFinish then starts
                    // playback itself when the type is audio.
                    if (FileUtils.existFile(_attachment.getPath())) {
                        startPlayer(_attachment.getPath());
                    } else {
                        execTaskDownloadAttach();
                    }
                }
            }
        });
    }

    /**
     * Draft mode shows the remove button and never the expand arrow. Tapping an image's name opens
     * the pager on that single image; audio shows the play icon; other types get no tap handling
     * here.
     */
    private void initAttachNewMessage() {
        showRemove();
        hideIconExpand();
        if (Attachment.TYPE_IMAGE.equals(_attachment.getType())) {
            hidePlayer();

            _fileNameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createFragmentImage(_attachment);
                }
            });

        } else if (Attachment.TYPE_AUDIO.equals(_attachment.getType())) {
            showPlayer();

        }
    }

    private void createFragmentImage(Attachment attachment) {
        List<Attachment> oneAttachment = new ArrayList<>();
        oneAttachment.add(attachment);
        createViewPager(_context, oneAttachment, 0);
    }

    /**
     * A saved image starts with its preview GONE and a down arrow. Tapping the row toggles the
     * preview through listenerImageInMessa; tapping the preview opens the pager at this position.
     * Other non-audio types open through showDocument when the row is tapped.
     */
    private void initAttachSavedMessage() {
        hideRemove();

        if (Attachment.TYPE_IMAGE.equals(_attachment.getType())) {
            showIconExpandDown();
            _attachImgPreview = (ImageView) findViewById(R.id.item_attach_img_preview);
            _attachImgPreview.setVisibility(View.GONE);

            _attachImgPreview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createViewPager(_context, _attachmentList, getPosition());
                }
            });

            setOnClickListener(listenerImageInMessa);

        } else if (Attachment.TYPE_AUDIO.equals(_attachment.getType())) {
            hideIconExpand();
            showPlayer();
        } else {
            hideIconExpand();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDocument();
                }
            });
        }
    }

    private void initAttachSavedMessageShowImage() {
        hideRemove();

        if (Attachment.TYPE_IMAGE.equals(_attachment.getType())) {
            hideIconExpand();
            _attachImgPreview = (ImageView) findViewById(R.id.item_attach_img_preview);
            _attachImgPreview.setVisibility(View.VISIBLE);

            _attachImgPreview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createViewPager(_context, _attachmentList, getPosition());
                }
            });
            // Loading at construction may start a download if the file is not yet on disk.
            showImageAttachment();

        } else if (Attachment.TYPE_AUDIO.equals(_attachment.getType())) {
            hideIconExpand();
            showPlayer();
        } else {
            hideIconExpand();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDocument();
                }
            });
        }
    }

    private void createViewPager(Context context, List<Attachment> attachments, int position) {
        Intent intent = new Intent(context, ViewPagerAttachmentActivity.class);
        Bundle bundle = new Bundle();
        // The cast requires the list to be an ArrayList; any other List implementation throws
        // ClassCastException here.
        bundle.putParcelableArrayList(ViewUtils.KEY_LIST_ATTACHMENT, (ArrayList<Attachment>) attachments);
        bundle.putInt(ViewUtils.KEY_POSITION_PAGER, position);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Toggles the saved image preview: if it is showing, it collapses and the arrow points down;
     * otherwise showImageAttachment loads or re-expands it. _attachImgPreview is assigned only on
     * the image paths of the saved-message init methods.
     */
    public OnClickListener listenerImageInMessa = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_attachImgPreview.isShown()) {
                // Animation
                AnimationTools.collapse(_attachImgPreview);
                showIconExpandDown();

            } else {
                showImageAttachment();
            }
        }

    };

    private void showImageAttachment() {
        // A drawable already on the preview means the image was loaded earlier, so it is
        // re-expanded instead of decoded or downloaded again.
        boolean isLoadImage = _attachImgPreview.getDrawable() != null;

        if (!isLoadImage) {

            if (FileUtils.existFile(_attachment.getPath())) {
                loadImage(_attachment.getPath());
            } else {
                execTaskDownloadAttach();
            }

        } else {
            // Get the size of the loaded image
            Bitmap image = ((BitmapDrawable) _attachImgPreview.getDrawable()).getBitmap();
            int size = 0;

            if (image != null) {
                size = image.getHeight();
                AnimationTools.expand(_attachImgPreview, size);
            }

            showIconExpandUp();
        }
    }

    /**
     * Load the Document with the Intent
     */
    private void showDocument() {
        if (FileUtils.existFile(_attachment.getPath())) {
            loadDocument(_attachment.getPath());
        } else {
            execTaskDownloadAttach();
        }
    }

    private void showIconExpandUp() {
        _iconExpand.setVisibility(View.VISIBLE);
        _iconExpand.setImageResource(R.drawable.ic_action_expand_up);
    }

    private void showIconExpandDown() {
        _iconExpand.setVisibility(View.VISIBLE);
        _iconExpand.setImageResource(R.drawable.ic_action_expand_down);
    }

    private void hideIconExpand() {
        _iconExpand.setVisibility(View.GONE);
    }

    private void showPlayer() {
        _iconPlay.setVisibility(View.VISIBLE);
    }

    private void hidePlayer() {
        _iconPlay.setVisibility(View.GONE);
    }

    private void showRemove() {
        _removeView.setVisibility(View.VISIBLE);
    }

    private void hideRemove() {
        _removeView.setVisibility(View.GONE);
    }

    /**
     * Download the attachment in the background
     */
    private void execTaskDownloadAttach() {
        // This view is the callback, so the task reports back through onDownloadFinish.
        GetAttachmentTask attachTask = new GetAttachmentTask(_context, this, _attachment);
        attachTask.execute();
    }

    @Override
    public void onDownloadFinish(Attachment attachment) {
        // Save the path in the attachment
        _attachment.setPath(attachment.getPath());

        // A null or empty path is treated as a failed download and only a toast is shown.
        if (!GeneralUtils.isNullOrEmpty(_attachment.getPath())) {
            if (Attachment.TYPE_IMAGE.equals(attachment.getType())) {
                loadImage(attachment.getPath());
            } else if (Attachment.TYPE_AUDIO.equals(attachment.getType())) {
                startPlayer(attachment.getPath());
            } else {
                loadDocument(attachment.getPath());
            }
        } else {
            Toast.makeText(_context,
                    _context.getResources().getString(R.string.dialog_error_dowloading_attachment),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void loadImage(String path) {
        // The decode is bounded by 400 by 400. If it returns null, the expansion still runs with a
        // height of 0.
        Bitmap image = ImageUtils.decodeSampledBitmapFromFile(path,
                IMG_MAX_WIDTH, IMG_MAX_HEIGHT, false, true);
        _attachImgPreview.setImageBitmap(image);

        int size = 0;

        if (image != null) {
            size = image.getHeight();
        }

        AnimationTools.expand(_attachImgPreview, size);
        showIconExpandUp();
    }

    private void startPlayer(String path) {
        File file = new File(path);

        // AudioHelper is a shared singleton, and startPlayer reports whether playback started; the
        // icon switches to stop only if it did.
        _isPlaying = AudioHelper.getInstance().startPlayer(file, false);

        int iconResourceId;

        if (_isPlaying) {
            iconResourceId = R.drawable.ic_action_stop;
        } else {
            iconResourceId = R.drawable.ic_action_play;
        }

        _iconPlay.setImageResource(iconResourceId);

        MediaPlayer mediaPlayer = AudioHelper.getInstance().getPlayer();

        if (mediaPlayer != null) {
            // When playback reaches its end, the icon and _isPlaying are reset, so the next tap
            // plays again instead of trying to stop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    stopPlayer();
                }
            });
        }
    }

    private void stopPlayer() {
        AudioHelper.getInstance().stopPlayer();

        _iconPlay.setImageResource(R.drawable.ic_action_play);

        _isPlaying = false;
    }

    /**
     * Loads the document in the native viewer for the Document
     */
    private void loadDocument(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);

        // The file Uri comes from AttachmentHelper, and the MIME type comes from the content
        // resolver. The read-permission flag lets the chosen viewer open that Uri.
        Uri uri = AttachmentHelper.getFileUri(_context, file);

        intent.setDataAndType(uri, _context.getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {

            // With no activity able to handle the intent, ActivityNotFoundException is caught and
            // a long toast is shown instead.
            _context.startActivity(Intent.createChooser(intent, "Choose an Application:"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(_context, R.string.attachment_file_browser_not_available,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * add a listener to click the X
     */
    public void setRemoveOnClickListener(OnClickListener listener) {
        // The owner decides what removal does; the remove icon is visible only in draft mode.
        _removeView.setOnClickListener(listener);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
