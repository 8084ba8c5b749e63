// Stand-in for the Xtify push service (api.xtify.com, sdk.api.xtify.com): device registration and
// the rich message inbox (pending messages and message details).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XtifyHandler implements HttpHandler {

    private static final String DATA_FILE = "stubs/server/data/rich_messages.json";
    private static final Pattern INBOX = Pattern.compile("^/2\\.0/rn/([^/]+)/(pending|details)$");

    /** Rich messages by app key. */
    private final Map<String, JsonArray> mMessages = new HashMap<>();
    private final Map<String, Registration> mRegistrations = new HashMap<>();

    private static class Registration {
        final String appKey;
        /** Ids of the messages already handed to this device, in delivery order. */
        final Set<String> delivered = new LinkedHashSet<>();

        Registration(String appKey) {
            this.appKey = appKey;
        }
    }

    public XtifyHandler() {
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> app : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                mMessages.put(app.getKey(), app.getValue().getAsJsonArray());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher inbox = INBOX.matcher(path);
            if ("/2.0/users/register".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                register(exchange);
            } else if (inbox.matches() && "GET".equals(exchange.getRequestMethod())) {
                Map<String, List<String>> query = Http.query(exchange);
                Registration registration = mRegistrations.get(inbox.group(1));
                if (registration == null || !registration.appKey.equals(Http.first(query, "appKey"))) {
                    Http.sendJson(exchange, 404, error("Unknown xid or appKey"));
                } else if ("pending".equals(inbox.group(2))) {
                    Http.sendJson(exchange, 200, pending(registration));
                } else {
                    String mid = Http.first(query, "mid");
                    JsonObject message = find(registration, mid);
                    if (message == null || !registration.delivered.contains(mid)) {
                        Http.sendJson(exchange, 404, error("Unknown message: " + mid));
                    } else {
                        JsonArray list = new JsonArray();
                        list.add(message);
                        Http.sendJson(exchange, 200, list);
                    }
                }
            } else {
                Http.sendJson(exchange, 404, error("No such resource: " + path));
            }
        } finally {
            exchange.close();
        }
    }

    /** Registers an install with an app key; the xid is the same for the same app key and install. */
    private void register(HttpExchange exchange) throws IOException {
        JsonObject body;
        try {
            body = JsonParser.parseString(Http.readBody(exchange)).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            Http.sendJson(exchange, 400, error("The body is not a JSON object"));
            return;
        }
        String appKey = string(body, "appKey");
        String installId = string(body, "installID");
        if (appKey == null || !mMessages.containsKey(appKey)) {
            Http.sendJson(exchange, 400, error("Unknown appKey: " + appKey));
            return;
        }
        if (installId == null || installId.isEmpty()) {
            Http.sendJson(exchange, 400, error("installID is required"));
            return;
        }
        String xid = UUID.nameUUIDFromBytes((appKey + "\n" + installId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        Registration registration = mRegistrations.get(xid);
        if (registration == null) {
            registration = new Registration(appKey);
            mRegistrations.put(xid, registration);
        }
        JsonObject result = new JsonObject();
        result.addProperty("xid", xid);
        Http.sendJson(exchange, 200, result);
    }

    /**
     * The app's messages not yet handed to this device, in the order they were sent (by date); they
     * count as delivered from now on.
     */
    private JsonArray pending(Registration registration) {
        JsonArray list = new JsonArray();
        List<JsonElement> sent = new ArrayList<>();
        mMessages.get(registration.appKey).forEach(sent::add);
        sent.sort(Comparator.comparing((JsonElement e) -> string(e.getAsJsonObject(), "date")));
        for (JsonElement element : sent) {
            JsonObject message = element.getAsJsonObject();
            if (registration.delivered.add(string(message, "mid"))) {
                list.add(withActionFlag(message));
            }
        }
        return list;
    }

    private JsonObject find(Registration registration, String mid) {
        for (JsonElement element : mMessages.get(registration.appKey)) {
            if (mid != null && mid.equals(string(element.getAsJsonObject(), "mid"))) {
                return withActionFlag(element.getAsJsonObject());
            }
        }
        return null;
    }

    private static JsonObject withActionFlag(JsonObject message) {
        JsonObject copy = message.deepCopy();
        String actionType = string(message, "actionType");
        copy.addProperty("hasAction", actionType != null && !actionType.isEmpty());
        return copy;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
