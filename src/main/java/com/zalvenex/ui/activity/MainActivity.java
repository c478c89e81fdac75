/*
 * Hosts the app's main screen: a left drawer whose entries, read from a string array, swap
 * fragments into the content frame or start sharing and logout, and an action-bar sound button
 * that opens a popup of tone profiles. onCreate builds the action bar and drawer, shows the first
 * entry, configures the rating prompt and, on API 23 and later, sends the user to the overlay
 * permission screen when it is not granted. Choosing a tone profile either saves it locally or,
 * when entering or leaving profile 4, first reports the pager-off status to the server in a
 * background task that saves the profile and adjusts alarms only on success.
 */
package com.zalvenex.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.kila.apprater_dialog.lars.AppRater;
import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.ToneProfile;
import com.zalvenex.ui.activity.utils.CryptoUtils;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.ListSliderAdapter;
import com.zalvenex.ui.adapter.SoundPopupAdapter;
import com.zalvenex.ui.fragment.ChatSubjectsFragment;
import com.zalvenex.ui.fragment.ContactFragments;
import com.zalvenex.ui.fragment.InformationFragment;
import com.zalvenex.ui.fragment.ListMessagesFragment;
import com.zalvenex.ui.fragment.PredefinedResponseFragment;
import com.zalvenex.ui.fragment.SettingsFragment;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ChangeDevicePagerOffStatusRequest;
import com.zalvenex.ws.rest.response.ChangeDevicePagerOffStatusResponse;

import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

public class MainActivity extends BaseActivity
{
	/**
	 * Fragment tag looked up by refreshInListMessage.
	 */
	private static final String KEY_MAIN_FRAG = "main_fragment";
	private ListView _mListViewSlider;
	private DrawerLayout _mDrawerlayout;
	private ActionBarDrawerToggle _mDrawerToggle;
	/**
	 * Drawer titles from R.array.main_slider_left; selectItem compares titles against indexes 0 to
	 * 6, so the array needs at least seven entries for every branch to be reachable.
	 */
	private String[] _sectionsSlider;
	private ListSliderAdapter _mListAdapter;

	private ImageButton _iconSound;
	/**
	 * Popup from the latest createPopUpMenu call, kept in a field so listenerPopUp can dismiss it.
	 */
	private ListPopupWindow _popup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// configActionBar must run before createLayoutAb, which reads the action bar's custom
		// view.
		configActionBar();
		createLayoutAb();

		_sectionsSlider = getResources().getStringArray(R.array.main_slider_left);
		_mDrawerlayout = findViewById(R.id.main_drawer_layout);
		_mListViewSlider = findViewById(R.id.main_slider_left);
		initAdapterSlider();
		_mListViewSlider.setOnItemClickListener(new DrawerListItemClick());


		// Both drawer callbacks invalidate the options menu so it is rebuilt for the open or
		// closed state.
		_mDrawerToggle = new ActionBarDrawerToggle(this, _mDrawerlayout, R.string.general_open, R.string.general_close)
		{
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};

		_mDrawerToggle.setDrawerIndicatorEnabled(true);

		_mDrawerlayout.addDrawerListener(_mDrawerToggle);

		// Shows the first drawer entry on every creation, which is the messages screen in its
		// email or chat form.
		selectItem(0, _sectionsSlider[0]);

		// Rating prompt configured with a minimum of 4 stars, 5 days to wait and 5 launches;
		// appLaunched counts this launch toward those thresholds.
		AppRater.StarBuilder rate =new AppRater.StarBuilder(this, getApplicationContext().getPackageName());
		rate.showDefault()
				.minimumNumberOfStars(4)
				.daysToWait(5)
				.timesToLaunch(5)
				.appLaunched();

		// Settings.canDrawOverlays exists only from API 23 (M); when the permission is missing the
		// system settings page for this package is opened, and onCreate carries on without waiting
		// for the user's choice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				Intent securesettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				securesettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(securesettings);
			}
		}

		// Matched by clearAttachmentFolder in onDestroy.
		CryptoUtils.initSourceAttachments();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		CryptoUtils.clearAttachmentFolder();
	}

	private void initAdapterSlider()
	{
		// Without the slider list in the layout no adapter is set.
		if (_mListViewSlider != null)
		{
			_mListAdapter = new ListSliderAdapter(this,  _sectionsSlider);
			_mListViewSlider.setAdapter(_mListAdapter);
		}
	}

	/**
	 * Same choice as the first branch of selectItem: the email messages mode string shows
	 * ListMessagesFragment, any other mode shows ChatSubjectsFragment. getMessagesMode must not
	 * return null, since equals is called on its result.
	 */
	public void openDefaultFragment(){
		FragmentManager fragmentManager = getSupportFragmentManager();

		String mode = DataAccessController.getInstance().getMessagesMode();

		if(mode.equals(getResources().getString(R.string.messages_mode_email))){
			ListMessagesFragment fragment = new ListMessagesFragment();
			fragmentManager.beginTransaction()
					.replace(R.id.main_content_frame, fragment).commit();
		}else{
			ChatSubjectsFragment chatSubjectsFragment = new ChatSubjectsFragment();
			fragmentManager.beginTransaction()
					.replace(R.id.main_content_frame, chatSubjectsFragment).commit();
		}
	}

	/**
	 * The branch is chosen by comparing title with the slider array entries, not by posicion; e.g.
	 * a click on the row equal to _sectionsSlider[3] shows SettingsFragment. Entries 2 and 6 start
	 * sharing and logout instead of replacing the content, and a title matching no entry changes
	 * nothing.
	 */
	private void selectItem(int posicion, String title)
	{

		FragmentManager fragmentManager = getSupportFragmentManager();

		if(title.equals(_sectionsSlider[0]) ){

			String mode = DataAccessController.getInstance().getMessagesMode();

			if(mode.equals(getResources().getString(R.string.messages_mode_email))){
				ListMessagesFragment fragment = new ListMessagesFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.main_content_frame, fragment).commit();
			}else{
				ChatSubjectsFragment chatSubjectsFragment = new ChatSubjectsFragment();
				fragmentManager.beginTransaction()
						.replace(R.id.main_content_frame, chatSubjectsFragment).commit();
			}
			
		}
		else if(title.equals(_sectionsSlider[1])){
			
			ContactFragments fragment = new ContactFragments();
			fragmentManager.beginTransaction()
				.replace(R.id.main_content_frame, fragment).commit();
		}else if( title.equals(_sectionsSlider[2])){
			createShare();
		}else if( title.equals(_sectionsSlider[3])){
			SettingsFragment fragment = new SettingsFragment();
			fragmentManager.beginTransaction()
				.replace(R.id.main_content_frame, fragment).commit();
		}else if(title.equals(_sectionsSlider[4])){
			PredefinedResponseFragment fragment = new PredefinedResponseFragment();
			fragmentManager.beginTransaction()
				.replace(R.id.main_content_frame, fragment).commit();
		}else if(title.equals(_sectionsSlider[5])){
			InformationFragment fragment = new InformationFragment();		
			fragmentManager.beginTransaction()
				.replace(R.id.main_content_frame, fragment).commit();
		}else if(title.equals(_sectionsSlider[6])){

			logout();

		}
	}

	/**
	 * Marks the clicked row as checked, closes the drawer, then dispatches on the row's title as
	 * returned by the adapter, so the adapter must return String items.
	 */
	private class DrawerListItemClick implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			_mListViewSlider.setItemChecked(position, true);
			_mDrawerlayout.closeDrawer(_mListViewSlider);
			String selectedItemFromList = (String) parent.getAdapter().getItem(position);
			selectItem(position, selectedItemFromList);
		}
	}

	@Override
	protected void onPostCreate(Bundle SavedInstanceState)
	{
		super.onPostCreate(SavedInstanceState);
		// Syncs the toggle indicator with the drawer's state after any restored state has been
		// applied.
		_mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration configuracion)
	{
		super.onConfigurationChanged(configuracion);
		// Forwarded so the toggle can reload its resources for the new configuration.
		_mDrawerToggle.onConfigurationChanged(configuracion);
	}

	private void refreshInListMessage()
	{
		ListMessagesFragment post = (ListMessagesFragment)getSupportFragmentManager().findFragmentByTag(KEY_MAIN_FRAG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the home button first, so the home case below is reached only
		// when the toggle does not consume it.
		if (_mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		// Taps on the sound icon are handled by the click listener set in createLayoutAb, so this
		// item only reports the event as consumed.
		case R.id.main_sound:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void createLayoutAb()
	{
		// Requires the action bar's custom view to contain main_sound; the icon starts from the
		// stored tone profile.
		_iconSound = getSupportActionBar().getCustomView().findViewById(R.id.main_sound);
		_iconSound.setVisibility(View.VISIBLE);
		int toneProfile = DataAccessController.getInstance().getToneProfile();
		_iconSound.setImageResource(ViewUtils.getIconToneProfile(toneProfile));

		_iconSound.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createPopUpMenu(v);
			}
		});
	}
	
	public void createPopUpMenu(View anchor)
	{
		// A new popup is built on each tap; the 200 dp width and 220 dp height are converted to
		// pixels for the current display density.
		_popup = new ListPopupWindow(this);
		SoundPopupAdapter adapter = new SoundPopupAdapter(this);
		_popup.setAdapter(adapter);
		_popup.setAnchorView(anchor);
		_popup.setWidth((int) DeviceUtils.convertDpToPixel(200, this));
		_popup.setHeight((int) DeviceUtils.convertDpToPixel(220, this));
		_popup.setModal(true);
		_popup.setDropDownAlwaysVisible(true);
		_popup.setOnItemClickListener(listenerPopUp);
		_popup.show();
	}
	
	private android.widget.AdapterView.OnItemClickListener listenerPopUp = new android.widget.AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Adapter items are ToneProfile objects; only their id is passed on.
			ToneProfile tp = (ToneProfile) parent.getAdapter().getItem(position);
			handleToneProfileChange(tp.getId());
			
			
			_popup.dismiss();
		}
		
	};

	public void handleToneProfileChange(final int newProfile) {

		DataAccessController instance = DataAccessController.getInstance();
		int currentProfile = instance.getToneProfile();
		// Selecting the current profile does nothing.
		if (newProfile != currentProfile) {
			// Profile 4 is "pager off"; switching into or out of it must be reported to the server
			boolean isPagerOffChange;
			isPagerOffChange = (currentProfile != 4 && newProfile == 4)
					|| (currentProfile == 4 && newProfile != 4);
			// Example: going from profile 2 to 3 is saved at once, the icon changes and the
			// notification is rebuilt, with no server call.
			if (!isPagerOffChange) {
				instance.saveToneProfile(newProfile);
				_iconSound.setImageResource(ViewUtils.getIconToneProfile(newProfile));
				OnPageApp.createNotification();
			} else {
				// Without a connection neither local nor server state changes; an error dialog is
				// shown instead.
				if (HttpConnectionUtil.isConnectionActive(this)) {
					// Created fresh on each call because an AsyncTask instance can be executed
					// only once.
					final SendPagerStatus task = new SendPagerStatus();
					// Entering pager off, e.g. 2 to 4, needs confirmation and runs the task only
					// on accept; leaving it, e.g. 4 to 1, runs the task straight away.
					if (newProfile == 4) {
						Runnable accept = new Runnable() {
							@Override
							public void run() {
								task.execute(newProfile);
							}
						};
						CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.dialog_alert_title),
								getString(R.string.dialog_alert_msg_pager_off_select));
						dialog.setOnClickAccept(accept);
						dialog.setOnClickCancel(null);
						dialog.show();
					} else
						task.execute(newProfile);
				} else {
					showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
				}
			}
		}
	}

	/**
	 * Reports the pager-off flag for a profile change; the profile is saved and the alarm adjusted
	 * only if the server reports success, so a failed call leaves the previous profile in place.
	 */
	private class SendPagerStatus extends AsyncTask<Integer, Void, Boolean> {

		private int newProfile;

		@Override
		protected void onPreExecute() {
			showProgress("Updating profile...");
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String username = DataAccessController.getInstance().getUsername();
			String deviceId = DataAccessController.getInstance().getDeviceId();
			// Copied into the field so onPostExecute, which receives only the result, can pick the
			// matching icon.
			int newProfile = this.newProfile = params[0];
			boolean pagerOff = newProfile == 4;
			ChangeDevicePagerOffStatusResponse response = WSManager.sendPagerStatus(new ChangeDevicePagerOffStatusRequest(username, deviceId, pagerOff));
			if (response.isSuccess()) {
				DataAccessController instance = DataAccessController.getInstance();
				instance.saveToneProfile(newProfile);
				// Pager off cancels the pending alarm; any other profile schedules the next one.
				if (newProfile == 4)
					AlarmController.getInstance().cancelAlarm();
				else
					AlarmController.getInstance().scheduleNextAlarm();
			}
			return response.isSuccess();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			closeProgress();
			// UI updates are skipped once the activity is finishing, even though the profile may
			// already have been saved.
			if (!isFinishing()) {
				if (result) {
					_iconSound.setImageResource(ViewUtils.getIconToneProfile(newProfile));
					OnPageApp.createNotification();
				} else {
					showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_sending_profile);
				}
			}
		}

	}

}
