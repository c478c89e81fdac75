/*
 * Immutable model of an authentication reply, split into a Status block and a Data block as in the
 * JSON shape in the field comment. Status holds an error flag, a code, a type and a message. Data
 * holds the session token, the expiry, a return URL, a status string and a nested User. Each
 * object is filled once through its constructor and read through getters.
 */
package com.zalvenex.model;

public class OneLoginAuthenticationInfo {

    /***
     * {
     *   "status": {
     *     "error": false,
     *     "code": 200,
     *     "type": "success",
     *     "message": "Success"
     *   },
     *   "data": {
     *     "session_token": "<SESSION_TOKEN>",
     *     "user": {
     *       "firstname": "<FIRSTNAME>",
     *       "lastname": "<LASTNAME>",
     *       "id": <USER_ID>,
     *       "email": "<EMAIL>",
     *       "username": "<USERNAME>"
     *     },
     *     "expires_at": "<EXPIRES_AT>",
     *     "status": "Authenticated",
     *     "return_to_url": "<RETURN_TO_URL>"
     *   }
     * }
     */
    private final Data _data;
    private final Status _status;

    public OneLoginAuthenticationInfo(Data data, Status status) {
        _data = data;
        _status = status;
    }

    public Data getData() {
        return _data;
    }

    public Status getStatus() {
        return _status;
    }

    public final static class Status {
        private final String _message;
        private final boolean _error;
        private final String _type;
        private final int _code;

        /**
         * The argument order is message, error, type, code, not the JSON key order; message and
         * type are both strings, so swapping them compiles without error.
         */
        public Status(String message, boolean error, String type, int code) {
            _message = message;
            _error = error;
            _type = type;
            _code = code;
        }

        public String getMessage() {
            return _message;
        }

        /**
         * Boxes the primitive field, so the result is never null.
         */
        public Boolean getError() {
            return _error;
        }

        public String getType() {
            return _type;
        }

        /**
         * Boxed from an int, so never null; the sample shape gives 200 on success.
         */
        public Integer getCode() {
            return _code;
        }
    }

    public static final class Data {
        private final String _expiresAt;
        private final String _returnToUrl;
        private final User _user;
        private final String _status;
        private final String _sessionToken;

        /**
         * The status string here ("Authenticated" in the sample) is a separate value from the
         * outer Status block.
         */
        public Data(String expiresAt, String returnToUrl, User user, String status, String sessionToken) {
            _expiresAt = expiresAt;
            _returnToUrl = returnToUrl;
            _user = user;
            _status = status;
            _sessionToken = sessionToken;
        }

        public String getExpiresAt() {
            return _expiresAt;
        }

        public String getReturnToUrl() {
            return _returnToUrl;
        }

        public User getUser() {
            return _user;
        }

        public String getStatus() {
            return _status;
        }

        public String getSessionToken() {
            return _sessionToken;
        }

        public static final class User {
            /**
             * A long, to match the unquoted numeric id in the JSON shape.
             */
            private final long _id;
            private final String _lastname;
            private final String _firstname;
            private final String _username;
            private final String _email;

            /**
             * Takes lastname before firstname; both are strings, so swapped arguments compile and
             * silently reverse the names.
             */
            public User(long id, String lastname, String firstname, String username, String email) {
                _id = id;
                _lastname = lastname;
                _firstname = firstname;
                _username = username;
                _email = email;
            }

            public long getId() {
                return _id;
            }

            public String getLastname() {
                return _lastname;
            }

            public String getFirstname() {
                return _firstname;
            }

            public String getUsername() {
                return _username;
            }

            public String getEmail() {
                return _email;
            }
        }
    }
}
