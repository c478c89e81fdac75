/*
 * Static UI helpers: builders for alert and progress dialogs and for a popup anchored to a view,
 * and date formatting that returns a time, the string for yesterday, a weekday name or a
 * locale-dependent date. It also maps message status strings and tone profile numbers to drawable
 * or string resources. getChatMessageStatus passes the first status type of an outgoing message to
 * getIconStatus, and the two tone-profile methods share one 0 to 4 numbering. No state is kept
 * between calls, and the locale-dependent formatters read the application context's configuration.
 */
package com.zalvenex.ui.activity.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.fragment.AttachmentView;

import es.dratafen.skeleton.util.DateTools;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;
import java.util.Locale;

public class ViewUtils {

    /**
     * Patterns passed to DateTools.format: hh is the 12-hour clock and a is the AM/PM marker, and
     * the _US variants put the month before the day.
     */
    public static final String DATE_FORMAT_SIMPLE = "dd/MM/yyyy";
    public static final String DATE_FORMAT_FULL_12 = "dd/MM/yyyy hh:mm:ss a";
    public static final String DATE_FORMAT_NOW_12 = "hh:mm:ss a";

    public static final String DATE_FORMAT_SIMPLE_US = "MM/dd/yyyy";
    public static final String DATE_FORMAT_FULL_US_12 = "MM/dd/yyyy hh:mm:ss a";

    public static final String KEY_POSITION_PAGER = "key_position_pager";
    public static final String KEY_LIST_ATTACHMENT = "key_list_attachment";
    public static final String KEY_OPID = "key_opid";
    public static final String KEY_CHAT_MSG_STATUSES_LIST = "key_chat_msg_statuses_list";
    public static final String KEY_CHAT_MSG_ID_STATUSES = "key_chat_msg_id_statuses";
    public static final String KEY_CHAT_ID_RECIPIENTS = "key_chat_id_recipients";

    public ViewUtils () {
    }

    /**
     * Builds the dialog but does not show it; since it is not cancelable, back presses and outside
     * touches are ignored and only the accept button dismisses it.
     */
    public static Dialog customAlertDialog (final Context context, final String title, final String content) {
        final Dialog dialog =  new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_alert);
        TextView titulo = dialog.findViewById(R.id.titulo);
        titulo.setText(title);
        TextView contenido = dialog.findViewById(R.id.contenido);
        contenido.setText(content);
        Button accept = dialog.findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static void popupView (final Context context, final View view, final String msg) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View popupView = layoutInflater.inflate(R.layout.view_pop_up_validator, null);
        TextView txtPopupView = popupView.findViewById(R.id.popup_text);
        txtPopupView.setText(msg);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the anchor view keeps input focus and keeps receiving the key events
        // that close the popup.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view);
        // Replaces any existing key listener on the anchor; any key event closes the popup, and
        // returning false lets the view still handle the key normally.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(popupWindow!=null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        view.requestFocus();
    }

    /**
     * Not cancelable, so the caller must keep the returned dialog and dismiss it when the work
     * ends.
     */
    public static Dialog customProgressDialog (Context context, String message) {
        final Dialog dialog =  new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_progress_dialog);
        TextView m = dialog.findViewById(R.id.custom_progress_message);
        m.setText(message);

        return dialog;
    }

    public static String getFormattedDate(Context context, long dateTo) {

        long dateFrom = System.currentTimeMillis();
        String newDate = null;

        // Branch order matters: a time that is both yesterday and in the current week shows the
        // yesterday string, and only times that match none of the three checks get a full date.
        if (DateTools.isToday(dateTo)) {
            newDate = DateTools.format(dateTo, DATE_FORMAT_NOW_12);

        } else  if (DateTools.isYesterday(dateTo)) {
            newDate = context.getString(R.string.days_yesterday);

        } else  if (DateTools.isSameWeek(dateFrom, dateTo)) {
            newDate = DateTools.getDayOfWeek(dateTo);

        } else {
            // The locale comes from the application context, not the context passed in; only an
            // exact match with Locale.US gets month-first, so other English locales get day-first.
            Resources resources = OnPageApp.getAppContext().getResources();
            Configuration config = resources.getConfiguration();
            if (config.locale.equals(Locale.US)) {
                newDate = DateTools.format(dateTo, DATE_FORMAT_SIMPLE_US);
            } else {
                newDate = DateTools.format(dateTo, DATE_FORMAT_SIMPLE);
            }
        }
        return newDate;
    }

    public static String getFormattedFullDate (long time) {
        String date = null;
        Resources resources = OnPageApp.getAppContext().getResources();
        Configuration config = resources.getConfiguration();

        // Same Locale.US test as getFormattedDate, with the 12-hour time of day added.
        if (config.locale.equals(Locale.US)) {
            date = DateTools.format(time, DATE_FORMAT_FULL_US_12);
        } else {
            date = DateTools.format(time, DATE_FORMAT_FULL_12);
        }
        return date;
    }

    /**
     * status must not be null, since equals is called on it; any value not listed, including the
     * empty string from getChatMessageStatus, falls through to the incoming-unread icon.
     */
    public static int getIconStatus(String status) {
        int resIcon;

        if (status.equals(MessageStatus.STATUS.PENDING.toValue())) {
            resIcon = R.drawable.ic_message_out_pending;

        } else if (status.equals(MessageStatus.STATUS.SENT.toValue())) {
            resIcon = R.drawable.ic_message_out_sent;

        } else if (status.equals(MessageStatus.STATUS.DELIVERED.toValue())) {
            resIcon = R.drawable.ic_message_out_delivered;

        } else if (status.equals(MessageStatus.STATUS.READ.toValue())) {
            resIcon = R.drawable.ic_message_out_read;

        } else if (status.equals(MessageStatus.STATUS.REPLIED.toValue())) {
            resIcon = R.drawable.ic_message_out_replied;

        } else if (status.equals(MessageStatus.STATUS.PAGEROFF.toValue())) {
            resIcon = R.drawable.ic_message_out_off;

        } else if(status.equals(MessageStatus.STATUS.FAILED.toValue()) ||
                status.equals(MessageStatus.STATUS.EXPIRED.toValue()) ||
                status.equals(MessageStatus.STATUS.REMOVED.toValue())) {
            // FAILED, EXPIRED and REMOVED all share the failed icon.
            resIcon = R.drawable.ic_message_out_failed;

        } else {
            resIcon = R.drawable.ic_message_in_unread;
        }
        return resIcon;
    }

    public static int getChatMessageStatus (OnPageMessage message) {
        int resIcon;
        // A null or empty sender OPID takes the outgoing branch, whose icons come from delivery
        // status; otherwise the read and replied flags decide.
        if (GeneralUtils.isNullOrEmpty(message.getSenderOpid())) {
            List<MessageStatus> statusList = message.getStatuses();
            int size = statusList.size();
            String state = "";

            // Only the first status in the list is used; an empty list leaves state empty, which
            // getIconStatus maps to the unread icon.
            if (size > 0) {
                MessageStatus msgStatus = statusList.get(0);
                state = msgStatus.getType();
            }
            resIcon = getIconStatus(state);

        } else {
            if (message.isRead()) {
                resIcon = R.drawable.ic_message_in_read;

                // Replied overrides read, but an unread message shows unread even if it is marked
                // replied.
                if (message.isReplied()) {
                    resIcon = R.drawable.ic_message_out_replied;
                }
            } else {
                resIcon = R.drawable.ic_message_in_unread;
            }
        }
        return resIcon;
    }

    public static int getIconToneProfile(int profile) {
        // Profiles 0 to 4 map to icons and any other value keeps the normal icon;
        // getTextToneProfile uses the same numbering, so both must change together.
        int res = R.drawable.ic_sound_normal;
        if (profile == 0) {
            res = R.drawable.ic_sound_normal;
        } else if(profile == 1) {
            res = R.drawable.ic_sound_and_vib;
        } else if(profile == 2) {
            res = R.drawable.ic_sound_vibrate;
        } else if(profile == 3) {
            res = R.drawable.ic_sound_off;
        } else if(profile == 4) {
            res = R.drawable.ic_sound_pageroff;
        }
        return res;
    }

    public static String getTextToneProfile (Context context, int profile) {
        // The default is set up front, so profiles outside 0 to 4 get the normal text, matching
        // the fallback in getIconToneProfile.
        String text = context.getString(R.string.popup_sounds_normal);
        if (profile == 0) {
            text = context.getString(R.string.popup_sounds_normal);
        } else if (profile == 1) {
            text = context.getString(R.string.popup_sounds_and_vibrate);
        } else if (profile == 2) {
            text = context.getString(R.string.popup_sounds_vibrate);
        } else if (profile == 3) {
            text = context.getString(R.string.popup_sounds_off);
        } else if (profile == 4) {
            text = context.getString(R.string.popup_sounds_pager_off);
        }
        return text;
    }

    public static void createAttachmentView(Context context, List<Attachment> attachmentList, LinearLayout container, boolean editable) {
        // A null or empty list adds nothing; views are appended without clearing the container, so
        // a second call adds them again.
        if(!GeneralUtils.isNullOrEmpty(attachmentList)) {
            Attachment attachment = null;
            for (int i = 0; i < attachmentList.size(); i++) {
                attachment = attachmentList.get(i);
                // Null entries are skipped but i still counts them, so each AttachmentView gets
                // its position in the full list, which it also receives.
                if(attachment != null) {
                    AttachmentView attachmentView = new AttachmentView(context, i, attachmentList, editable);
                    container.addView(attachmentView);
                }
            }
        }
    }

}
