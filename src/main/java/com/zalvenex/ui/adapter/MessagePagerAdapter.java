/*
 * Feeds a view pager with one fragment per message, building a MessageInFragment or a
 * MessageOutFragment according to the flag given at construction. Created fragments are kept in a
 * SparseArray by position until destroyItem drops them, so getFragment can reach a live page.
 * remove deletes a message from the shared list. Because getItemPosition reports POSITION_NONE,
 * every page is then rebuilt with its new position and the new size.
 */
package com.zalvenex.ui.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.fragment.MessageInFragment;
import com.zalvenex.ui.fragment.MessageOutFragment;

import java.util.ArrayList;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<OnPageMessage> _messages;
    private Activity _mActivity;
    private boolean _isInMessage = false;
    private SparseArray<Fragment> _pageReferenceMap;


    public MessagePagerAdapter(Activity activity, FragmentManager fm, ArrayList<OnPageMessage> messages, boolean isInMessage) {
        super(fm);

        this._messages = messages;
        this._mActivity = activity;
        this._isInMessage = isInMessage;
        _pageReferenceMap = new SparseArray<Fragment>();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // A null or empty list, or a position at or past the list size, yields a null fragment and
        // records nothing in the map.
        if ((_messages != null) && (!_messages.isEmpty()) && (position < _messages.size())) {
            int size = _messages.size();
            OnPageMessage msg = _messages.get(position);

            if (_isInMessage) {
                fragment = MessageInFragment.newInstance(position, size, msg);
            } else {
                fragment = MessageOutFragment.newInstance(position, size, msg);
            }
            _pageReferenceMap.put(position, fragment);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (_messages != null) {
            result = _messages.size();
        }
        return result;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting POSITION_NONE for every object makes notifyDataSetChanged discard and recreate
        // all pages. Without it, fragments built with an old position and size would stay after
        // remove.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        _pageReferenceMap.remove(position);
    }

    /**
     * Returns null for a position whose page has not been created yet or has already been
     * destroyed.
     */
    public Fragment getFragment(int key) {
        return _pageReferenceMap.get(key);
    }


    /**
     * Removes from the list passed to the constructor, so the caller's list shrinks too. An index
     * at or past the end does nothing.
     */
    public void remove(int index) {

        if (_messages != null && !_messages.isEmpty() && (index < _messages.size())) {
            _messages.remove(index);
            this.notifyDataSetChanged();
        }
    }
}
