/*
 * Drives paging from the logged-in user's side: composing and sending chats, forwarding, listing
 * recipients, following delivery statuses, deleting pages and chats, and adding, downloading and
 * refusing attachments. Tests create accounts and log in as one of them. Other accounts send pages
 * through the test server or sendFrom, poll pulls those pages in, and the tests then act on the
 * screens through Robolectric shadows. Results are read from the server's record of sent pages and
 * from the DataAccessController store as well as from the views. The chat list and the compose
 * screen talk by activity result: newChat keeps the request in newChatRequest, which openNewChat
 * needs, so the two must run in that order within a test.
 */
package com.zalvenex.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.zalvenex.AppTestCase;
import com.zalvenex.Config;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.ui.activity.AttachmentActivity;
import com.zalvenex.ui.activity.AudioRecordActivity;
import com.zalvenex.ui.activity.ChatActivity;
import com.zalvenex.ui.activity.ChatMessageStatusActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.activity.RecipientsListActivity;
import com.zalvenex.ui.activity.ViewPagerAttachmentActivity;
import com.zalvenex.ui.activity.utils.CustomTokenAutoComplete;
import com.zalvenex.ui.fragment.AttachmentView;
import com.zalvenex.worker.PollerWorker;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.SendAttachmentRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20–J28: composing, forwarding, recipients, statuses, deleting and attachments of pages. */
public class MessagingJobsTest extends AppTestCase {

    private DataAccessController dac() {
        // Short name for the store singleton that the tests read and write.
        return DataAccessController.getInstance();
    }

    /** Creates the accounts and logs in as the first; the app is then on its main screen. */
    private void logInWith(String me, String... others) throws Exception {
        account(me);
        for (String other : others) {
            account(other);
        }
        // Only the first account logs in. The others exist so that pages can be sent to them and
        // come from them.
        logInAndAccept(me);
    }

    /** Runs one poll, as a push does, until the app holds the given number of incoming pages. */
    private void poll(int incoming) {
        // doWork is called directly rather than waiting for a scheduled run.
        PollerWorker.doWork();
        // The count is a minimum, so pages held before the poll count toward it. A poll that
        // brings too few never ends the wait.
        waitUntil("the poll", () -> dac().getAllIncomingMessages().size() >= incoming);
    }

    /** A file as another app (a file manager, a gallery, a camera) hands it over. */
    private File file(String name, int size) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .jpg name gets a real 40 by 30 JPEG and the size is ignored. Any other name gets
            // size zero bytes, so file("menu.pdf", 2000) holds 2000 zeros.
            if (name.endsWith(".jpg")) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[size]);
            }
        }
        return file;
    }

    /** The other party's device sends a page with files, as its app does. */
    private String sendFrom(String from, String to, String subject, String type, File... files) throws Exception {
        // The sender's uploads and page are made as the sender's own device, not through this app.
        String device = otherDevice(from);
        List<Attachment> attachments = new ArrayList<>();
        for (File file : files) {
            Attachment attachment = new Attachment();
            attachment.setType(type);
            attachment.setName(file.getName());
            attachment.setPath(file.getPath());
            // Each file is uploaded first, and the id the server returns becomes that attachment's
            // id in the page.
            attachment.setId(WSManager.sendAttachment(new SendAttachmentRequest(from, device, attachment)).getAttachmentId());
            attachments.add(attachment);
        }
        OnPageMessage page = new OnPageMessage();
        // The page has type PAGE and the fixed body See attached, is stamped with the current time
        // and goes to a single recipient.
        page.setMessageType("PAGE");
        page.setSubject(subject);
        page.setBody("See attached");
        page.setCreatedOn(System.currentTimeMillis());
        page.setRecipients(Collections.singletonList(to));
        page.setAttachments(attachments);
        // Returns whatever sendAs gives back for the page.
        return sendAs(from, page);
    }

    /** What the chat list asked for when it opened the new-page screen. */
    private Intent newChatRequest;

    /** Opens the new-page screen from the chat list's new-chat menu. */
    private NewMessageActivity newChat(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.chat_list_new_message);
        // The menu starts the compose screen for a result. That request is kept so openNewChat can
        // route the result back to the chat list.
        newChatRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return startNext(NewMessageActivity.class);
    }

    /** The new-page screen hands its result back to the chat list, which opens the new chat. */
    private ChatActivity openNewChat(MainActivity main, NewMessageActivity compose) {
        // Delivers the compose screen's result intent to the chat list as RESULT_OK, and the chat
        // list starts a chat screen from it.
        shadowOf(main).receiveResult(newChatRequest, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        return startNext(ChatActivity.class);
    }

    /** Types a recipient into the token field and ends its token with the separator key. */
    private void typeRecipient(NewMessageActivity compose, String opid) {
        CustomTokenAutoComplete to = compose.findViewById(R.id.new_message_to);
        // The semicolon key closes the token holding the appended text.
        to.append(opid);
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEMICOLON));
    }

    private void send(NewMessageActivity compose) {
        // Sending is a menu item, and it either finishes the screen or shows an error dialog.
        shadowOf(compose).clickMenuItem(R.id.new_message_send);
        // The wait ends on either outcome: the screen finishing after a sent page, or a showing
        // dialog that holds the contenido view, as happens after a refused recipient.
        waitUntil("the page to be sent", () -> compose.isFinishing() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.contenido) != null);
    }

    /** Sends a new chat page and opens its chat, as the chat list does with the compose result. */
    private ChatActivity sendNewChat(MainActivity main, String to, String subject) {
        NewMessageActivity compose = newChat(main);
        typeRecipient(compose, to);
        type(compose, R.id.new_message_subject, subject);
        type(compose, R.id.new_message_body, "Body of " + subject);
        send(compose);
        return openNewChat(main, compose);
    }

    /** Taps the chat of the subject in the chat list. */
    private ChatActivity openChat(MainActivity main, String subject) {
        ListView list = main.findViewById(R.id.subjects_list);
        // Walks the adapter's items rather than the child views, so a chat is found even when its
        // row is not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (subject.equals(((OnPageSubject) list.getAdapter().getItem(i)).getSubject())) {
                shadowOf(list).performItemClick(i);
                return startNext(ChatActivity.class);
            }
        }
        // No match means the chat list does not hold that subject.
        throw new AssertionError("no chat " + subject);
    }

    /** Long-presses a message of the chat and picks an item of its context menu. */
    private void contextItem(ChatActivity chat, int position, int itemId) {
        ListView list = chat.findViewById(R.id.messages_list);
        // The long-press context menu shows as an AlertDialog listing the menu items. Items are
        // matched by id, not by position.
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                // The looper is idled so that work queued by the chosen item has run before the
                // caller checks its effects.
                idle();
                return;
            }
        }
        throw new AssertionError("no such context item");
    }

    /** Accepts the app's confirm dialog. */
    private void confirm() {
        click(ShadowDialog.getLatestDialog(), R.id.accept);
    }

    private AttachmentActivity addAttachment(NewMessageActivity compose) {
        // The take-photo item opens the attachment picker, which offers the photo, gallery and
        // audio choices used by the tests.
        shadowOf(compose).clickMenuItem(R.id.new_message_take_photo);
        return startNext(AttachmentActivity.class);
    }

    @Test
    public void composeAndSendANewChatWithAnAttachment() throws Exception {
        logInWith("alice20", "bob20");
        MainActivity main = start(MainActivity.class);
        NewMessageActivity compose = newChat(main);
        CustomTokenAutoComplete to = compose.findViewById(R.id.new_message_to);
        to.append("bob20");
        // performCompletion takes the autocomplete suggestion, unlike typeRecipient, which ends
        // the token with the separator key.
        to.performCompletion();
        type(compose, R.id.new_message_subject, "Lunch");
        type(compose, R.id.new_message_body, "At noon.\nGate code 4471.");
        // The reply options split on the semicolon into the possibleAnswers array checked below.
        // With spinner selection 1, the page goes out with type MESSAGE.
        type(compose, R.id.new_message_reply_options, "Yes;No");
        ((Spinner) compose.findViewById(R.id.new_message_spinner)).setSelection(1);
        pickDocument(addAttachment(compose), file("menu.pdf", 2000));
        send(compose);

        // The server records what alice20 sent, and index 0 is this first page.
        JSONObject page = server.sentPages("alice20").getJSONObject(0);
        assertEquals("Lunch", page.getString("subject"));
        assertEquals("MESSAGE", page.getString("type"));
        assertEquals("At noon.\nGate code 4471.", page.getString("body"));
        assertEquals("[\"Yes\",\"No\"]", page.getJSONArray("possibleAnswers").toString());
        assertEquals("bob20", page.getJSONArray("recipients").getString(0));
        assertEquals("menu.pdf", page.getJSONArray("attachments").getJSONObject(0).getString("name"));
        List<OnPageMessage> out = dac().getAllOutgoingMessages();
        // The stored outgoing page takes the id the server gave the page.
        assertEquals(page.getString("id"), out.get(0).getId());
        assertEquals("menu.pdf", out.get(0).getAttachments().get(0).getName());

        ChatActivity chat = openNewChat(main, compose);
        assertEquals("Lunch", ((TextView) chat.findViewById(R.id.chat_subject)).getText().toString());
        // The new chat shows the subject and the one page just sent.
        assertEquals(1, ((ListView) chat.findViewById(R.id.messages_list)).getAdapter().getCount());
    }

    @Test
    public void forwardAPageKeepingOneOfItsAttachments() throws Exception {
        logInWith("alice21", "bob21", "carol21");
        // Both files travel in one page, and poll(2) waits until the app holds at least two
        // incoming pages.
        sendFrom("bob21", "alice21", "Reports", "MSWORD", file("q1.pdf", 300), file("q2.pdf", 400));
        poll(2);
        ChatActivity chat = openChat(start(MainActivity.class), "Reports");
        // Forward is on the context menu of the first message.
        contextItem(chat, 0, R.id.chat_message_forward);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choose dialog lists the page's attachments. Item 1 is picked before confirming, so
        // only that one is forwarded.
        shadowOf(choose.getListView()).performItemClick(1);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NewMessageActivity compose = startNext(NewMessageActivity.class);
        assertTrue(((TextView) compose.findViewById(R.id.new_message_body)).getText().toString().contains("See attached"));
        typeRecipient(compose, "carol21");
        send(compose);

        JSONObject forward = server.sentPages("alice21").getJSONObject(0);
        // The forward subject is the forward prefix string followed by the original subject.
        assertEquals(string(R.string.new_message_subject_forward) + "Reports", forward.getString("subject"));
        JSONArray attachments = forward.getJSONArray("attachments");
        assertEquals(1, attachments.length());
        // The app names a received file by its id; the second one was kept.
        String kept = dac().getAllIncomingMessages().stream().filter(m -> m.getSubject().equals("Reports"))
                .findFirst().get().getAttachments().get(1).getName();
        assertEquals(kept, attachments.getJSONObject(0).getString("name"));

        // A forward that carries no page opens an empty new page.
        compose = start(NewMessageActivity.class, new Intent(app, NewMessageActivity.class)
                .putExtra(NewMessageActivity.KEY_NEW_FORWARD_MESSAGE, (OnPageMessage) null));
        // A null page in the extra still opens the screen, with an empty subject.
        assertEquals("", ((TextView) compose.findViewById(R.id.new_message_subject)).getText().toString());
    }

    @Test
    public void showTheRecipientsOfAChat() throws Exception {
        logInWith("alice22", "bob22", "carol22");
        // One page is sent to both alice22 and carol22, so the chat's recipient list holds both
        // addressees.
        server.sendPage("bob22", "Team", "Meet at 5", "alice22", "carol22");
        poll(2);
        ChatActivity chat = openChat(start(MainActivity.class), "Team");
        shadowOf(chat).clickMenuItem(R.id.chat_recipients);
        RecipientsListActivity recipients = startNext(RecipientsListActivity.class);
        ListView list = recipients.findViewById(R.id.recipients_list);
        // The list fills after the screen opens, so its count is polled.
        waitUntil("the recipients", () -> list.getAdapter().getCount() == 2);
        View carol = list.getChildAt(1);
        // Row 1 is carol22's: the display name comes from the account, and the page number shows
        // the opid.
        assertEquals("First Carol22", ((TextView) carol.findViewById(R.id.recipient_name)).getText().toString());
        assertEquals("carol22", ((TextView) carol.findViewById(R.id.recipient_page_number)).getText().toString());
    }

    @Test
    public void followTheDeliveryStatusOfASentPage() throws Exception {
        logInWith("alice23", "bob23");
        ChatActivity chat = sendNewChat(start(MainActivity.class), "bob23", "Status check");
        String pageId = dac().getAllOutgoingMessages().get(0).getId();
        // The recipient acknowledges the page twice, DELIVERED then READ, which gives two status
        // entries.
        acknowledge("bob23", pageId, "DELIVERED");
        acknowledge("bob23", pageId, "READ");

        // In the chat: a swipe to the left over the sent page shows its recipients, a tap one's statuses.
        ListView messages = chat.findViewById(R.id.messages_list);
        View row = messages.getChildAt(0);
        // The swipe starts at 80% of the list's width and 5 px below the first row's top.
        float x = messages.getWidth() * 0.8f, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Seven moves of 15 px, 20 ms apart, carry the touch 105 px to the left. The up event ends
        // at that same point, at 200 ms.
        for (int i = 1; i <= 7; i++) {
            messages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 15, y, 0));
        }
        messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 105, y, 0));
        ListView recipients = chat.findViewById(R.id.recipients_right_layout).findViewById(R.id.chat_message_recipients_list);
        // The swipe reveals a recipients list in the row's right-hand layout, holding the one
        // addressee.
        waitUntil("the recipients of the page", () -> recipients.getAdapter().getCount() == 1);
        shadowOf(recipients).performItemClick(0);
        ChatMessageStatusActivity statuses = startNext(ChatMessageStatusActivity.class);
        assertEquals("bob23", ((TextView) statuses.findViewById(R.id.text_recipient_name)).getText().toString());
        // The status screen lists both acknowledgements.
        assertEquals(2, ((ListView) statuses.findViewById(R.id.message_out_list_status)).getAdapter().getCount());

        // In e-mail mode (the Settings choice): the sent page's recipients tab, with the statuses
        // the poll brought.
        poll(1);
        // The e-mail mode is stored before a new main screen starts, so that screen opens in this
        // mode.
        dac().saveMessagesMode(string(R.string.messages_mode_email));
        MainActivity main = start(MainActivity.class);
        // The out tab lists the one sent page. The adapter may not be set at first, hence the null
        // check in the wait.
        click(main, R.id.list_messages_tab_out);
        ListView sent = main.findViewById(R.id.message_list_view);
        waitUntil("the sent pages", () -> sent.getAdapter() != null && sent.getAdapter().getCount() == 1);
        shadowOf(sent).performItemClick(0);
        MessageActivity message = startNext(MessageActivity.class);
        click(message, R.id.list_tab_recipients);
        ListView tab = message.findViewById(R.id.message_out_list_recipients);
        assertEquals(1, tab.getAdapter().getCount());
        shadowOf(tab).performItemClick(0);
        ListView history = message.findViewById(R.id.message_out_list_status);
        assertEquals(2, history.getAdapter().getCount());
        // The newest status, READ, comes first in the history.
        assertEquals("READ", ((MessageStatus) history.getAdapter().getItem(0)).getType());

        // The page's view, taken down and brought back twice, takes its poller receiver with it.
        reattach(message.getSupportFragmentManager().getFragments().get(0));
        reattach(message.getSupportFragmentManager().getFragments().get(0));
    }

    @Test
    public void deleteOnePageOfAChat() throws Exception {
        logInWith("alice24", "bob24");
        // sendPage returns the id of the incoming page, which is used below to look it up after
        // the delete.
        String pageId = server.sendPage("bob24", "Ping", "Are you there?", "alice24");
        poll(2);
        ChatActivity chat = openChat(start(MainActivity.class), "Ping");
        // Delete on the first message's context menu asks for confirmation before acting.
        contextItem(chat, 0, R.id.message_fragment_delete);
        assertEquals(string(R.string.dialog_alert_msg_confirm_delete_message), dialogText());
        confirm();
        // Deleting the chat's only page closes the chat, and one of the two incoming pages held
        // remains.
        assertTrue(chat.isFinishing());
        assertNull(dac().getIncomingUndeletedMessage(pageId));
        assertEquals(1, dac().getAllIncomingMessages().size());
    }

    @Test
    public void deleteAChat() throws Exception {
        logInWith("alice25", "bob25");
        MainActivity main = start(MainActivity.class);
        // The new chat is closed at once, because only its outgoing page is needed.
        sendNewChat(main, "bob25", "Plans").finish();
        String pageId = dac().getAllOutgoingMessages().get(0).getId();
        // A page in another chat, to check that deleting Plans leaves it alone.
        server.sendPage("bob25", "Other", "Not this one", "alice25");
        poll(2);
        ChatActivity chat = openChat(main, "Plans");
        shadowOf(chat).clickMenuItem(R.id.delete_message);
        assertEquals(string(R.string.dialog_alert_delete_all_messageIn), dialogText());
        confirm();
        waitUntil("the chat to be deleted", chat::isFinishing);
        assertNull(dac().getOutgoingMessage(pageId));
        // The delete removes the outgoing page and its replies, while both incoming pages stay.
        assertEquals(0, dac().getMessageWithReplies(pageId).size());
        assertEquals(2, dac().getAllIncomingMessages().size());
    }

    @Test
    public void deleteAllPages() throws Exception {
        logInWith("alice26", "bob26");
        MainActivity main = start(MainActivity.class);
        sendNewChat(main, "bob26", "Mine").finish();
        server.sendPage("bob26", "Theirs", "Hello", "alice26");
        poll(2);
        shadowOf(main).clickMenuItem(R.id.delete_chats);
        assertEquals(string(R.string.dialog_alert_delete_all_messageIn), dialogText());
        confirm();
        // Outgoing pages are deleted from the store, while incoming ones stay there flagged as
        // removed.
        waitUntil("all pages to be deleted", () -> dac().getAllOutgoingMessages().isEmpty()
                && dac().getAllIncomingMessages().stream().allMatch(OnPageMessage::isRemoved));
        // The chat list then shows its empty view.
        waitUntil("the empty list", () -> main.findViewById(R.id.subjects_list_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addAPhotoAPictureAndAVoiceRecording() throws Exception {
        logInWith("alice27", "bob27");
        NewMessageActivity compose = newChat(start(MainActivity.class));
        // The camera app writes its photo where it is told (to the file behind the app's
        // FileProvider uri), and takes its time: the app names photos by the second.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a camera activity lets the capture intent resolve to an app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AttachmentActivity picker = addAttachment(compose);
        click(picker, R.id.popup_take_photo);
        // The capture request carries the output uri in EXTRA_OUTPUT, and the uri's last segment
        // is the photo's file name.
        Uri output = shadowOf(picker).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A file with that name is written in the cache and moved into the attachments folder,
        // where the uri points. The name ends in .jpg, as the check below requires, so file()
        // writes a real JPEG.
        file(output.getLastPathSegment(), 0).renameTo(new File(Config.getAttachmentsDir(), output.getLastPathSegment()));
        long shot = System.currentTimeMillis() / 1000;
        waitUntil("the photo to be taken", () -> System.currentTimeMillis() / 1000 > shot);
        // The capture result carries no data intent, because the photo is already at the output
        // uri.
        answer(picker, Activity.RESULT_OK, null);

        picker = addAttachment(compose);
        click(picker, R.id.popup_select_gallery);
        // The gallery answers with a file uri to a generated JPEG.
        answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("beach.jpg", 0))));

        picker = addAttachment(compose);
        click(picker, R.id.popup_record_audio);
        // The recorder is started by hand from the intent the picker sent, and its own result is
        // then passed back to the picker.
        AudioRecordActivity recorder = start(AudioRecordActivity.class, shadowOf(picker).peekNextStartedActivityForResult().intent);
        click(recorder, R.id.audio_record_start_record_button);
        click(recorder, R.id.audio_record_stop_record_button);
        shadowOf(recorder).clickMenuItem(R.id.audio_selection_accept);
        answer(picker, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        LinearLayout attachments = compose.findViewById(R.id.item_attach_content);
        // There are three attachment rows, in the order added: the photo, named img_ with .jpg and
        // not empty; the gallery file under its own name; and the recording, named au_ with .m4a.
        assertEquals(3, attachments.getChildCount());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) attachments.getChildAt(i).findViewById(R.id.item_attach_filename)).getText().toString();
        }
        assertTrue(names[0].matches("img_.*\\.jpg") && new File(Config.getAttachmentsDir(), names[0]).length() > 0);
        assertEquals("beach.jpg", names[1]);
        assertTrue(names[2].matches("au_.*\\.m4a") && new File(Config.getAttachmentsDir(), names[2]).exists());
    }

    @Test
    public void downloadAndOpenAnImageAttachment() throws Exception {
        logInWith("alice28", "bob28");
        sendFrom("bob28", "alice28", "Photo", "IMAGE", file("sunset.jpg", 0));
        poll(2);
        // The main screen is built through a controller so the test can destroy it later.
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        ChatActivity chat = openChat(mainScreen.get(), "Photo");
        ListView messages = chat.findViewById(R.id.messages_list);
        AttachmentView view = find(messages.getChildAt(0), AttachmentView.class);
        Attachment attachment = dac().getAllIncomingMessages().stream().filter(m -> m.getSubject().equals("Photo"))
                .findFirst().get().getAttachments().get(0);
        // A received attachment starts with an empty path, meaning it has not been downloaded yet.
        assertEquals("", dac().getAttachmetById(attachment.getId()).getPath());
        // A tap on the attachment view starts the download, and the path is set once the download
        // ends.
        view.performClick();
        waitUntil("the download", () -> !dac().getAttachmetById(attachment.getId()).getPath().isEmpty());
        File downloaded = new File(dac().getAttachmetById(attachment.getId()).getPath());
        // The download lands in the attachments folder under the attachment's name.
        assertEquals(new File(Config.getAttachmentsDir(), attachment.getName()), downloaded);
        assertTrue(downloaded.length() > 0);
        ImageView preview = view.findViewById(R.id.item_attach_img_preview);
        waitUntil("the preview", () -> preview.getDrawable() != null);
        preview.performClick();
        ViewPagerAttachmentActivity viewer = startNext(ViewPagerAttachmentActivity.class);
        ImageView image = viewer.findViewById(R.id.imageAttachment);
        assertNotNull(image.getDrawable());

        // Closing the main screen clears the plain copy; reopened, the picture comes from its encrypted one.
        mainScreen.pause().stop().destroy();
        assertFalse(downloaded.exists());
        chat = openChat(start(MainActivity.class), "Photo");
        find(((ListView) chat.findViewById(R.id.messages_list)).getChildAt(0), AttachmentView.class)
                .findViewById(R.id.item_attach_img_preview).performClick();
        image = startNext(ViewPagerAttachmentActivity.class).findViewById(R.id.imageAttachment);
        assertNotNull(image.getDrawable());
        // Opening the picture again writes the plain file back, so its length is above zero once
        // more.
        assertTrue(downloaded.length() > 0);
    }

    @Test
    public void aNewPageNeedsARecipientASubjectAndNoRepeatedContact() throws Exception {
        logInWith("alice29", "bob29");
        NewMessageActivity compose = newChat(start(MainActivity.class));
        // Sending with no recipient shows the input-required popup.
        shadowOf(compose).clickMenuItem(R.id.new_message_send);
        assertEquals(string(R.string.new_message_input_required), popupText());
        typeRecipient(compose, "bob29");
        // A recipient alone still fails, because the subject is also required.
        shadowOf(compose).clickMenuItem(R.id.new_message_send);
        assertEquals(string(R.string.new_message_input_required), popupText());
        // bob29 is already a token, so a field holding carol29,bob29 repeats it. The message names
        // the repeated opid with a trailing space.
        typeRecipient(compose, "carol29,bob29");
        type(compose, R.id.new_message_subject, "Twice");
        shadowOf(compose).clickMenuItem(R.id.new_message_send);
        assertEquals(string(R.string.new_message_opid_repeated, "bob29 "), popupText());
        // None of these attempts reached the server.
        assertEquals(0, server.sentPages("alice29").length());
    }

    @Test
    public void anUnknownRecipientIsNamed() throws Exception {
        logInWith("alice30");
        NewMessageActivity compose = newChat(start(MainActivity.class));
        typeRecipient(compose, "nobody30");
        type(compose, R.id.new_message_subject, "Hello");
        send(compose);
        // The compose screen stays open and names the unknown opid in a dialog, and nothing is
        // stored as outgoing.
        assertFalse(compose.isFinishing());
        assertEquals(string(R.string.new_message_send_error_non_existing_recipient, "nobody30"), dialogText());
        assertTrue(dac().getAllOutgoingMessages().isEmpty());
    }

    @Test
    public void aDocumentOfTheWrongTypeOrOverOneMegabyteIsRefused() throws Exception {
        logInWith("alice31");
        NewMessageActivity compose = newChat(start(MainActivity.class));
        AttachmentActivity picker = addAttachment(compose);
        // A .txt file is refused by type, with a toast.
        pickDocument(picker, file("notes.txt", 100));
        assertEquals(string(R.string.attachment_error_file_not_supported), ShadowToast.getTextOfLatestToast());
        // 1,048,577 bytes is one byte over 1 MiB (1,048,576), and the size check refuses it with
        // its own toast.
        pickDocument(picker, file("big.pdf", 1048577));
        assertEquals(string(R.string.attachment_error_file_size), ShadowToast.getTextOfLatestToast());
        // The picker stays open after both refusals, and no attachment row was added.
        assertFalse(picker.isFinishing());
        assertEquals(0, ((LinearLayout) compose.findViewById(R.id.item_attach_content)).getChildCount());
    }
}
