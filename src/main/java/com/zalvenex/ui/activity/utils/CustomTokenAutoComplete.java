/*
 * Token entry field for contacts. Each constructor applies the same settings. Typed text without a
 * match becomes an OnPageContact whose OPID and display name are both that text. Each token is
 * drawn from an inflated layout that shows the contact's display name.
 */
package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.OnPageContact;

public class CustomTokenAutoComplete extends TokenCompleteTextView {

    public CustomTokenAutoComplete(Context context) {
        super(context);
        initSettings();
    }

    public CustomTokenAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public CustomTokenAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSettings();
    }

    /**
     * Shared by all three constructors, so fields built in code and fields inflated from XML get
     * the same settings: no duplicates, no best guess, and ';' as the separator.
     */
    private void initSettings() {
        allowDuplicates(false);
        setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        performBestGuess(false);
        setTokenSeparator(';');
    }

    @Override
    protected Object defaultObject(String completionText) {
        OnPageContact user = new OnPageContact();
        user.setOPID(completionText);
        user.setDisplayName(completionText);
        return user;
    }

    @Override
    protected View getViewForObject(Object object) {
        // Every token object must be an OnPageContact, or this cast throws ClassCastException.
        OnPageContact onPageContact = (OnPageContact)object;
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies layout parameters only; attachToRoot is false, so the view is
        // returned unattached.
        View view = l.inflate(R.layout.custom_auto_complete_textview, (ViewGroup)getParent(), false);

        TextView name = view.findViewById(R.id.edtTxt1);
        name.setText(onPageContact.getDisplayName());

        return view;
    }

    public void removeAllObjects() {
        for (Object object : getObjects()) {
            removeObject(object);
        }
    }

}
