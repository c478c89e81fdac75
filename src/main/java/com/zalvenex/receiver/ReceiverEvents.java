/*
 * Holds string constants: the ACTION_ values are intent actions that OnPageService matches in
 * onHandleIntent, and the EVENT_ and KEY_ values are plain names with no package prefix.
 */
package com.zalvenex.receiver;

public class ReceiverEvents {
    
    /**
     * Each action is fully qualified with the package name, and OnPageReceiver copies the incoming
     * action onto the service intent unchanged, so a broadcast's action must equal one of these
     * exactly for OnPageService to act on it.
     */
    public static final String ACTION_POLL_REQUEST = "com.zalvenex.receiver.ACTION_POLL_REQUEST";
    public static final String ACTION_CONTACTS_SYNC = "com.zalvenex.receiver.ACTION_CONTACTS_SYNC";
    public static final String ACTION_PLAY_ALARM = "com.zalvenex.receiver.ACTION_PLAY_ALARM";
    public static final String ACTION_INIT = "com.zalvenex.receiver.ACTION_INIT";
    public static final String ACTION_REMOVE_ATTACH= "com.zalvenex.receiver.ACTION_REMOVE_ATTACH";
    
    /**
     * These values are compared as plain strings, so two constants sharing a value would be
     * indistinguishable to any code matching on them.
     */
    public static final String EVENT_CONTACTS_STATUS_UPDATE = "CONTACTS_STATUS_UPDATE";
    public static final String EVENT_LOGOUT_ACCOUNT_STARTS = "LOGOUT_ACCOUNT_STARTS";
    public static final String EVENT_LOGOUT_ACCOUNT_STOPS = "LOGOUT_ACCOUNT_STOPS";
    public static final String KEY_LOGOUT_ACCOUNT_RESPONSE = "LOGOUT_ACCOUNT_RESPONSE";
    public static final String EVENT_LOGOUT_STARTS = "LOGOUT_STARTS";
    public static final String EVENT_LOGOUT_STOPS = "LOGOUT_STOPS";
    public static final String KEY_LOGOUT_RESPONSE = "LOGOUT_RESPONSE";
    /**
     * The two poller event values keep the EVENT_ prefix while POLLER_NEW_DATA_UPDATES drops it,
     * so a value cannot be rebuilt from its constant's name.
     */
    public static final String EVENT_POLLER_STARTS = "EVENT_POLLER_STARTS";
    public static final String EVENT_POLLER_STOPS = "EVENT_POLLER_STOPS";
    public static final String EVENT_POLLER_NEW_DATA_UPDATES = "POLLER_NEW_DATA_UPDATES";
    public static final String EVENT_CONNECTION_CHANGE = "EVENT_CONNECTION_CHANGE";
}
