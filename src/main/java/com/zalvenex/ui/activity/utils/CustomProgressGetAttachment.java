/*
 * A title-less dialog built from custom_dialog_get_attachment that back press and outside touches
 * cannot close. Callers update its message, progress and indeterminate state through the setters.
 */
package com.zalvenex.ui.activity.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvenex.R;

public class CustomProgressGetAttachment extends Dialog {
    private Context _context;
    private TextView _titleTxt;
    private ProgressBar _progressBar;

    public CustomProgressGetAttachment(Context pContext) {

        super(pContext);
        _context = pContext;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_get_attachment);

        _titleTxt = findViewById(R.id.get_attach_title);

        _progressBar = findViewById(R.id.get_attach_progress);
        // A maximum of 100 means callers pass a percentage to setProgress, and ProgressBar clamps
        // values outside 0 to 100.
        _progressBar.setMax(100);
    }

    public void setMessage(String message) {
        _titleTxt.setText(message);
    }

    public void setProgress(int progress) {
        _progressBar.setProgress(progress);
    }

    /**
     * In indeterminate mode the bar animates and does not show the progress value.
     */
    public void setIndeterminate(boolean indeterminate) {
        _progressBar.setIndeterminate(indeterminate);
    }
}
