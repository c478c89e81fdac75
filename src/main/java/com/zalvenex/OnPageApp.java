package com.zalvenex;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Configuration;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.AppLog;

import java.io.File;
import java.io.IOException;

/**
 * Clase de Application base de la aplicacion.
 * 
 * Sus funciones son: - Inicializar el logger de la aplicacion - Cargar las
 * propiedades del archivo config.properties - Obtener el contexto de la
 * aplicacion para que sea publicamente accesible - Iniciar y detener servicios
 */
public class OnPageApp extends Application implements Configuration.Provider {

	/** Identificador genérico de la aplicación */
	public static final String APP_NAME = "ONPAGE";
	/** Identificador de la aplicación para pintar la notificación */
	private static final int APP_NOTIFICATION_ID = 17760;
	
	private static String DeviceUUID = "";

	/** Contexto general de la aplicación */
	private static Context context;

	/*
	 * Aplication.onCreate se ejecuta cuando se lanza la aplicacion, 
	 * y Activity.onCreate cuando se lanza cada una de las activities.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: Config and the controllers call getAppContext, which returns null until
		// this line runs.
		context = getApplicationContext();

		// Only starts a background task, so DeviceUUID is not ready when onCreate returns.
		getAAID();
		
		// Cargar propiedades desde el archivo .properties
		Config.loadProperties();

		// Inicializar app logger
		AppLog.setAppName(APP_NAME);
		// Used when LOG_LEVEL is missing or not a number. parseInt(null) also throws and is caught
		// here.
		int logLevel = 7;
		try {
			logLevel = Integer.parseInt(Config.getProperty(Config.PROPERTY_LOG_LEVEL));
		} catch (Exception e) {/* Do nothing */}
		
		AppLog.setLogLevel(logLevel);

		// Inicializar logger a archivo
		if (DataAccessController.getInstance().isFileLogEnabled()) {
			// Follows the stored setting on every start, so a process restart keeps the user's
			// choice.
			enableFileLog();
		} else {
			disableFileLog();
		}
		// The screens refresh their no-connection icon on this event when the network comes or goes.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.sendBroadcast(new Intent(ReceiverEvents.EVENT_CONNECTION_CHANGE));
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		//Inicializar los Servicios pendientes
		initServices();		
	}

	/**
	 * WorkManager starts on demand with this: its JobScheduler ids stay clear of the app's own job
	 * ids 1 to 5 (OnPageJobService), which would otherwise replace its jobs and be replaced.
	 */
	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().setJobSchedulerJobIdRange(1000, 2000).build();
	}

	/**
	 * Metodo que devuelve el contexto de la aplicacion
	 * 
	 * @return Contexto de la aplicacion
	 */
	public static Context getAppContext() {
		return context;
	}
	
	/**
	 * Inicializar todos aquellos servicios pendientes
	 * 
	 * En el caso de Android Lollopop la ejecución de Servicios se realiza através de un JOB
	 * En versiones anteriores se hacia un envío de broadcast al receptor
	 * 
	 */
	public static void initServices() {
		DataAccessController controller = DataAccessController.getInstance();
		
		// Si tenemos un usuario validado..
		if (controller.isUserLoggedIn()) {
			
			Context context = OnPageApp.getAppContext();
			
			// Services start only while a user is logged in. Scheduling again with job id 1
			// replaces the pending job, and the 3000 ms override deadline makes it run within 3 s.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// For 5.0 Lollipop
		    	JobInfo info = new JobInfo.Builder(OnPageJobService.ACTION_INIT,new ComponentName(context, OnPageJobService.class))
	     	    	.setMinimumLatency(0)
	     	    	.setOverrideDeadline(3000)
	     	    	.build();
		    	
		    	JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		    	jobScheduler.schedule(info);
			} else {
				// For OLD versions
				Intent intent = new Intent(context, OnPageReceiver.class);
				intent.setAction(ReceiverEvents.ACTION_INIT);
				context.sendBroadcast(intent);
			}

			// Only turned on when a user is logged in.
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);

			// Crear notificación si es necesario
			if (controller.isNotificationsEnabled()) {
				createNotification();
			} else {
				cancelNotification();
			}
		}
	}
	
	/**
	 * Método que permite iniciar el logger de la aplicación
	 */
	public static void enableFileLog() {
		// Creamos la ruta si no existe
		File path = new File(Config.getLogsDir());
		if (!path.exists()) {
			path.mkdirs();
		}
		// Creamos el logfile
		if (path.isDirectory()) {
			// The same folder as path above.
			File log = new File(Config.getLogsDir() + "/log.txt");
			// Rotate debug log
			if (log.exists() && log.length() >= 1024 * 1024 * 100) {
				log.delete();
			}
			if (!log.exists()) {
				try {
					// A failure here is ignored, and startFileLog is still called with the same
					// file.
					log.createNewFile();
				} catch (IOException e) {
					// Do nothing
				}
			}
			AppLog.startFileLog(log, 2);
		}
	}

	/**
	 * Método que permite detener el logger de la aplicación
	 */
	public static void disableFileLog() {
		AppLog.stopFileLog();
	}

	/**
	 * Método para crear la notificación de la aplicación
	 */
	public static void createNotification() {
		DataAccessController controller = DataAccessController.getInstance();

		int toneProfile = controller.getToneProfile();
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android 8 a notification shows only in a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(APP_NAME, APP_NAME, NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, APP_NAME);
		builder.setWhen(System.currentTimeMillis());
		// Ongoing, so the user cannot swipe it away. Only cancelNotification removes it.
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.ic_stat_logo);
		builder.setContentTitle("OnPage running");
		builder.setContentText(ViewUtils.getTextToneProfile(context, toneProfile));
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Android 12 (S) and later require a mutability flag. FLAG_UPDATE_CURRENT keeps the one
		// PendingIntent for request 0 and updates its extras.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);
		builder.setContentIntent(contentIntent);
		// Uses a fixed id, so each call replaces the same notification instead of adding another.
		nm.notify(APP_NOTIFICATION_ID, builder.build());
	}
	
	/**
	 * Método para borrar la notificación de la aplicación
	 */
	public static void cancelNotification(){
		// Errors are swallowed, for example when called before onCreate has set context.
		try {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(APP_NOTIFICATION_ID);
		} catch (Exception ignore) {
			// Do nothing
		}
	}
	
	
	public void getAAID(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
						// Below Android 10 nothing is fetched and the value stays "". It can also
						// become null.
						DeviceUUID = adInfo != null ? adInfo.getId() : null;

						Log.i("UIDMY", DeviceUUID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Returns "" until the background fetch ends or when it never runs, and null when no info came
	 * back.
	 */
	public static String getDeviceUUID() {
		return DeviceUUID;
	}
}
