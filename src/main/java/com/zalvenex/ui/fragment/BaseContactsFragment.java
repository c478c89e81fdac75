/*
 * An abstract fragment shows a searchable list of the user's contacts along with their live
 * status. onActivityCreated loads the contacts from DataAccessController, the adapter is filtered
 * on each keystroke, and statuses refresh whenever an EVENT_CONTACTS_STATUS_UPDATE broadcast
 * arrives. The receiver is registered in onCreate and unregistered in onDestroy. Subclasses supply
 * the layout, the item click behaviour and syncContacts. checkContacsPermissions asks for
 * READ_CONTACTS, and the permission result either syncs or offers to sync anyway. SyncContactsTask
 * subclasses show a menu spinner while they run and then push their result into the adapter or
 * show an error.
 */
package com.zalvenex.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.ui.activity.BaseActivity;
import com.zalvenex.ui.activity.utils.PermissionsUtils;
import com.zalvenex.ui.adapter.ContactsListAdapter;

import java.util.List;

public abstract class BaseContactsFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the contacts permission
     * answer.
     */
    protected static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;

    protected EditText m_InputSearch;
    protected ContactsListAdapter m_AdapterContacts;
    protected Activity m_Activity;
    protected TextView m_InfoText;
    /**
     * Cleared by setIconItemSend; nothing in this class reads it.
     */
    protected boolean m_IsEditItemMenu = true;
    protected Menu m_Menu;
    protected ListView m_ListViewContacts;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_Activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Registro BroadCastReceiver de contactos
        IntentFilter filter = new IntentFilter();
        filter.addAction(ReceiverEvents.EVENT_CONTACTS_STATUS_UPDATE);

        // Registered on the activity, so onDestroy must unregister it from the same activity.
        getActivity().registerReceiver(m_Receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(getFragmentLayout(), container, false);

        // The layout from getFragmentLayout must contain these three ids; otherwise the fields are
        // null and onActivityCreated fails when it uses them.
        m_ListViewContacts = root.findViewById(R.id.contacts_list);
        m_InputSearch = root.findViewById(R.id.contacts_input_search);
        m_InfoText = root.findViewById(R.id.contacts_list_empty);
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for the fragment to take part in building the options menu.
        setHasOptionsMenu(true);

        List<OnPageContact> contacts = DataAccessController.getInstance().getOnlyUserContacts();

        // The adapter starts from the stored contacts and the current status snapshot; broadcasts
        // and sync results update it later.
        m_AdapterContacts = new ContactsListAdapter(m_Activity, contacts, ContactsController.getInstance()
                .getContactsStatus(), null);

        // The info text shows in place of the list whenever the adapter has no items, including
        // when a filter matches nothing.
        m_ListViewContacts.setEmptyView(m_InfoText);

        m_ListViewContacts.setOnItemClickListener(onContactClick);

        m_InputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each change filters by the full current text, so deleting characters widens the
                // results again.
                m_AdapterContacts.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    protected BroadcastReceiver m_Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (ReceiverEvents.EVENT_CONTACTS_STATUS_UPDATE.equals(action)) {
                    // A broadcast can arrive after onCreate registers the receiver but before
                    // onActivityCreated builds the adapter, hence the null check.
                    if (m_AdapterContacts != null) {
                        m_AdapterContacts.refreshStatus(ContactsController.getInstance()
                                .getContactsStatus());
                    }
                }
            }
        }

    };

    protected AdapterView.OnItemClickListener onContactClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Routes list taps to the subclass's handler.
            onItemClickHandler(parent, view, position, id);
        }
    };

    protected abstract void onItemClickHandler(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_Receiver != null) {
            getActivity().unregisterReceiver(m_Receiver);
        }
    }

    protected abstract int getFragmentLayout();

    /**
     * Returns the current grant state. When it returns false, the request has been sent and its
     * answer arrives later in onRequestPermissionsResult, so the caller should not sync on false.
     */
    protected boolean checkContacsPermissions() {
        boolean hasPermissions = PermissionsUtils.isGranted(getActivity(),
                Manifest.permission.READ_CONTACTS);

        if (!hasPermissions) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }

        return hasPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length >= 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    syncContacts();
                } else {
                    // Even after a denial, Yes runs syncContacts anyway, and No just closes the
                    // dialog.
                    DialogInterface.OnClickListener syncListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            syncContacts();
                            dialog.dismiss();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(getString(R.string.permissions_title));
                    builder.setMessage(getString(R.string.permissions_contacts_denied));
                    builder.setPositiveButton(getString(R.string.common_yes), syncListener);
                    builder.setNegativeButton(getString(R.string.common_no), null);
                    builder.show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /*
     * Sync contacs method
     */
    abstract protected void syncContacts();

    /**
     * Subclasses supply doInBackground; a null result counts as a failed sync.
     */
    protected abstract class SyncContactsTask extends AsyncTask<String, Void, List<OnPageContact>> {

        @Override
        protected void onPreExecute() {
            setRefreshActionButtonState(true);
        }

        @Override
        protected void onPostExecute(List<OnPageContact> result) {
            // The spinner is removed before the result is handled, so it also stops when the sync
            // fails.
            setRefreshActionButtonState(false);

            if (result != null) {
                /* Carga la informacion de los contactos en el listview */
                m_AdapterContacts.refreshData(result);

            } else {
                showAlertDialog(getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_sync_contacts));
            }
        }
    }

    /**
     * Show alerdialog for this Activity
     */
    protected void showAlertDialog(int titleId, int messageId) {
        ((BaseActivity) m_Activity).showAlertDialog(titleId, messageId);
    }

    /**
     * Show alerdialog for this Activity
     */
    protected void showAlertDialog(String title, String message) {
        ((BaseActivity) m_Activity).showAlertDialog(title, message);
    }

    /**
     * Configure menu refresh.
     *
     * @param refreshing if is refreshing og not
     */
    protected void setRefreshActionButtonState(final boolean refreshing) {
        // m_Menu is null until the menu is set, and until then the refresh state is not shown.
        if (m_Menu != null) {
            // If the menu has no contacts_refresh item, the call does nothing.
            final MenuItem refreshItem = m_Menu.findItem(R.id.contacts_refresh);

            if (refreshItem != null) {
                if (refreshing) {
                    // The progress layout replaces the item's icon while refreshing; setting the
                    // action view to null restores the plain item.
                    MenuItemCompat.setActionView(refreshItem, R.layout.custom_progress_action_bar);

                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    /**
     * Only changes m_IsEditItemMenu; the menu is not rebuilt here.
     */
    public void setIconItemSend() {
        this.m_IsEditItemMenu = false;
    }
}
