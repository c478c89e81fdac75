/*
 * A dialog fragment that offers the attachments passed in its arguments as a multi-choice list and
 * reports the chosen ones to a registered listener. On OK, selections that already have a path go
 * straight to the send list. Selections without a path each start a GetAttachmentTask, and
 * onDownloadFinish adds them as they complete. numNoDownloadAttach counts the pending downloads,
 * and the listener is called once it reaches zero. The click handlers and download callbacks share
 * the selection lists and that counter. registerListener must be called before OK is pressed, or
 * the result is dropped.
 */
package com.zalvenex.ui.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.task.GetAttachmentTask;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomAlertListAttachment extends DialogFragment implements GetAttachmentTask.OnDownloadAttachment {

    private Activity _mActivity;

    /**
     * Argument key under which callers put the parcelable list of attachments to offer.
     */
    public static final String KEY_LIST_ATTACH_ALERT = "key_list_attach_alert";

    private List<Attachment> mSelectedListAttachment;
    private List<Attachment> mListAttachToSend;
    private List<Attachment> mListAttachmentOrigin;
    private CharSequence[] attachNameArray;
    private CustomAlertListAttachmetnListener mListener;
    private int numNoDownloadAttach;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mListAttachmentOrigin = getArguments().getParcelableArrayList(KEY_LIST_ATTACH_ALERT);
        }

        // The name array is built only for a non-empty list; otherwise it stays null and the
        // dialog shows no items.
        if (!GeneralUtils.isNullOrEmpty(mListAttachmentOrigin)) {
            createArrayAttachment();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both lists are recreated each time the dialog is built, so earlier choices do not carry
        // over.
        mSelectedListAttachment = new ArrayList<>();
        mListAttachToSend = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(_mActivity);

        // Get the layout inflater
        getActivity().getLayoutInflater();

        builder.setTitle(getString(R.string.dialog_select_attachment))
                // Add items and action buttons
                .setMultiChoiceItems(attachNameArray, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    mSelectedListAttachment.add(mListAttachmentOrigin.get(which));
                                } else if (mSelectedListAttachment.contains(mListAttachmentOrigin.get(which))) {
                                    mSelectedListAttachment.remove(mListAttachmentOrigin.get(which));
                                }
                            }
                        })
                .setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The negative button does nothing beyond the built-in dismissal.
                        checkAttachmentDownload();
                    }
                })
                .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog object and return it
        AlertDialog alert = builder.create();
        alert.setOnShowListener(listenerOnShow);
        return alert;
    }

    /**
     * Change color title and line of alert.
     */
    private DialogInterface.OnShowListener listenerOnShow = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            // Restyles the platform's title divider and title text when the dialog is shown.
            try {
                AlertDialog alertdialog = (AlertDialog) dialog;

                Resources res = alertdialog.getContext().getResources();

                // getIdentifier returns 0 for a name that does not exist; findViewById then gives
                // null, and the exception lands in the catch so the default colours remain.
                int dividerId = res.getIdentifier("android:id/titleDivider", null, null);
                int titleId = res.getIdentifier("android:id/alertTitle", null, null);

                View divider = alertdialog.findViewById(dividerId);
                divider.setBackgroundColor(_mActivity.getResources().getColor(R.color.onpage_green_light));

                TextView title = alertdialog.findViewById(titleId);
                title.setTextColor(_mActivity.getResources().getColor(R.color.onpage_green_light));
            } catch (Exception e) {
                AppLog.e("ALERT", "titleDivider could not change color");
            }
        }
    };

    private void createArrayAttachment() {
        attachNameArray = new CharSequence[mListAttachmentOrigin.size()];

        for(int i=0; i<mListAttachmentOrigin.size(); i++){
            attachNameArray[i] =  mListAttachmentOrigin.get(i).getName();
        }
    }

    private void checkAttachmentDownload() {
        List<Attachment> listAttachmentToDownload = new ArrayList<>();

        // Example: selecting A, which has a path, and B, which has none, puts A in
        // mListAttachToSend and starts one download for B; when B finishes, the listener gets [A,
        // B].
        for (Attachment pAttach : mSelectedListAttachment) {
            if (GeneralUtils.isNullOrEmpty(pAttach.getPath())) {
                listAttachmentToDownload.add(pAttach);
            } else {
                mListAttachToSend.add(pAttach);
            }
        }

        if (listAttachmentToDownload.size() > 0) {
            downloadAttachment(listAttachmentToDownload);
        } else {
            // Nothing to download, so the full selection is reported at once. An empty selection
            // reports an empty list.
            notifyDowndloadAttachment(mSelectedListAttachment);
        }
    }

    private void downloadAttachment(List<Attachment> listAttachmentToDownload) {

        // The counter is set before any task starts, so an early callback cannot bring it to zero
        // too soon.
        numNoDownloadAttach = listAttachmentToDownload.size();

        for (Attachment pAtt : listAttachmentToDownload) {
            new GetAttachmentTask(_mActivity, this, pAtt).execute();
        }

    }

    @Override
    public void onDownloadFinish(Attachment pAtt) {
        // Downloaded attachments join the send list in completion order, after the ones that
        // already had paths.
        numNoDownloadAttach--;

        mListAttachToSend.add(pAtt);

        if (numNoDownloadAttach == 0) {
            notifyDowndloadAttachment(mListAttachToSend);
        }
    }

    private void notifyDowndloadAttachment(List<Attachment> listAttachment) {
        // With no listener registered, the result is silently discarded.
        if (mListener != null) {
            mListener.onCustomListAttachmentSelected(listAttachment);
        }
    }

    public void registerListener(CustomAlertListAttachmetnListener pListener) {
        this.mListener = pListener;
    }

    public interface CustomAlertListAttachmetnListener {
        void onCustomListAttachmentSelected(List<Attachment> listAttachment);
    }
}
