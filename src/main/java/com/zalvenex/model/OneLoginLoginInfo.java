/*
 * Pairs a Data record describing one login entry with a Status record describing an outcome, all
 * three classes immutable. Callers build Data and Status first and hand both to the outer
 * constructor. Neither is checked, so either may be null, and the matching getter then returns
 * null.
 */
package com.zalvenex.model;

public class OneLoginLoginInfo {
    /**
     * Every field is final and set only by the constructor. There are no setters, so a changed
     * entry needs a new Data object.
     */
    public static final class Data {
        /**
         * This is a primitive long, so it cannot be null and always holds whatever number the
         * caller passed.
         */
        private final long _id;
        // Display name of the user
        private final String _name;
        private final String _icon;
        /**
         * Kept as the raw string it was given and never parsed here, so its format is whatever the
         * caller supplies.
         */
        private final String _provisioned;

        // Login ID (username) used to login.
        private final String _loginId;
        private final boolean _personal;

        public Data(long id, String name, String icon, String provisioned, String loginId, boolean personal) {
            _id = id;
            _name = name;
            _icon = icon;
            _provisioned = provisioned;
            _loginId = loginId;
            _personal = personal;
        }

        public long getId() {
            return _id;
        }

        public String getName() {
            return _name;
        }

        public String getIcon() {
            return _icon;
        }

        public String getProvisioned() {
            return _provisioned;
        }

        public String getLoginId() {
            return _loginId;
        }

        public boolean isPersonal() {
            return _personal;
        }
    }

    /**
     * The error flag and the numeric code are stored independently. Nothing ties isError to any
     * particular code, type or message.
     */
    public static final class Status {
        private final boolean _error;
        private final int _code;
        private final String _type;
        private final String _message;

        public Status(boolean error, int code, String type, String message) {
            _error = error;
            _code = code;
            _type = type;
            _message = message;
        }

        public boolean isError() {
            return _error;
        }

        public int getCode() {
            return _code;
        }

        public String getType() {
            return _type;
        }

        public String getMessage() {
            return _message;
        }
    }

    private final Data _data;
    private final Status _status;

    /**
     * Stores references to the two objects exactly as passed. No copy or validation is made.
     */
    public OneLoginLoginInfo(Data data, Status status) {
        _data = data;
        _status = status;
    }

    public Data getData() {
        return _data;
    }

    public Status getStatus() {
        return _status;
    }
}
