/*
 * Stand-in for the app's paging server, and for the Okta and OneLogin sign-in services the app
 * signs in through, none of which can be had. It keeps accounts, device sessions, contacts and
 * groups, pages with their deliveries and statuses, and attachments in memory, and answers the
 * JSON calls of com.zalvenex.ws.WSManager (see notes/protocol.md).
 *
 * HTTP on the host and port of URLPATH_REST_SERVICE in src/main/assets/config.properties; the
 * OneLogin token calls under the path of URLPATH_REST_ONE_LOGIN_SERVICE. The sign-in calls the
 * app makes over https (Okta /api/v1/authn, the OneLogin issuer and apps) are answered on port 443
 * of the same host with the key in target/stub-server.p12, made by keytool during the build.
 *
 * Start it alone, in the project folder after "mvn -q compile" (which also makes the key):
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar server.PagingServer
 * (android-all only for its org.json). Tests: PagingServer.startIfNeeded(), then the admin methods below.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PagingServer {
    private static final String CONFIG_FILE = "src/main/assets/config.properties";
    private static final String KEYSTORE_FILE = "target/stub-server.p12";
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final int HTTPS_PORT = 443;

    /** Sender of the welcome page and of the remote wipe; it is not listed among the contacts. */
    public static final String SYSTEM_OPID = "welcome";
    /** The subject the app's poller treats as a remote wipe (Config.WIPE_MESSAGE_STRING). */
    public static final String WIPE_SUBJECT = "OPWD*PHOENIX*F8JH1BBVNZ.ADDFS7*2IDENT*WIPE-DEVICE*X.2013A";
    private static final long TEMP_PASSWORD_TTL = 24 * 60 * 60 * 1000L;
    private static final List<String> PAGE_TYPES = Arrays.asList("PAGE", "MESSAGE", "REPLY", "REPLYALL");
    private static final List<String> ACK_TYPES = Arrays.asList("DELIVERED", "READ", "PAGEROFF");
    private static final Pattern PAGE_PATH = Pattern.compile("/page/([^/]+)/(get|recipients|status/list|status/add/([^/]+))");
    private static final Pattern GROUP_PATH = Pattern.compile("/contacts/group/([^/]+)(/full)?");
    private static final Pattern APPS_PATH = Pattern.compile("/api/1/users/(\\d+)/apps");
    private static final String ONELOGIN_AUTH_PATH = "/api/1/login/auth";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Daemon threads, so that a test JVM can end once the listeners are stopped. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "PagingServer");
        thread.setDaemon(true);
        return thread;
    });

    private static PagingServer instance;

    /** A contact or group as the directory lists it; dirSeq is the revision of its last change. */
    static class Entry {
        String id, opid;
        long dirSeq;
        boolean deleted;
    }

    static class Account extends Entry {
        int num;
        String password, firstName, lastName, email, phoneNumber;
        String state = "ACTIVE";
        String tempPassword, pendingChangeDevice, key;
        long tempExpiresAt;
        final Map<String, Session> sessions = new HashMap<>();

        String name() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? opid : name;
        }
    }

    static class Session {
        boolean loggedIn, pagerOff;
        String pushToken, transportType, appVersion, osVersion, deviceModel;
    }

    static class Group extends Entry {
        String name;
        final List<Account> members = new ArrayList<>();
    }

    static class Message {
        String id, type, subject, body, rootId, repliedToId;
        Account sender;
        long createdOn;
        boolean allowReply;
        List<String> answers = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        Set<Account> recipients = new LinkedHashSet<>();
    }

    static class Delivery {
        long seq;
        Message message;
        Account to;
    }

    static class Status {
        String id, type;
        long seq, createdOn;
        Message message;
        Account by;
    }

    static class Attachment {
        String id, name, type;
        Account uploader;
        byte[] bytes;
    }

    private final String host, restPath, oneLoginPath;
    private final int port;
    private final String oneLoginClientId = randomKey(16), oneLoginSecret = randomKey(32);
    private HttpServer http;
    private HttpsServer https;

    private int contactsPageSize = 2, groupPageSize = 3, bodyLimit = 500;
    /** One sequence for directory changes, deliveries and statuses: the revisions the app keeps. */
    private long seq, idSeq;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Entry> directory = new ArrayList<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final List<Delivery> deliveries = new ArrayList<>();
    private final List<Status> statuses = new ArrayList<>();
    private final Map<String, Attachment> attachments = new HashMap<>();
    private final Set<String> oneLoginTokens = new HashSet<>();

    private PagingServer() throws IOException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(CONFIG_FILE)) {
            config.load(in);
        }
        URI rest = URI.create(config.getProperty("URLPATH_REST_SERVICE"));
        host = rest.getHost();
        port = rest.getPort();
        restPath = rest.getPath();
        oneLoginPath = URI.create(config.getProperty("URLPATH_REST_ONE_LOGIN_SERVICE")).getPath();
        reset();
    }

    /**
     * Starts the server once per class loader and returns it. Returns null when something else
     * already listens on the configured port (for example the server started alone), whose state
     * this process cannot reach.
     */
    public static synchronized PagingServer startIfNeeded() {
        if (instance == null) {
            try {
                PagingServer server = new PagingServer();
                server.start();
                instance = server;
            } catch (BindException e) {
                System.out.println("PagingServer: the port is in use; the server that answers there is used");
            } catch (Exception e) {
                throw new IllegalStateException("PagingServer did not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        PagingServer server = startIfNeeded();
        if (server == null) {
            System.exit(1);
        }
    }

    private void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(EXECUTOR);
        http.start();
        System.out.println("PagingServer: http://" + host + ":" + port + restPath);
        File keystoreFile = new File(KEYSTORE_FILE);
        if (!keystoreFile.exists()) {
            System.out.println("PagingServer: no " + KEYSTORE_FILE + ", so no https (the Okta and OneLogin sign-in)");
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            https = HttpsServer.create(new InetSocketAddress(host, HTTPS_PORT), 0);
        } catch (IOException e) {
            System.out.println("PagingServer: no https on port " + HTTPS_PORT + ": " + e);
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(EXECUTOR);
        https.start();
        System.out.println("PagingServer: https://" + host + ":" + HTTPS_PORT);
    }

    // ---------------------------------------------------------------------------------------------
    // Admin methods for tests (in-process)

    /** Drops every account, group, page and attachment and restores the page sizes and body limit; ids and revisions keep counting up. */
    public synchronized void reset() {
        accounts.clear();
        groups.clear();
        directory.clear();
        messages.clear();
        deliveries.clear();
        statuses.clear();
        attachments.clear();
        oneLoginTokens.clear();
        contactsPageSize = 2;
        groupPageSize = 3;
        bodyLimit = 500;
        Account system = new Account();
        system.id = "U" + (++idSeq);
        system.num = (int) idSeq;
        system.opid = SYSTEM_OPID;
        system.firstName = "Welcome";
        system.lastName = "";
        accounts.put(SYSTEM_OPID, system);
    }

    /** Creates an account as /account/create does; returns the error code ("NONE" on success). */
    public synchronized String createAccount(String opid, String password, String firstName, String lastName, String email) throws JSONException {
        return createAccount(new JSONObject().put("opid", opid).put("password", password).put("firstName", firstName)
                .put("lastName", lastName).put("email", email)).getJSONObject("result").getString("errorCode");
    }

    /** "ACTIVE", "SUSPENDED" or "BLOCKED": login then answers ERROR_USER_SUSPENDED or ERROR_ACCOUNT_IS_BLOCKED, and the session calls WRONG_CREDENTIALS. */
    public synchronized void setAccountState(String opid, String state) {
        account(opid).state = state;
    }

    /** The temporary password the last /account/password/reset issued (no mail is sent), or null. */
    public synchronized String getTempPassword(String opid) {
        return account(opid).tempPassword;
    }

    /** Makes the temporary password expired: login with it answers ERROR_TEMP_PASSWORD_EXPIRED. */
    public synchronized void expireTempPassword(String opid) {
        account(opid).tempExpiresAt = System.currentTimeMillis() - 1;
    }

    /** Ends every device session of the account: its next session call gets WRONG_CREDENTIALS. */
    public synchronized void endSessions(String opid) {
        for (Session session : account(opid).sessions.values()) {
            session.loggedIn = false;
        }
    }

    /** Creates a group (listed among the contacts) of existing accounts; returns its id. */
    public synchronized String createGroup(String opid, String name, String... memberOpids) {
        Group group = new Group();
        group.id = "G" + (++idSeq);
        group.opid = opid;
        group.name = name;
        for (String member : memberOpids) {
            group.members.add(account(member));
        }
        groups.put(opid.toLowerCase(Locale.ROOT), group);
        touch(group);
        return group.id;
    }

    /** Removes an account or group from the directory: contact syncs report it DELETED. */
    public synchronized void deleteContact(String opid) {
        Entry entry = accounts.remove(opid.toLowerCase(Locale.ROOT));
        if (entry == null) {
            entry = groups.remove(opid.toLowerCase(Locale.ROOT));
        }
        entry.deleted = true;
        touch(entry);
    }

    /** Sends a PAGE as the given account (SYSTEM_OPID for the system); returns the page id. */
    public synchronized String sendPage(String fromOpid, String subject, String body, String... recipientOpids) throws JSONException {
        JSONObject page = new JSONObject().put("type", "PAGE").put("subject", subject).put("body", body)
                .put("recipients", new JSONArray(Arrays.asList(recipientOpids)));
        return send(account(fromOpid), page).getString("messageId");
    }

    /** Sends the remote-wipe page to the account: the device acknowledges it, logs out and wipes. */
    public synchronized String sendWipe(String opid) throws JSONException {
        return sendPage(SYSTEM_OPID, WIPE_SUBJECT, "", opid);
    }

    /** The account as the server holds it, with its device sessions, as JSON. */
    public synchronized JSONObject accountInfo(String opid) throws JSONException {
        Account a = account(opid);
        JSONObject sessions = new JSONObject();
        for (Map.Entry<String, Session> e : a.sessions.entrySet()) {
            Session s = e.getValue();
            sessions.put(e.getKey(), new JSONObject().put("loggedIn", s.loggedIn).put("pagerOff", s.pagerOff)
                    .put("pushToken", s.pushToken).put("transportType", s.transportType).put("applicationVersion", s.appVersion)
                    .put("osVersion", s.osVersion).put("deviceModel", s.deviceModel));
        }
        return new JSONObject().put("id", a.id).put("opid", a.opid).put("password", a.password).put("firstName", a.firstName)
                .put("lastName", a.lastName).put("email", a.email).put("phoneNumber", a.phoneNumber).put("state", a.state)
                .put("presence", presence(a)).put("sessions", sessions);
    }

    /** The pages the account sent, oldest first, each with its "recipients" opids and "statuses". */
    public synchronized JSONArray sentPages(String opid) throws JSONException {
        Account a = account(opid);
        JSONArray list = new JSONArray();
        for (Message m : messages.values()) {
            if (m.sender == a) {
                JSONArray recipients = new JSONArray();
                for (Account r : m.recipients) {
                    recipients.put(r.opid);
                }
                JSONArray st = new JSONArray();
                for (Status s : statuses) {
                    if (s.message == m) {
                        st.put(statusJson(s));
                    }
                }
                list.put(pageJson(m, true).put("recipients", recipients).put("statuses", st));
            }
        }
        return list;
    }

    /** Contacts and group members per reply; small, so that a sync takes several pages. */
    public synchronized void setPageSizes(int contacts, int groupMembers) {
        contactsPageSize = contacts;
        groupPageSize = groupMembers;
    }

    /** Stops listening (false), as a server out of reach, or listens again (true), keeping the state. */
    public void setReachable(boolean reachable) throws Exception {
        if (reachable) {
            start();
        } else {
            http.stop(0);
            if (https != null) {
                https.stop(0);
            }
        }
    }

    /** Longer bodies reach the poller cut, with moreInformation, and come whole from /page/{id}/get. */
    public synchronized void setBodyLimit(int chars) {
        bodyLimit = chars;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals(restPath + "/attachment/upload")) {
                reply(exchange, 200, upload(body, contentType));
            } else if (path.equals(restPath + "/attachment/download")) {
                download(exchange, json(body));
            } else if (path.startsWith(restPath + "/")) {
                JSONObject answer = route(path.substring(restPath.length()), json(body));
                reply(exchange, answer == null ? 404 : 200, answer == null ? result("EMAIL_DOES_NOT_EXIST") : answer);
            } else if (path.startsWith(oneLoginPath + "/")) {
                oneLoginToken(exchange, path.substring(oneLoginPath.length()), auth, json(body));
            } else if (path.equals("/api/v1/authn")) {
                oktaAuthn(exchange, json(body));
            } else if (path.equals(ONELOGIN_AUTH_PATH)) {
                oneLoginAuthenticate(exchange, auth, json(body));
            } else if (APPS_PATH.matcher(path).matches()) {
                oneLoginApps(exchange, auth, path);
            } else {
                reply(exchange, 404, result("NO_DATA"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 200, "application/json", "{\"result\":{\"errorCode\":\"SERVER_ERROR\"}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized JSONObject route(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "/account/create": return createAccount(req);
            case "/account/login2": return login(req, false);
            case "/account/openIdLogin": return login(req, true);
            case "/account/logout": return logout(req);
            case "/account/password/reset": return resetPassword(req);
            case "/account/password/change": return changePassword(req);
            case "/account/login/status": return loginStatus(req);
            case "/account/device/pagerOff": return pagerOff(req);
            case "/account/device/token/change": return tokenChange(req);
            case "/account/openIdIdentity/okta": return oktaIdentity(req);
            case "/account/openIdIdentity/onelogin": return oneLoginIdentity(req);
            case "/contacts/get": return contacts(req);
            case "/contacts/status": return contactsStatus(req);
            case "/poller": return poller(req);
            case "/page/welcome": return welcome(req);
            case "/page/send": return sendPage(req);
        }
        Matcher m = PAGE_PATH.matcher(path);
        if (m.matches()) {
            return pageCall(req, m.group(1), m.group(2), m.group(3));
        }
        m = GROUP_PATH.matcher(path);
        if (m.matches()) {
            return groupMembers(req, m.group(1), m.group(2) != null);
        }
        return result("NO_DATA");
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject result(String errorCode) throws JSONException {
        return new JSONObject().put("result", new JSONObject().put("errorCode", errorCode));
    }

    /** The app strips anything between < and > before parsing, so those are sent escaped. */
    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().replace("<", "\\u003c").replace(">", "\\u003e").getBytes(StandardCharsets.UTF_8);
        reply(exchange, code, "application/json", bytes);
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and sessions

    /** The account by opid or e-mail, ignoring case; null if unknown. */
    private Account account(String opidOrEmail) {
        if (opidOrEmail == null) {
            return null;
        }
        Account account = accounts.get(opidOrEmail.trim().toLowerCase(Locale.ROOT));
        if (account == null) {
            for (Account a : accounts.values()) {
                if (a.email != null && !a.email.isEmpty() && a.email.equalsIgnoreCase(opidOrEmail.trim())) {
                    return a;
                }
            }
        }
        return account;
    }

    /** The active account whose device (caller.opid, caller.deviceId) is logged in, else null. */
    private Account caller(JSONObject req) {
        return caller(req, false);
    }

    /** Receipts are taken from a device also after it logged out: a remote wipe reports and logs out at once. */
    private Account caller(JSONObject req, boolean loggedOutToo) {
        JSONObject caller = req.optJSONObject("caller");
        Account account = caller == null ? null : account(caller.optString("opid"));
        if (account == null || !"ACTIVE".equals(account.state)) {
            return null;
        }
        Session session = account.sessions.get(caller.optString("deviceId"));
        return session != null && (session.loggedIn || loggedOutToo) ? account : null;
    }

    private Session session(JSONObject req) throws JSONException {
        JSONObject caller = req.getJSONObject("caller");
        return account(caller.optString("opid")).sessions.get(caller.optString("deviceId"));
    }

    /** Contacts calls carry the password, or the key an OpenID login gave, instead of a device. */
    private Account byPassword(JSONObject req) {
        Account account = account(req.optString("opid"));
        String pwd = req.optString("pwd");
        return account != null && !pwd.isEmpty() && (pwd.equals(account.password) || pwd.equals(account.key)) ? account : null;
    }

    private JSONObject createAccount(JSONObject req) throws JSONException {
        String opid = req.optString("opid").trim();
        String email = req.optString("email").trim();
        if (!opid.matches("[A-Za-z0-9]+") || req.optString("password").isEmpty()) {
            return result("WRONG_FORMAT");
        }
        if (accounts.containsKey(opid.toLowerCase(Locale.ROOT)) || groups.containsKey(opid.toLowerCase(Locale.ROOT))) {
            return result("OPID_ALREADY_IN_USE");
        }
        if (!email.isEmpty() && account(email) != null) {
            return result("EMAIL_ALREADY_IN_USE");
        }
        Account a = new Account();
        a.id = "U" + (++idSeq);
        a.num = (int) idSeq;
        a.opid = opid;
        a.password = req.optString("password");
        a.firstName = req.optString("firstName").trim();
        a.lastName = req.optString("lastName").trim();
        a.email = email;
        a.phoneNumber = req.optString("phoneNumber");
        accounts.put(opid.toLowerCase(Locale.ROOT), a);
        touch(a);
        return result("NONE");
    }

    /** Puts the entry at the end of the directory with a new revision. */
    private void touch(Entry entry) {
        directory.remove(entry);
        entry.dirSeq = ++seq;
        directory.add(entry);
    }

    /** /account/login2, and /account/openIdLogin (by e-mail, answering opid and key) for OpenID. */
    private JSONObject login(JSONObject req, boolean openId) throws JSONException {
        JSONObject caller = req.optJSONObject("caller");
        Account a = caller == null ? null : account(caller.optString("opid"));
        String password = req.optString("password");
        String code = "NONE";
        boolean temp = a != null && !openId && password.equals(a.tempPassword);
        if (a == null || !(temp || password.equals(a.password))) {
            code = "WRONG_CREDENTIALS";
        } else if ("SUSPENDED".equals(a.state)) {
            code = "ERROR_USER_SUSPENDED";
        } else if ("BLOCKED".equals(a.state)) {
            code = "ERROR_ACCOUNT_IS_BLOCKED";
        } else if (temp && System.currentTimeMillis() > a.tempExpiresAt) {
            code = "ERROR_TEMP_PASSWORD_EXPIRED";
        } else if (temp) {
            a.pendingChangeDevice = caller.optString("deviceId");
            code = "ERROR_PASSWORD_TEMPORARY";
        } else {
            Session s = a.sessions.computeIfAbsent(caller.optString("deviceId"), k -> new Session());
            s.loggedIn = true;
            s.pushToken = req.optString("sendingToken", null);
            deviceInfo(s, req);
        }
        JSONObject reply = result(code);
        if (openId) {
            boolean ok = "NONE".equals(code);
            if (ok && a.key == null) {
                a.key = randomKey(24);
            }
            reply.put("opid", ok ? a.opid : "").put("key", ok ? a.key : "");
        }
        return reply;
    }

    private static void deviceInfo(Session s, JSONObject req) {
        s.transportType = req.optString("transportType", s.transportType);
        s.appVersion = req.optString("applicationVersion", s.appVersion);
        s.osVersion = req.optString("osVersion", s.osVersion);
        s.deviceModel = req.optString("deviceModel", s.deviceModel);
    }

    private JSONObject logout(JSONObject req) throws JSONException {
        JSONObject caller = req.optJSONObject("caller");
        Account a = caller == null ? null : account(caller.optString("opid"));
        if (a == null) {
            return result("WRONG_CREDENTIALS").put("value", false);
        }
        Session s = a.sessions.get(caller.optString("deviceId"));
        if (s != null) {
            s.loggedIn = false;
            s.pushToken = null;
        }
        return result("NONE").put("value", true);
    }

    /** Issues a temporary password (the normal one stays valid); with no mail it is read by getTempPassword. */
    private JSONObject resetPassword(JSONObject req) throws JSONException {
        JSONObject caller = req.optJSONObject("caller");
        Account a = caller == null ? null : account(caller.optString("opid"));
        if (a == null || a.password == null) {
            return result("WRONG_CREDENTIALS").put("email", "");
        }
        if (!"ACTIVE".equals(a.state)) {
            return result("SUSPENDED".equals(a.state) ? "ERROR_USER_SUSPENDED" : "ERROR_ACCOUNT_IS_BLOCKED").put("email", "");
        }
        a.tempPassword = randomKey(10);
        a.tempExpiresAt = System.currentTimeMillis() + TEMP_PASSWORD_TTL;
        System.out.println("PagingServer: temporary password for " + a.opid + ": " + a.tempPassword);
        return result("NONE").put("email", a.email);
    }

    /** Allowed after a login with the temporary password from this device, or in a live session. */
    private JSONObject changePassword(JSONObject req) throws JSONException {
        JSONObject caller = req.optJSONObject("caller");
        Account a = caller == null ? null : account(caller.optString("opid"));
        String password = req.optString("newPassword");
        if (a == null || password.isEmpty()
                || !(caller.optString("deviceId").equals(a.pendingChangeDevice) || caller(req) != null)) {
            return result("WRONG_CREDENTIALS").put("value", false);
        }
        a.password = password;
        a.tempPassword = null;
        a.pendingChangeDevice = null;
        return result("NONE").put("value", true);
    }

    private JSONObject loginStatus(JSONObject req) throws JSONException {
        if (caller(req) == null) {
            return result("WRONG_CREDENTIALS").put("value", false);
        }
        deviceInfo(session(req), req);
        return result("NONE").put("value", true);
    }

    private JSONObject pagerOff(JSONObject req) throws JSONException {
        if (caller(req) == null) {
            return result("WRONG_CREDENTIALS").put("value", false);
        }
        session(req).pagerOff = req.optBoolean("pagerOff");
        return result("NONE").put("value", true);
    }

    private JSONObject tokenChange(JSONObject req) throws JSONException {
        if (caller(req) == null) {
            return result("WRONG_CREDENTIALS").put("value", false);
        }
        session(req).pushToken = req.optString("newToken", null);
        return result("NONE").put("value", true);
    }

    /** LOGGED_IN if a logged-in device has the pager on, PAGER_OFF if all have it off, else LOGGED_OUT. */
    private static String presence(Account a) {
        String presence = "LOGGED_OUT";
        for (Session s : a.sessions.values()) {
            if (s.loggedIn && !s.pagerOff) {
                return "LOGGED_IN";
            } else if (s.loggedIn) {
                presence = "PAGER_OFF";
            }
        }
        return presence;
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts and groups

    /** The directory changes after the revision (for "0" the live entries), a page at a time. */
    private JSONObject contacts(JSONObject req) throws JSONException {
        Account a = byPassword(req);
        if (a == null) {
            return result("WRONG_CREDENTIALS");
        }
        long revision = parseRevision(req.optString("revision"));
        List<Entry> changes = new ArrayList<>();
        for (Entry e : directory) {
            if (e != a && e.dirSeq > revision && !(revision == 0 && e.deleted)) {
                changes.add(e);
            }
        }
        boolean completive = changes.size() <= contactsPageSize;
        if (!completive) {
            changes = changes.subList(0, contactsPageSize);
        }
        JSONArray contacts = new JSONArray();
        JSONArray groupList = new JSONArray();
        for (Entry e : changes) {
            String status = e.deleted ? "DELETED" : "ACTIVE";
            if (e instanceof Group) {
                groupList.put(new JSONObject().put("id", e.id).put("opid", e.opid).put("name", ((Group) e).name).put("status", status));
            } else {
                contacts.put(contactJson((Account) e).put("status", status));
            }
        }
        long last = completive ? seq : changes.get(changes.size() - 1).dirSeq;
        return result("NONE").put("opid", req.optString("opid")).put("revision", String.valueOf(last))
                .put("completive", completive).put("contacts", contacts).put("groups", groupList);
    }

    private static JSONObject contactJson(Account a) throws JSONException {
        return new JSONObject().put("id", a.id).put("opid", a.opid).put("firstName", a.firstName).put("lastName", a.lastName);
    }

    private JSONObject contactsStatus(JSONObject req) throws JSONException {
        Account a = byPassword(req);
        if (a == null) {
            return result("WRONG_CREDENTIALS");
        }
        JSONArray list = new JSONArray();
        for (Entry e : directory) {
            if (e != a && e instanceof Account && !e.deleted) {
                list.put(new JSONObject().put("id", e.id).put("opid", e.opid).put("status", presence((Account) e)));
            }
        }
        return result("NONE").put("opid", req.optString("opid")).put("statuses", list);
    }

    /** The first members with moreInformation when there are more; /full gives the rest. */
    private JSONObject groupMembers(JSONObject req, String groupId, boolean full) throws JSONException {
        Account a = caller(req);
        Group group = null;
        for (Group g : groups.values()) {
            if (g.id.equals(groupId)) {
                group = g;
            }
        }
        if (a == null || group == null) {
            return result(a == null ? "WRONG_CREDENTIALS" : "NO_DATA");
        }
        int size = group.members.size();
        List<Account> members = full ? group.members.subList(Math.min(groupPageSize, size), size)
                : group.members.subList(0, Math.min(groupPageSize, size));
        JSONArray list = new JSONArray();
        for (Account m : members) {
            list.put(contactJson(m).put("status", "ACTIVE"));
        }
        return result("NONE").put("opid", req.getJSONObject("caller").optString("opid"))
                .put("moreInformation", !full && size > groupPageSize).put("contacts", list);
    }

    private static long parseRevision(String revision) {
        try {
            return Math.max(0, Long.parseLong(revision.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Pages

    private JSONObject sendPage(JSONObject req) throws JSONException {
        Account a = caller(req);
        JSONObject page = req.optJSONObject("page");
        if (a == null || page == null) {
            return sendResult(a == null ? "WRONG_CREDENTIALS" : "WRONG_FORMAT", "");
        }
        return send(a, page);
    }

    private static JSONObject sendResult(String code, String messageId) throws JSONException {
        return result(code).put("messageId", messageId).put("recipients", new JSONArray());
    }

    /** Expands groups, computes the root, binds the attachments and delivers the page. */
    private JSONObject send(Account sender, JSONObject page) throws JSONException {
        String type = page.optString("type").trim().toUpperCase(Locale.ROOT);
        if (!PAGE_TYPES.contains(type)) {
            return sendResult("WRONG_FORMAT", "");
        }
        Message m = new Message();
        JSONArray unknown = new JSONArray();
        JSONArray names = page.optJSONArray("recipients");
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.optString(i).trim();
            Account account = account(name);
            Group group = groups.get(name.toLowerCase(Locale.ROOT));
            if (account != null) {
                m.recipients.add(account);
            } else if (group != null) {
                m.recipients.addAll(group.members);
            } else {
                unknown.put(name);
            }
        }
        if (unknown.length() > 0) {
            return sendResult("NON_EXISTING_RECIPIENT", "").put("recipients", unknown);
        }
        Message repliedTo = null;
        m.rootId = "";
        m.repliedToId = "";
        if (type.startsWith("REPLY")) {
            m.repliedToId = page.optString("repliedToMessageId");
            repliedTo = messages.get(m.repliedToId);
            m.rootId = repliedTo == null || repliedTo.rootId.isEmpty() ? m.repliedToId : repliedTo.rootId;
            Message root = messages.get(m.rootId);
            if (type.equals("REPLYALL") && root != null) {
                m.recipients.add(root.sender);
                m.recipients.addAll(root.recipients);
                m.recipients.remove(sender);
            }
        }
        if (m.recipients.isEmpty()) {
            return sendResult("WRONG_FORMAT", "");
        }
        JSONArray attachmentIds = page.optJSONArray("attachments");
        for (int i = 0; attachmentIds != null && i < attachmentIds.length(); i++) {
            Attachment attachment = attachments.get(attachmentIds.optString(i));
            if (attachment == null || !canRead(sender, attachment)) {
                return sendResult("FILE_DOES_NOT_EXIST", "");
            }
            m.attachments.add(attachment);
        }
        m.id = "M" + (++idSeq);
        m.sender = sender;
        m.type = type;
        m.createdOn = page.optLong("createdOn", System.currentTimeMillis());
        m.subject = page.optString("subject");
        m.body = page.optString("body");
        m.allowReply = page.optBoolean("allowFreeTextResponse");
        JSONArray answers = page.optJSONArray("possibleAnswers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            m.answers.add(answers.optString(i));
        }
        messages.put(m.id, m);
        for (Account to : m.recipients) {
            Delivery d = new Delivery();
            d.seq = ++seq;
            d.message = m;
            d.to = to;
            deliveries.add(d);
        }
        if (repliedTo != null && repliedTo.recipients.contains(sender)) {
            addStatus(repliedTo, sender, "REPLIED");
        }
        return sendResult("NONE", m.id);
    }

    private JSONObject welcome(JSONObject req) throws JSONException {
        Account a = caller(req);
        if (a == null) {
            return sendResult("WRONG_CREDENTIALS", "");
        }
        JSONObject page = new JSONObject().put("type", req.optString("type", "PAGE")).put("subject", "Welcome, " + a.name())
                .put("body", "Your account " + a.opid + " is ready to receive pages.")
                .put("recipients", new JSONArray().put(a.opid));
        return send(accounts.get(SYSTEM_OPID), page);
    }

    private JSONObject pageJson(Message m, boolean whole) throws JSONException {
        boolean cut = !whole && m.body.length() > bodyLimit;
        JSONArray attachmentList = new JSONArray();
        for (Attachment a : m.attachments) {
            attachmentList.put(new JSONObject().put("id", a.id).put("name", a.name).put("type", a.type));
        }
        return new JSONObject().put("id", m.id)
                .put("sender", new JSONObject().put("type", "OPID").put("value", m.sender.opid).put("name", m.sender.name()))
                .put("createdOn", m.createdOn).put("moreInformation", cut).put("subject", m.subject)
                .put("body", cut ? m.body.substring(0, bodyLimit) : m.body).put("type", m.type)
                .put("rootMessageId", m.rootId).put("repliedToMessageId", m.repliedToId)
                .put("allowFreeTextResponse", m.allowReply).put("possibleAnswers", new JSONArray(m.answers))
                .put("attachments", attachmentList);
    }

    private static JSONObject statusJson(Status s) throws JSONException {
        return new JSONObject().put("id", s.id).put("messageId", s.message.id).put("opid", s.by.opid)
                .put("type", s.type).put("createdOn", s.createdOn);
    }

    /**
     * Pages delivered to the caller and statuses on the caller's pages after the revision. For
     * revision 0 (a new install): the pages not acknowledged yet, and every status.
     */
    private JSONObject poller(JSONObject req) throws JSONException {
        Account a = caller(req);
        if (a == null) {
            return result("WRONG_CREDENTIALS");
        }
        long revision = parseRevision(req.optString("revision"));
        JSONArray pages = new JSONArray();
        for (Delivery d : deliveries) {
            if (d.to == a && (revision > 0 ? d.seq > revision : !acknowledged(d.message, a))) {
                pages.put(pageJson(d.message, false));
            }
        }
        JSONArray list = new JSONArray();
        for (Status s : statuses) {
            if (s.message.sender == a && s.seq > revision) {
                list.put(statusJson(s));
            }
        }
        return result("NONE").put("revision", String.valueOf(seq)).put("pages", pages).put("statuses", list);
    }

    private boolean acknowledged(Message m, Account a) {
        for (Status s : statuses) {
            if (s.message == m && s.by == a && ACK_TYPES.contains(s.type)) {
                return true;
            }
        }
        return false;
    }

    private void addStatus(Message m, Account by, String type) {
        for (Status s : statuses) {
            if (s.message == m && s.by == by && s.type.equals(type)) {
                return;
            }
        }
        Status s = new Status();
        s.id = "S" + (++idSeq);
        s.seq = ++seq;
        s.message = m;
        s.by = by;
        s.type = type;
        s.createdOn = System.currentTimeMillis();
        statuses.add(s);
    }

    /** /page/{id}/get, /recipients, /status/list and /status/add/{status}. */
    private JSONObject pageCall(JSONObject req, String messageId, String call, String statusType) throws JSONException {
        Account a = caller(req, statusType != null);
        Message m = messages.get(messageId);
        if (a == null) {
            return result("WRONG_CREDENTIALS");
        } else if (m == null || !(m.sender == a || m.recipients.contains(a)) || (statusType != null && !m.recipients.contains(a))) {
            return result("NO_DATA");
        }
        if (statusType != null) {
            if (!ACK_TYPES.contains(statusType)) {
                return result("WRONG_FORMAT");
            }
            addStatus(m, a, statusType);
            return result("NONE");
        } else if (call.equals("get")) {
            return result("NONE").put("page", pageJson(m, true));
        } else if (call.equals("recipients")) {
            JSONArray list = new JSONArray();
            for (Account r : m.recipients) {
                list.put(new JSONObject().put("id", r.id).put("firstName", r.firstName).put("lastName", r.lastName).put("pagerNumber", r.opid));
            }
            return result("NONE").put("messageId", m.id).put("recipients", list);
        }
        long revision = parseRevision(req.optString("revision"));
        JSONArray list = new JSONArray();
        for (Status s : statuses) {
            if (s.message == m && s.seq > revision) {
                list.put(statusJson(s));
            }
        }
        return result("NONE").put("revision", String.valueOf(seq)).put("statuses", list);
    }

    // ---------------------------------------------------------------------------------------------
    // Attachments

    private boolean canRead(Account a, Attachment attachment) {
        if (attachment.uploader == a) {
            return true;
        }
        for (Message m : messages.values()) {
            if (m.attachments.contains(attachment) && (m.sender == a || m.recipients.contains(a))) {
                return true;
            }
        }
        return false;
    }

    /** multipart/form-data with a "data" part (the request JSON) and an "attachment" part (the file). */
    private JSONObject upload(byte[] body, String contentType) throws JSONException {
        Map<String, String> fileNames = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        byte[] delimiter = ("--" + (boundary.find() ? boundary.group(1) : "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
            int start = pos + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = find(head, "[;\\s]name=\"([^\"]*)\"");
            fileNames.put(name, find(head, "filename=\"([^\"]*)\""));
            parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2)));
            pos = next;
        }
        synchronized (this) {
            JSONObject data = json(parts.getOrDefault("data", new byte[0]));
            Account a = caller(data);
            byte[] file = parts.get("attachment");
            String id = "";
            String code = a == null ? "WRONG_CREDENTIALS" : file == null || file.length == 0 ? "FILE_DOES_NOT_EXIST" : "NONE";
            if (code.equals("NONE")) {
                Attachment attachment = new Attachment();
                attachment.id = id = "A" + (++idSeq);
                attachment.uploader = a;
                attachment.name = fileNames.get("attachment");
                attachment.type = data.optString("type");
                attachment.bytes = file;
                attachments.put(id, attachment);
            }
            return result(code).put("attachmentIdentifier", new JSONObject().put("id", id));
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The bytes as application/octet-stream, or an error as JSON marked text/plain. */
    private void download(HttpExchange exchange, JSONObject req) throws IOException, JSONException {
        byte[] bytes = null;
        String code;
        synchronized (this) {
            Account a = caller(req);
            JSONObject identifier = req.optJSONObject("attachmentIdentifier");
            Attachment attachment = identifier == null ? null : attachments.get(identifier.optString("id"));
            code = a == null ? "WRONG_CREDENTIALS" : attachment == null || !canRead(a, attachment) ? "FILE_DOES_NOT_EXIST" : "NONE";
            if (code.equals("NONE")) {
                bytes = attachment.bytes;
            }
        }
        if (bytes != null) {
            reply(exchange, 200, "application/octet-stream", bytes);
        } else {
            reply(exchange, 200, "text/plain; charset=UTF-8", result(code).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in services: Okta and OneLogin, for the accounts kept here

    private JSONObject oktaIdentity(JSONObject req) throws JSONException {
        Account a = account(req.optString("email"));
        if (a == null || a.email == null || !a.email.equalsIgnoreCase(req.optString("email").trim())) {
            return result("EMAIL_DOES_NOT_EXIST");
        }
        return result("NONE").put("domainName", host).put("clientId", oneLoginClientId)
                .put("issuer", "https://" + host + "/oauth2/default").put("redirectUri", "").put("logoutRedirectUri", "");
    }

    /** Okta's authn call: SUCCESS with a session token, or 401 for a wrong e-mail or password. */
    private synchronized void oktaAuthn(HttpExchange exchange, JSONObject req) throws IOException, JSONException {
        // Okta's authn call can also answer states such as MFA_REQUIRED, LOCKED_OUT or
        // PASSWORD_EXPIRED, but this one gives only SUCCESS or the E0000004 failure. The username
        // may be an opid as well as an e-mail, and the password checked is the account's app
        // password. The account state is not looked at. The session token is random and kept
        // nowhere, so nothing here can later exchange it.
        Account a = account(req.optString("username"));
        if (a == null || !req.optString("password").equals(a.password)) {
            reply(exchange, 401, new JSONObject().put("errorCode", "E0000004").put("errorSummary", "Authentication failed")
                    .put("errorLink", "E0000004").put("errorId", randomKey(12)).put("errorCauses", new JSONArray()));
            return;
        }
        JSONObject profile = new JSONObject().put("login", a.email).put("firstName", a.firstName).put("lastName", a.lastName)
                .put("locale", "en").put("timeZone", "UTC");
        reply(exchange, 200, new JSONObject().put("status", "SUCCESS").put("sessionToken", randomKey(24))
                .put("expiresAt", isoDate(System.currentTimeMillis() + 5 * 60 * 1000L))
                .put("_embedded", new JSONObject().put("user", new JSONObject().put("id", a.id).put("profile", profile))));
    }

    /** No 200 for an unknown e-mail: the app then stops the OneLogin sign-in. */
    private JSONObject oneLoginIdentity(JSONObject req) throws JSONException {
        Account a = account(req.optString("email"));
        if (a == null || a.email == null || !a.email.equalsIgnoreCase(req.optString("email").trim())) {
            return null;
        }
        return result("NONE").put("clientId", oneLoginClientId).put("issuer", "https://" + host + ONELOGIN_AUTH_PATH)
                .put("apiClientId", oneLoginClientId).put("apiSecret", oneLoginSecret).put("appName", "pager");
    }

    /** The client-credentials token and its revocation, with Basic apiClientId:apiSecret. */
    private synchronized void oneLoginToken(HttpExchange exchange, String path, String auth, JSONObject req) throws IOException, JSONException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((oneLoginClientId + ":" + oneLoginSecret).getBytes(StandardCharsets.UTF_8));
        if (!auth.equals(expected)) {
            reply(exchange, 401, oneLoginStatus(true, 401, "Unauthorized"));
        } else if (path.equals("/auth/oauth2/v2/token") && "client_credentials".equals(req.optString("grant_type"))) {
            // The expires_in figure is only reported: unlike a OneLogin token, a token issued here
            // stays valid until it is revoked or reset() clears the set. The refresh token is
            // random and is not kept.
            String token = randomKey(32);
            oneLoginTokens.add(token);
            reply(exchange, 200, new JSONObject().put("access_token", token).put("created_at", isoDate(System.currentTimeMillis()))
                    .put("expires_in", 36000).put("refresh_token", randomKey(32)).put("token_type", "bearer").put("account_id", 1));
        } else if (path.equals("/auth/oauth2/revoke")) {
            oneLoginTokens.remove(req.optString("access_token"));
            reply(exchange, 200, oneLoginStatus(false, 200, "Success").put("error", false).put("message", "Success"));
        } else {
            reply(exchange, 400, oneLoginStatus(true, 400, "Bad request"));
        }
    }

    private boolean bearerValid(String auth) {
        return auth.startsWith("Bearer ") && oneLoginTokens.contains(auth.substring("Bearer ".length()));
    }

    private static JSONObject oneLoginStatus(boolean error, int code, String message) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("error", error).put("code", code)
                .put("type", error ? "error" : "success").put("message", message));
    }

    /** The issuer: user name or e-mail and password, answered with the user's numeric id. */
    private synchronized void oneLoginAuthenticate(HttpExchange exchange, String auth, JSONObject req) throws IOException, JSONException {
        // OneLogin's call also requires a subdomain field and can answer that MFA is required;
        // here the subdomain is not read, and a matching app password authenticates at once,
        // whatever the account state.
        Account a = account(req.optString("username_or_email"));
        if (!bearerValid(auth) || a == null || !req.optString("password").equals(a.password)) {
            reply(exchange, 401, oneLoginStatus(true, 401, "Authentication Failed"));
            return;
        }
        JSONObject user = new JSONObject().put("id", a.num).put("username", a.opid).put("email", a.email)
                .put("firstname", a.firstName).put("lastname", a.lastName);
        reply(exchange, 200, oneLoginStatus(false, 200, "Success").put("data", new JSONArray().put(new JSONObject()
                .put("status", "Authenticated").put("user", user).put("return_to_url", JSONObject.NULL)
                .put("expires_at", isoDate(System.currentTimeMillis() + 2 * 60 * 1000L)).put("session_token", randomKey(24)))));
    }

    private synchronized void oneLoginApps(HttpExchange exchange, String auth, String path) throws IOException, JSONException {
        Matcher m = APPS_PATH.matcher(path);
        m.matches();
        boolean known = false;
        for (Account a : accounts.values()) {
            known |= String.valueOf(a.num).equals(m.group(1));
        }
        if (!bearerValid(auth) || !known) {
            reply(exchange, 401, oneLoginStatus(true, 401, "Unauthorized"));
            return;
        }
        // Every known user gets the same single fixed app, unlike OneLogin, which lists the apps
        // assigned to that user.
        reply(exchange, 200, oneLoginStatus(false, 200, "Success").put("data", new JSONArray().put(new JSONObject()
                .put("id", 1).put("name", "Pager").put("icon", "").put("provisioned", "").put("login_id", 1).put("personal", false))));
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String randomKey(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return key.toString();
    }
}
