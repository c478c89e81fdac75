/*
 * Base activity that gates features behind Android runtime permissions. Each check method returns
 * true when the permission is already held; otherwise it starts a request and returns false. The
 * answer later arrives through onRequestPermissionsResult, which re-checks the permissions and
 * calls onPermissionsSuccess or onPermissionsDenied with the same request code. The login check
 * alone shows an explanatory dialog first and records in default shared preferences that it has
 * asked. When the system will no longer prompt for that permission, the dialog sends the user to
 * the app settings page instead.
 */
package com.zalvenex.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zalvenex.R;
import com.zalvenex.ui.activity.utils.PermissionsUtils;

public abstract class PermissionsActivity extends Activity {

    /**
     * Called when every permission of a finished request is held; requestCode is the one that was
     * passed to the check method.
     */
    public abstract void onPermissionsSuccess(int requestCode);

    public abstract void onPermissionsDenied(int requestCode,String[] perm);

    /**
     * Returns true only when READ_PHONE_STATE is already granted; otherwise it shows a one-button
     * dialog and returns false, so the caller must continue from onPermissionsSuccess. The
     * ask-again decision is taken once here, before the dialog appears, and the click listener
     * uses that captured value.
     */
    public boolean checkLoginPermissions(int requestCode){
        boolean result = true;
        if(!isGranted(Manifest.permission.READ_PHONE_STATE)){
            result = false;
            boolean shouldAskPermissionsAgain = shouldRequestPermission(Manifest.permission.READ_PHONE_STATE);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(shouldAskPermissionsAgain) {
                        String[] permArray;
                        // READ_CONTACTS joins the same request when it is missing, so one system
                        // prompt covers both.
                        if(!isGranted(Manifest.permission.READ_CONTACTS)) {
                            permArray = new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS};
                        }else{
                            permArray = new String[]{Manifest.permission.READ_PHONE_STATE};
                        }
                        ActivityCompat.requestPermissions(PermissionsActivity.this, permArray, requestCode);
                        // Marks the permission as asked; from then on shouldRequestPermission
                        // stays true only while the system still offers a rationale.
                        setPermissionRequested(Manifest.permission.READ_PHONE_STATE,true);
                        dialog.dismiss();
                    }else{
                        // The system would not show a prompt, so the user has to grant the
                        // permission by hand on the app's settings page.
                        openAppSettings();
                    }
                }
            };
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.alert_message_title));
            dialogBuilder.setMessage(getString((shouldAskPermissionsAgain)?R.string.permissions_login_message:R.string.permissions_login_message_settings));
            dialogBuilder.setPositiveButton(getString(R.string.general_ok), listener);
            dialogBuilder.show();
        }
        return result;
    }

    /**
     * This check and the remaining ones request their single permission directly, without an
     * explanatory dialog.
     */
    public boolean checkContactsPermissions(int requestCode){
        boolean result = true;
        if(!isGranted(Manifest.permission.READ_CONTACTS)){
            result = false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_CONTACTS},requestCode);
        }
        return result;
    }

    public boolean checkCameraPermissions(int requestCode){
        boolean result = true;
        if(!isGranted(Manifest.permission.CAMERA)){
            result = false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},requestCode);
        }
        return result;
    }

    public boolean checkAudioPermissions(int requestCode){
        boolean result = true;
        if(!isGranted(Manifest.permission.RECORD_AUDIO)){
            result = false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},requestCode);
        }
        return result;
    }

    public boolean checkStoragePermissions(int requestCode){
        boolean result = true;
        if(!isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)){
            result = false;
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},requestCode);
        }
        return result;
    }

    public boolean isGranted(String permission){
        return PermissionsUtils.isGranted(getBaseContext(), permission);
    }

    protected void openAppSettings(){
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The scheme "package" with this app's package name opens this app's details page rather
        // than a general settings list.
        i.setData(Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant state is read again for the requested permissions instead of being taken from
        // grantResults, so one missing permission in a two-permission request counts as denied.
        boolean isGranted = PermissionsUtils.isAllGranted(this,permissions);
        if(isGranted){
            onPermissionsSuccess(requestCode);
        }else{
            onPermissionsDenied(requestCode,permissions);
        }
    }

    /**
     * The permission name itself is the preference key; commit writes synchronously, so the flag
     * is stored before the method returns.
     */
    private void setPermissionRequested(String permission,boolean value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permission, value);
        editor.commit();
    }

    private boolean isPemissionRequested(String permission){
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(permission,false);
    }

    // Asking again only makes sense if it was never asked or the system still shows a rationale
    private boolean shouldRequestPermission(String permission){
        return (ActivityCompat.shouldShowRequestPermissionRationale(this,permission) ||
            !isPemissionRequested(permission) );

    }
}
