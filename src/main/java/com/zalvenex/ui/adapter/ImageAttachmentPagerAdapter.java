/*
 * Pages through image attachments, creating one ImageAttachmentFragment per attachment through
 * that fragment's factory. A null list gives zero pages.
 */
package com.zalvenex.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalvenex.model.Attachment;
import com.zalvenex.ui.fragment.ImageAttachmentFragment;

import java.util.List;

public class ImageAttachmentPagerAdapter extends FragmentPagerAdapter {

    private List<Attachment> _attachments;

    public ImageAttachmentPagerAdapter(FragmentManager fm, List<Attachment> attachments) {
        super(fm);
        this._attachments = attachments;
    }

    @Override
    public Fragment getItem(int index) {
        // With no pages, getItem returns null instead of reading the list.
        if (getCount() > 0) { return ImageAttachmentFragment
                .newInstance(_attachments.get(index)); }
        return null;
    }

    @Override
    public int getCount() {
        return _attachments != null ? _attachments.size() : 0;
    }
}
