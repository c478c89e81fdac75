/*
 * Base activity shared by the screens below. It registers a logout broadcast receiver in onCreate,
 * using the filter from the overridable makeBroadcastIntentFilter, and unregisters it in
 * onDestroy. The receiver uses the visibility flag kept by onResume and onPause to decide whether
 * to show a progress dialog. The activity holds at most one alert dialog and one progress dialog,
 * and each show call closes the previous one first. It also asks for confirmation before starting
 * a logout, builds a share chooser and configures the action bar.
 */
package com.zalvenex.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.LogoutController;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.receiver.ReceiverEvents;

import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Non-final and protected so a subclass constructor can swap in a BaseBroadcastReceiver
	 * subclass before onCreate registers it, as GroupMembersActivity does.
	 */
	protected BaseBroadcastReceiver receiverLogout = new BaseBroadcastReceiver();
	/**
	 * True only between onResume and onPause; the receiver shows the logout progress dialog only
	 * while this is set.
	 */
	private boolean isVisible = false;
	
	/**
	 * The single alert currently tracked; showAlertDialog dismisses it before creating a new one.
	 */
	private Dialog _alertDialog;
	/**
	 * The single non-cancelable progress dialog; only closeProgress removes it.
	 */
	private Dialog _progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filter comes from makeBroadcastIntentFilter, so subclass overrides add their actions
		// here; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and onDestroy
		// must undo this registration.
		ContextCompat.registerReceiver(this, receiverLogout, makeBroadcastIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
    }
	
	// Actionbar
	protected void configActionBar() {
		// Each call assumes the theme provides a support action bar, otherwise getSupportActionBar
		// returns null and this throws; the custom layout replaces the title and logo while
		// keeping the up arrow.
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar()
				.setCustomView(R.layout.custom_layout_ab_main_activity);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	protected void hideActionbar(){
		getSupportActionBar().hide();
	}

	protected void quitTitleActionbar(){
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}
	
	protected void homeButtonEnable(){
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	// Open NewMessageActivity
	protected void openNewMesageActiv() {
		Intent i = new Intent(this, NewMessageActivity.class);
		startActivity(i);
	}

	// Logout account
	protected void logout() {
		CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.dialog_alert_title_logout), getString(R.string.dialog_alert_msg_confirm_logout));
		dialog.setOnClickAccept(new Runnable() {
			
			@Override
			public void run() {
				// Logout starts only with an active connection; offline, the user is told to wait
				// and nothing is started.
				if(HttpConnectionUtil.isConnectionActive(BaseActivity.this)){
					// Progress and outcome are shown by BaseBroadcastReceiver when the logout
					// start and stop broadcasts arrive.
					LogoutController.getInstance().start();
				}else{
	     	        showAlertDialog(R.string.dialog_alert_title_logout, R.string.dialog_error_msg_logout_wait_for_connection);
				}
			}
		});
		dialog.setOnClickCancel(null);
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(receiverLogout!= null){
			// Pairs with the registration in onCreate; closing both dialogs afterwards keeps their
			// windows from outliving the destroyed activity.
			unregisterReceiver(receiverLogout);
		}
		closeAlertDialog();
		closeProgress();
	}
	
    protected void createShare(){
    	
    	String userName = DataAccessController.getInstance().getUsername();
    	
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The chosen share target is cleared from this task when the task is reset.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            
    	// The username fills the format argument of the share_text resource.
    	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, userName));
    	
    	startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title))); 
    }
    
    public void showAlertDialog(int titleResId, int messageResId) {
		
    	  showAlertDialog(getString(titleResId), getString(messageResId) );
    }
    
    public void showAlertDialog(String title, String message) {
    	
    	// Closing first keeps only one alert on screen at a time.
    	closeAlertDialog();
    	
  	    _alertDialog = ViewUtils.customAlertDialog(this, 
				    	 title, 
				    	 message 
   	    );
 	    _alertDialog.show();
  	    
    }
    
    public void closeAlertDialog(){
        // Only a dialog that is still showing is dismissed and cleared; one already dismissed
        // keeps its reference until the next show replaces it.
        if ((_alertDialog != null) && _alertDialog.isShowing()) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }
    
    public void closeProgress() {
        if (_progress != null && _progress.isShowing()) {
            _progress.dismiss();
            _progress = null;
        }
    }
    
    public void showProgress(String msg) {
    	closeProgress();
    	_progress = ViewUtils.customProgressDialog(this, msg );
    	// With cancel and outside-touch disabled, the dialog stays until code calls closeProgress,
    	// for example on the account-logout stop event.
    	_progress.setCancelable(false);
    	_progress.setCanceledOnTouchOutside(false);
        _progress.show();
    }
    
    /***************************************************/
    /***     B R O A D C A S T   R E C E I V E R     ***/
    /***************************************************/
    protected class BaseBroadcastReceiver extends BroadcastReceiver{

		@Override
        public void onReceive(Context context, Intent intent) {

			// Both start events show the same progress text, but only in the visible activity, so
			// hidden activities in the back stack skip it.
			if(intent != null){
	        	String action = intent.getAction();
	        	
	        	if(ReceiverEvents.EVENT_LOGOUT_STARTS.equals(action)) {
	    	        if(isVisible){
	    	        	showProgress("Login-out....");
	    	        }
	        	}else if(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STARTS.equals(action)) {

	    	        if(isVisible){
	    	        	showProgress("Login-out....");
	    	        }
	        	}else if(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STOPS.equals(action)) {
	        		
	        		// The stop event closes progress regardless of visibility, then branches on
	        		// the error code carried in the extra.
	        		closeProgress();
	            	
	        		String errorCode = intent.getStringExtra(ReceiverEvents.KEY_LOGOUT_ACCOUNT_RESPONSE);
	         		
	            	// On success every receiving activity finishes, and only MainActivity also
	            	// launches SplashActivity.
	            	if(JSONResponse.ERROR_CODE_NONE.equals(errorCode)){
	            		boolean isMainActivity =  (BaseActivity.this instanceof MainActivity);
	            		
	            		BaseActivity.this.finish();
	            		
	            		if(isMainActivity){
	    		        	Intent i = new Intent(context, SplashActivity.class);
	    		        	startActivity(i);
	            		}
	            		
	            	}
	            	else if(JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(errorCode)){
	     	            // A connection error gets its own message; any other code, including a
	     	            // missing extra, gets the generic logout error.
	     	            showAlertDialog(context.getString(R.string.dialog_error_title_no_connection), context.getString(R.string.dialog_error_msg_no_connection));
	            	}
	            	else{
	     	            showAlertDialog(context.getString(R.string.dialog_error_title), context.getString(R.string.dialog_error_msg_logout));
	            	}
				}
			}

		}
    };
    
    /***************************************/
    /***     B R O A D C A S T   ***/
    /*****************************************/
	
	protected IntentFilter makeBroadcastIntentFilter() {
		// Subclasses extend this by calling super and adding their own actions, as
		// GroupMembersActivity does.
		IntentFilter intentFilter = new IntentFilter();
        
		intentFilter.addAction(ReceiverEvents.EVENT_LOGOUT_STARTS);
		intentFilter.addAction(ReceiverEvents.EVENT_LOGOUT_STOPS);
		intentFilter.addAction(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STARTS);
		intentFilter.addAction(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STOPS);
        
        return intentFilter;
	}
}
