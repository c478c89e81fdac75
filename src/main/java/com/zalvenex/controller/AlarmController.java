package com.zalvenex.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.Tone;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.AlertMessageActivity;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.AudioHelper;
import es.dratafen.skeleton.util.GeneralUtils;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Clase controladora utilizada para las alarmas. Su funcion es generar el
 * vibrado (stratVibrator, stoptVibrator) y la reproduccion del tono
 * (startPlayer, stopPlayer) Ademas controla el adquisicion y liberacion del
 * WakeLock.
 * 
 */
public class AlarmController {

	/** Etiqueta de log */
	private static final String TAG = AlarmController.class.getName();

	/** Instancia singleton */
	private static AlarmController _singleton = null;

	/** Objeto encargado de generar el vibrado */
	private Vibrator _vibrator;

	/** Objeto encargado de mantener la pantalla encendida */
	private PowerManager.WakeLock _wakeLock;

	/**
	 * Only set below Lollipop. On newer versions it stays null and the job path is used instead.
	 */
	private static Intent _alarmIntent = null;

	public static final boolean SPEAKER_PHONE_MODE = true;

	private static final Object lock = new Object();

	/**
	 * True from the moment playAlarm starts output until stopAlarm has released everything.
	 */
	private Boolean alarmStarted = false;
	
	/** Contador de ciclos de reminder sin recibir mensajes nuevos */
	private int _reminderCount = 0; 

	/**
	 * Constructor que adquiere las instancias para los controladores de
	 * vibrado, audio y wake lock.
	 */
	private AlarmController() {
		Context context = OnPageApp.getAppContext();

		// Instancia del objeto para el vibrado
		_vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			_alarmIntent = new Intent(context, OnPageReceiver.class);
			_alarmIntent.setAction(ReceiverEvents.ACTION_PLAY_ALARM);
		}

		// Instancia del objeto para el WakeLock
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, so the alert is visible on a
		// sleeping device.
		_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
	}

	/**
	 * Metodo para obtener la instancia del controlador
	 * 
	 * @return Instancia singleton del controlador
	 */
	public static AlarmController getInstance() {
		// Created lazily on first use, so the app context must already be set.
		if (_singleton == null) {
			_singleton = new AlarmController();
		}
		return _singleton;
	}

	/**
	 * Metodo que inicia la reproduccion del tono. El metodo adquiere el
	 * WakeLock y genera el vibrado.
	 * 
	 * @param messages
	 *            Lista de mensajes que activan la alarma
	 */
	public void playAlarm(List<OnPageMessage> messages) {
		synchronized (lock) {
			// Calls made while an alarm is running are ignored, so output is not restarted on top
			// of itself.
			if (!isAlarmStarted()) {
				AppLog.d(TAG, "Starting alarm...");
				
				// Profile 4 is silent mode. With no session, profile 4, or a null or empty list,
				// the alarm stops and its reminder is cancelled.
				DataAccessController controller = DataAccessController.getInstance();
				
				// Obtener preferencias de alarma
				int toneProfile = controller.getToneProfile();

				// Verificar si no tenemos sesión de usuario o está configurado en modo silencio
				if (!controller.isUserLoggedIn() || toneProfile == 4 
						|| GeneralUtils.isNullOrEmpty(messages)) {
					// Cancelar alarma
					cancelAlarm();
				} else {
					// Obtener máximo número de reminders
					int maxReminders = controller.getToneMaxReminder();
					// Comprobar si contiene PAGES
					boolean hasPages = containsPages(messages);
					
					// Reminders without a PAGE are capped; a list with a PAGE always alerts. With
					// max 3, counts 0, 1 and 2 alert and the fourth call cancels. Only
					// resetReminderCount clears the count.
					if (!hasPages && _reminderCount >= maxReminders) {
						// Si se ha llegado al máximo de reminders sin PAGES, cancelamos la alarma
						cancelAlarm();
					} else {
						// Modificar valor de la alarma
						setAlarmStarted(true);
						// Aumentar número de reminders
						_reminderCount++;
						
						// Volver a lanzar la alarma
						scheduleNextAlarm();
						// Abrir vista de alarma
						launchView(messages);
						// Arrancar los dispositivos de salida de señal
						launchAlarm(toneProfile, hasPages);
					}
				}
			}
		}
	}

	/**
	 * Metodo que detiene la reproduccion del tono. El metodo detiene el tono,
	 * el vibrado y libera el WakeLock.
	 */
	public void stopAlarm() {
		synchronized (lock) {
			if (isAlarmStarted()){
				AppLog.d(TAG, "Stopping alarm...");
				// Detener player
				stopPlayer();
				// Detener vibrador
				stopVibrator();
				// Liberar WakeLock
				releaseWakeLock();
				// Liberar alarma
				releaseAlarm();
				//Liberar semaforo de inicio/activo de la alarma 
				setAlarmStarted(false);
			}
		}
	}
	
	/**
	 * Resetear el contador de reminders consecutivos
	 */
	public void resetReminderCount() {
		_reminderCount = 0;
	}

	/**
	 * Metodo que comprueba si hay algún PAGE en la lista de mensajes
	 * 
	 * @param messages
	 *            Lista de mensajes
	 * @return Si contiene pages
	 */
	public boolean containsPages(List<OnPageMessage> messages) {
		boolean hasPages = false;
		
		if (!GeneralUtils.isNullOrEmpty(messages)) {
			// Stops at the first PAGE. Null entries are skipped.
			for (int i = 0; !hasPages && i < messages.size(); i++) {
				OnPageMessage m = messages.get(i);
				hasPages = (m != null 
						&& m.getMessageType().equals("PAGE"));
			}
		}
		
		return hasPages;
	}

	/**
	 * Método que planifica la siguiente alarma
	 */
	public void scheduleNextAlarm() {
		DataAccessController controller = DataAccessController.getInstance();

		// Obtener tiempo de reminder
		int millis = controller.getToneReminder();

		Context context = OnPageApp.getAppContext();

		// Si estamos en Lollipop..
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Job id 4 is the one cancelAlarm cancels. Scheduling with the same id replaces the
			// pending reminder.
			JobInfo info = new JobInfo.Builder(
					OnPageJobService.ACTION_PLAY_ALARM,
					new ComponentName(context, OnPageJobService.class))
					.setMinimumLatency(millis).build();
			JobScheduler jobScheduler = (JobScheduler) context
					.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(info);
		} else {
			// Obtener fecha de ejecución
			Calendar calendar = Calendar.getInstance();
			// Gives a wall-clock time for RTC_WAKEUP: now plus 60000 ms means one minute from now.
			calendar.add(Calendar.MILLISECOND, millis);
			long delay = calendar.getTimeInMillis();

			// Crear pending intent que accionara el OnPageReceiver
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			
			PendingIntent pendingIntent = (PendingIntent.getBroadcast(context,
					Config.ALARM_REQUEST_CODE, _alarmIntent, flags));

			// Planificar la alarma
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// set() may be delayed or batched from KitKat on, so the exact variants are used
			// there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				mgr.set(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				mgr.setExact(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
			} else {
				mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, delay, pendingIntent);
			}
		}

		AppLog.d(TAG, "Alarm reminder scheduled");
	}

	/**
	 * Método para cancelar el reminder de la alarma
	 */
	public void cancelAlarm() {
		// Detener alarma
		stopAlarm();

		// Obtener contexto de aplicación
		Context context = OnPageApp.getAppContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Cancelamos el job de la alarma, para que no se relance
			JobScheduler jobScheduler = (JobScheduler) context
					.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.cancel(OnPageJobService.ACTION_PLAY_ALARM);
		} else {
			// Crear pending intent que accionara el OnPageReceiver
			PendingIntent sender = PendingIntent.getBroadcast(context, Config.ALARM_REQUEST_CODE, _alarmIntent,
					PendingIntent.FLAG_NO_CREATE);

			// Si el pending intent existe
			if (sender != null) {
				// Cancelamos el intent de la alarma, para que no se relance
				AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				mgr.cancel(sender);

				AppLog.d(TAG, "Alarm reminder canceled");
			}
		}
	}

	/**
	 * Metodo que inicia el vibrado. El metodo genera el patron de vibrado con
	 * tiempos alternos de espera y de vibrado, repetido desde el inicio
	 */
	private void startVibrator() {
		if (_vibrator != null) {
			// Starts at once with four 250 ms pulses, 125 ms gaps and a 1500 ms pause, which is
			// 2875 ms per cycle. Repeat index 0 loops this until cancel().
			long pattern[] = { 0, 250, 125, 250, 125, 250, 125, 250, 1500 };
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes attributes = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_ALARM)
						.build();
				// Tagged as an alarm, so it is treated as alarm vibration rather than a
				// notification.
				_vibrator.vibrate(pattern, 0, attributes);
			} else {
				_vibrator.vibrate(pattern, 0);
			}
		}
	}

	/**
	 * Metodo que detiene el vibrado. El metodo detiene los putros de vibrado
	 */
	private void stopVibrator() {
		if (_vibrator != null) {
			_vibrator.cancel();
		}
	}

	/**
	 * Metodo que inicia el reproductor de tonos.
	 */
	private void startPlayer(boolean isPage) {
		// Obtener el contexto
		Context context = OnPageApp.getAppContext();

		DataAccessController controller = DataAccessController.getInstance();

		// Obtener preferencias de alarma
		int toneVolume = controller.getToneVolume();
		
		// Saved before the change, so stopPlayer's resetMasterVolume can restore the user's
		// volume.
		AudioHelper.getInstance().saveCurrentMasterVolume(context);
		// Ajustar volumen
		AudioHelper.getInstance().setMasterVolume(context, toneVolume);
		
		// Obtener preferencias de tono
		int toneId = (isPage ? controller.getPageToneId() : controller.getMessageToneId());
		
		// Tone id 5 is a personal file in internal storage, not a bundled resource.
		if (toneId != Tone.PAGER_PERSONAL) {
			// Obtener sonido desde recursos
			int resource = Tone.getTone(toneId).getResource();
			AudioHelper.getInstance().startPlayer(context, resource, true, true);
		} else {
			String fileName = isPage ? Tone.PERSONAL_PAGE_TONE_FILENAME : Tone.PERSONAL_MESSAGE_TONE_FILENAME;
			// Obtener sonido desde carpeta local
			File file = new File(context.getFilesDir(), fileName);
			if (file.exists()) {
				// If the file is missing, the player falls back to Config's default high or low
				// priority tone.
				AudioHelper.getInstance().startPlayer(file, true, true);
			} else {
				// Cargar tono por defecto para PAGE
				toneId = (isPage ? Config.DEFAULT_TONE_HIGH_PRIORITY : Config.DEFAULT_TONE_LOW_PRIORITY);
				// Cargar tono por defecto
				if (isPage) {
					controller.savePageToneId(toneId);
				} else {
					controller.saveMessageToneId(toneId);
				}
				int resource = Tone.getTone(toneId).getResource();
				AudioHelper.getInstance().startPlayer(context, resource, true, true);
			}
		}
	}

	/**
	 * Metodo que detiene el reproductor de tonos.
	 */
	private void stopPlayer() {
		if (AudioHelper.getInstance().stopPlayer()) {
			AppLog.d(TAG, "Player stopped");
		}
		Context context = OnPageApp.getAppContext();
		// Runs even when no player was running, so the saved volume is always restored.
		AudioHelper.getInstance().resetMasterVolume(context);
	}

	/**
	 * Iniciar el WakeLock
	 */
	private void acquireWakeLock() {
		// Adquirir wake lock
		_wakeLock.acquire();
		AppLog.d(TAG, "Wake lock acquired");
	}

	/**
	 * Liberar el WakeLock
	 */
	private void releaseWakeLock() {
		// Liberar WakeLock
		if (_wakeLock.isHeld()) {
			_wakeLock.release();
			AppLog.d(TAG, "Wake lock released");
		}
	}
	
	/**
	 * Metodo que activa el semaforo de la alarma
	 */
	private void waitAlarm(int millis) {
		synchronized (lock) {
			try {
				// Waits up to millis, and a value of 0 waits until notified. releaseAlarm (from
				// stopAlarm) ends the wait early.
				lock.wait(millis);
			} catch (InterruptedException e) {
				// Nothing to do
			}
		}
	}
	
	/**
	 * Metodo que desactiva el semaforo de la alarma
	 */
	private void releaseAlarm() {
		synchronized (lock) {
			// Wakes the output thread blocked in waitAlarm so it stops at once.
			lock.notifyAll();
		}
	}
	
	private boolean isAlarmStarted() {
		return alarmStarted;
	}

	private void setAlarmStarted(boolean alarmStarted) {
		this.alarmStarted = alarmStarted;
	}
	
	/**
	 * Abrir pantalla de visualización de la alarma
	 * @param messages
	 */
	private void launchView(List<OnPageMessage> messages) {
		Context context = OnPageApp.getAppContext();
		
		// Adquirir wake lock
		acquireWakeLock();
		
		// Crear intent para la Activity de la vista de alarma
		Intent intent = new Intent(context, AlertMessageActivity.class);
		
		// Agregar flags para abrir la nueva actividad
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		
		// NEW_TASK is required because this starts from the application context, not from an
		// Activity.
		intent.setFlags(flags);
		
		// Obtener número de mensajes pendientes
		OnPageMessage firstMessage = messages.get(0);
		// playAlarm has already rejected empty lists. With 3 messages, the first is shown and 2
		// are reported as pending.
		int pendingMessages = messages.size() - 1;
		// Componer mensaje de aviso
		intent.putExtra(AlertMessageActivity.KEY_PENDING_MESSAGES, pendingMessages);
		intent.putExtra(AlertMessageActivity.KEY_LAST_MESSAGE, firstMessage);
		
		// Abrir nueva actividad
		context.startActivity(intent);
	}
	
	/**
	 * Arrancar las alarmas de sonido y vibración
	 */
	private void launchAlarm(int toneProfile, boolean isPage) {
		// Arrancar dispositivos de salida de aviso
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					DataAccessController controller = DataAccessController.getInstance();
					
					// Obtener tiempo del tono
					int waitTime = (isPage ? controller.getAlarmHighDuration() :
						controller.getAlarmLowDuration());
					
					synchronized (lock) {
						// An alarm that stopAlarm has already ended starts no output, as nothing would stop it.
						if (isAlarmStarted()) {
							// Iniciar alarma en función del tipo de perfil
							switch (toneProfile) {
							// Any other profile plays nothing, but the wait still runs with the wake lock
							// held.
							case 1: // Sonido y vibración
								startPlayer(isPage);
								startVibrator();
								break;
							case 0: // Sonido
								startPlayer(isPage);
								break;
							case 2: // Vibración
								startVibrator();
								break;
							default:
								break;
							}
						}
					}
	
					waitAlarm(waitTime);
					
					// Ends output after the wait even if nobody stopped it. The reminder scheduled
					// in playAlarm brings the alarm back.
					stopAlarm();
				}
			}
		).start();
	}
}
