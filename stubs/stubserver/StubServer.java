/*
 * Stand-in for the servers the app calls, which cannot be had here: one small program on loopback
 * (JDK HttpServer) that serves the JSON API (/json-api/...) and the stream API from the data files
 * under stubs/data. It filters them for real (air_date, limit, id/project_id, s, rubric) and lays
 * the schedule on today and the days around it. It is the ad server too: the ad id (getid), VAST
 * ads (a wrapper that leads to an inline ad) and their media files; and it logs each tracking,
 * statistics and push-registration hit it gets. URLs in its answers point at the server itself.
 *
 * Run: java -cp <class path> stubserver.StubServer [port] [data dir]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class StubServer {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final int DEFAULT_LIMIT = 20;

    private final HttpServer mServer;
    private final File mDataDir;
    private final String mBase;
    /**
     * The moment the data's relative dates ("hours_ago", "days_ago") count from.
     */
    private final long mNow = System.currentTimeMillis() / MINUTE * MINUTE;
    private final JsonArray mNews;
    private final JsonArray mProjects;
    private final JsonArray mVideos;
    private final JsonArray mSchedule;
    private final List<String> mHits = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer server = start(port, dataDir);
        System.out.println("Stub server at " + server.getBaseUrl());
    }

    /**
     * Starts the server on the loopback port (0: a free one).
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    private StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mNews = read("news.json");
        mProjects = read("projects.json");
        mVideos = read("videos.json");
        mSchedule = read("schedule.json");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
    }

    public String getBaseUrl() {
        return mBase;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The tracking ("track ..."), statistics ("stats ...") and push-registration ("push ...") hits
     * received so far, each with its query.
     */
    public List<String> getHits() {
        synchronized (mHits) {
            return new ArrayList<>(mHits);
        }
    }

    private JsonArray read(String name) throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(mDataDir, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        switch (path) {
            case "/json-api/shed/list":
                sendJson(exchange, 200, schedule());
                return;
            case "/json-api/news/list":
                sendJson(exchange, 200, wrap("news", newsList(query)));
                return;
            case "/json-api/projects/list":
                sendJson(exchange, 200, wrap("projects", projectList(query)));
                return;
            case "/json-api/projects/video": {
                Integer projectId = parseInt(query.get("id"));
                if (findProject(projectId) == null) {
                    sendJson(exchange, 404, error("no project " + query.get("id")));
                } else {
                    sendJson(exchange, 200, wrap("videos", videoList(projectId, query)));
                }
                return;
            }
            case "/json-api/projects/rubrics": {
                JsonObject project = findProject(parseInt(query.get("project_id")));
                if (project == null) {
                    sendJson(exchange, 404, error("no project " + query.get("project_id")));
                } else {
                    sendJson(exchange, 200, wrap("rubrics", project.getAsJsonArray("rubrics")));
                }
                return;
            }
            case "/json-api/advert/stream": {
                JsonObject advert = new JsonObject();
                advert.addProperty("m_preroll", adUrl("live"));
                sendJson(exchange, 200, advert);
                return;
            }
            case "/n2playlist/1tvch.json": {
                JsonObject item = new JsonObject();
                item.addProperty("video/x-hls-live", mBase + "/media/live.m3u8");
                JsonArray items = new JsonArray();
                items.add(item);
                sendJson(exchange, 200, wrap("items", items));
                return;
            }
            case "/get_hls_session": {
                JsonObject session = new JsonObject();
                session.addProperty("s", UUID.randomUUID().toString().replace("-", ""));
                sendJson(exchange, 200, session);
                return;
            }
            case "/getid":
                send(exchange, 200, "text/xml", ("<lpdid>" + UUID.randomUUID().toString().replace("-", "")
                        + "</lpdid>").getBytes(StandardCharsets.UTF_8));
                return;
            case "/adfox/getCode":
                // The ad request names the viewer (lpdid) and the placement (puid30).
                if (query.get("lpdid") == null || query.get("puid30") == null) {
                    send(exchange, 400, "text/plain", "lpdid and puid30 are needed".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendXml(exchange, wrapperVast(query.get("puid30")));
                }
                return;
            case "/adfox/inline":
                sendXml(exchange, inlineVast(query.get("puid30")));
                return;
            case "/track":
                hit(exchange, "track " + exchange.getRequestURI().getRawQuery());
                return;
            default:
                if (path.startsWith("/img/")) {
                    send(exchange, 200, "image/png", Files.readAllBytes(new File(mDataDir, "placeholder.png").toPath()));
                } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                    send(exchange, 200, "video/mp4", Files.readAllBytes(new File(mDataDir, "sample.mp4").toPath()));
                } else if (path.startsWith("/media/") && path.endsWith(".m3u8")) {
                    send(exchange, 200, "application/x-mpegURL", ("#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3,\n"
                            + mBase + "/media/sample.mp4\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/vod2/")) {
                    hit(exchange, "stats " + exchange.getRequestURI().getRawQuery());
                } else if ("POST".equals(exchange.getRequestMethod()) && path.matches("/api/v1/apps/[^/]+/devices")) {
                    hit(exchange, "push " + exchange.getRequestURI().getRawQuery());
                } else {
                    sendJson(exchange, 404, error("not found: " + path));
                }
        }
    }

    // ---------------------------------------------------------------- the ad server

    /**
     * A wrapper: its own impression and start, and the address of the inline ad.
     */
    private String wrapperVast(String placement) {
        String ad = "wrapper-" + placement;
        return "<VAST version=\"2.0\"><Ad id=\"" + ad + "\"><Wrapper><AdSystem>stub</AdSystem>"
                + "<VASTAdTagURI>" + xml(mBase + "/adfox/inline?puid30=" + placement) + "</VASTAdTagURI>"
                + "<Impression>" + trackUrl(ad, "impression") + "</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents>" + tracking(ad, "start")
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /**
     * The inline ad: a ten-second video that may be skipped after five, with its trackings.
     */
    private String inlineVast(String placement) {
        String ad = "inline-" + placement;
        StringBuilder trackings = new StringBuilder();
        for (String event : new String[]{"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "pause", "resume", "mute", "unmute", "close"}) {
            trackings.append(tracking(ad, event));
        }
        return "<VAST version=\"2.0\"><Ad id=\"" + ad + "\"><InLine><AdSystem>stub</AdSystem>"
                + "<AdTitle>" + xml("Реклама") + "</AdTitle>"
                + "<Impression>" + trackUrl(ad, "impression") + "</Impression>"
                + "<Error>" + trackUrl(ad, "error") + "</Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                + "<TrackingEvents>" + trackings + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough>" + xml(mBase + "/web/advertiser") + "</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"160\" height=\"90\">"
                + xml(mBase + "/media/ad_" + placement + ".mp4") + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>"
                + "<Extensions><Extension type=\"skipTime2\">00:00:05</Extension>"
                + "<Extension type=\"CustomTracking\">" + tracking(ad, "onVastLoad") + "</Extension></Extensions>"
                + "</InLine></Ad></VAST>";
    }

    private String tracking(String ad, String event) {
        return "<Tracking event=\"" + event + "\">" + trackUrl(ad, event) + "</Tracking>";
    }

    private String trackUrl(String ad, String event) {
        return xml(mBase + "/track?ad=" + ad + "&event=" + event);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void hit(HttpExchange exchange, String hit) throws IOException {
        mHits.add(hit);
        send(exchange, 200, "text/plain", new byte[0]);
    }

    // ---------------------------------------------------------------- the JSON API

    private JsonArray newsList(Map<String, String> query) {
        List<JsonObject> news = new ArrayList<>();
        for (JsonElement element : mNews) {
            JsonObject data = element.getAsJsonObject();
            long airDate = mNow - data.get("hours_ago").getAsLong() * HOUR;
            int id = data.get("id").getAsInt();
            JsonObject item = copy(data, "hours_ago", "has_stream");
            item.addProperty("air_date", format(airDate));
            item.addProperty("updated", format(airDate + 10 * MINUTE));
            item.addProperty("news_url", mBase + "/web/news/" + id);
            item.addProperty("image", mBase + "/img/news_" + id + ".png");
            item.addProperty("issues_videos", mBase + "/media/news_" + id + ".mp4");
            item.addProperty("m_preroll", adUrl("preroll"));
            item.addProperty("m_postroll", adUrl("postroll"));
            if (data.get("has_stream").getAsBoolean()) {
                item.add("source", sources("news_" + id));
            }
            news.add(item);
        }
        return page(news, "air_date", query);
    }

    private JsonArray projectList(Map<String, String> query) {
        JsonArray projects = new JsonArray();
        for (JsonElement element : mProjects) {
            JsonObject project = copy(element.getAsJsonObject());
            int id = project.get("id").getAsInt();
            List<JsonObject> videos = videosOf(id);
            project.addProperty("image", mBase + "/img/project_" + id + ".png");
            project.addProperty("url_web", mBase + "/web/projects/" + id);
            project.addProperty("video_count", videos.size());
            project.addProperty("last_updated", videos.isEmpty() ? format(mNow) : videos.get(0).get("video_air_date").getAsString());
            if (!"yes".equals(query.get("rubrics"))) {
                project.remove("rubrics");
            }
            projects.add(project);
        }
        return projects;
    }

    private JsonArray videoList(int projectId, Map<String, String> query) {
        String text = query.get("s");
        Integer rubric = parseInt(query.get("rubric"));
        List<JsonObject> videos = new ArrayList<>();
        for (JsonObject video : videosOf(projectId)) {
            if (rubric != null && video.get("rub_id").getAsInt() != rubric) {
                continue;
            }
            if (text != null && !contains(video, "video_name", text) && !contains(video, "video_description", text)) {
                continue;
            }
            videos.add(video);
        }
        return page(videos, "video_air_date", query);
    }

    /**
     * The episodes of a project, newest first.
     */
    private List<JsonObject> videosOf(int projectId) {
        List<JsonObject> videos = new ArrayList<>();
        for (JsonElement element : mVideos) {
            JsonObject data = element.getAsJsonObject();
            if (data.get("teleproject_id").getAsInt() == projectId) {
                videos.add(episode(data));
            }
        }
        sortNewestFirst(videos, "video_air_date");
        return videos;
    }

    private JsonObject episode(JsonObject data) {
        int id = data.get("video_id").getAsInt();
        int projectId = data.get("teleproject_id").getAsInt();
        long airDate = mNow - HOUR - data.get("days_ago").getAsLong() * DAY;
        JsonObject video = show(copy(data, "days_ago"), "video", id, airDate);
        video.addProperty("teleproject_name", findProject(projectId).get("name").getAsString());
        video.addProperty("teleproject_url", mBase + "/web/projects/" + projectId);
        video.addProperty("view_count", 1000 + id % 977);
        return video;
    }

    /**
     * Adds the fields every show body has: its links, media, ads and dates.
     */
    private JsonObject show(JsonObject show, String kind, int id, long airDate) {
        String name = kind + "_" + id;
        show.addProperty("video_image", mBase + "/img/" + name + ".png");
        show.addProperty("video_url", mBase + "/web/" + kind + "s/" + id);
        show.addProperty("video_file", mBase + "/media/" + name + ".mp4");
        show.add("source", sources(name));
        show.addProperty("m_preroll", adUrl("preroll"));
        show.addProperty("m_postroll", adUrl("postroll"));
        show.addProperty("video_air_date", format(airDate));
        show.addProperty("video_updated", format(airDate));
        return show;
    }

    /**
     * The day template laid on the schedule days from the day before yesterday to the day after
     * tomorrow. A schedule day starts at 02:00 GMT.
     */
    private JsonArray schedule() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(mNow);
        if (calendar.get(Calendar.HOUR_OF_DAY) < 2) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 2);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long todayStart = calendar.getTimeInMillis();

        JsonArray telecasts = new JsonArray();
        for (int day = -2; day <= 2; day++) {
            for (JsonElement element : mSchedule) {
                JsonObject entry = element.getAsJsonObject();
                long airDate = todayStart + day * DAY + entry.get("start").getAsLong() * MINUTE;
                JsonObject telecast = copy(entry, "start", "show", "project_id");
                telecast.addProperty("telecast_air_date", format(airDate));
                telecast.addProperty("telecast_preview_image", mBase + "/img/telecast_" + entry.get("start") + ".png");
                if (entry.has("show")) {
                    // Each day's airing is a show of its own.
                    int id = entry.getAsJsonObject("show").get("video_id").getAsInt() * 10 + day + 2;
                    JsonObject show = show(copy(entry.getAsJsonObject("show")), "show", id, airDate);
                    show.addProperty("video_id", id);
                    telecast.add("telecast_object", show);
                } else if (entry.has("project_id")) {
                    // Today and later air the newest episode, each day before an older one.
                    List<JsonObject> videos = videosOf(entry.get("project_id").getAsInt());
                    telecast.add("telecast_object", videos.get(Math.min(Math.max(0, -day), videos.size() - 1)));
                }
                telecasts.add(telecast);
            }
        }
        return telecasts;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Newest first, older than the air_date parameter when given, at most the limit parameter.
     */
    private JsonArray page(List<JsonObject> items, String dateKey, Map<String, String> query) {
        sortNewestFirst(items, dateKey);
        Long before = query.get("air_date") == null ? null : parse(query.get("air_date"));
        Integer limitParameter = parseInt(query.get("limit"));
        int limit = limitParameter == null ? DEFAULT_LIMIT : limitParameter;
        JsonArray page = new JsonArray();
        for (JsonObject item : items) {
            if (page.size() >= limit) {
                break;
            }
            if (before == null || parse(item.get(dateKey).getAsString()) < before) {
                page.add(item);
            }
        }
        return page;
    }

    private static void sortNewestFirst(List<JsonObject> items, final String dateKey) {
        items.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(parse(b.get(dateKey).getAsString()), parse(a.get(dateKey).getAsString()));
            }
        });
    }

    private JsonObject findProject(Integer id) {
        for (JsonElement element : mProjects) {
            if (id != null && element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray sources(String name) {
        JsonArray sources = new JsonArray();
        sources.add(source("video/mp4", mBase + "/media/" + name + ".mp4"));
        sources.add(source("application/x-mpegURL", mBase + "/media/" + name + ".m3u8"));
        return sources;
    }

    private static JsonObject source(String type, String src) {
        JsonObject source = new JsonObject();
        source.addProperty("type", type);
        source.addProperty("src", src);
        return source;
    }

    /**
     * An ad tag as the ad server gives them: the placement in puid30, the page in dl.
     */
    private String adUrl(String placement) {
        return mBase + "/adfox/getCode?p1=bsmvo&p2=emwl&puid30=" + placement + "&dl=" + mBase + "/page";
    }

    /**
     * A copy without the given keys, with "{base}" in its texts replaced by this server's address.
     */
    private JsonObject copy(JsonObject object, String... withoutKeys) {
        JsonObject copy = JsonParser.parseString(object.toString().replace("{base}", mBase)).getAsJsonObject();
        for (String key : withoutKeys) {
            copy.remove(key);
        }
        return copy;
    }

    private static boolean contains(JsonObject object, String key, String text) {
        return object.has(key) && object.get(key).getAsString().toLowerCase(Locale.ROOT)
                .contains(text.toLowerCase(Locale.ROOT));
    }

    private static JsonObject wrap(String key, JsonArray list) {
        JsonObject object = new JsonObject();
        object.add(key, list);
        return object;
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        return format;
    }

    private static String format(long time) {
        return dateFormat().format(time);
    }

    private static long parse(String date) {
        try {
            return dateFormat().parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + date, e);
        }
    }

    private static Integer parseInt(String value) {
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendXml(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
