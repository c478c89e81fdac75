/*
 * Fills an information screen with the current username, the app's version name and version code,
 * and a tappable support email link. Views are looked up in onActivityCreated, after onCreateView
 * has inflated the layout. The activity saved in onAttach supplies the context for the version
 * lookups.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;

import es.dratafen.skeleton.util.DeviceUtils;

/**
 * 
 * Fragment to show information of OnPage.
 * 
 */
public class InformationFragment extends Fragment {

    private Activity _mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView opidName = (TextView) getView().findViewById(R.id.info_opid_name);
        TextView versionApp = (TextView) getView().findViewById(R.id.info_version_app);
        TextView buildApp = (TextView) getView().findViewById(R.id.info_build_app);

        TextView contact = (TextView) getView().findViewById(R.id.info_contact_support);
        // Html.fromHtml turns the anchor into a link span; without the movement method set next,
        // the text would show but taps would do nothing.
        contact.setText(
                Html.fromHtml("<a href=\"mailto:support@mail.example\">Contact support</a>"));
        contact.setMovementMethod(LinkMovementMethod.getInstance());

        opidName.setText(this.getOnPageId());
        versionApp.setText(DeviceUtils.getVersionName(_mActivity));
        buildApp.setText(DeviceUtils.getVersionCode(_mActivity));
    }

    /**
     * Returns the username from the controller singleton, or an empty string when no instance
     * exists, so setText always gets a non-null value.
     */
    private String getOnPageId() {
        DataAccessController dac = DataAccessController.getInstance();
        if (dac != null) {
            return dac.getUsername();
        }
        return "";
    }
}
