// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Plays one sound at a time, from a file or a raw resource. toneStream plays it as an alarm
 * tone (the stream whose volume the volume methods change) instead of as media.
 */
public class AudioHelper {

	private static AudioHelper _instance;

	private MediaPlayer _player;
	private int _savedVolume = -1;

	public static synchronized AudioHelper getInstance() {
		if (_instance == null) {
			_instance = new AudioHelper();
		}
		return _instance;
	}

	public boolean startPlayer(File file, boolean toneStream) {
		return startPlayer(file, toneStream, false);
	}

	public boolean startPlayer(String path, boolean toneStream) {
		return startPlayer(new File(path), toneStream, false);
	}

	public boolean startPlayer(Context context, int rawResId, boolean toneStream) {
		return startPlayer(context, rawResId, toneStream, false);
	}

	public synchronized boolean startPlayer(Context context, int rawResId, boolean toneStream, boolean loop) {
		return startPlayer(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResId), null, toneStream, loop);
	}

	public synchronized boolean startPlayer(File file, boolean toneStream, boolean loop) {
		return startPlayer(null, null, file.getAbsolutePath(), toneStream, loop);
	}

	/**
	 * Plays the file at path or, when path is null, the content at uri.
	 */
	private boolean startPlayer(Context context, Uri uri, String path, boolean toneStream, boolean loop) {
		stopPlayer();
		MediaPlayer player = new MediaPlayer();
		try {
			if (path != null) {
				player.setDataSource(path);
			} else {
				player.setDataSource(context, uri);
			}
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(toneStream ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA).build());
			player.setLooping(loop);
			player.prepare();
			player.start();
			_player = player;
			return true;
		} catch (Exception e) {
			AppLog.e("Cannot play " + (path != null ? path : uri), e);
			player.release();
			return false;
		}
	}

	public synchronized MediaPlayer getPlayer() {
		return _player;
	}

	/**
	 * Stops and releases the player; true also when nothing was playing.
	 */
	public synchronized boolean stopPlayer() {
		if (_player != null) {
			try {
				_player.stop();
			} catch (IllegalStateException e) {
				// not started: releasing is enough
			}
			_player.release();
			_player = null;
		}
		return true;
	}

	public synchronized boolean isPlaying() {
		return _player != null && _player.isPlaying();
	}

	public synchronized void saveCurrentMasterVolume(Context context) {
		_savedVolume = getAudioManager(context).getStreamVolume(AudioManager.STREAM_ALARM);
	}

	/**
	 * Sets the alarm volume to percent (0-100) of its maximum.
	 */
	public void setMasterVolume(Context context, int percent) {
		AudioManager manager = getAudioManager(context);
		int max = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		manager.setStreamVolume(AudioManager.STREAM_ALARM, Math.round(max * percent / 100f), 0);
	}

	/**
	 * Puts back the volume saved by saveCurrentMasterVolume, if any.
	 */
	public synchronized void resetMasterVolume(Context context) {
		if (_savedVolume >= 0) {
			getAudioManager(context).setStreamVolume(AudioManager.STREAM_ALARM, _savedVolume, 0);
			_savedVolume = -1;
		}
	}

	private static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
