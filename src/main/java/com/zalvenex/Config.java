package com.zalvenex;

import android.content.res.AssetManager;
import android.os.Environment;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Clase utilitaria para obtener las propiedades del archivo de configuracion
 * config.properties y acceder a los recursos de archivos de la aplicacion
 * 
 */
public class Config {
	/**
	 * Read from the assets folder, not from the file system.
	 */
	private static final String PROPERTIES_FILENAME = "config.properties";
	
	// Properties
	public static final String PROPERTY_OKTA_REST_SERVICE 	= "OKTA_REST_SERVICE";
	public static final String PROPERTY_PAGING_SERVER_URL 	= "PAGING_SERVER_URL";
	public static final String PROPERTY_URLPATH_REST_ONE_LOGIN_SERVICE 	= "URLPATH_REST_ONE_LOGIN_SERVICE";
	public static final String PROPERTY_URLPATH_REST_SERVICE 	= "URLPATH_REST_SERVICE";
	public static final String PROPERTY_URLPATH_PAGINGPUSH 	= "URLPATH_PAGINGPUSH";
	public static final String PROPERTY_EMAIL_SUFFIX    	= "EMAIL_SUFFIX";							
	
	public static final String PROPERTY_C2DM_ID			= "C2DM_ID";
	public static final String PROPERTY_LOG_LEVEL			= "LOG_LEVEL";
	
	public static final String PROPERTY_LOG_EMAIL_HOST 		= "LOG_EMAIL_HOST";
	public static final String PROPERTY_LOG_EMAIL_PORT 		= "LOG_EMAIL_PORT";
	public static final String PROPERTY_LOG_EMAIL_SPORT 	= "LOG_EMAIL_SPORT";
	public static final String PROPERTY_LOG_EMAIL_FROM_USER = "LOG_EMAIL_FROM_USER";
	public static final String PROPERTY_LOG_EMAIL_FROM_PASS = "LOG_EMAIL_FROM_PASS";
	public static final String PROPERTY_LOG_EMAIL_TO 		= "LOG_EMAIL_TO";
	public static final String PROPERTY_PUSHAPI_CALL_NUMBER = "PUSHAPI_CALL_NUMBER";
	public static final String PROPERTY_PUSHAPI_EMAIL_DOMAIN = "PUSHAPI_EMAIL_DOMAIN";
	
	// Archivos y rutas de la aplicacion
	public static final int ATTACH_REQUEST_CODE = 105;
	/**
	 * Each of these starts with a slash because it is appended straight to an absolute path, e.g.
	 * ".../files" + "/logs".
	 */
	public static final String DEFAULT_ATTACHMENTS_DIR = "/attachments";
	public static final String SOURCE_ATTACHMENTS_DIR = "/attachmentsSource";
	public static final String DEFAULT_LOGS_DIR = "/logs";
	
	
	public static final String DEFAULT_CONTACTS_REVISION = "0";		
	public static final String DEFAULT_POLLER_REVISION = "0";
	
	/**
	 * Seconds, not milliseconds: 30 × 60 = 1800.
	 */
	public static final int DEFAULT_POLLER_TIME = 30 *  60; // 30min * 60sec  // 1800
	
	
	
	
	public static final int DEFAULT_TONE_PROFILE = 1; // Tono + vibrar
	public static final int DEFAULT_TONE_HIGH_PRIORITY = 6; // High priority tone
	public static final int DEFAULT_TONE_LOW_PRIORITY = 9; // Low priority tone 
	public static final int DEFAULT_TONE_VOLUME = 100; // Maximum volume
	public static final int DEFAULT_TONE_VIBRATE_TIME = 10000; // 10 s
	public static final int DEFAULT_TONE_REMINDER_TIME = 60000; // 1 min
	public static final int DEFAULT_TONE_MAX_REMINDER = 3; // 3 reminders
	
	public static final int DEFAULT_ALARM_HIGH_TIME = 10000; //10 seg
	public static final int DEFAULT_ALARM_LOW_TIME = 10000; //10 seg
	
	public static final int ATTACHMENT_MAX_DURATION_RECORDING = 180000; //3 min
	
	// Constantes de las alarmas
	public static final int ALARM_REQUEST_CODE = 104;
	/**
	 * The request codes 101, 102, 104 and 105 are all different, so the requests they tag are told
	 * apart.
	 */
	public static final int POLLER_REQUEST_CODE = 102;
	public static final int CONTACTS_REQUEST_CODE = 101;	
	
	/**
	 * 50 × 1024 × 1024 = 52428800 bytes.
	 */
	public static final long ATTACHMENT_FOLDER_MAX_SIZE = 52428800; // 50 MB
	
	public static final String TRANSPORT_TYPE_NAME = "GOOGLE_HTTP";
	
	public static final String WIPE_MESSAGE_STRING = "OPWD*PHOENIX*F8JH1BBVNZ.ADDFS7*2IDENT*WIPE-DEVICE*X.2013A";

	/**
	 * Month comes before day, and HH is the 24-hour clock.
	 */
	public static final String FORMAT_XML_DATE = "MM/dd/yyyy HH:mm:ss";
	
	private static Properties configProperties;
	
	/**
	 * Metodo que carga las propiedades desde el archivo config.properties ubicado en el directorio assets
	 */
	public static void loadProperties() {
		// Loads only once. If the asset cannot be opened, the field stays null and a later call
		// tries again. If reading fails part way, the partly filled set is kept.
		if (configProperties == null) {
			AssetManager assetManager = OnPageApp.getAppContext().getResources().getAssets();
			
			InputStream configurationFileInputStream =  null;
			
			try {
				configurationFileInputStream = assetManager.open(PROPERTIES_FILENAME);				
				configProperties = new Properties();
				configProperties.load(configurationFileInputStream);				
			} catch (IOException e) {
				AppLog.e("An error occured while loading properties file: " + e.getMessage());
			} finally {
				// Runs after both success and failure.
				GeneralUtils.closeStream(configurationFileInputStream);
			}			
		}
	}
	
	/**
	 * Metodo que obtiene una propiedad del archivo de configuracion
	 * @param propertyId Identificador de la propiedad
	 * @return Valor de la propiedad buscada
	 */
	public static String getProperty(String propertyId) {
		// loadProperties must have run first, or this throws NullPointerException. A key that is
		// not in the file gives null.
		return configProperties.getProperty(propertyId);
	}
	
	/**
	 * Metodo que obtiene la ruta de la carpeta de attachments
	 * @return Ruta de la carpeta de attachments
	 */
	public static String getAttachmentsDir(){
		// Lives in app-private internal storage. Needs OnPageApp.onCreate to have set the context
		// first.
		return OnPageApp.getAppContext().getFilesDir().getAbsolutePath() + DEFAULT_ATTACHMENTS_DIR;
	}
	
	/**
	 * Metodo que obtiene la ruta de la carpeta de attachments originales para recortarlos
	 * @return Ruta de la carpeta de attachments
	 */
	public static String getAttachmentsSourceDir() {
		return OnPageApp.getAppContext().getFilesDir().getAbsolutePath() + SOURCE_ATTACHMENTS_DIR;
	}
	
	/**
	 * Metodo que obtiene la ruta de la carpeta de logs
	 * @return Ruta de la carpeta de logs
	 */
	public static String getLogsDir() {
		return OnPageApp.getAppContext().getFilesDir().getAbsolutePath() + DEFAULT_LOGS_DIR;
	}
	
	/**
	 * Ruta para los logs externos en Download
	 */
	public static String getLogsExternalDir() {
		// A shared public folder on external storage, unlike the private dirs above.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}
	/**
	 * Metodo que obtiene el identificador del transport type
	 * @return Identificador del transport type
	 */
	public static String getTransportTypeName() {
		return TRANSPORT_TYPE_NAME;
	}
}
