package com.zalvenex.jobs;

import android.widget.ListView;

import com.zalvenex.AppTestCase;
import com.zalvenex.R;
import com.zalvenex.ui.activity.MainActivity;

/**
 * Job tests that start on the main screen of a logged-in user and pick a section in its drawer.
 */
public abstract class MainScreenTestCase extends AppTestCase {

    protected MainActivity openMain(String opid) throws Exception {
        account(opid);
        logInAndAccept(opid);
        return startNext(MainActivity.class);
    }

    /** Taps the drawer's row: 1 contacts, 2 share, 3 settings, 4 predefined responses, 5 information. */
    protected void drawer(MainActivity main, int position) {
        ListView slider = main.findViewById(R.id.main_slider_left);
        slider.performItemClick(slider.getChildAt(position), position, position);
        idle();
    }
}
