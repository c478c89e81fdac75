/*
 * Keeps the local contact list in step with the server and the device address book, and polls the
 * server for contact status. A sync pages through server changes from a stored revision, or from
 * revision "0" after wiping local contacts, and applies deletions and activations. It then saves
 * the final revision and rebuilds phone contacts whose email ends with the configured suffix.
 * startSchedule repeats the sync hourly, through JobScheduler on Lollipop and later or an
 * AlarmManager broadcast below it. It also starts a five-minute Timer that swaps in a new shared
 * status map and broadcasts an update event. stopSchedule cancels both.
 */
package com.zalvenex.controller;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.model.ContactStatus;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.utils.PermissionsUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ContactsRequest;
import com.zalvenex.ws.rest.request.ContactsStatusRequest;
import com.zalvenex.ws.rest.response.ContactsResponse;
import com.zalvenex.ws.rest.response.ContactsStatusResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactsController
{
    private final static String TAG = "ContactsController";
    /**
     * 3,600,000 ms between scheduled contact syncs.
     */
    private final static long TASK_PERIOD = 60 * 60000; //1 Hour
    /**
     * 300,000 ms between status polls.
     */
    private final static long STATUS_TASK_PERIOD = 5 * 60000; //5 Minutes

    private static ContactsController _singleton;
    private static Intent _alarmIntent;
    /**
     * Timer running the status poll; null when no poll is scheduled, and replaced or cancelled by
     * startSchedule and stopSchedule.
     */
    private static Timer _timerStatus;

    /**
     * Latest status map from the server; it starts empty in the constructor and is swapped for a
     * whole new map by each accepted poll rather than updated in place.
     */
    private static HashMap<String, ContactStatus> _contactsStatus;

    private ContactsController()
    {
        final Context appContext = OnPageApp.getAppContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            _alarmIntent = new Intent(appContext, OnPageReceiver.class);
            _alarmIntent.setAction(ReceiverEvents.ACTION_CONTACTS_SYNC);
        }

        _contactsStatus = new HashMap<>();
    }

    public static ContactsController getInstance()
    {
        if (_singleton == null)
        {
            _singleton = new ContactsController();
        }

        return _singleton;
    }

    /**
     * Revision "0" makes the sync task delete all local contacts first, then request the list from
     * the start.
     */
    public void startSyncFromScratch()
    {
        syncContacts("0");
    }

    public void startSyncRequest()
    {
        final DataAccessController daCtrl = DataAccessController.getInstance();
        // Resumes from the revision saved at the end of the last sync, so only later changes are
        // fetched.
        final String revision = daCtrl.getContactsRevision();

        syncContacts(revision);
    }

    /**
     * Synchronized on the singleton, so a second sync call waits until the running one finishes
     * instead of interleaving with it; the task runs on the caller's thread.
     */
    private synchronized void syncContacts(String revision)
    {
        new SyncContactTask(revision).run();
    }

    public void startSchedule()
    {
        final Context appContext = OnPageApp.getAppContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ComponentName componentName = new ComponentName(appContext, OnPageJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(OnPageJobService.ACTION_CONTACTS_SYNC,componentName)
                    .setPeriodic(TASK_PERIOD) //Set interval
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .build();
            JobScheduler jobScheduler = (JobScheduler)appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
        else
        {
            // _alarmIntent is non-null here because the constructor builds it under the same
            // pre-Lollipop condition.
            PendingIntent intent = PendingIntent.getBroadcast(appContext,Config.CONTACTS_REQUEST_CODE,_alarmIntent
                    ,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
            // The first sync fires right away, then every 3,600,000 ms.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TASK_PERIOD
                    ,intent);

        }

        // A start without stopSchedule replaces the running status task, so only one runs.
        if (_timerStatus != null)
        {
            _timerStatus.cancel();
        }
        _timerStatus = new Timer();
        // A delay of 0 runs the first poll immediately on the Timer's own background thread, then
        // every 300,000 ms; this runs on every API level, unlike the sync scheduling above.
        _timerStatus.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                final DataAccessController daCtrl = DataAccessController.getInstance();
                final String username = daCtrl.getUsername();
                final String password = daCtrl.getPassword();

                final ContactsStatusRequest request = new ContactsStatusRequest(username,password);
                final ContactsStatusResponse response = WSManager.getContactsStatus(request);

                // The status is accepted only when the call succeeded and the response's opid
                // matches the logged-in username, so any other response leaves the current map in
                // place.
                if(response.isSuccess() && (response.getOpid()!=null && response.getOpid().equals(username))) {
                    // The map is replaced as a whole, and the broadcast signals that a new map is
                    // available through getContactsStatus.
                    _contactsStatus = response.getContacts();
                    Intent contactsStatusReceiver = new Intent(ReceiverEvents.EVENT_CONTACTS_STATUS_UPDATE);
                    OnPageApp.getAppContext().sendBroadcast(contactsStatusReceiver);
                }
            }
        },0,STATUS_TASK_PERIOD);

        AppLog.i(TAG,"Contacts updates scheduled");
    }

    /**
     * Returns the current map itself; a later poll swaps in a new object, so a caller holding this
     * reference keeps seeing the older data.
     */
    public HashMap<String, ContactStatus> getContactsStatus() {
        return _contactsStatus;
    }

    public void stopSchedule()
    {
        final Context appContext = OnPageApp.getAppContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler)appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(OnPageJobService.ACTION_CONTACTS_SYNC);
        }
        else
        {
            PendingIntent intent = PendingIntent.getBroadcast(appContext,Config.CONTACTS_REQUEST_CODE,_alarmIntent
                    ,PendingIntent.FLAG_NO_CREATE);

            if (intent != null)
            {
                AlarmManager alarm = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(intent);
                AppLog.i(TAG,"Contacts updates canceled");
            }

        }

        if (_timerStatus != null)
        {
            _timerStatus.cancel();
            // Nulling the field records that no poll is scheduled any more.
            _timerStatus = null;
        }
    }

    private class SyncContactTask implements Runnable
    {
        /**
         * Starts as the revision to resume from, and is advanced with each successful page.
         */
        private String revision;

        public SyncContactTask(String revision)
        {
            this.revision = revision;
        }

        @Override
        public void run()
        {
            AppLog.i(TAG,"Contacts sync starts");

            final DataAccessController daCtrl = DataAccessController.getInstance();
            // Nothing is fetched when no user is logged in or there is no active connection; in
            // that case the revision and phone contacts are left untouched.
            if (daCtrl.isUserLoggedIn() && HttpConnectionUtil.isConnectionActive(OnPageApp.getAppContext()))
            {
                // A full resync clears local contacts first, so only what the server returns is
                // stored afterwards.
                if (revision.equals("0"))
                {
                    daCtrl.deleteAllContacts();
                }
                final String username = daCtrl.getUsername();
                final String password = daCtrl.getPassword();

                boolean finish = false;
                // Pages through server changes: each successful page supplies the next revision,
                // and isCompletive ends the loop when it is true. A failed call, or an opid that
                // does not match the username, also ends the loop.
                while (!finish)
                {
                    final ContactsRequest request = new ContactsRequest(username,password,revision);
                    final ContactsResponse response = WSManager.getContacts(request);

                    if (response.isSuccess() && (response.getOpid()!=null && response.getOpid().equals(username)))
                    {
                        revision = response.getRevision();
                        finish = response.isCompletive();
                        for (OnPageContact contact:response.getContacts())
                        {
                            // Deleted contacts are removed and active ones saved; a contact with
                            // any other status is skipped.
                            if (contact.getStatus().equals(ContactStatus.STATUS_DELETED))
                            {
                                daCtrl.deleteContact(contact);
                            }
                            else if(contact.getStatus().equals(ContactStatus.STATUS_ACTIVE))
                            {
                                daCtrl.saveContact(contact);
                            }
                        }
                    }
                    else
                    {
                        finish = true;
                    }
                }

                // Saved even when a page failed, so the next sync resumes after the last page that
                // succeeded; if the first page failed, the starting revision is written back
                // unchanged.
                daCtrl.saveContactsRevision(revision);

                // Phone contacts are rebuilt after every sync that passes the login and connection
                // check.
                loadPhoneContacts();
            }

            AppLog.i(TAG,"Contacts sync finished");
        }

        private void loadPhoneContacts()
        {
            Context ctx = OnPageApp.getAppContext();
            // Without READ_CONTACTS the device address book is not read, and stored phone contacts
            // are left as they are.
            if (PermissionsUtils.isGranted(ctx,Manifest.permission.READ_CONTACTS))
            {
                Cursor phones = null;
                Cursor emails = null;
                try
                {

                    // Phone-derived contacts are cleared first, then the remaining stored contacts
                    // are loaded so that new phone entries can be merged into them and saved as
                    // one list.
                    DataAccessController.getInstance().deleteAllPhoneContacts();
                    List<OnPageContact> contacts = DataAccessController.getInstance().getAllContacts();

                    OnPageContact contact;
                    // The suffix is lowercased and compared with a lowercased email, so the match
                    // ignores case.
                    String emailSuffix = Config.getProperty(Config.PROPERTY_EMAIL_SUFFIX).toLowerCase();
                    ContentResolver cr = ctx.getContentResolver();
                    phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    if (phones.getCount() > 0) {
                        while (phones.moveToNext()) {
                            String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            // One email query per device contact, filtered by that contact's id;
                            // each cursor is closed after its loop and replaced for the next
                            // contact.
                            emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                            while (emails.moveToNext()) {
                                // This would allow you get several email addresses
                                String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                if (email.toLowerCase().endsWith(emailSuffix)) {
                                    String emailId = email.substring(0, email.indexOf('@'));

                                    contact = new OnPageContact();
                                    contact.setDisplayName(name);
                                    contact.setOPID(emailId);
                                    contact.setUID(id);
                                    contact.setType(1);

                                    // Skips a contact already in the list, as judged by
                                    // OnPageContact's equals.
                                    if (!contacts.contains(contact))
                                        contacts.add(contact);
                                }
                            }
                            emails.close();
                        }
                    }
                    phones.close();
                    // Only reached when every query succeeded; any exception jumps to the catch,
                    // and nothing is saved.
                    DataAccessController.getInstance().saveAllContacts(contacts);

                }
                catch (Exception exception)
                {
                    AppLog.e(TAG,"An error ocurred while trying to load the phone contacts",exception);
                }
                finally
                {
                    // Closes whichever cursor an exception left open; the null checks cover a
                    // query that never ran, and on the normal path both are already closed.
                    if (phones != null && !phones.isClosed())
                        phones.close();
                    if (emails != null && !emails.isClosed())
                        emails.close();
                }
            }
        }
    }
}
