/*
 * Shows the recipients of one chat in a list. onCreate reads the chat id from the launching intent
 * and starts a background task that fetches the recipients from the web service. On the main
 * thread, the task's result becomes name and pager-number pairs appended to m_ChatRecipients,
 * which the inner adapter reads directly. A notifyDataSetChanged call then redraws the list, and
 * until something is added the list shows its empty view.
 */
package com.zalvenex.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.RecipientInfo;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.RecipientsRequest;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class RecipientsListActivity extends BaseActivity implements AbsListView.OnScrollListener {

    private String m_ChatID;
    /**
     * Shared by the adapter and the fetch task: first holds "FirstName LastName", second the pager
     * number. It is only changed in onPostExecute, which runs on the main thread.
     */
    private List<Pair<String, String>> m_ChatRecipients = new ArrayList<Pair<String, String>>();
    private ChatRecipientsAdapter m_Adapter;
    private ListView m_ListViewRecipients;
    private TextView m_InfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_recipients_list);

        configActionBar();

        m_ListViewRecipients = findViewById(R.id.recipients_list);
        m_InfoText = findViewById(R.id.recipients_list_empty);
        createRecipientsListView();

        // Without extras no fetch is started, and the screen stays on the empty view.
        if(getIntent() != null && getIntent().getExtras() != null){
            m_ChatID = getIntent().getStringExtra(ViewUtils.KEY_CHAT_ID_RECIPIENTS);
            new GetChatRecipientsListAsyncTask().execute(m_ChatID);
        }
    }

    private void createRecipientsListView(){
        // The empty view is attached before any data arrives, so it is visible while the list has
        // zero items.
        m_ListViewRecipients.setEmptyView(m_InfoText);
        m_ListViewRecipients.setOnScrollListener(this);
        m_Adapter = new ChatRecipientsAdapter(this);
        m_ListViewRecipients.setAdapter(m_Adapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View currentFirstVisibleItem = view.getChildAt(firstVisibleItem);
        if(currentFirstVisibleItem != null){
            int sectionTop = currentFirstVisibleItem.getTop() - view.getPaddingTop();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private class ChatRecipientsAdapter extends BaseAdapter {

        private LayoutInflater m_Linflater;

        public ChatRecipientsAdapter(Activity activity){
            super();
            m_Linflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return m_ChatRecipients.size();
        }

        @Override
        public Object getItem(int position) {
            return m_ChatRecipients.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the list is only ever appended to and carries no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled; the holder cached in the view's tag avoids
            // repeated findViewById calls when a recycled row is rebound.
            if(convertView == null){
                convertView = m_Linflater.inflate(R.layout.view_item_list_chat_recipients, null);
                holder = createViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder)convertView.getTag();

            Pair<String, String> recipient = m_ChatRecipients.get(position);

            holder.name.setText(recipient.first);
            holder.page_number.setText(recipient.second);

            return convertView;
        }

        private ViewHolder createViewHolder(View convertView){
            ViewHolder v = new ViewHolder();
            v.name = convertView.findViewById(R.id.recipient_name);
            v.page_number = convertView.findViewById(R.id.recipient_page_number);
            return v;
        }

        private class ViewHolder{
            private TextView name;
            private TextView page_number;
        }
    }

    private class GetChatRecipientsListAsyncTask extends AsyncTask<String, Void, List<RecipientInfo>>{
        @Override
        protected List<RecipientInfo> doInBackground(String... params) {
            // Runs off the main thread; params[0] is the chat id passed to execute in onCreate,
            // and the request also carries the stored username and device id.
            String chat_id = params[0];
            DataAccessController dac = DataAccessController.getInstance();
            return WSManager.getRecipients(new RecipientsRequest(dac.getUsername(), dac.getDeviceId(), chat_id)).getRecipientsList();
        }

        @Override
        protected void onPostExecute(List<RecipientInfo> recipients) {
            super.onPostExecute(recipients);
            // A null or empty answer adds nothing, leaving the empty view in place.
            if(!GeneralUtils.isNullOrEmpty(recipients)){
                for(RecipientInfo recipient : recipients){
                    // For example, first name "Ana", last name "Ruiz" and pager "555" become the
                    // pair ("Ana Ruiz", "555").
                    m_ChatRecipients.add(Pair.create(recipient.getFirstName() + " " + recipient.getLastName(), recipient.getPagerNumber()));
                }
            }

            // With nothing added there is nothing to redraw, and the empty view stays visible.
            if(!m_ChatRecipients.isEmpty())
                m_Adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The action bar's up button closes this screen, the same as back.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
