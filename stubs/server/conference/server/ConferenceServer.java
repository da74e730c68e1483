// Replacement server for the conference back end: the JSON endpoints and files the app calls, over HTTPS on
// 127.0.0.1:1344 with the certificate in stubs/server/server.p12 (which the JVM trusts through javax.net.ssl.trustStore),
// backed by the seed data in stubs/server/seed.json and the state the app's requests create.
package conference.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ConferenceServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1344;
    /** Name of the thread that owns the listening socket; an instance from another class loader is found (and stopped) by it. */
    private static final String THREAD_NAME = "conference-server-" + PORT;
    private static final String SEED_PATH = "stubs/server/seed.json";
    private static final String KEY_STORE_PATH = "stubs/server/server.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern DAY_TOKEN = Pattern.compile("@(-?\\d+)(?: (\\d{1,2}):(\\d{2}))?");
    private static final Pattern NOW_TOKEN = Pattern.compile("now([+-]\\d+)m");

    private static ConferenceServer instance;

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "conference-server-worker");
        t.setDaemon(true);
        return t;
    });
    private Thread keeper;

    private final Map<String, JSONObject> conferences = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final Map<String, JSONObject> questions = new LinkedHashMap<>();
    private final List<JSONObject> speakers = new ArrayList<>();
    private final List<JSONObject> community = new ArrayList<>();
    private final List<JSONObject> meals = new ArrayList<>();
    private final List<JSONObject> attachments = new ArrayList<>();
    private final List<JSONObject> products = new ArrayList<>();
    private JSONObject accommodation;
    private JSONObject deleted;
    private final Set<String> seedFiles = new LinkedHashSet<>();
    /** Files whose downloads stop half-way, as when the network drops. */
    private final Set<String> dropped = new LinkedHashSet<>();

    private final Map<String, Set<String>> attendance = new HashMap<>();
    /** event id → user id → stars */
    private final Map<String, Map<String, Integer>> ratings = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> contactQueries = new ArrayList<>();
    /** user id → question id → chosen option key */
    private final Map<String, Map<String, String>> answers = new HashMap<>();
    /** user id → category id → right_ans as the app last sent it */
    private final Map<String, Map<String, String>> rightAnswers = new HashMap<>();
    /** user id → {code, purpose, used} */
    private final Map<String, String[]> otps = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> generated = new HashMap<>();
    private int uploadCount;
    private int versionCode;
    private boolean hardUpdate;

    private ConferenceServer() {
        reset();
    }

    /** Starts the server once per class loader; an instance left by another class loader is stopped first. */
    public static synchronized ConferenceServer start() {
        if (instance != null)
            return instance;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (THREAD_NAME.equals(t.getName())) {
                t.interrupt();
                join(t);
            }
        }
        ConferenceServer server = new ConferenceServer();
        server.listen();
        instance = server;
        return instance;
    }

    public static synchronized ConferenceServer get() {
        return instance;
    }

    public static synchronized void stop() {
        if (instance == null)
            return;
        instance.keeper.interrupt();
        join(instance.keeper);
        instance = null;
    }

    private static void join(Thread t) {
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Binds from a daemon thread (so the HTTP dispatcher is a daemon too) that stops the server when interrupted. */
    private void listen() {
        final CompletableFuture<Void> bound = new CompletableFuture<>();
        keeper = new Thread(() -> {
            HttpsServer http;
            try {
                http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
                http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                http.createContext("/", this::handle);
                http.setExecutor(executor);
                http.start();
                bound.complete(null);
            } catch (Throwable e) {
                bound.completeExceptionally(e);
                return;
            }
            try {
                while (true)
                    Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                http.stop(0);
                executor.shutdownNow();
            }
        }, THREAD_NAME);
        keeper.setDaemon(true);
        keeper.start();
        try {
            bound.get();
        } catch (ExecutionException e) {
            throw new IllegalStateException("Cannot listen on " + HOST + ":" + PORT, e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ test accessors

    /** Reloads the seed data and forgets everything the requests stored. */
    public synchronized void reset() {
        try {
            load();
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed data", e);
        }
    }

    private void load() throws JSONException {
        JSONObject seed = resolveTimes(loadSeed());
        conferences.clear();
        users.clear();
        events.clear();
        categories.clear();
        questions.clear();
        speakers.clear();
        community.clear();
        meals.clear();
        attachments.clear();
        products.clear();
        seedFiles.clear();
        dropped.clear();
        attendance.clear();
        ratings.clear();
        comments.clear();
        contactQueries.clear();
        answers.clear();
        rightAnswers.clear();
        otps.clear();
        uploads.clear();
        generated.clear();
        uploadCount = 0;
        index(seed.getJSONArray("conferences"), conferences);
        index(seed.getJSONArray("users"), users);
        index(seed.getJSONArray("events"), events);
        index(seed.getJSONArray("categories"), categories);
        index(seed.getJSONArray("questions"), questions);
        addAll(seed.getJSONArray("speakers"), speakers);
        addAll(seed.getJSONArray("community"), community);
        addAll(seed.getJSONArray("meals"), meals);
        addAll(seed.getJSONArray("attachments"), attachments);
        addAll(seed.getJSONArray("products"), products);
        accommodation = seed.getJSONObject("accommodation");
        deleted = seed.getJSONObject("deleted");
        JSONObject attend = seed.getJSONObject("attendance");
        for (Iterator<String> it = attend.keys(); it.hasNext(); ) {
            String eventId = it.next();
            JSONArray ids = attend.getJSONArray(eventId);
            for (int i = 0; i < ids.length(); i++)
                attendees(eventId).add(ids.getString(i));
        }
        JSONObject version = seed.getJSONObject("version");
        versionCode = version.getInt("name");
        hardUpdate = version.getBoolean("is_hard_update");
        collectFiles(seed);
    }

    /** The last one-time code issued to the user (also after it was used), or null. */
    public synchronized String lastOtp(String userId) {
        String[] otp = otps.get(userId);
        return otp == null ? null : otp[0];
    }

    /** Drops the seeded speakers, as for a conference that has named none yet. */
    public synchronized void removeSpeakers() {
        speakers.clear();
    }

    /** From now on each download of the file stops half-way and the connection drops, as when the network fails. */
    public synchronized void dropDownloads(String path) {
        dropped.add(path);
    }

    /** The version /active-version reports. */
    public synchronized void setVersion(int code, boolean hard) {
        versionCode = code;
        hardUpdate = hard;
    }

    /** A copy of the stored user, or null. */
    public synchronized JSONObject user(String id) {
        JSONObject user = users.get(id);
        try {
            return user == null ? null : copy(user);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stored contact-us queries: {user_id, conference_id, query, created_on}. */
    public synchronized JSONArray contactQueries() {
        return new JSONArray(contactQueries);
    }

    /** The user's stored answers for a category, the server-side score and the app's own count:
     *  {category_id, answers:{questionId: key}, score, total, right_ans}; null before any answer arrived. */
    public synchronized JSONObject quizResult(String userId, String categoryId) {
        try {
            JSONObject result = score(userId, categoryId);
            Map<String, String> sent = rightAnswers.get(userId);
            return result == null ? null : result.put("right_ans", sent == null ? null : sent.get(categoryId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject score(String userId, String categoryId) throws JSONException {
        Map<String, String> chosen = answers.get(userId);
        JSONObject given = new JSONObject();
        int score = 0, total = 0;
        for (JSONObject q : questionsOf(categoryId)) {
            String id = q.getString("id");
            String correct = q.optString("ans", "0");
            String ans = chosen == null ? null : chosen.get(id);
            if (!"0".equals(correct))
                total++;
            if (ans != null) {
                given.put(id, ans);
                if (ans.equals(correct))
                    score++;
            }
        }
        if (given.length() == 0)
            return null;
        return new JSONObject().put("category_id", categoryId).put("answers", given).put("score", score).put("total", total);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestURI().toString();
            if (target.indexOf('?') >= 0)
                target = target.substring(0, target.indexOf('?'));
            String path = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
            byte[] body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            if (path.startsWith("/uploads/")) {
                serveFile(exchange, method, path);
                return;
            }
            String response;
            int status = 200;
            try {
                response = dispatch(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } catch (JSONException e) {
                status = 400;
                response = envelope(false, "Bad request: " + e.getMessage(), null).toString();
            }
            if (response == null) {
                status = 404;
                response = envelope(false, "Not found: " + method + " " + path, null).toString();
            }
            send(exchange, status, "application/json; charset=utf-8", asciiJson(response).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8", ("{\"flag\":false,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized String dispatch(String method, String path, String contentType, byte[] body) throws JSONException {
        if ("GET".equals(method)) {
            if (path.startsWith("/active-version/1/") || path.equals("/active-version/1"))
                return activeVersion().toString();
            if (path.startsWith("/user/view/"))
                return userView(tail(path, "/user/view/")).toString();
            if (path.startsWith("/attend-event-user-list/"))
                return attendeeList(tail(path, "/attend-event-user-list/")).toString();
            if (path.startsWith("/question-result-by-cat/graph/"))
                return graph(tail(path, "/question-result-by-cat/graph/")).toString();
            return null;
        }
        if (!"POST".equals(method))
            return null;
        if (path.equals("/user/register"))
            return register(Multipart.parse(contentType, body)).toString();
        if (path.equals("/user/update"))
            return update(Multipart.parse(contentType, body)).toString();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        switch (path) {
            case "/api/v1/check-cell-number": return checkCellNumber(in).toString();
            case "/user/check-otp": return checkOtp(in).toString();
            case "/user/member-request": return memberRequest(in).toString();
            case "/sync-data": return syncData(in).toString();
            case "/events-by-users": return eventsByUser(in).toString();
            case "/event/attend": return attend(in).toString();
            case "/admin/event/view/": return ratingSummary(in).toString();
            case "/event/rating-comment/add": return addRatingComment(in).toString();
            case "/event/comment/list": return commentList(in).toString();
            case "/event/rating/sync": return syncRatings(in).toString();
            case "/admin/speaker/list": return listFor(in, speakers).toString();
            case "/admin/community/list": return listFor(in, community).toString();
            case "/api/edirectory-list": return directory(in).toString();
            case "/contact-us": return contactUs(in).toString();
            case "/admin/product/list": return listFor(in, products).toString();
            case "/user-allocated-accommodation/list": return accommodation(in).toString();
            case "/dashboard/list": return dashboard(in).toString();
            case "/question-answer-result": return answerResult(in).toString();
            default: return null;
        }
    }

    // ------------------------------------------------------------------ endpoints: login and profile

    private JSONObject activeVersion() throws JSONException {
        return envelope(true, "", new JSONObject().put("name", String.valueOf(versionCode)).put("is_hard_update", hardUpdate));
    }

    private JSONObject checkCellNumber(JSONObject in) throws JSONException {
        JSONObject conference = null;
        String identifier = in.optString("identifier");
        for (JSONObject c : conferences.values())
            if (identifier.equals(c.optString("identifier")) || identifier.equals(c.getString("id")))
                conference = c;
        if (conference == null)
            return envelope(false, "Unknown conference", new JSONObject());
        JSONObject data = new JSONObject().put("conference", copy(conference));
        JSONObject user = userByCell(conference.getString("id"), in.optString("cell").trim(), null);
        if (user == null)
            return envelope(false, "This cell number is not registered", data);
        data.put("id", user.getString("id"));
        issueOtp(user.getString("id"), "login");
        return envelope(true, "A one-time code has been sent to your cell number", data);
    }

    private JSONObject checkOtp(JSONObject in) throws JSONException {
        String userId = in.optString("user_id");
        JSONObject user = users.get(userId);
        if (user == null)
            return envelope(false, "User not found", null);
        String[] otp = otps.get(userId);
        if (otp == null || otp[2] != null || !otp[0].equals(in.optString("code").trim()))
            return envelope(false, "The code you entered is not valid", null);
        otp[2] = "used";
        if ("member".equals(otp[1]) && user.getBoolean("is_member"))
            user.put("is_authenticated", true);
        return envelope(true, "Verified", copy(user));
    }

    private JSONObject register(Multipart form) throws JSONException {
        Map<String, String> f = form.fields;
        String name = value(f, "name"), cell = value(f, "cell"), conferenceId = value(f, "conference_id");
        if (name.isEmpty() || cell.isEmpty())
            return envelope(false, "Name and cell number are required", null);
        if (!conferences.containsKey(conferenceId))
            return envelope(false, "Unknown conference", null);
        if (userByCell(conferenceId, cell, null) != null)
            return envelope(false, "This cell number is already registered", null);
        int next = 1;
        for (String id : users.keySet())
            next = Math.max(next, Integer.parseInt(id) + 1);
        String id = String.valueOf(next);
        JSONObject user = new JSONObject().put("id", id).put("conference", conferenceId).put("name", name).put("cell", cell)
                .put("cell2", value(f, "cell2")).put("email", value(f, "email")).put("city", value(f, "city"))
                .put("reg_id", value(f, "reg_id"))
                .put("image", form.files.containsKey("image") ? storeUpload(id, form.files.get("image")) : "false")
                .put("is_authenticated", false).put("is_member", false)
                .put("req_as_member", "true".equals(value(f, "req_as_member")));
        users.put(id, user);
        if ("true".equals(value(f, "is_otp")))
            issueOtp(id, "login");
        return envelope(true, "Registered successfully", new JSONObject().put("id", id));
    }

    private JSONObject update(Multipart form) throws JSONException {
        Map<String, String> f = form.fields;
        JSONObject user = users.get(value(f, "user_id"));
        if (user == null)
            return envelope(false, "User not found", null);
        String name = value(f, "name"), cell = value(f, "cell");
        if (name.isEmpty() || cell.isEmpty())
            return envelope(false, "Name and cell number are required", null);
        if (userByCell(user.getString("conference"), cell, user.getString("id")) != null)
            return envelope(false, "This cell number is already registered", null);
        user.put("name", name).put("cell", cell).put("cell2", value(f, "cell2")).put("email", value(f, "email"))
                .put("city", value(f, "city")).put("reg_id", value(f, "reg_id"));
        if ("true".equals(value(f, "new_image")) && form.files.containsKey("image")) {
            uploads.remove(user.getString("image"));
            user.put("image", storeUpload(user.getString("id"), form.files.get("image")));
        }
        return envelope(true, "Profile updated successfully", copy(user));
    }

    private JSONObject memberRequest(JSONObject in) throws JSONException {
        JSONObject user = users.get(in.optString("user_id"));
        if (user == null)
            return envelope(false, "User not found", null);
        user.put("req_as_member", true);
        String message;
        if (user.getBoolean("is_member")) {
            issueOtp(user.getString("id"), "member");
            message = "A one-time code has been sent to your registered cell number";
        } else {
            message = "Your request has been sent to the organisers for approval";
        }
        return envelope(true, message, new JSONObject().put("is_member", user.getBoolean("is_member"))
                .put("is_authenticated", user.getBoolean("is_authenticated")).put("req_as_member", true));
    }

    private JSONObject userView(String id) throws JSONException {
        JSONObject user = users.get(id);
        return user == null ? envelope(false, "User not found", null) : envelope(true, "", copy(user));
    }

    // ------------------------------------------------------------------ endpoints: agenda

    private JSONObject syncData(JSONObject in) throws JSONException {
        String conferenceId = in.optString("conference_id");
        JSONObject conference = conferences.get(conferenceId);
        if (conference == null)
            return envelope(false, "Unknown conference", new JSONObject());
        String userId = in.optString("user_id");
        JSONArray queAns = new JSONArray();
        for (JSONObject category : ofConference(categories.values(), conferenceId)) {
            JSONArray list = new JSONArray();
            Map<String, String> chosen = answers.get(userId);
            for (JSONObject q : questionsOf(category.getString("id"))) {
                JSONObject item = copy(q);
                String ans = chosen == null ? null : chosen.get(q.getString("id"));
                if (ans != null)
                    item.put("attend", new JSONObject().put("ans", ans));
                list.put(item);
            }
            queAns.put(new JSONObject().put("category", new JSONObject().put("id", category.getString("id"))).put("questions", list));
        }
        JSONObject data = new JSONObject()
                .put("conference", copy(conference))
                .put("event", eventsFor(conferenceId, userId))
                .put("meal", new JSONArray(ofConference(meals, conferenceId)))
                .put("category", new JSONArray(ofConference(categories.values(), conferenceId)))
                .put("queAns", queAns)
                .put("community", new JSONArray(ofConference(community, conferenceId)))
                .put("speaker", new JSONArray(ofConference(speakers, conferenceId)))
                .put("deleted", copy(deleted));
        return envelope(true, "", data);
    }

    private JSONObject eventsByUser(JSONObject in) throws JSONException {
        String conferenceId = in.optString("conference_id");
        if (!conferences.containsKey(conferenceId))
            return envelope(false, "Unknown conference", new JSONArray());
        return envelope(true, "", eventsFor(conferenceId, in.optString("user_id")));
    }

    private JSONArray eventsFor(String conferenceId, String userId) throws JSONException {
        JSONObject conference = conferences.get(conferenceId);
        JSONArray out = new JSONArray();
        for (JSONObject event : ofConference(events.values(), conferenceId)) {
            JSONObject item = copy(event);
            String venue = "";
            JSONArray locations = conference.getJSONArray("locations");
            for (int i = 0; i < locations.length(); i++)
                if (locations.getJSONObject(i).getString("id").equals(event.optString("address_id")))
                    venue = locations.getJSONObject(i).optString("name");
            item.put("address_detail", new JSONObject().put("name", venue));
            item.put("is_attend", attendees(event.getString("id")).contains(userId));
            out.put(item);
        }
        return out;
    }

    private JSONObject attend(JSONObject in) throws JSONException {
        String userId = in.optString("user_id"), eventId = in.optString("event_id");
        if (!users.containsKey(userId) || !events.containsKey(eventId))
            return envelope(false, "Unknown user or session", null);
        if (in.getBoolean("is_attend"))
            attendees(eventId).add(userId);
        else
            attendees(eventId).remove(userId);
        return envelope(true, "", null);
    }

    private JSONObject attendeeList(String eventId) throws JSONException {
        if (!events.containsKey(eventId))
            return envelope(false, "Unknown session", new JSONArray());
        JSONArray out = new JSONArray();
        for (String userId : attendees(eventId)) {
            JSONObject u = users.get(userId);
            out.put(new JSONObject().put("id", userId).put("name", u.getString("name")).put("image", u.getString("image"))
                    .put("cell", u.getString("cell")).put("email", u.getString("email")));
        }
        return envelope(true, "", out);
    }

    // ------------------------------------------------------------------ endpoints: ratings and comments

    private JSONObject ratingSummary(JSONObject in) throws JSONException {
        String eventId = in.optString("event_id");
        if (!events.containsKey(eventId))
            return envelope(false, "Unknown session", null);
        Map<String, Integer> byUser = ratings.containsKey(eventId) ? ratings.get(eventId) : new HashMap<String, Integer>();
        int sum = 0;
        for (int stars : byUser.values())
            sum += stars;
        double average = byUser.isEmpty() ? 0 : Math.round(sum * 10.0 / byUser.size()) / 10.0;
        Integer mine = byUser.get(in.optString("user_id"));
        return envelope(true, "", new JSONObject().put("user_rating", mine == null ? 0 : mine)
                .put("rating", new JSONObject().put("total", byUser.size()).put("rating", average)));
    }

    private JSONObject addRatingComment(JSONObject in) throws JSONException {
        String eventId = in.optString("event"), userId = in.optString("user");
        if (!events.containsKey(eventId) || !users.containsKey(userId))
            return envelope(false, "Unknown user or session", null);
        String comment = in.optString("comment").trim();
        if (!in.has("rating") && comment.isEmpty())
            return envelope(false, "Nothing to submit", null);
        if (in.has("rating")) {
            int stars = in.getInt("rating");
            if (stars < 1 || stars > 5)
                return envelope(false, "Rating must be between 1 and 5", null);
            rate(eventId, userId, stars);
        }
        if (!comment.isEmpty())
            addComment(eventId, userId, comment, isPublic(in), System.currentTimeMillis());
        return envelope(true, "Successfully submitted", null);
    }

    private JSONObject syncRatings(JSONObject in) throws JSONException {
        String userId = in.optString("user");
        if (!users.containsKey(userId))
            return envelope(false, "User not found", null);
        JSONArray rated = in.optJSONArray("ratings");
        for (int i = 0; rated != null && i < rated.length(); i++) {
            JSONObject r = rated.getJSONObject(i);
            int stars = r.optInt("rating");
            if (events.containsKey(r.optString("event")) && stars >= 1 && stars <= 5)
                rate(r.getString("event"), userId, stars);
        }
        JSONArray said = in.optJSONArray("comments");
        for (int i = 0; said != null && i < said.length(); i++) {
            JSONObject c = said.getJSONObject(i);
            String text = c.optString("comment").trim();
            if (events.containsKey(c.optString("event")) && !text.isEmpty())
                addComment(c.getString("event"), userId, text, isPublic(c), c.optLong("created_on", System.currentTimeMillis()));
        }
        return envelope(true, "", null);
    }

    private JSONObject commentList(JSONObject in) throws JSONException {
        String eventId = in.optString("event");
        boolean onlyPublic = in.optBoolean("is_public", true);
        int page = Math.max(1, in.optInt("page", 1)), limit = Math.max(1, in.optInt("limit", 10));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : comments)
            if (c.getString("event").equals(eventId) && (!onlyPublic || c.getBoolean("is_public")))
                found.add(0, c);
        found.sort((a, b) -> Long.compare(b.optLong("created_on"), a.optLong("created_on")));
        JSONArray pageItems = new JSONArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            JSONObject c = found.get(i);
            JSONObject u = users.get(c.getString("user"));
            pageItems.put(new JSONObject().put("comment", c.getString("comment")).put("created_on", c.getLong("created_on"))
                    .put("user", new JSONObject().put("id", u.getString("id")).put("name", u.getString("name")).put("image", u.getString("image"))));
        }
        return envelope(true, "", new JSONObject().put("count", found.size()).put("comments", pageItems));
    }

    private void rate(String eventId, String userId, int stars) throws JSONException {
        if (!ratings.containsKey(eventId))
            ratings.put(eventId, new HashMap<String, Integer>());
        ratings.get(eventId).put(userId, stars);
    }

    private void addComment(String eventId, String userId, String text, boolean isPublic, long createdOn) throws JSONException {
        comments.add(new JSONObject().put("event", eventId).put("user", userId).put("comment", text)
                .put("is_public", isPublic).put("created_on", createdOn));
    }

    private static boolean isPublic(JSONObject in) throws JSONException {
        return in.has("is_public") ? in.getBoolean("is_public") : !in.optBoolean("is_private", false);
    }

    // ------------------------------------------------------------------ endpoints: lists

    private JSONObject listFor(JSONObject in, List<JSONObject> items) throws JSONException {
        String conferenceId = in.optString("conference_id");
        if (!conferences.containsKey(conferenceId))
            return envelope(false, "Unknown conference", new JSONArray());
        return envelope(true, "", new JSONArray(ofConference(items, conferenceId)));
    }

    private JSONObject directory(JSONObject in) throws JSONException {
        String conferenceId = in.optString("conference_id");
        if (!conferences.containsKey(conferenceId))
            return envelope(false, "Unknown conference", new JSONArray());
        JSONArray out = new JSONArray();
        for (JSONObject u : ofConference(users.values(), conferenceId)) {
            JSONObject item = new JSONObject();
            for (String key : new String[]{"id", "name", "cell", "cell2", "email", "image", "reg_id", "city"})
                item.put(key, u.getString(key));
            out.put(item);
        }
        return envelope(true, "", out);
    }

    private JSONObject contactUs(JSONObject in) throws JSONException {
        String query = in.optString("query").trim();
        if (query.isEmpty())
            return envelope(false, "Please enter your query", null);
        contactQueries.add(new JSONObject().put("user_id", in.optString("user_id")).put("conference_id", in.optString("conference_id"))
                .put("query", query).put("created_on", System.currentTimeMillis()));
        return envelope(true, "Thank you, we will get back to you", null);
    }

    private JSONObject accommodation(JSONObject in) throws JSONException {
        String userId = in.optString("user_id");
        if (!users.containsKey(userId))
            return envelope(false, "User not found", new JSONArray());
        JSONArray list = accommodation.optJSONArray(userId);
        return envelope(true, "", list == null ? new JSONArray() : new JSONArray(list.toString()));
    }

    private JSONObject dashboard(JSONObject in) throws JSONException {
        String conferenceId = in.optString("conference_id");
        if (!conferences.containsKey(conferenceId))
            return envelope(false, "Unknown conference", new JSONObject());
        JSONArray out = new JSONArray();
        for (JSONObject a : ofConference(attachments, conferenceId))
            out.put(new JSONObject().put("name", a.getString("name")).put("desc", a.getString("desc")).put("file", a.getString("file")));
        return envelope(true, "", new JSONObject().put("attachments", out));
    }

    // ------------------------------------------------------------------ endpoints: quiz and polls

    private JSONObject answerResult(JSONObject in) throws JSONException {
        String userId = in.optString("user_id"), categoryId = in.optString("category_id");
        if (!users.containsKey(userId) || !categories.containsKey(categoryId))
            return envelope(false, "Unknown user or category", null);
        Object raw = in.opt("answers");
        JSONArray given = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(String.valueOf(raw));
        if (!answers.containsKey(userId))
            answers.put(userId, new HashMap<String, String>());
        for (int i = 0; i < given.length(); i++) {
            JSONObject a = given.getJSONObject(i);
            JSONObject q = questions.get(a.optString("que"));
            String ans = a.optString("ans");
            if (q != null && q.getString("category_id").equals(categoryId) && q.getJSONObject("option").has(ans))
                answers.get(userId).put(q.getString("id"), ans);
        }
        if (!rightAnswers.containsKey(userId))
            rightAnswers.put(userId, new HashMap<String, String>());
        rightAnswers.get(userId).put(categoryId, in.optString("right_ans"));
        JSONObject result = score(userId, categoryId);
        return envelope(true, "", new JSONObject().put("score", result == null ? 0 : result.getInt("score"))
                .put("total", result == null ? 0 : result.getInt("total")));
    }

    private JSONObject graph(String categoryId) throws JSONException {
        if (!categories.containsKey(categoryId))
            return envelope(false, "Unknown category", new JSONArray());
        JSONArray out = new JSONArray();
        for (JSONObject q : questionsOf(categoryId)) {
            Map<String, Integer> counts = new HashMap<>();
            int total = 0;
            for (Map<String, String> chosen : answers.values()) {
                String ans = chosen.get(q.getString("id"));
                if (ans != null) {
                    counts.put(ans, counts.containsKey(ans) ? counts.get(ans) + 1 : 1);
                    total++;
                }
            }
            JSONArray results = new JSONArray();
            JSONObject options = q.getJSONObject("option");
            for (Iterator<String> it = options.keys(); it.hasNext(); ) {
                String key = it.next();
                int n = counts.containsKey(key) ? counts.get(key) : 0;
                results.put(new JSONObject().put("option", options.getString(key))
                        .put("result", String.format(Locale.US, "%.1f", total == 0 ? 0f : n * 100f / total)));
            }
            out.put(new JSONObject().put("id", q.getString("id")).put("que", q.getString("que")).put("results", results));
        }
        return envelope(true, "", out);
    }

    // ------------------------------------------------------------------ files

    private void serveFile(HttpExchange exchange, String method, String path) throws IOException {
        byte[] bytes;
        boolean drop;
        synchronized (this) {
            drop = dropped.contains(path);
            bytes = uploads.get(path);
            if (bytes == null && seedFiles.contains(path)) {
                bytes = generated.get(path);
                if (bytes == null) {
                    bytes = placeholder(path);
                    generated.put(path, bytes);
                }
            }
        }
        if (bytes == null || !("GET".equals(method) || "HEAD".equals(method))) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
                : path.endsWith(".pdf") ? "application/pdf" : "text/plain; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        if (drop) {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, bytes.length / 2);
            out.flush();
            // A body that fails to close makes the exchange close the connection before the last chunk.
            exchange.setStreams(null, new FilterOutputStream(out) {
                @Override
                public void close() throws IOException {
                    throw new IOException("connection dropped");
                }
            });
            return;
        }
        if ("HEAD".equals(method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private byte[] placeholder(String path) throws IOException {
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        String title = path.substring(path.lastIndexOf('/') + 1), desc = "";
        for (JSONObject a : attachments)
            if (a.optString("file").equals(path)) {
                title = a.optString("name");
                desc = a.optString("desc");
            }
        if (path.endsWith(".pdf"))
            return pdf(title, desc);
        return (title + "\n\n" + desc + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A one-page PDF showing the two lines of text. */
    private static byte[] pdf(String title, String text) {
        String content = "BT /F1 20 Tf 50 780 Td (" + pdfText(title) + ") Tj 0 -30 Td /F1 12 Tf (" + pdfText(text) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private String storeUpload(String userId, byte[] bytes) {
        String path = "/uploads/users/" + userId + "-" + (++uploadCount) + ".jpg";
        uploads.put(path, bytes);
        return path;
    }

    private void collectFiles(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); )
                collectFiles(o.get(it.next()));
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++)
                collectFiles(a.get(i));
        } else if (value instanceof String && ((String) value).startsWith("/uploads/")) {
            seedFiles.add((String) value);
        }
    }

    // ------------------------------------------------------------------ helpers

    private void issueOtp(String userId, String purpose) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        otps.put(userId, new String[]{code, purpose, null});
        System.out.println("conference-server: one-time code for user " + userId + " (" + purpose + "): " + code);
    }

    private JSONObject userByCell(String conferenceId, String cell, String exceptId) throws JSONException {
        for (JSONObject u : users.values())
            if (u.getString("conference").equals(conferenceId) && u.getString("cell").equals(cell)
                    && !u.getString("id").equals(exceptId))
                return u;
        return null;
    }

    private Set<String> attendees(String eventId) {
        if (!attendance.containsKey(eventId))
            attendance.put(eventId, new LinkedHashSet<String>());
        return attendance.get(eventId);
    }

    private List<JSONObject> questionsOf(String categoryId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject q : questions.values())
            if (q.getString("category_id").equals(categoryId))
                out.add(q);
        return out;
    }

    private static List<JSONObject> ofConference(Iterable<JSONObject> items, String conferenceId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : items)
            if (item.getString("conference").equals(conferenceId))
                out.add(copy(item));
        return out;
    }

    private static JSONObject envelope(boolean flag, String message, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("flag", flag).put("message", message);
        if (data != null)
            o.put("data", data);
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static String value(Map<String, String> fields, String key) {
        String v = fields.get(key);
        return v == null ? "" : v.trim();
    }

    private static String tail(String path, String prefix) {
        return path.substring(prefix.length());
    }

    private static void index(JSONArray items, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            into.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
    }

    private static void addAll(JSONArray items, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            into.add(items.getJSONObject(i));
    }

    /** Escapes every non-ASCII character, so the text reads the same in any charset (the multipart callers read ISO-8859-1). */
    private static String asciiJson(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray())
            out.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A file of stubs/server, from the working directory or else above this class's build output. */
    private static File locate(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            CodeSource source = ConferenceServer.class.getProtectionDomain().getCodeSource();
            URL location = source == null ? null : source.getLocation();
            File dir = location == null || !"file".equals(location.getProtocol()) ? null : new File(location.getPath());
            while (dir != null && !new File(dir, path).isFile())
                dir = dir.getParentFile();
            if (dir != null)
                file = new File(dir, path);
        }
        return file;
    }

    /** TLS with the server's key and certificate from its key store. */
    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(locate(KEY_STORE_PATH))) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static JSONObject loadSeed() throws JSONException {
        File file = locate(SEED_PATH);
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed data " + file.getAbsolutePath(), e);
        }
    }

    /** Replaces the seed's time tokens ("@D", "@D HH:mm", "now±Nm") with epoch milliseconds. */
    private static JSONObject resolveTimes(JSONObject seed) throws JSONException {
        return (JSONObject) resolve(seed, System.currentTimeMillis(), LocalDate.now().atStartOfDay(ZoneId.systemDefault()));
    }

    private static Object resolve(Object value, long now, ZonedDateTime today) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value, out = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String key = it.next();
                out.put(key, resolve(in.get(key), now, today));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++)
                out.put(resolve(in.get(i), now, today));
            return out;
        }
        if (value instanceof String) {
            Matcher day = DAY_TOKEN.matcher((String) value);
            if (day.matches()) {
                ZonedDateTime t = today.plusDays(Integer.parseInt(day.group(1)));
                if (day.group(2) != null)
                    t = t.withHour(Integer.parseInt(day.group(2))).withMinute(Integer.parseInt(day.group(3)));
                return t.toInstant().toEpochMilli();
            }
            Matcher relative = NOW_TOKEN.matcher((String) value);
            if (relative.matches())
                return now + Long.parseLong(relative.group(1)) * 60000L;
        }
        return value;
    }
}
