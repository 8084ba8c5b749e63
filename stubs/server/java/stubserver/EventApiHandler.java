// Stand-in for the event API server (IEventService under https://events.example/api/v1/, plus the
// files the configuration names under /files/ and a results page). It answers from its data files in
// stubs/server/data, from the app's bundled assets (configuration, KML) and from what
// the app posts (devices, favourites, tracking, friend relations and locations), kept in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EventApiHandler implements HttpHandler {

    private static final String DATA_DIR = "stubs/server/data/";
    private static final String ASSETS_DIR = "src/main/assets/";
    private static final String API_ROOT = "/api/v1/";
    private static final int ERROR_OVER_LIMIT = 1001;
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_BAD_REQUEST = 400;

    private final long mStartMillis = System.currentTimeMillis();
    private final JsonObject mEvent;
    private final JsonObject mConfig;
    private final JsonObject mEventDetails;
    private final Map<String, JsonObject> mParticipants = new LinkedHashMap<>();
    private final List<JsonObject> mPhotos = new ArrayList<>();
    private final Map<String, JsonObject> mFacebookUsers = new LinkedHashMap<>();
    private final List<double[]> mCourse = new ArrayList<>();

    // State kept from the requests.
    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<String, Set<String>> mFavorites = new HashMap<>();
    private final Map<String, Set<String>> mTracking = new HashMap<>();
    private final Set<String> mGpsOn = new HashSet<>();
    private final Map<String, JsonObject> mParticipantLocations = new HashMap<>();
    private final Map<String, JsonObject> mUserLocations = new HashMap<>();
    private final Set<String> mLiveUsers = new HashSet<>();
    private final Set<String> mLocationEnabled = new HashSet<>();
    private final Map<String, String[]> mRelations = new HashMap<>();
    private final Map<String, List<JsonObject>> mNotifications = new HashMap<>();

    public EventApiHandler() {
        try {
            mEvent = read(DATA_DIR + "event.json").getAsJsonObject();
            mConfig = read(ASSETS_DIR + "sample_config.json").getAsJsonObject();
            mEventDetails = read(DATA_DIR + "event_details.json").getAsJsonObject();
            for (JsonElement p : read(DATA_DIR + "participants.json").getAsJsonArray()) {
                mParticipants.put(str(p.getAsJsonObject(), "participantId"), p.getAsJsonObject());
                if (p.getAsJsonObject().get("gpsTracking").getAsBoolean()) {
                    mGpsOn.add(str(p.getAsJsonObject(), "participantId"));
                }
            }
            for (JsonElement photo : read(DATA_DIR + "photos.json").getAsJsonArray()) {
                mPhotos.add(photo.getAsJsonObject());
            }
            for (JsonElement user : read(DATA_DIR + "facebook_users.json").getAsJsonArray()) {
                mFacebookUsers.put(str(user.getAsJsonObject(), "id"), user.getAsJsonObject());
            }
            JsonObject friendFinder = read(DATA_DIR + "friendfinder.json").getAsJsonObject();
            for (JsonElement id : friendFinder.getAsJsonArray("enabledLocation")) {
                mLocationEnabled.add(id.getAsString());
            }
            for (JsonElement element : friendFinder.getAsJsonArray("relations")) {
                JsonObject relation = element.getAsJsonObject();
                String from = str(relation, "from");
                String to = str(relation, "to");
                mRelations.put(pair(from, to), new String[]{from, str(relation, "state")});
                if ("pending".equals(str(relation, "state"))) {
                    notify(to, from, "waiting");
                }
            }
            for (JsonElement element : friendFinder.getAsJsonArray("locations")) {
                JsonObject location = element.getAsJsonObject();
                String userId = str(location, "userId");
                mUserLocations.put(userId, location(location.get("latitude").getAsDouble(),
                        location.get("longitude").getAsDouble(), location.get("accuracy").getAsDouble(), mStartMillis));
                if (location.has("live") && location.get("live").getAsBoolean()) {
                    mLiveUsers.add(userId);
                }
            }
            String kml = new String(Files.readAllBytes(Paths.get(ASSETS_DIR + "sample_map.kml")), StandardCharsets.UTF_8);
            Matcher line = Pattern.compile("<LineString>.*?<coordinates>(.*?)</coordinates>", Pattern.DOTALL).matcher(kml);
            if (line.find()) {
                for (String point : line.group(1).trim().split("\\s+")) {
                    String[] parts = point.split(",");
                    mCourse.add(new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[0])});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the event API data", e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            if (name.contains("..") || !(Http.sendFile(exchange, new File(DATA_DIR + "files/" + name))
                    || Http.sendFile(exchange, new File(ASSETS_DIR + name)))) {
                Http.sendText(exchange, 404, "text/plain", "Not found: " + path);
            }
            return;
        }
        if ("/results".equals(path)) {
            resultsPage(exchange);
            return;
        }
        if (path.startsWith("/qr/")) {
            qrImage(exchange, path.substring("/qr/".length()).replaceFirst("\\.png$", ""));
            return;
        }
        if (!path.startsWith(API_ROOT)) {
            Http.sendText(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        String route = path.substring(API_ROOT.length()).replaceAll("/+$", "");
        Map<String, List<String>> query = Http.query(exchange);
        JsonObject body = "POST".equals(method) ? Http.readJson(exchange) : new JsonObject();
        String[] parts = route.split("/");
        JsonObject reply;
        if ("GET".equals(method) && route.equals("event/photo")) {
            reply = photos(query, Http.host(exchange));
        } else if ("GET".equals(method) && parts.length == 3 && parts[0].equals("event") && parts[2].equals("config")) {
            reply = config(parts[1], Http.first(query, "v"));
        } else if ("GET".equals(method) && parts.length == 2 && parts[0].equals("event")) {
            reply = isEvent(parts[1]) ? ok(mEventDetails) : fail("Event not found", ERROR_NOT_FOUND);
        } else if ("GET".equals(method) && parts.length == 4 && parts[0].equals("friendfinder") && parts[3].equals("notifications")) {
            reply = notifications(parts[1], parts[2]);
        } else if ("DELETE".equals(method) && route.equals("participant/track")) {
            reply = untrack(Http.first(query, "deviceAppUuid"), Http.first(query, "participantId"));
        } else if ("GET".equals(method)) {
            switch (route) {
                case "participant/location": reply = participantLocations(query.get("id")); break;
                case "participant/favorite": reply = favorites(Http.first(query, "deviceAppUuid"), Http.first(query, "facebookUserId")); break;
                case "friendfinder/location": reply = friendLocations(query.get("id")); break;
                default: reply = null;
            }
        } else if ("POST".equals(method)) {
            switch (route) {
                case "participant": reply = participantDetails(body); break;
                case "participant/search": reply = search(body); break;
                case "participant/find": reply = find(body); break;
                case "participant/contact": reply = contacts(body); break;
                case "participant/track": reply = track(body); break;
                case "participant/favorite": reply = addFavorites(body); break;
                case "participant/favorite/batchdelete": reply = deleteFavorites(body); break;
                case "device": reply = registerDevice(body); break;
                case "device/bind": reply = bindDevice(body); break;
                case "device/location": reply = deviceLocation(body); break;
                case "friendfinder/refresh": reply = refreshFriends(body); break;
                case "friendfinder/list": reply = listFriends(body); break;
                case "friendfinder/location": reply = friendLocation(body); break;
                case "friendfinder/enabledlocation": reply = enableLocation(body); break;
                case "friendfinder/relate": reply = relate(body); break;
                default: reply = null;
            }
        } else {
            reply = null;
        }
        if (reply == null) {
            Http.sendJson(exchange, 404, fail("No such call: " + method + " " + route, ERROR_NOT_FOUND));
        } else {
            Http.sendJson(exchange, 200, reply);
        }
    }

    /*
     * Event, configuration and photos.
     */

    private boolean isEvent(String eventId) {
        return str(mEvent, "eventId").equals(eventId);
    }

    private JsonObject config(String eventId, String version) {
        if (!isEvent(eventId)) {
            return fail("Event not found", ERROR_NOT_FOUND);
        }
        long latest = mEvent.get("configVersion").getAsLong();
        long known;
        try {
            known = Long.parseLong(version);
        } catch (NumberFormatException e) {
            known = -1;
        }
        JsonObject data = new JsonObject();
        data.addProperty("lastVersion", latest);
        // The app already holds the latest version: no config means "nothing new".
        if (known < latest) {
            data.add("config", mConfig.get("config"));
        }
        return ok(data);
    }

    private JsonObject photos(Map<String, List<String>> query, String host) {
        if (!isEvent(Http.first(query, "eventId"))) {
            return fail("Event not found", ERROR_NOT_FOUND);
        }
        String tag = Http.first(query, "tag");
        tag = tag == null ? "" : tag.replaceFirst("^#", "");
        String lastId = Http.first(query, "lastId");
        int count = 18;
        try {
            count = Math.max(1, Integer.parseInt(Http.first(query, "count")));
        } catch (NumberFormatException ignored) {
            // default page size
        }
        JsonArray page = new JsonArray();
        boolean afterCursor = lastId == null || lastId.isEmpty();
        for (JsonObject photo : mPhotos) {
            if (!tag.isEmpty() && !contains(photo.getAsJsonArray("tags"), tag)) {
                continue;
            }
            if (!afterCursor) {
                afterCursor = str(photo, "id").equals(lastId);
                continue;
            }
            if (page.size() == count) {
                break;
            }
            String url = "https://" + host + "/files/photos/" + str(photo, "image");
            JsonObject entity = new JsonObject();
            entity.addProperty("id", str(photo, "id"));
            entity.addProperty("smallUrl", url);
            entity.addProperty("largeUrl", url);
            entity.add("views", photo.get("views"));
            entity.addProperty("description", str(photo, "description"));
            entity.addProperty("owner", str(photo, "owner"));
            page.add(entity);
        }
        return ok(page);
    }

    /*
     * Participants.
     */

    private JsonObject participantDetails(JsonObject body) {
        if (!isEvent(str(body, "eventId"))) {
            return fail("Event not found", ERROR_NOT_FOUND);
        }
        boolean allSplits = body.has("includeAllSplits") && body.get("includeAllSplits").getAsBoolean();
        JsonArray result = new JsonArray();
        for (String id : strings(body.get("participantId"))) {
            if (mParticipants.containsKey(id)) {
                result.add(participant(mParticipants.get(id), null, true, allSplits));
            }
        }
        return ok(result);
    }

    private JsonObject search(JsonObject body) {
        String keywords = str(body, "keywords");
        JsonArray result = new JsonArray();
        String[] words = keywords == null ? new String[0] : keywords.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return ok(result);
        }
        for (JsonObject p : mParticipants.values()) {
            String name = (str(p, "firstName") + " " + str(p, "lastName")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) {
                match &= word.equals(str(p, "bibNumber")) || name.contains(word);
            }
            if (match) {
                result.add(participant(p, str(body, "deviceAppUuid"), false, false));
            }
        }
        return ok(result);
    }

    private JsonObject find(JsonObject body) {
        String person = str(body, "enterprisePersonId");
        JsonArray result = new JsonArray();
        for (JsonObject p : mParticipants.values()) {
            if (person != null && person.equalsIgnoreCase(str(p, "enterprisePersonId"))) {
                result.add(participant(p, null, false, false));
            }
        }
        return ok(result);
    }

    private JsonObject contacts(JsonObject body) {
        Set<String> hashes = new HashSet<>();
        for (String hash : strings(body.get("contacts"))) {
            hashes.add(hash.toLowerCase(Locale.ROOT));
        }
        JsonArray result = new JsonArray();
        for (JsonObject p : mParticipants.values()) {
            String digits = str(p, "phoneNumber").replaceAll("\\D", "");
            if (hashes.contains(md5(digits + "-" + str(mEvent, "applicationId")))) {
                result.add(participant(p, str(body, "deviceAppUuid"), false, false));
                // A participant among the contacts becomes one of the device's favourites.
                mFavorites.computeIfAbsent(str(body, "deviceAppUuid"), k -> new LinkedHashSet<>()).add(str(p, "participantId"));
            }
        }
        return ok(result);
    }

    private JsonObject participantLocations(List<String> ids) {
        return locations(ids, id -> mParticipants.containsKey(id) ? gpsLocation(mParticipants.get(id)) : null);
    }

    /** The known locations of ids, each as {id, location}. */
    private JsonObject locations(List<String> ids, Function<String, JsonObject> locate) {
        JsonArray result = new JsonArray();
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            JsonObject location = locate.apply(id);
            if (location != null) {
                JsonObject entity = new JsonObject();
                entity.addProperty("id", id);
                entity.add("location", location);
                result.add(entity);
            }
        }
        return ok(result);
    }

    private JsonObject track(JsonObject body) {
        String uuid = str(body, "deviceAppUuid");
        String id = str(body, "participantId");
        JsonObject p = mParticipants.get(id);
        if (p == null) {
            return fail("Participant not found", ERROR_NOT_FOUND);
        }
        if (str(body, "trackingCode") != null) {
            // A spectator follows a participant with the code the participant shared.
            if (!str(p, "trackingCode").equalsIgnoreCase(String.valueOf(str(body, "trackingCode")).trim())) {
                return fail("Invalid tracking code for bib " + str(p, "bibNumber"), ERROR_BAD_REQUEST);
            }
            if (isEmpty(uuid)) {
                return fail("deviceAppUuid is required", ERROR_BAD_REQUEST);
            }
            mTracking.computeIfAbsent(uuid, k -> new LinkedHashSet<>()).add(id);
            return ok(str(p, "trackingCode"));
        }
        // The participant switches the GPS of their own device on or off.
        String person = str(body, "enterprisePersonId");
        if (person == null || !person.equalsIgnoreCase(str(p, "enterprisePersonId"))) {
            return fail("The participant is not registered to this account", ERROR_BAD_REQUEST);
        }
        if (body.has("enableTracking") && body.get("enableTracking").getAsBoolean()) {
            mGpsOn.add(id);
        } else {
            mGpsOn.remove(id);
            mParticipantLocations.remove(id);
        }
        return ok(str(p, "trackingCode"));
    }

    private JsonObject untrack(String uuid, String id) {
        Set<String> tracked = mTracking.get(uuid);
        if (tracked == null || !tracked.remove(id)) {
            return fail("The participant is not tracked on this device", ERROR_NOT_FOUND);
        }
        return ok(null);
    }

    private JsonObject addFavorites(JsonObject body) {
        String uuid = str(body, "deviceAppUuid");
        if (isEmpty(uuid)) {
            return fail("deviceAppUuid is required", ERROR_BAD_REQUEST);
        }
        Set<String> favorites = mFavorites.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
        Set<String> added = new LinkedHashSet<>();
        for (String id : strings(body.get("participantIds"))) {
            if (!mParticipants.containsKey(id)) {
                return fail("Participant not found: " + id, ERROR_NOT_FOUND);
            }
            if (!favorites.contains(id)) {
                added.add(id);
            }
        }
        int limit = mEvent.get("favoriteLimit").getAsInt();
        if (favorites.size() + added.size() > limit) {
            return fail("You can follow at most " + limit + " participants", ERROR_OVER_LIMIT);
        }
        favorites.addAll(added);
        return ok(added.size());
    }

    private JsonObject deleteFavorites(JsonObject body) {
        Set<String> favorites = mFavorites.get(str(body, "deviceAppUuid"));
        int removed = 0;
        for (String id : strings(body.get("participantIds"))) {
            if (favorites != null && favorites.remove(id)) {
                removed++;
            }
        }
        return ok(removed);
    }

    private JsonObject favorites(String uuid, String facebookUserId) {
        if (isEmpty(uuid)) {
            return fail("deviceAppUuid is required", ERROR_BAD_REQUEST);
        }
        Set<String> ids = new LinkedHashSet<>(mFavorites.getOrDefault(uuid, new HashSet<String>()));
        // With a Facebook user, the participants who are that user's Facebook friends join the list.
        JsonObject user = facebookUserId == null ? null : mFacebookUsers.get(facebookUserId);
        if (user != null) {
            for (JsonObject p : mParticipants.values()) {
                if (contains(user.getAsJsonArray("friends"), str(p, "facebookUserId"))) {
                    ids.add(str(p, "participantId"));
                }
            }
        }
        JsonArray result = new JsonArray();
        for (String id : ids) {
            result.add(participant(mParticipants.get(id), uuid, false, false));
        }
        return ok(result);
    }

    /**
     * A participant entity as of now: splits are reached along the participant's pace from the
     * start time in the data (minutes before the server started). A summary (without splits)
     * leaves the splits to a details request.
     */
    private JsonObject participant(JsonObject p, String uuid, boolean withSplits, boolean allSplits) {
        String id = str(p, "participantId");
        long now = System.currentTimeMillis();
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("name", str(p, "firstName") + " " + str(p, "lastName"));
        for (String key : new String[]{"firstName", "lastName", "phoneNumber", "gender", "participantId", "bibNumber",
                "registrationId", "categoryName", "priceName"}) {
            e.addProperty(key, str(p, key));
        }
        Long start = startMillis(p);
        e.addProperty("timingActive", start != null);
        JsonObject profile = new JsonObject();
        profile.addProperty("wave", str(p, "wave"));
        profile.addProperty("useChipTime", true);
        JsonArray divisions = new JsonArray();
        divisions.add(str(p, "division"));
        profile.add("divisions", divisions);
        e.add("extProfile", profile);

        int pace = p.get("paceSecondsPerKm").getAsInt();
        JsonArray splits = new JsonArray();
        double km = 0;
        boolean finished = start != null;
        int sequence = 0;
        for (JsonElement element : mEvent.getAsJsonArray("splits")) {
            JsonObject split = element.getAsJsonObject();
            double distance = split.get("distance").getAsDouble();
            km += distance;
            long at = start == null ? Long.MAX_VALUE : start + Math.round(km * pace * 1000);
            boolean reached = at <= now;
            finished &= reached;
            if (!reached && !allSplits) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("sequnce", ++sequence);
            s.addProperty("name", str(split, "name"));
            s.addProperty("distance", distance);
            s.addProperty("unit", str(split, "unit"));
            s.addProperty("averageSpeed", reached ? Math.round(360000.0 / pace) / 100.0 : 0);
            s.addProperty("totalTime", reached ? clock(Math.round(km * pace)) : "");
            s.addProperty("splitTime", reached ? clock(Math.round(distance * pace)) : "");
            s.addProperty("pace", clock(pace));
            s.addProperty("displayPace", String.format(Locale.US, "%d:%02d /km", pace / 60, pace % 60));
            s.addProperty("utcTime", reached ? iso(at) : "");
            splits.add(s);
        }
        if (withSplits) {
            e.add("splits", splits);
        }

        String total = clock(Math.round(km * pace));
        JsonObject result = new JsonObject();
        result.addProperty("disqualified", false);
        result.addProperty("finishTime", finished ? total : "");
        result.addProperty("gunTime", finished ? total : "");
        result.addProperty("chipTime", finished ? total : "");
        result.addProperty("estimateTime", start != null && !finished ? total : "");
        JsonArray places = new JsonArray();
        places.add(place("gender", p, "gender", finished));
        places.add(place("division", p, "division", finished));
        result.add("divisionPlace", places);
        e.add("result", result);

        JsonObject location = gpsLocation(p);
        if (location != null) {
            e.add("location", location);
        }
        JsonObject device = uuid == null ? null : mDevices.get(uuid);
        boolean mine = device != null && str(device, "enterprisePersonId") != null
                && str(device, "enterprisePersonId").equalsIgnoreCase(str(p, "enterprisePersonId"));
        e.addProperty("trackingByGpsCode", mine ? str(p, "trackingCode") : "");
        e.addProperty("trackingByGpsEnabled", mGpsOn.contains(id));
        e.addProperty("trackingByGpsCodeValid", uuid != null && mTracking.getOrDefault(uuid, new HashSet<String>()).contains(id));
        e.addProperty("gpsEnabled", location != null);
        return e;
    }

    private Long startMillis(JsonObject p) {
        JsonElement ago = p.get("startedMinutesAgo");
        return ago == null || ago.isJsonNull() ? null : mStartMillis - ago.getAsLong() * 60000L;
    }

    private boolean isFinished(JsonObject p) {
        Long start = startMillis(p);
        return start != null && start + Math.round(courseKm() * p.get("paceSecondsPerKm").getAsInt() * 1000) <= System.currentTimeMillis();
    }

    private double courseKm() {
        double km = 0;
        for (JsonElement split : mEvent.getAsJsonArray("splits")) {
            km += split.getAsJsonObject().get("distance").getAsDouble();
        }
        return km;
    }

    /**
     * Place among the finishers who share the key's value (faster pace first); 0 of the group's
     * finishers while not finished.
     */
    private JsonObject place(String name, JsonObject p, String key, boolean finished) {
        int place = 1;
        int total = 0;
        for (JsonObject other : mParticipants.values()) {
            if (str(other, key).equals(str(p, key)) && isFinished(other)) {
                total++;
                if (other != p && other.get("paceSecondsPerKm").getAsInt() < p.get("paceSecondsPerKm").getAsInt()) {
                    place++;
                }
            }
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("name", name);
        entity.addProperty("place", finished ? place : 0);
        entity.addProperty("total", total);
        return entity;
    }

    /**
     * With GPS on: the last uploaded position, else the position along the course at the
     * participant's pace; null with GPS off or before the start.
     */
    private JsonObject gpsLocation(JsonObject p) {
        String id = str(p, "participantId");
        if (!mGpsOn.contains(id)) {
            return null;
        }
        if (mParticipantLocations.containsKey(id)) {
            return mParticipantLocations.get(id);
        }
        Long start = startMillis(p);
        long now = System.currentTimeMillis();
        if (start == null || start > now || mCourse.size() < 2) {
            return null;
        }
        double metres = Math.min(courseKm(), (now - start) / 1000.0 / p.get("paceSecondsPerKm").getAsInt()) * 1000;
        for (int i = 1; i < mCourse.size(); i++) {
            double[] a = mCourse.get(i - 1);
            double[] b = mCourse.get(i);
            double leg = distance(a, b);
            if (metres <= leg || i == mCourse.size() - 1) {
                double t = leg == 0 ? 0 : Math.min(1, metres / leg);
                return location(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, 8, now);
            }
            metres -= leg;
        }
        return null;
    }

    /*
     * Devices.
     */

    /** A copy of what this server holds for the device, for tests; null if it never registered. */
    public synchronized JsonObject device(String uuid) {
        JsonObject device = mDevices.get(uuid);
        return device == null ? null : device.deepCopy();
    }

    private JsonObject registerDevice(JsonObject body) {
        String uuid = str(body, "deviceAppUuid");
        if (isEmpty(uuid)) {
            return fail("deviceAppUuid is required", ERROR_BAD_REQUEST);
        }
        JsonObject device = mDevices.computeIfAbsent(uuid, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getValue().isJsonNull()) {
                device.add(field.getKey(), field.getValue());
            }
        }
        return ok(null);
    }

    private JsonObject bindDevice(JsonObject body) {
        String uuid = str(body, "deviceAppUuid");
        String person = str(body, "enterprisePersonId");
        if (isEmpty(uuid) || isEmpty(person)) {
            return fail("deviceAppUuid and enterprisePersonId are required", ERROR_BAD_REQUEST);
        }
        mDevices.computeIfAbsent(uuid, k -> new JsonObject()).addProperty("enterprisePersonId", person);
        JsonArray ids = new JsonArray();
        for (JsonObject p : mParticipants.values()) {
            if (person.equalsIgnoreCase(str(p, "enterprisePersonId"))) {
                ids.add(str(p, "participantId"));
            }
        }
        return ok(ids);
    }

    private JsonObject deviceLocation(JsonObject body) {
        JsonObject location = body.getAsJsonObject("location");
        if (location == null) {
            return fail("location is required", ERROR_BAD_REQUEST);
        }
        String id = str(body, "participantId");
        if (id != null && mGpsOn.contains(id)) {
            mParticipantLocations.put(id, location);
        }
        String userId = str(body, "facebookUserId");
        if (userId != null) {
            mUserLocations.put(userId, location);
            mLiveUsers.remove(userId);
        }
        return ok(null);
    }

    /*
     * Friend finder. A relation per pair of users: pending (with its requester) or connected.
     */

    private JsonObject refreshFriends(JsonObject body) {
        String token = str(body, "facebookToken");
        String userId = token != null && token.startsWith("fbtoken-") ? token.substring("fbtoken-".length()) : null;
        if (userId == null || !mFacebookUsers.containsKey(userId)) {
            return fail("Invalid Facebook token", ERROR_BAD_REQUEST);
        }
        return ok(friends(userId, false));
    }

    private JsonObject listFriends(JsonObject body) {
        String userId = str(body, "userId");
        if (!mFacebookUsers.containsKey(userId)) {
            return fail("Unknown Facebook user", ERROR_NOT_FOUND);
        }
        return ok(friends(userId, body.has("onlyConnected") && body.get("onlyConnected").getAsBoolean()));
    }

    private JsonObject enableLocation(JsonObject body) {
        String userId = str(body, "userId");
        if (!mFacebookUsers.containsKey(userId)) {
            return fail("Unknown Facebook user", ERROR_NOT_FOUND);
        }
        if (body.has("enabled") && body.get("enabled").getAsBoolean()) {
            mLocationEnabled.add(userId);
        } else {
            mLocationEnabled.remove(userId);
        }
        return ok(friends(userId, false));
    }

    private JsonObject friendLocation(JsonObject body) {
        String userId = str(body, "userId");
        List<String> point = strings(body.get("location"));
        if (!mFacebookUsers.containsKey(userId) || point.size() < 2) {
            return fail("userId and location [longitude, latitude] are required", ERROR_BAD_REQUEST);
        }
        mUserLocations.put(userId, location(Double.parseDouble(point.get(1)), Double.parseDouble(point.get(0)),
                point.size() > 2 ? Double.parseDouble(point.get(2)) : 0, System.currentTimeMillis()));
        mLiveUsers.remove(userId);
        return ok(friends(userId, false));
    }

    private JsonObject friendLocations(List<String> ids) {
        return locations(ids, this::userLocation);
    }

    private JsonObject relate(JsonObject body) {
        String userId = str(body, "userId");
        String friendId = str(body, "friendId");
        String method = String.valueOf(str(body, "method")).toLowerCase(Locale.ROOT);
        JsonObject user = mFacebookUsers.get(userId);
        if (user == null || !contains(user.getAsJsonArray("friends"), friendId)) {
            return fail("Not a Facebook friend", ERROR_BAD_REQUEST);
        }
        String status = status(userId, friendId);
        String key = pair(userId, friendId);
        switch (method) {
            case "request":
                if ("waiting".equals(status)) {
                    return relateAccept(userId, friendId, key);
                }
                if (!"available".equals(status)) {
                    return fail("Cannot request a friend who is " + status, ERROR_BAD_REQUEST);
                }
                mRelations.put(key, new String[]{userId, "pending"});
                notify(friendId, userId, "waiting");
                break;
            case "accept":
                if (!"waiting".equals(status)) {
                    return fail("No friend request to accept", ERROR_BAD_REQUEST);
                }
                return relateAccept(userId, friendId, key);
            case "remove":
                if (mRelations.remove(key) == null) {
                    return fail("No relation to remove", ERROR_BAD_REQUEST);
                }
                break;
            default:
                return fail("Unknown method " + method, ERROR_BAD_REQUEST);
        }
        return ok(friends(userId, false));
    }

    private JsonObject relateAccept(String userId, String friendId, String key) {
        mRelations.put(key, new String[]{friendId, "connected"});
        notify(friendId, userId, "connected");
        return ok(friends(userId, false));
    }

    private JsonObject notifications(String eventId, String userId) {
        if (!isEvent(eventId)) {
            return fail("Event not found", ERROR_NOT_FOUND);
        }
        List<JsonObject> pending = mNotifications.remove(userId);
        JsonArray result = new JsonArray();
        for (JsonObject friend : pending == null ? new ArrayList<JsonObject>() : pending) {
            result.add(friend);
        }
        return ok(result);
    }

    /**
     * The user's notice that a friend requested them ("waiting") or accepted them ("connected").
     */
    private void notify(String userId, String friendId, String status) {
        JsonObject friend = friend(friendId);
        friend.addProperty("status", status);
        mNotifications.computeIfAbsent(userId, k -> new ArrayList<>()).add(friend);
    }

    private JsonObject friends(String userId, boolean onlyConnected) {
        JsonArray list = new JsonArray();
        for (JsonElement id : mFacebookUsers.get(userId).getAsJsonArray("friends")) {
            String friendId = id.getAsString();
            String status = status(userId, friendId);
            if (!mFacebookUsers.containsKey(friendId) || (onlyConnected && !"connected".equals(status))) {
                continue;
            }
            JsonObject friend = friend(friendId);
            friend.addProperty("status", status);
            JsonObject location = "connected".equals(status) ? userLocation(friendId) : null;
            if (location != null) {
                JsonArray point = new JsonArray();
                point.add(location.get("longitude"));
                point.add(location.get("latitude"));
                point.add(location.get("accuracy"));
                friend.add("location", point);
                friend.addProperty("lastLocDate", iso(location.get("geoTime").getAsLong()));
            }
            list.add(friend);
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("enabledLocation", mLocationEnabled.contains(userId));
        entity.add("friends", list);
        return entity;
    }

    private JsonObject friend(String friendId) {
        JsonObject user = mFacebookUsers.get(friendId);
        JsonObject friend = new JsonObject();
        friend.addProperty("id", friendId);
        friend.addProperty("userId", friendId);
        friend.addProperty("name", str(user, "name"));
        friend.addProperty("lastName", str(user, "lastName"));
        friend.addProperty("picture", str(user, "picture"));
        friend.addProperty("enabledLocation", mLocationEnabled.contains(friendId));
        return friend;
    }

    private String status(String userId, String friendId) {
        String[] relation = mRelations.get(pair(userId, friendId));
        if (relation == null) {
            return "available";
        }
        if ("connected".equals(relation[1])) {
            return "connected";
        }
        return userId.equals(relation[0]) ? "pending" : "waiting";
    }

    /**
     * A user's shared location: only while sharing is enabled; a live user in the data is
     * reported as just seen.
     */
    private JsonObject userLocation(String userId) {
        JsonObject location = mUserLocations.get(userId);
        if (location == null || !mLocationEnabled.contains(userId)) {
            return null;
        }
        if (mLiveUsers.contains(userId)) {
            location = location.deepCopy();
            location.addProperty("geoTime", System.currentTimeMillis());
        }
        return location;
    }

    /*
     * Results page (a link of the configuration).
     */

    private void resultsPage(HttpExchange exchange) throws IOException {
        List<JsonObject> finishers = new ArrayList<>();
        for (JsonObject p : mParticipants.values()) {
            if (isFinished(p)) {
                finishers.add(p);
            }
        }
        finishers.sort((a, b) -> a.get("paceSecondsPerKm").getAsInt() - b.get("paceSecondsPerKm").getAsInt());
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Results</title></head>"
                + "<body><h1>Results</h1><table><tr><th>Place</th><th>Bib</th><th>Name</th><th>Time</th></tr>");
        int place = 0;
        for (JsonObject p : finishers) {
            html.append(String.format("<tr><td>%d</td><td>%s</td><td>%s %s</td><td>%s</td></tr>", ++place, str(p, "bibNumber"),
                    str(p, "firstName"), str(p, "lastName"), clock(Math.round(courseKm() * p.get("paceSecondsPerKm").getAsInt()))));
        }
        Http.sendText(exchange, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    /**
     * The passport card's code image for a registration id: a grid drawn from the id's digest.
     */
    private void qrImage(HttpExchange exchange, String registrationId) throws IOException {
        boolean known = false;
        for (JsonObject p : mParticipants.values()) {
            known |= registrationId.equals(str(p, "registrationId"));
        }
        if (!known) {
            Http.sendText(exchange, 404, "text/plain", "Unknown registration " + registrationId);
            return;
        }
        BigInteger bits = new BigInteger(md5(registrationId) + md5(registrationId + "#"), 16);
        int cells = 16;
        int size = 8;
        BufferedImage image = new BufferedImage(cells * size, cells * size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < cells * cells; i++) {
            int color = bits.testBit(i) ? 0x000000 : 0xFFFFFF;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(i % cells * size + x, i / cells * size + y, color);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Http.sendBytes(exchange, 200, "image/png", png.toByteArray());
    }

    /*
     * Helpers.
     */

    private static JsonObject ok(Object data) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("data", Http.GSON.toJsonTree(data));
        return result;
    }

    private static JsonObject fail(String message, int code) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("errorMessage", message);
        result.addProperty("errorCode", code);
        return result;
    }

    private static JsonElement read(String path) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<String> strings(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                values.add(value.getAsString());
            }
        } else if (element != null && element.isJsonPrimitive()) {
            values.add(element.getAsString());
        }
        return values;
    }

    private static boolean contains(JsonArray array, String value) {
        return value != null && array != null && strings(array).contains(value);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private static JsonObject location(double latitude, double longitude, double accuracy, long geoTime) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("accuracy", accuracy);
        location.addProperty("geoTime", geoTime);
        return location;
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String clock(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
