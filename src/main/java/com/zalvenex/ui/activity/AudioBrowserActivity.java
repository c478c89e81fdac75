/*
 * Lists the device's music files from the media store, lets the user narrow them with a
 * case-insensitive name search and pick one, then passes the chosen file to
 * FileUtils.copyToInternalStorage under the tone file name taken from the launching intent.
 * onCreate loads the full list once into mAudioList. Each keystroke filters that list and hands
 * the result to the adapter, which also tracks the selection and preview playback. The accept menu
 * item runs saveSelectedFile, which checks size limits and starts at most one SaveFileTask at a
 * time. On success the task records the new tone's id and name and the activity finishes; on
 * failure it shows an error dialog.
 */
package com.zalvenex.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.AudioFile;
import com.zalvenex.model.Tone;
import com.zalvenex.ui.adapter.AudioAdapter;
import com.zalvenex.ui.fragment.SettingsFragment;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AudioBrowserActivity extends BaseActivity {	
	private static String TAG = AudioBrowserActivity.class.getName();
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes; a file must be strictly smaller than this to be accepted.
	 */
	private static final int PERSONAL_TONE_MAX_FILE_SIZE = 1024 * 1024 * 10; //10MB
	
	private ListView listView;
	private AudioAdapter adapter;
	private SaveFileTask _saveFileTask;
	private Vector<AudioFile> mAudioList;
	private EditText searchEditText;
	private Context mContext;
	/**
	 * Name of the internal-storage file that is replaced; it also decides whether the page tone
	 * settings or the message tone settings are updated.
	 */
	private String _toneFileName = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_browser);
		configActionBar();	
		 
		mContext = this;
		listView = findViewById(R.id.audioBrowserListView);
		listView.setFastScrollEnabled(true);
		listView.setFocusable(true);
		listView.requestFocus();
		
		searchEditText = findViewById(R.id.audioBrowserEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {				
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every text change filters again from the full list, so deleting characters
				// widens the result again.
				search(searchEditText.getText().toString());
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {				
			}			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});
		
		// The media store is queried once here; searches work only on this in-memory list.
		mAudioList = getAudioFiles();
		adapter = new AudioAdapter(this, mAudioList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        adapter.handleClick(position);
		    }
		});
		
		//initializing personal tone file name
		if (getIntent() != null && getIntent().getExtras() != null){
			_toneFileName =  getIntent().getExtras().getString(SettingsFragment.KEY_PERSONAL_TONE);
		} else {
			this.finish();
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Preview playback stops when the activity leaves the foreground, and the adapter is told
		// to redraw so the rows show the stopped state.
		adapter.stopPlayer();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_selection, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;	            
	        case R.id.audio_selection_accept:
	        	saveSelectedFile();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}
	
	/**
     * Refreshes the list
     */
    private void refreshList(List<AudioFile> mAudios) {
    	try{
    		adapter.updateData(mAudios);  
    	}catch(Exception e){
    	}
    }
    
    /**
     * Shows only the audio files whose name contains the given text
     */
    private void search(String text){
        refreshList(filter(text));
    }

    /**
     * Walks mAudioList and keeps the items whose display name contains text, comparing both in
     * lower case; for example "rock" matches "My Rock Song.mp3". An empty text matches every item,
     * because every string contains the empty string. Any exception ends the walk, and the items
     * found so far are returned.
     */
    private ArrayList<AudioFile> filter(String text){
    	ArrayList<AudioFile> filteredAudioFiles = new ArrayList<AudioFile>();
    	try{
	    	for(int i=0; i<mAudioList.size(); i++){
	    		AudioFile audio = mAudioList.elementAt(i);	    		
	    		if (audio.getDisplayName().toLowerCase().contains(text.toLowerCase())){
	    			filteredAudioFiles.add(audio);
	    		}
	    	}
    	}catch(Exception e){
    	}    	
    	return filteredAudioFiles;
    }
 
    /**
     * Gets the music files available on the device 
     */
	private Vector<AudioFile> getAudioFiles() {
		// All columns are requested, but only the display name, id, data path and size are read
		// below.
		String[] columns = { "*" };
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; // db table
		ContentResolver cr = getContentResolver();

		Cursor cursor = null;
		Vector<AudioFile> mAudiosList = new Vector<AudioFile>();
		
		try {
			// The selection keeps only rows that the media store flags as music.
			cursor = cr.query(media, columns, "is_music != 0", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
					int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
					int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));	
					
					AudioFile audio = new AudioFile();
			    	audio.setId(id);
			    	audio.setFullPath(path);
			    	audio.setDisplayName(title);
			    	audio.setSize(size);	    						
			    	mAudiosList.add(audio);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}

		return mAudiosList;
	}
	
	/**
	 * Runs the save off the UI thread between a progress dialog and its dismissal; the result
	 * string is null on success and an error message otherwise.
	 */
	private class SaveFileTask extends AsyncTask<AudioFile, Void, String> {
		@Override
		protected void onPreExecute() {
			showProgress(getString(R.string.audio_browser_waiting_dialog_msg));
		}

		@Override
		protected String doInBackground(AudioFile... params) {
			//deleting previous personal tone			
			FileUtils.deleteFromInternalStorage(mContext, _toneFileName);
			
			//getting the new one
			AudioFile newTone = params[0];			
			String errorMsg = null;
			
			//saving in internal storage
			try {
				boolean personalToneSaved = FileUtils.copyToInternalStorage(mContext, _toneFileName, newTone.getFullPath());
				if (personalToneSaved){
					DataAccessController dac = DataAccessController.getInstance();
					// The file name chooses which pair of settings is written; a name that matches
					// neither constant is still copied, but no id or name is saved.
					if (_toneFileName.equals(Tone.PERSONAL_PAGE_TONE_FILENAME)){
						dac.savePageToneId(Tone.PAGER_PERSONAL);
						dac.savePageToneName(newTone.getDisplayName());
					}else if (_toneFileName.equals(Tone.PERSONAL_MESSAGE_TONE_FILENAME)){
						dac.saveMessageToneId(Tone.PAGER_PERSONAL);		
						dac.saveMessageToneName(newTone.getDisplayName());
					}
					
				}else {
					errorMsg = AudioBrowserActivity.this.getString(R.string.audio_browser_error_saving_file);
				}
				
			} catch (FileNotFoundException e) {
				AppLog.d("Error saving personal tone", e);
				errorMsg = AudioBrowserActivity.this.getString(R.string.audio_browser_error_saving_file);
			} catch (IOException e) {
				AppLog.d("Error saving personal tone", e);
				errorMsg = AudioBrowserActivity.this.getString(R.string.audio_browser_error_saving_file);
			}
			
			return errorMsg;
		}

		@Override
		protected void onPostExecute(String result) {			
			closeProgress();
			// Clearing the field lets saveSelectedFile start another task once this one has ended.
			_saveFileTask = null;
			if (result != null){
				showAlertDialog(getString(R.string.dialog_error_title), result);
			} else {
				AudioBrowserActivity.this.finish();
			}
		}
	}

	private void saveSelectedFile() {
		// Nothing happens unless adapter.stopPlayer() returns true.
		if (adapter.stopPlayer()){		
			adapter.notifyDataSetChanged();
			AudioFile selectedTone = adapter.getSelectedAudio();
			if (selectedTone != null){
				int toneSize = selectedTone.getSize();
				long availableStorage = FileUtils.getFreeMemory();
				// Example: a 12 MB file fails the first test, and a 3 MB file fails the second
				// when only 2 MB are free; both cases show the same too-large message.
				if (toneSize < PERSONAL_TONE_MAX_FILE_SIZE  && (toneSize < availableStorage)){
					// While a save is running, a second accept tap does nothing.
					if (_saveFileTask == null){
						_saveFileTask = new SaveFileTask();  //we save the file asynchronously
						_saveFileTask.execute(selectedTone);  
					}
				} else {					
					showAlertDialog(R.string.dialog_error_title, R.string.audio_browser_error_file_too_large);
				}
			} else {
				showAlertDialog(R.string.dialog_error_title, R.string.audio_browser_error_no_file_selected);
			}
		} 
	}
}
