/*
 * Lists, adds and edits short saved text responses. Once the activity is created, all responses
 * are loaded from DataAccessController into a ResponsesAdapter. Both the add button and the edit
 * dialog trim the input, accept 1 to 250 characters, save through the controller, then reload the
 * whole list and hand it to the adapter. Invalid input shows a popup next to the field being
 * edited.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.ResponsesAdapter;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class PredefinedResponseFragment extends Fragment {
    
    /**
     * The list from the last load; each refresh replaces it.
     */
    private List<PredefinedResponse> _responsesList;
    private Activity _mActivity;
    private ListView _responsesListView;
    private ImageButton _addResponse;
    private EditText _inputResponse;

    private ResponsesAdapter _responsesAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._mActivity = activity;
    }

    public PredefinedResponseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_predefined_responses, container, false);
    }

    /**
     * The view exists by now, so views are bound and the list is loaded here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _responsesListView = (ListView) getView().findViewById(R.id.responses_list);
        _inputResponse = (EditText) getView().findViewById(R.id.responses_input_responses);
        _addResponse = (ImageButton) getView().findViewById(R.id.responses_button_add);

        _responsesList = DataAccessController.getInstance().getAllPredefinedResponse();
        _responsesAdapter = new ResponsesAdapter(_mActivity, _responsesList);
        _responsesListView.setAdapter(_responsesAdapter);
        _addResponse.setOnClickListener(listenerAddResponse);
        _responsesListView.setOnItemClickListener(listenerItemList);
    }

    private View.OnClickListener listenerAddResponse = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            String body = _inputResponse.getText().toString().trim();
            // For example, "  hi  " is saved as "hi". Text of 251 characters after trimming is
            // rejected with the same message as empty text.
            if (!GeneralUtils.isNullOrEmpty(body) && body.length() <= 250) {
                // correcto
                DataAccessController.getInstance().savePredefinedResponse(body);
                refreshView();
                // clear input
                _inputResponse.setText("");
            } else {
                ViewUtils.popupView(_mActivity, _inputResponse, getString(R.string.responses_not_empty));
            }
        }
    };

    private AdapterView.OnItemClickListener listenerItemList = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The item is taken from the adapter bound to the clicked list, not from
            // _responsesList.
            PredefinedResponse item = (PredefinedResponse) adapter.getAdapter().getItem(position);
            editResponse(item);
        }
    };

    /**
     * Reloads all responses and passes the new list to the adapter instead of changing the old
     * list.
     */
    private void refreshView() {
        _responsesList = DataAccessController.getInstance().getAllPredefinedResponse();
        _responsesAdapter.refreshView(this._responsesList);
    }

    /**
     * Opens a dialog filled with the response's current text. Accept checks the same 1 to 250
     * character rule and keeps the dialog open on invalid input. Cancel closes the dialog without
     * saving.
     */
    private void editResponse(PredefinedResponse response) {
        final Dialog alertDialog = new Dialog(_mActivity);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_dialog_edit_response);
        alertDialog.setCancelable(true);
        TextView title = (TextView) alertDialog.findViewById(R.id.title);
        final EditText editText = (EditText) alertDialog.findViewById(R.id.edit);
        Button accept = (Button) alertDialog.findViewById(R.id.accept);
        Button cancel = (Button) alertDialog.findViewById(R.id.cancel);
        title.setText(getString(R.string.responses_edit_title));
        
        editText.append(response.getText());
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String input = editText.getText().toString().trim();
                if (!GeneralUtils.isNullOrEmpty(input) && input.length() <= 250) {
                    // The response object is changed in place before it is passed to
                    // updatePredefinedResponse.
                    response.setText(input);
                    // store 
                    DataAccessController.getInstance().updatePredefinedResponse(response);
                    // refresh View
                    refreshView();
                    alertDialog.dismiss();
                } else {
                    ViewUtils.popupView(_mActivity, editText, getString(R.string.responses_not_empty));
                }
            }
        });

        alertDialog.show();
    }
}
