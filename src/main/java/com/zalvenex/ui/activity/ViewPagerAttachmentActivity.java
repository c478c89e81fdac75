package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.ImageAttachmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages through a message's image attachments, starting at the one that was tapped. Each page
 * downloads its image if the file is not there yet.
 */
public class ViewPagerAttachmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager_attachment);
        configActionBar();

        ArrayList<Attachment> attachments = getIntent().getParcelableArrayListExtra(ViewUtils.KEY_LIST_ATTACHMENT);
        ViewPager pager = findViewById(R.id.attachment_pager);
        pager.setAdapter(new ImageAttachmentPagerAdapter(getSupportFragmentManager(), attachments));
        pager.setCurrentItem(getIntent().getIntExtra(ViewUtils.KEY_POSITION_PAGER, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
