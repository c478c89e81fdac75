/*
 * Tests the contacts features: syncing from the server in pages and from a stored revision,
 * merging address-book entries whose email matches an account, searching the list, picking message
 * recipients across the contacts, compose and picker screens, paging through group members, and
 * showing online-status icons. The helpers turn adapter rows and stored contacts into lists of
 * opids, dropping null footer rows, so that each test compares ids only.
 */
package com.zalvenex.jobs;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.ContactActivity;
import com.zalvenex.ui.activity.GroupMembersActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.activity.utils.CustomTokenAutoComplete;
import com.zalvenex.ui.adapter.ContactsListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsJobsTest extends AppTestCase {

    /**
     * Every non-null item is cast to OnPageContact, so any other non-null row type would throw
     * ClassCastException.
     */
    private static List<String> opids(List<?> contacts) {
        List<String> opids = new ArrayList<>();
        for (Object contact : contacts) {
            if (contact != null) { // not the "load more" footer
                opids.add(((OnPageContact) contact).getOPID());
            }
        }
        return opids;
    }

    /**
     * Reads every adapter position, footer included; because opids drops only null rows, an index
     * found here matches the adapter position for every row before the footer.
     */
    private static List<String> rows(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return opids(items);
    }

    private void tapRow(ListView list, String opid) {
        // indexOf gives -1 when the opid is not listed, and that value is passed on unchanged.
        tapRow(list, rows(list).indexOf(opid));
    }

    private static TreeSet<String> stored() {
        // A TreeSet sorts the ids and drops duplicates, so comparisons ignore the store's order.
        return new TreeSet<>(opids(DataAccessController.getInstance().getAllContacts()));
    }

    /** The contacts screen of the drawer, synced with the server from its menu. */
    private ListView syncedContacts(MainActivity main, int expected) {
        drawer(main, 1);
        shadowOf(main).clickMenuItem(R.id.contacts_refresh);
        ListView list = main.findViewById(R.id.contacts_list);
        // The count includes any footer row, so expected must count the footer too when the list
        // has one.
        waitUntil("the contacts to sync", () -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
        return list;
    }

    @Test
    public void browseContactsAndPickRecipients() throws Exception {
        account("bob11");
        account("carol1");
        account("dave11");
        account("alice1");
        MainActivity main = mainScreen("alice1");
        // Four accounts exist but only three rows show: the logged-in user's own account is not
        // listed.
        ListView list = syncedContacts(main, 3);

        // bob is ticked before the search, carol during it: both go to the new message
        tapRow(list, "bob11");
        type(main, R.id.contacts_input_search, "caro");
        waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        tapRow(list, "carol1");
        shadowOf(main).clickMenuItem(R.id.contacts_new_message);
        // The compose screen is kept as a controller so the picker's result can later be delivered
        // to this same instance through newIntent.
        ActivityController<NewMessageActivity> compose = Robolectric.buildActivity(NewMessageActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        CustomTokenAutoComplete to = compose.get().findViewById(R.id.new_message_to);
        assertEquals(new TreeSet<>(List.of("bob11", "carol1")), new TreeSet<>(opids(to.getObjects())));

        // From the compose screen: the picker opens with bob and carol selected, the user adds dave
        click(compose.get(), R.id.message_button_more);
        ContactActivity picker = startNext(ContactActivity.class);
        ListView pickerList = picker.findViewById(R.id.contacts_list);
        // The picker opens with exactly the two recipients already on the compose screen, in this
        // order.
        assertEquals(List.of("bob11", "carol1"), opids(((ContactsListAdapter) pickerList.getAdapter()).getSelectedContacts()));
        tapRow(pickerList, "dave11");
        // The accept item is visible once a selection exists.
        assertTrue(shadowOf(picker).getOptionsMenu().findItem(R.id.contacts_accept).isVisible());
        shadowOf(picker).clickMenuItem(R.id.contacts_accept);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(NewMessageActivity.class.getName(), back.getComponent().getClassName());
        compose.newIntent(back);
        // The recipient view belongs to the same compose instance, so holding all three ids shows
        // the picker's result was added to the earlier recipients rather than replacing them.
        assertEquals(new TreeSet<>(List.of("bob11", "carol1", "dave11")), new TreeSet<>(opids(to.getObjects())));
    }

    @Test
    public void syncContactsFromServerAndAddressBook() throws Exception {
        account("bob11");
        account("carol1");
        account("dave11");
        account("alice1");
        server.setPageSizes(1, 3);
        // Registering FakeProvider under the contacts authority makes the address-book inserts
        // below land in it, and the app reads them from there.
        Robolectric.setupContentProvider(FakeProvider.class, ContactsContract.AUTHORITY);
        phoneContact(1, "Erin at work", "erin11@zalvenex.example");
        phoneContact(2, "Frank", "frank1@elsewhere.example");
        phoneContact(3, "Bob at home", "bob11@zalvenex.example");

        MainActivity main = mainScreen("alice1");
        ListView list = syncedContacts(main, 4);
        // Erin has no server account yet is listed through the address book; Frank's email is on
        // another domain and is left out, and Bob's entry does not add a second row for bob11.
        assertEquals(new TreeSet<>(List.of("bob11", "carol1", "dave11", "erin11")), new TreeSet<>(rows(list)));
        OnPageContact erin = DataAccessController.getInstance().getContactByOpid("erin11");
        // Erin, known only from the address book, is stored with type 1 and the phone's display
        // name.
        assertEquals(1, erin.getType());
        assertEquals("Erin at work", erin.getDisplayName());
        type(main, R.id.contacts_input_search, "carol");
        waitUntil("the search", () -> list.getAdapter().getCount() == 1);
        type(main, R.id.contacts_input_search, "");
        // Clearing the search restores all four rows.
        waitUntil("the search to be cleared", () -> list.getAdapter().getCount() == 4);

        // The hourly job syncs from the stored revision: a contact the server deleted goes
        server.deleteContact("carol1");
        // ACTION_INIT runs before the sync job, as at app start.
        runJob(OnPageJobService.ACTION_INIT);
        runJob(OnPageJobService.ACTION_CONTACTS_SYNC);
        // Carol is gone from the store while Erin, who came from the address book, stays.
        assertEquals(new TreeSet<>(List.of("bob11", "dave11", "erin11")), stored());
        // The search after a refresh runs over the refreshed list, not the one of the first search
        shadowOf(main).clickMenuItem(R.id.contacts_refresh);
        waitUntil("the refresh", () -> list.getAdapter().getCount() == 3);
        type(main, R.id.contacts_input_search, "carol");
        // The search now finds nothing for "carol", so it filtered the refreshed list.
        waitUntil("the search", () -> list.getAdapter().getCount() == 0);
    }

    private void phoneContact(int id, String name, String email) {
        // The contact row and the email row are tied by the same id, in CONTACT_ID, so the email
        // belongs to that display name.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts._ID, id);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues data = new ContentValues();
        data.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, id);
        data.put(ContactsContract.CommonDataKinds.Email.DATA, email);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, data);
    }

    @Test
    public void syncAcrossSeveralPagesFromTheStoredRevision() throws Exception {
        account("bob11");
        account("alice1");
        MainActivity main = mainScreen("alice1");
        syncedContacts(main, 1);
        // The revision stored after the first sync is the starting point for the job below.
        String revision = DataAccessController.getInstance().getContactsRevision();

        // Changes after the stored revision span three pages of one: two new contacts, one deleted
        server.setPageSizes(1, 3);
        account("carol1");
        server.deleteContact("bob11");
        account("dave11");
        runJob(OnPageJobService.ACTION_INIT);
        runJob(OnPageJobService.ACTION_CONTACTS_SYNC);
        assertEquals(new TreeSet<>(List.of("carol1", "dave11")), stored());
        // Three changes follow that revision (carol added, bob deleted, dave added), so for
        // example a stored revision of "10" must become "13".
        assertEquals(Long.parseLong(revision) + 3, Long.parseLong(DataAccessController.getInstance().getContactsRevision()));
    }

    @Test
    public void browseGroupMembersAndSelectThem() throws Exception {
        for (String opid : List.of("bob11", "carol1", "dave11", "erin11", "alice1")) {
            account(opid);
        }
        server.createGroup("team11", "Team", "bob11", "carol1", "dave11", "erin11");
        MainActivity main = mainScreen("alice1");
        // Five rows are expected: the four member accounts plus the group itself.
        ListView list = syncedContacts(main, 5);

        int group = rows(list).indexOf("team11");
        // A fresh row view is built for the group's position, and its expand icon is clicked.
        list.getAdapter().getView(group, null, list).findViewById(R.id.list_contacts_expand).performClick();
        // The intent is kept so the members screen's result can be handed back to the main screen
        // below.
        Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
        GroupMembersActivity members = startNext(GroupMembersActivity.class);
        ListView memberList = members.findViewById(R.id.contacts_list);
        waitUntil("the first members", () -> memberList.getAdapter() != null && memberList.getAdapter().getCount() == 4);
        assertEquals(List.of("bob11", "carol1", "dave11"), rows(memberList).subList(0, 3)); // and the footer

        click(members, R.id.list_item_load);
        // Loading the rest leaves four members and removes the footer.
        waitUntil("all members", () -> memberList.getAdapter().getCount() == 4 && memberList.getFooterViewsCount() == 0);
        tapRow(memberList, "erin11");
        shadowOf(members).clickMenuItem(R.id.group_members_accept);
        // The result is relayed to the main screen by hand, with the code and data the members
        // screen set.
        shadowOf(main).receiveResult(open, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        idle();

        shadowOf(main).clickMenuItem(R.id.contacts_new_message);
        NewMessageActivity compose = startNext(NewMessageActivity.class);
        // Only Erin, the one member ticked, becomes a recipient.
        assertEquals(List.of("erin11"), opids(((CustomTokenAutoComplete) compose.findViewById(R.id.new_message_to)).getObjects()));
    }

    @Test
    public void contactsOnlineStatus() throws Exception {
        account("bob11");
        account("carol1");
        account("dave11");
        account("alice1");
        otherDevice("bob11");
        MainActivity main = mainScreen("alice1");
        ListView list = syncedContacts(main, 3);
        // Before the init job runs, even Bob, who is on another device, shows as logged out.
        assertEquals(R.drawable.ic_contacts_user_logged_out, icon(list, "bob11"));

        // The host starts the app's services: the status timer asks the server at once
        runJob(OnPageJobService.ACTION_INIT);
        waitUntil("the status marks", () -> icon(list, "bob11") == R.drawable.ic_contacts_user_logged_in);
        // Carol has no other device, so she stays logged out.
        assertEquals(R.drawable.ic_contacts_user_logged_out, icon(list, "carol1"));
    }

    private int icon(ListView list, String opid) {
        // The row view is built at the opid's position, and the drawable's source resource id is
        // returned so callers can compare it against drawable ids.
        int position = rows(list).indexOf(opid);
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.list_contacts_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
