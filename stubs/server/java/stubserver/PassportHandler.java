// Stand-in for the passport sign-in service (api[-qa].example and mobile[-qa].example): OAuth2
// authorize/token/revoke, logout, account creation, password reset, Facebook login and user info.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PassportHandler implements HttpHandler {

    private static final String DATA_DIR = "stubs/server/data/";
    private static final long COOKIE_LIFETIME_MS = 30L * 24 * 60 * 60 * 1000;
    private static final long TOKEN_LIFETIME_MS = 60L * 60 * 1000;
    private static final int MINIMUM_AGE = 13;
    private static final String FACEBOOK_TOKEN_PREFIX = "fbtoken-";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PERSON_ID = Pattern.compile("^EP-(\\d+)$");

    /** Accounts by lower-case email. */
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, JsonObject> mFacebookUsers = new HashMap<>();
    /** Unused authorization codes. */
    private final Map<String, Grant> mCodes = new HashMap<>();
    private final Map<String, Grant> mRefreshTokens = new HashMap<>();
    /** Signed-in sessions by "ACTIVEPASSPORTID;ACTIVEWORKSCOOKIE". */
    private final Map<String, Account> mSessions = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private int mLastPersonNumber;

    private static class Account {
        String email;
        String password;
        String firstName;
        String lastName;
        String dob;
        String enterprisePersonUuid;
        String facebookId;
    }

    private static class Grant {
        final Account account;
        final String clientId;
        final String redirectUri;

        Grant(Account account, String clientId, String redirectUri) {
            this.account = account;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }
    }

    public PassportHandler() {
        Gson gson = new Gson();
        try (Reader reader = open("passport_accounts.json")) {
            for (Account account : gson.fromJson(reader, Account[].class)) {
                addAccount(account);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (Reader reader = open("facebook_users.json")) {
            for (JsonElement user : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject object = user.getAsJsonObject();
                mFacebookUsers.put(string(object, "id"), object);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            Http.query(exchange).forEach((name, values) -> query.put(name, values.get(0)));
            String path = exchange.getRequestURI().getPath();
            if ("/oauth2/authorize".equals(path)) {
                authorize(exchange, query);
            } else if ("/oauth2/token".equals(path)) {
                token(exchange, query);
            } else if ("/oauth2/revoke".equals(path)) {
                revoke(exchange, query);
            } else if ("/logout".equals(path)) {
                logout(exchange, query);
            } else if ("/api/createAccount".equals(path)) {
                createAccount(exchange, query);
            } else if ("/api/forgotPassword".equals(path)) {
                forgotPassword(exchange, query);
            } else if ("/api/fblogin".equals(path)) {
                facebookLogin(exchange, query);
            } else if ("/api".equals(path) && "getLoggedInUser".equals(query.get("action"))) {
                loggedInUser(exchange);
            } else {
                Http.sendJson(exchange, 404, error("not_found", "No such resource: " + path));
            }
        } finally {
            exchange.close();
        }
    }

    // Errors the client reads from the body (token, revoke, account calls) go out with status
    // 200: its requests only parse 2xx bodies.

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String clientId = query.get("client_id");
        String redirectUri = query.get("redirect_uri");
        if (isEmpty(clientId) || isEmpty(redirectUri)) {
            Http.sendJson(exchange, 400, error("invalid_request", "client_id and redirect_uri are required"));
            return;
        }
        if (!"code".equals(query.get("response_type"))) {
            redirect(exchange, redirectUri, "errorcode=unsupported_response_type");
            return;
        }
        Account account = findAccount(query.get("username"));
        if (account == null || account.password == null || !account.password.equals(query.get("password"))) {
            redirect(exchange, redirectUri, "errorcode=INVALID_CREDENTIALS&error_description="
                    + encode("The email address or password is incorrect."));
            return;
        }
        String code = newId();
        mCodes.put(code, new Grant(account, clientId, redirectUri));
        exchange.getResponseHeaders().put("Set-Cookie",
                openSession(exchange, account, "true".equals(query.get("remember"))));
        redirect(exchange, redirectUri, "code=" + code);
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        String clientId = query.get("client_id");
        if (isEmpty(clientId) || isEmpty(query.get("client_secret"))) {
            Http.sendJson(exchange, 200, error("invalid_client", "Client credentials are required."));
            return;
        }
        String grantType = query.get("grant_type");
        Grant grant;
        String refreshToken;
        if ("authorization_code".equals(grantType)) {
            grant = mCodes.remove(valueOrEmpty(query.get("code")));
            if (grant == null || !grant.clientId.equals(clientId)
                    || (query.get("redirect_uri") != null && !query.get("redirect_uri").equals(grant.redirectUri))) {
                Http.sendJson(exchange, 200, error("invalid_grant", "The authorization code is invalid or has been used."));
                return;
            }
            refreshToken = newId();
            mRefreshTokens.put(refreshToken, grant);
        } else if ("refresh_token".equals(grantType)) {
            refreshToken = valueOrEmpty(query.get("refresh_token"));
            grant = mRefreshTokens.get(refreshToken);
            if (grant == null || !grant.clientId.equals(clientId)) {
                Http.sendJson(exchange, 200, error("invalid_grant", "The refresh token is invalid or has been revoked."));
                return;
            }
        } else {
            Http.sendJson(exchange, 200, error("unsupported_grant_type", "Unsupported grant type: " + grantType));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject body = new JsonObject();
        body.addProperty("access_token", newId());
        body.addProperty("token_type", "bearer");
        body.addProperty("application_id", clientId);
        body.addProperty("active_eid", grant.account.enterprisePersonUuid);
        body.addProperty("active_username", grant.account.email);
        body.addProperty("active_expired_datetime",
                format.format(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS)));
        body.addProperty("refresh_token", refreshToken);
        Http.sendJson(exchange, 200, body);
    }

    private void revoke(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (mRefreshTokens.remove(valueOrEmpty(query.get("refresh_token"))) == null) {
            Http.sendJson(exchange, 200, error("invalid_token", "The refresh token is unknown."));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("info", "The refresh token has been revoked.");
        Http.sendJson(exchange, 200, body);
    }

    private void logout(HttpExchange exchange, Map<String, String> query) throws IOException {
        String session = sessionKey(exchange);
        if (session != null) {
            mSessions.remove(session);
        }
        String redirectUri = query.get("redirect_uri");
        if (isEmpty(redirectUri)) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.getResponseHeaders().set("Location", redirectUri);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    private void createAccount(HttpExchange exchange, Map<String, String> query) throws IOException {
        String email = query.get("email");
        String password = query.get("password");
        if (isEmpty(query.get("client_id")) || isEmpty(email) || isEmpty(password) || isEmpty(query.get("firstname"))
                || isEmpty(query.get("lastname")) || isEmpty(query.get("dob"))) {
            Http.sendJson(exchange, 200, failure("MISSING_FIELDS", "Please fill in every field."));
            return;
        }
        if (!EMAIL.matcher(email).matches()) {
            Http.sendJson(exchange, 200, failure("EMAIL_IS_INVALID", "The email address is not valid."));
            return;
        }
        if (!password.equals(query.get("passwordrepeat"))) {
            Http.sendJson(exchange, 200, failure("PASSWORDS_DO_NOT_MATCH", "The passwords do not match."));
            return;
        }
        if (findAccount(email) != null) {
            Http.sendJson(exchange, 200, failure("EMAIL_ALREADY_EXISTS", "An account with this email address already exists."));
            return;
        }
        Date dob = parseDob(query.get("dob"));
        if (dob == null || dob.after(new Date())) {
            Http.sendJson(exchange, 200, failure("DATE_IS_INVALID", "The date of birth is not valid."));
            return;
        }
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.firstName = query.get("firstname");
        account.lastName = query.get("lastname");
        account.dob = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dob);
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        if (ageInYears(dob) < MINIMUM_AGE) {
            // Held for a parent's consent: not stored, so it cannot sign in.
            body.addProperty("account_pending", "true");
        } else {
            account.enterprisePersonUuid = "EP-" + (++mLastPersonNumber);
            addAccount(account);
            body.addProperty("account_pending", "false");
        }
        Http.sendJson(exchange, 200, body);
    }

    private void forgotPassword(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!"getpwd".equals(query.get("action"))) {
            Http.sendJson(exchange, 200, failure("INVALID_ACTION", "Unknown action."));
        } else if (findAccount(query.get("email")) == null) {
            Http.sendJson(exchange, 200, failure("EMAIL_ADDRESS_NOT_FOUND", "No account uses this email address."));
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("success", true);
            Http.sendJson(exchange, 200, body);
        }
    }

    private void facebookLogin(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = valueOrEmpty(query.get("fbat"));
        String facebookId = token.startsWith(FACEBOOK_TOKEN_PREFIX) ? token.substring(FACEBOOK_TOKEN_PREFIX.length()) : "";
        Account account = null;
        for (Account candidate : mAccounts.values()) {
            if (!facebookId.isEmpty() && facebookId.equals(candidate.facebookId)) {
                account = candidate;
            }
        }
        if (account == null) {
            JsonObject user = mFacebookUsers.get(facebookId);
            if (user == null) {
                Http.sendJson(exchange, 200, error("INVALID_FACEBOOK_TOKEN", "The Facebook access token is not valid."));
                return;
            }
            String email = string(user, "email");
            if (isEmpty(email)) {
                Http.sendJson(exchange, 200, error("EMAIL_CANNOT_BE_EMPTY", "The Facebook account has no email address."));
                return;
            }
            account = findAccount(email);
            if (account == null) {
                account = newFacebookAccount(user, email);
            }
            account.facebookId = facebookId;
        }
        exchange.getResponseHeaders().put("Set-Cookie",
                openSession(exchange, account, "true".equals(query.get("remember"))));
        Http.sendBytes(exchange, 200, "text/plain; charset=ISO-8859-1", "login successfully!".getBytes(StandardCharsets.ISO_8859_1));
    }

    private void loggedInUser(HttpExchange exchange) throws IOException {
        String session = sessionKey(exchange);
        Account account = session == null ? null : mSessions.get(session);
        JsonObject body = new JsonObject();
        body.addProperty("success", account != null);
        if (account == null) {
            body.addProperty("errorString", "No user is signed in.");
        } else {
            JsonObject user = new JsonObject();
            user.addProperty("firstName", account.firstName);
            user.addProperty("lastName", account.lastName);
            user.addProperty("email", account.email);
            user.addProperty("enterprisePersonUuid", account.enterprisePersonUuid);
            JsonObject results = new JsonObject();
            results.add("mobileUser", user);
            body.add("results", results);
        }
        Http.sendJson(exchange, 200, body);
    }

    private Account newFacebookAccount(JsonObject user, String email) {
        Account account = new Account();
        account.email = email;
        account.firstName = string(user, "first_name") != null ? string(user, "first_name") : string(user, "firstName");
        account.lastName = string(user, "last_name") != null ? string(user, "last_name") : string(user, "lastName");
        String name = string(user, "name");
        if (account.firstName == null && name != null) {
            int space = name.indexOf(' ');
            account.firstName = space < 0 ? name : name.substring(0, space);
            account.lastName = space < 0 ? "" : name.substring(space + 1);
        }
        account.enterprisePersonUuid = "EP-" + (++mLastPersonNumber);
        addAccount(account);
        return account;
    }

    /**
     * Starts a session and returns its two cookies, one Set-Cookie value each, with their values
     * in padded base64: the works cookie's attributes are Domain, Path, then Expires.
     */
    private List<String> openSession(HttpExchange exchange, Account account, boolean remember) {
        String passportId = newCookieValue();
        String worksCookie = newCookieValue();
        mSessions.put(passportId + ";" + worksCookie, account);
        String host = valueOrEmpty(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        StringBuilder cookie = new StringBuilder("ACTIVEWORKSCOOKIE=").append(worksCookie)
                .append(";Domain=").append(host).append(";Path=/");
        if (remember) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            cookie.append(";Expires=").append(format.format(new Date(System.currentTimeMillis() + COOKIE_LIFETIME_MS)));
        }
        return Arrays.asList("ACTIVEPASSPORTID=" + passportId + ";Path=/;Secure", cookie.toString());
    }

    private String newCookieValue() {
        return Base64.getEncoder().encodeToString(newId().getBytes(StandardCharsets.US_ASCII));
    }

    /** The session named by the request's Cookie header, or null. */
    private static String sessionKey(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) {
            return null;
        }
        Map<String, String> cookies = new HashMap<>();
        for (String piece : header.split(";")) {
            int equals = piece.indexOf('=');
            if (equals > 0) {
                cookies.put(piece.substring(0, equals).trim(), piece.substring(equals + 1).trim());
            }
        }
        String passportId = cookies.get("ACTIVEPASSPORTID");
        String worksCookie = cookies.get("ACTIVEWORKSCOOKIE");
        return passportId == null || worksCookie == null ? null : passportId + ";" + worksCookie;
    }

    private void addAccount(Account account) {
        mAccounts.put(account.email.toLowerCase(Locale.ROOT), account);
        Matcher matcher = PERSON_ID.matcher(valueOrEmpty(account.enterprisePersonUuid));
        if (matcher.matches()) {
            mLastPersonNumber = Math.max(mLastPersonNumber, Integer.parseInt(matcher.group(1)));
        }
    }

    private Account findAccount(String email) {
        return email == null ? null : mAccounts.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /** Accepts the day-first forms the client sends ("dd/MM/yyyy") and the picker's "yyyy-M-d". */
    private static Date parseDob(String text) {
        for (String pattern : new String[] {"d/M/yyyy", "yyyy-M-d"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static int ageInYears(Date dob) {
        Calendar birth = Calendar.getInstance();
        birth.setTime(dob);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    private void redirect(HttpExchange exchange, String uri, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + query);
        exchange.sendResponseHeaders(302, -1);
    }

    private String newId() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }

    private static JsonObject error(String code, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("error_description", description);
        return body;
    }

    private static JsonObject failure(String code, String description) {
        JsonObject body = error(code, description);
        body.addProperty("success", false);
        return body;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String valueOrEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static Reader open(String name) throws IOException {
        return new InputStreamReader(Files.newInputStream(Paths.get(DATA_DIR + name)), StandardCharsets.UTF_8);
    }
}
