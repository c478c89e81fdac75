/*
 * A title-less dialog built from custom_dialog_alert that shows a title and a message and cannot
 * be dismissed by back press or outside touch. The accept button closes it by default.
 * setOnClickAccept and setOnClickCancel attach an optional action that runs before the dialog
 * closes, and setOnClickCancel also reveals the cancel button.
 */
package com.zalvenex.ui.activity.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvenex.R;

public class CustomAlertDialog extends Dialog {
    private Context _mContext;
    private Button accept;
    private Button cancel;

    public CustomAlertDialog(Context context, String pTitleDialog, String pContentToShow) {
        super(context);

        _mContext = context;

        // The no-title feature has to be requested before setContentView, or the window throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setCancelable(false);

        setContentView(R.layout.custom_dialog_alert);

        TextView titulo = findViewById(R.id.titulo);
        titulo.setText(pTitleDialog);

        TextView content = findViewById(R.id.contenido);
        content.setText(pContentToShow);

        accept = findViewById(R.id.accept);
        // This default listener only dismisses; setOnClickAccept replaces it.
        accept.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setOnClickAccept(final Runnable pRunnableAction) {
        accept.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pRunnableAction != null) {
                    pRunnableAction.run();
                }
                dismiss();
            }
        });
    }

    public void setOnClickCancel(final Runnable pRunnableAction) {
        // The cancel button is looked up and made visible only here, so without this call the
        // cancel field stays null.
        cancel = findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pRunnableAction != null) {
                    pRunnableAction.run();
                }
                dismiss();
            }
        });
    }
}
