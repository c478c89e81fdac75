/*
 * A dialog that back press and outside touches cannot close, used while a message is sent. With no
 * attachments it shows an indeterminate bar and the sending title. Otherwise it shows the current
 * attachment's name, its place out of the total, and byte progress. Callers feed refreshView the
 * bytes sent and the total for the current attachment. When those match, the dialog moves to the
 * next attachment, and after the last one it switches to the sending title. The listener given to
 * setOnCancelClick handles cancelling.
 */
package com.zalvenex.ui.activity.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.OnPageMessage;

import java.text.DecimalFormat;
import java.util.List;

public class CustomProgressSendMessage extends Dialog {
    private TextView _title;
    private TextView _attachUploaded;
    private TextView _attachName;
    private TextView _attachSize;
    private TextView _attachNum;
    private LinearLayout _attachContent;
    private Button _cancelButton;
    private ProgressBar _progressBar;
    private Context _context;
    private DecimalFormat dFormat;

    private List<Attachment> _attachments;
    private int _currentAttachmentUpload;
    private int _totalAttachments = 0;

    public CustomProgressSendMessage(Context pContext, OnPageMessage message) {

        super(pContext);
        _context = pContext;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dFormat = new DecimalFormat();
        // The pattern keeps at most two decimals and drops trailing zeros, so 1.50 prints as
        // "1.5". The default locale sets the decimal separator.
        dFormat.applyPattern("#.##");

        setContentView(R.layout.custom_dialog_send_message);

        _title = findViewById(R.id.send_message_title);

        _attachNum = findViewById(R.id.send_message_attach_num);

        _attachContent = findViewById(R.id.send_message_attach_info);

        _progressBar = findViewById(R.id.custom_progress_bar);

        // The name view is looked up inside the attachment info block.
        _attachName = _attachContent.findViewById(R.id.item_attach_filename);

        _attachSize = findViewById(R.id.send_message_attach_size);

        _attachUploaded = findViewById(R.id.send_message_attach_uploaded);

        _cancelButton = findViewById(R.id.send_message_cancel);

        if (message.getAttachments().isEmpty()) {
            _progressBar.setIndeterminate(true);

            _attachContent.setVisibility(View.GONE);

            setTitleSendingMessage();

        }
        else {
            _progressBar.setIndeterminate(false);

            _attachContent.setVisibility(View.VISIBLE);

            _attachments = message.getAttachments();

            _totalAttachments = message.getAttachments().size();

            // The counter is 1-based; setAttachmentName subtracts 1 to index the list.
            _currentAttachmentUpload = 1;

            setCurrentUploadNum();

            setAttachmentName();
        }
    }

    public void setOnCancelClick(final View.OnClickListener pListener) {
        _cancelButton.setOnClickListener(pListener);
    }

    public void refreshView(int pSizeSend, int pSizeTotal) {

        // Example: 512000 of 2048000 bytes gives round(25.0) = 25. A total of zero yields NaN or
        // infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
        int percent = Math.round((float) pSizeSend * 100 / pSizeTotal);

        _progressBar.setProgress(percent);

        // Sizes below 1 MiB show in Kb and larger ones in Mb. For example, 512000 gives "500Kb"
        // and 2048000 gives "1.95Mb".
        String sizeSend = (pSizeSend < (1024 * 1024)) ? dFormat.format((double)pSizeSend / 1024) + "Kb" :
                dFormat.format((double)pSizeSend / 1024 / 1024) + "Mb";
        String
                sizeTotal = (pSizeTotal < (1024 * 1024)) ? dFormat.format((double)pSizeTotal / 1024) + "Kb" :
                dFormat.format((double)pSizeTotal / 1024 / 1024) + "Mb";

        _attachSize.setText(sizeSend + "/" + sizeTotal);

        _attachUploaded.setText(percent + "%");


        // An attachment counts as finished only when sent equals total exactly, and only then does
        // the counter move on.
        if (pSizeSend == pSizeTotal) {
            _currentAttachmentUpload++;
            // This guard keeps setAttachmentName within the list bounds. Once the counter passes
            // the total, the title switches to sending the message.
            if (_currentAttachmentUpload <= _totalAttachments) {
                setCurrentUploadNum();
                setAttachmentName();
            }
            else {
                setTitleSendingMessage();
            }
        }
    }

    private void setAttachmentName() {
        Attachment currentAttachment = _attachments.get(_currentAttachmentUpload - 1);

        _attachName.setText(currentAttachment.getName());
    }

    private void setCurrentUploadNum() {
        _attachNum.setText(_currentAttachmentUpload + "/" + _totalAttachments);
    }

    private void setTitleSendingMessage() {
        _title.setText(_context.getString(R.string.new_message_sending_message));
    }
}
