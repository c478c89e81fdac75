/*
 * Shows a filterable contact list with selection highlighting and presence icons; group contacts
 * (type 3) also get an expand button wired to a listener supplied by the caller. Incoming contact
 * lists are sorted. Presence comes from a status map keyed by identifier, which is refetched from
 * ContactsController whenever it is empty. The first filter pass copies the shown list into
 * _tempFilterContact, and each result then replaces _dataContacts, so later queries search that
 * snapshot until refreshData clears it.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.model.ContactStatus;
import com.zalvenex.model.OnPageContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements Filterable {

    private List<OnPageContact> _dataContacts;
    /**
     * Null until the first filter pass; from then on it holds the unfiltered list that the filter
     * searches.
     */
    private List<OnPageContact> _tempFilterContact;
    private View.OnClickListener _expandButtonListener;
    private LayoutInflater _mLayoutInflater;
    private Context _mContext;
    /**
     * Never null after construction, because a null map argument becomes an empty map.
     */
    private HashMap<String, ContactStatus> _contactsStatus = null;

    public ContactsListAdapter(Context context, List<OnPageContact> dataList,
            HashMap<String, ContactStatus> dataStatus) {
        this(context, dataList, dataStatus, null);
    }

    public ContactsListAdapter(Context context, List<OnPageContact> dataList,
            HashMap<String, ContactStatus> dataStatus, View.OnClickListener l) {
        super();
        _mContext = context;
        if (dataList == null) {
            this._dataContacts = new ArrayList<OnPageContact>();
        } else {
            // Sorts the caller's list in place using the natural ordering of OnPageContact, so the
            // caller also sees the new order.
            Collections.sort(dataList);
            this._dataContacts = dataList;
        }
        if (dataStatus == null) {
            this._contactsStatus = new HashMap<String, ContactStatus>();
        } else {
            this._contactsStatus = dataStatus;
        }
        _mLayoutInflater = LayoutInflater.from(context);
        _expandButtonListener = l;
    }

    @Override
    public int getCount() {
        return _dataContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return _dataContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView =
                    _mLayoutInflater.inflate(R.layout.view_item_list_contacts, parent, false);
            holder = new ViewHolder();
            holder.nameContact = (TextView) convertView.findViewById(R.id.list_contacts_name);
            holder.opidContact = (TextView) convertView.findViewById(R.id.list_contacts_opid);
            holder.backItem = (LinearLayout) convertView.findViewById(R.id.list_contacts_back);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.list_contacts_icon);
            holder.expandButton = convertView.findViewById(R.id.list_contacts_expand);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OnPageContact contact = _dataContacts.get(position);
        int iconImageResource;
        // Type 3 is a group contact.
        if (contact.isSelected()) {
            holder.backItem.setBackgroundResource(R.color.onpage_blue);

            // Groups use fixed group icons; other contacts get a status icon, using the tick
            // variant when selected.
            iconImageResource =
                    contact.getType() == 3 ? R.drawable.ic_contacts_group_tick
                            : getIconResourceID(contact.getOPID(), true);
        } else {
            holder.backItem.setBackgroundResource(android.R.color.transparent);

            iconImageResource =
                    contact.getType() == 3 ? R.drawable.ic_contacts_group
                            : getIconResourceID(contact.getOPID(), false);
        }
        if (contact.getType() == 3) {
            holder.expandButton.setVisibility(View.VISIBLE);
            if (_expandButtonListener != null) {
                // The position tag lets the listener tell which group was tapped; when there is no
                // listener, no tag is set.
                holder.expandButton.setTag(position);
            }
            // This also runs when the listener is null, which removes any listener left on a
            // recycled row.
            holder.expandButton.setOnClickListener(_expandButtonListener);
        } else {
            holder.expandButton.setVisibility(View.GONE);
        }
        holder.nameContact.setText(contact.getDisplayName());
        holder.opidContact.setText(contact.getOPID());
        holder.imgIcon.setImageResource(iconImageResource);

        return convertView;
    }

    private int getIconResourceID(String opid, boolean isSelected) {
        int resourceIcon;
        // An empty map triggers a fetch from ContactsController on every lookup until that fetch
        // returns entries, and the field is replaced by the returned map.
        if (_contactsStatus.isEmpty())
            _contactsStatus = ContactsController.getInstance().getContactsStatus();
        if (!_contactsStatus.isEmpty()) {
            ContactStatus contact = _contactsStatus.get(opid);
            if (contact != null) {
                // For example, STATUS_PAGER_OFF on a selected contact gives the pager-off tick
                // icon, and any unrecognised status falls through to the logged-out icons.
                if (contact.getStatus().equals(ContactStatus.STATUS_LOGGED_IN)) {
                    resourceIcon =
                            isSelected ? R.drawable.ic_contacts_user_logged_in_tick
                                    : R.drawable.ic_contacts_user_logged_in;
                } else if (contact.getStatus().equals(ContactStatus.STATUS_PAGER_OFF)) {
                    resourceIcon =
                            isSelected ? R.drawable.ic_contacts_user_pager_off_tick
                                    : R.drawable.ic_contacts_user_pager_off;
                } else {
                    resourceIcon =
                            isSelected ? R.drawable.ic_contacts_user_logged_out_tick
                                    : R.drawable.ic_contacts_user_logged_out;
                }
            } else {
                // These fallbacks have no tick variant, so a selected contact without a status
                // entry shows no tick.
                resourceIcon = R.drawable.ic_contacts_user_logged_out;
            }
        } else {
            resourceIcon = R.drawable.ic_contacts_user_logged_out;
        }
        return resourceIcon;
    }

    public void setContactSelected(OnPageContact contact, boolean selected) {
        if (contact != null) {
            // The snapshot is a shallow copy holding the same objects, so the flag set here also
            // shows in getSelectedContacts. No redraw is triggered here, so the caller must
            // request one.
            int position = _dataContacts.indexOf(contact);
            if (position != -1) {
                _dataContacts.get(position).setIsSelected(selected);
            }
        }
    }

    public List<OnPageContact> getSelectedContacts() {
        List<OnPageContact> selectedContacts = new ArrayList<OnPageContact>();
        // A new list is built on each call, and null entries are skipped.
        for (OnPageContact contact : _tempFilterContact != null ? _tempFilterContact : _dataContacts) {
            if (contact != null && contact.isSelected()) {
                selectedContacts.add(contact);
            }
        }

        return selectedContacts;
    }

    public List<OnPageContact> getDataContacts() {
        // This returns the live list, which after filtering holds the filtered result rather than
        // the full set.
        return _dataContacts;
    }

    public void refreshData(List<OnPageContact> dataContacts) {
        if (dataContacts == null) {
            this._dataContacts = new ArrayList<OnPageContact>();
        } else {
            // Sorted in place, the same way as in the constructor.
            Collections.sort(dataContacts);
            this._dataContacts = dataContacts;
        }
        _tempFilterContact = null;
        notifyDataSetChanged();
    }

    public void refreshStatus(HashMap<String, ContactStatus> dataStatus) {
        if (dataStatus != null) {
            this._contactsStatus = dataStatus;
        } else {
            // A null argument clears the current map in place, which also empties a map the caller
            // passed in earlier; the next icon lookup then refetches from ContactsController.
            this._contactsStatus.clear();
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView nameContact, opidContact;
        ImageView imgIcon;
        View expandButton;
        LinearLayout backItem;
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new filter, but every filter shares the adapter's snapshot field.
        return new MyFilter();
    }

    private class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<OnPageContact> tmpList = new ArrayList<OnPageContact>();
            if (_tempFilterContact == null) {
                // The snapshot is taken from the list shown at the first filter call after the
                // adapter's data was set; refreshData drops it, so the next filter takes the new list.
                _tempFilterContact = new ArrayList<OnPageContact>(_dataContacts);
            }
            if (constraint != null && constraint.length() != 0) {
                // Matching is a case-insensitive substring test on the display name or the
                // identifier, so "ann" matches "Joanna". Lowercasing uses the default locale.
                String constraintStr = constraint.toString().toLowerCase();
                for (int i = 0; i < _tempFilterContact.size(); i++) {
                    OnPageContact contact = _tempFilterContact.get(i);
                    String name = contact.getDisplayName();
                    String opid = contact.getOPID();

                    if (name.toLowerCase().contains(constraintStr)
                            || opid.toLowerCase().contains(constraintStr)) {
                        tmpList.add(contact);
                    }
                }
                results.count = tmpList.size();
                results.values = tmpList;
            } else {
                // An empty or null query restores the whole snapshot as the shown list, passing
                // that same list object rather than a copy.
                results.count = _tempFilterContact.size();
                results.values = _tempFilterContact;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // After filtering, setContactSelected only sees the contacts in the filtered list;
            // getSelectedContacts walks the whole snapshot.
            _dataContacts = (List<OnPageContact>) results.values;
            notifyDataSetChanged();
        }
    }
}
