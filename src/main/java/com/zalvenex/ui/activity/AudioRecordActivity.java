/*
 * Records microphone audio into a new, timestamped .m4a file in the attachments folder, lets the
 * user play it back, and returns it as an attachment through the activity result. onCreate creates
 * the empty file and the static _attachment that describes it. The record, stop and play buttons
 * drive startRecording, stopRecording, startPlaying and stopPlaying, which keep the _isRecording
 * and _isPlaying flags, the enabled buttons and the visible player in step. A single Handler runs
 * two once-per-second Runnables that write the elapsed time to _timeText, one while recording and
 * one while playing. Accept returns the attachment only after stopRecording has marked the file
 * saved, while back and home pass it to AttachmentHelper.deleteAttachmentFile and finish.
 */
package com.zalvenex.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvenex.Config;
import com.zalvenex.R;
import com.zalvenex.model.Attachment;
import com.zalvenex.ui.activity.utils.AttachmentHelper;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class AudioRecordActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	
	private static final String TAG = "AudioRecordActivity";
	
	private MenuItem _acceptButton;
	private ImageButton _recordButton;
	private ImageButton _playerButton;
	private ImageButton _stopButton;
	private View _playerContainer;
	private View _recorderImage;
	private SeekBar _playerProgress;
	private TextView _timeText;
	
	private MediaRecorder _recorder = null;
	private MediaPlayer _player = null;
	private Handler _handler = new Handler();
	
	/**
	 * Static, so it outlives a single instance; onCreate replaces or clears it on each launch.
	 */
	private static Attachment _attachment;
	
	/**
	 * Set by stopRecording; accept returns the attachment only while this is true.
	 */
	private boolean _isFileSaved = false;
	private boolean _isPlaying = false;
	private boolean _isRecording = false;
	/**
	 * Both start times are wall-clock milliseconds, with zero meaning not running; the Runnables
	 * check for zero before updating anything.
	 */
	private long _startRecordTime = 0;
	private long _startPlayingTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_record);
		configActionBar();	
		
		this._recorderImage = findViewById(R.id.audio_record_recorder);
		this._recordButton = findViewById(R.id.audio_record_start_record_button);
		this._stopButton = findViewById(R.id.audio_record_stop_record_button);
		this._playerButton = findViewById(R.id.audio_record_player_button);
		this._playerContainer = findViewById(R.id.audio_record_player_container);
		this._playerProgress = findViewById(R.id.audio_record_player_progress);
		this._timeText = findViewById(R.id.audio_record_time);
		
		this._playerContainer.setVisibility(View.INVISIBLE);
		
		String newFilePath;
		String newFileName;
		boolean fileCreated = false;
		
		String attachmentDirPath = Config.getAttachmentsDir();
		// The timestamp gives each launch its own name: au_, then the current milliseconds, then
		// .m4a.
		newFileName = "au_" + System.currentTimeMillis() + ".m4a";
		newFilePath = attachmentDirPath + "/" + newFileName;
		
		try {
			FileUtils.createFolder(attachmentDirPath);
		    File newFile = new File(attachmentDirPath, newFileName);		    
		    if(newFile.exists()) {
		    	// createNewFile returns false when the file already exists, so a leftover file
		    	// with the same name is removed first.
		    	newFile.delete();
		    }
		    fileCreated = newFile.createNewFile();
		} catch(Exception e) {
			AppLog.e(TAG,"Can't create attachment file to record",e);
		}
		
		if(fileCreated) {
			_attachment = new Attachment();
			_attachment.setType(Attachment.TYPE_AUDIO);
			_attachment.setName(newFileName);
			_attachment.setPath(newFilePath);
			_attachment.setCreatedOn(System.currentTimeMillis());
			
			_recordButton.setOnClickListener(this);
			_playerButton.setOnClickListener(this);
			_stopButton.setOnClickListener(this);
			// Stop stays disabled until a recording starts.
			_stopButton.setEnabled(false);
			_recordButton.setEnabled(true);
		} else {
			// No file of this launch: back or home must not delete an earlier launch's recording
			_attachment = null;
			_stopButton.setEnabled(false);
			_recordButton.setEnabled(false);
			showAlertDialog(R.string.dialog_alert_title, R.string.audio_record_error_creating_file);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		stopRecording();
		stopPlaying();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_selection, menu);
		// Accept stays hidden until stopRecording shows it; startRecording and stopRecording call
		// setVisible on this item, so they rely on the menu having been created.
		_acceptButton = menu.findItem(R.id.audio_selection_accept);
		if(_acceptButton != null) {
			_acceptButton.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	removeTempFile();
	            return true;
	        case R.id.audio_selection_accept:
        		Intent resultIntent = new Intent();
	        	// When no stop has marked the file saved, RESULT_CANCELED is sent with an empty
	        	// intent; in both cases the file is left in place.
	        	if(_isFileSaved && _attachment != null) {
	        		resultIntent.putExtra(AttachmentActivity.KEY_NEW_ATTACHMENT, _attachment);
	        		setResult(RESULT_OK,resultIntent);
	        	} else {
	        		setResult(RESULT_CANCELED,resultIntent);
	        	}
	        	finish();
	        	return true;
	        default:
	            // All other items are consumed without any action.
	            return true;
		}
	}

	@Override
	public void onClick(View view) {
		if(view == _recordButton) {
			startRecording();
		} else if(view == _stopButton) {
			stopRecording();
		} else if(view == _playerButton) {
			if(_isPlaying) {
				stopPlaying();
			} else {
				startPlaying();
			}
		}
	}
	
	private void startRecording() {
		if(!_isRecording) {
			// A new MediaRecorder is built for each recording and released either in stopRecording
			// or after a failed prepare.
			_recorder = new MediaRecorder();
			
			_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder needs the audio source set before the output format, and the format
			// set before the encoder, so this order matters.
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);			
			_recorder.setOutputFile(_attachment.getPath());            
			_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			_recorder.setMaxDuration(Config.ATTACHMENT_MAX_DURATION_RECORDING); // 3 minutes
			// When the duration limit is hit, the recorder reports it here and the recording is
			// stopped as if the user had pressed stop.
			_recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						Toast.makeText(AudioRecordActivity.this, R.string.audio_record_max_duration_reached, Toast.LENGTH_LONG).show();
						stopRecording();
					}
				}
			});
			try {
				_recorder.prepare();
				_recorder.start();
				// The flag is set only after start succeeds, so a failed prepare leaves the
				// activity able to try again.
				_isRecording = true;
				startRecordTime();
				
				_stopButton.setEnabled(true);
				_recordButton.setEnabled(false);
				_recorderImage.setBackgroundResource(R.drawable.record_animation);
				((AnimationDrawable) _recorderImage.getBackground()).start();
				_playerContainer.setVisibility(View.INVISIBLE);
				_acceptButton.setVisible(false);
			} catch (IOException e) {
				_recorder.release();
				_recorder = null;
				showAlertDialog(R.string.dialog_error_title, R.string.audio_record_error_preparing_recording);
				AppLog.e(TAG, "prepare recorder failed", e);
			}
		}
	}
	
	private void stopRecording() {
		if(_isRecording) {
			// Resets the time display and cancels the record-time Runnable before the recorder
			// itself is stopped.
			stopRecordTime();
			_playerContainer.setVisibility(View.VISIBLE);
			_acceptButton.setVisible(true);
			
			Drawable recorderBackground = _recorderImage.getBackground();
			if(recorderBackground instanceof AnimationDrawable) {
				((AnimationDrawable)recorderBackground).stop();
			}
			
			_recorderImage.setBackgroundResource(R.drawable.ic_dialog_audio_rec_800);
			// Starts true and becomes false only if stop throws below.
			boolean recorded = true;
			if(_recorder != null) {
				try {
					_recorder.stop();
				} catch (RuntimeException e) {
					// Stopped before any audio was written: the file holds no recording
					recorded = false;
					AppLog.e(TAG, "stop recorder failed", e);
				}
	            // The recorder is released whether or not stop succeeded.
	            _recorder.release();
			}
            
			_recorder = null;
			// Any stop that wrote audio, including the one from onPause or the duration limit,
			// marks the file as saved, so accept returns it.
			_isFileSaved = recorded;
			_isRecording = false;
			
			_stopButton.setEnabled(false);
			_recordButton.setEnabled(true);
			
			AppLog.d("Audio file saved on: " + _attachment.getPath());
		}
	}
	
	private void startPlaying(){
		if(!_isPlaying){
			// The flag and stop icon are set before the player is built; if setup throws,
			// stopPlaying releases the player and resets the button.
			_isPlaying = true;
			_startPlayingTime = System.currentTimeMillis();
			_playerButton.setBackgroundResource(R.drawable.ic_action_stop);
            try {
            	_player=new MediaPlayer();
            	// The player reads the same file that the recorder wrote.
            	_player.setDataSource(_attachment.getPath());
            	_player.prepare();
            	_player.start();
            	// When playback ends, onCompletion calls stopPlaying, which resets the button and
            	// the progress bar.
            	_player.setOnCompletionListener(this);
            } catch (Exception e) {
            	AppLog.e(TAG, "An error occurred while trying to start the media player", e);
            	stopPlaying();
            }
			// Schedules the first progress update one second from now; each update needs a
			// non-null _player and a non-zero _startPlayingTime.
			startProgressBar();
		}
	}
	
	private void stopPlaying() {
        try {			
			if (_player != null) {
				// stop is called only on a player that is still playing, but release follows
				// whenever a player exists.
				if(_player.isPlaying()) {
					_player.stop();
				}				
	            _player.release();
	            _player=null;
			}
		} catch (Exception e) {
			AppLog.e(TAG, "An error occurred while trying to stop the media player", e);
		}
        
		stopProgressBar();
		_playerButton.setBackgroundResource(R.drawable.ic_action_play);
		_isPlaying = false;
		// A zero start time makes mUpdateTimeTask skip any update that is still pending.
		_startPlayingTime = 0;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlaying();
	}
	
	private void startProgressBar() {
		_playerProgress.setProgress(0);
		// With a maximum of 100, the bar shows playback as a percentage of the file's duration.
		_playerProgress.setMax(100);
		_handler.postDelayed(mUpdateTimeTask, 1000);
	}
	
	private void stopProgressBar() {
		_playerProgress.setProgress(0);
		_timeText.setText(getString(R.string.audio_record_time_initial));
		// Removing the pending callbacks keeps mUpdateTimeTask from running and reposting itself.
		_handler.removeCallbacks(mUpdateTimeTask);
	}

	private void startRecordTime() {
		_startRecordTime = System.currentTimeMillis();
		_handler.postDelayed(mUpdateRecordTimeTask, 1000);
	}
	
	private void stopRecordTime() {
		_startRecordTime = 0;
		_handler.removeCallbacks(mUpdateRecordTimeTask);
		_timeText.setText(getString(R.string.audio_record_time_initial));
	}
	
	@Override
	public void onBackPressed() {
		// Back deletes this launch's file instead of returning it, then finishes.
		removeTempFile();
	}
	
	private void removeTempFile() {
		// Uses the shared _attachment, which is null when onCreate could not create the file.
		AttachmentHelper.deleteAttachmentFile(_attachment);
        finish();
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds; minutes and seconds are padded to two
	 * digits, and hours appear only when non-zero. Example: 65000 gives 01:05, while 3725000 gives
	 * hours 1 with a remainder of 125000, then minutes 2 and seconds 5, so 1:02:05.
	 */
	private String milliSecondsToTimer(long milliseconds){
        String finalTimerString;
        String secondsString;
        String minutesString;
        String hoursString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        
        // Add hours if there
        if(hours > 0){
            hoursString = hours + ":";
        }
        
        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){ 
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }

        if(minutes < 10){ 
        	minutesString = "0" + minutes;
        }else{
        	minutesString = "" + minutes;
        }
        
        finalTimerString = hoursString + minutesString + ":" + secondsString;

        // Return timer string
        return finalTimerString;
    }
	
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if(_player != null && _startPlayingTime > 0) {
				int totalDuration = _player.getDuration();
				// Elapsed time is measured by the wall clock from _startPlayingTime rather than
				// read from the player.
				long currentDuration = System.currentTimeMillis() - _startPlayingTime;
				
				_timeText.setText(milliSecondsToTimer(currentDuration));
				
				// Example: 4500 ms elapsed of a 9000 ms file gives 4500 * 100 / 9000 = 50.
				int progress = (int)(currentDuration * 100.0F / totalDuration);
				_playerProgress.setProgress(progress);
				AppLog.d("Progress: " + progress);
				
				// The task reposts itself only while the player is still playing.
				if(_player.isPlaying()) {
					_handler.postDelayed(this, 1000);
				}
			}
		}
	};
	
	private Runnable mUpdateRecordTimeTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every second while a recorder exists and a start time is set;
			// otherwise stopRecordTime resets the display and removes any pending run.
			if(_recorder != null && _startRecordTime > 0) {
				long currentDuration = System.currentTimeMillis() - _startRecordTime;
				_timeText.setText(milliSecondsToTimer(currentDuration));
				_handler.postDelayed(this, 1000);
			} else {
				stopRecordTime();
			}
		}
	};
}
