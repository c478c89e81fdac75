package com.zalvenex.ui.adapter;

import android.app.Activity;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageMessage;

import java.util.List;

/**
 * The replies to a message, shown in its replies panel as chat rows. Rows of the user's own
 * replies carry the user's name. No one needs to know which row is touched.
 */
public class RepliesMessageAdapter extends ChatSubjectMessagesAdapter {

    public RepliesMessageAdapter(Activity activity, List<OnPageMessage> replies) {
        super(activity, replies, position -> { }, DataAccessController.getInstance().getUsername());
    }
}
