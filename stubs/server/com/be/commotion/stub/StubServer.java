/*
 * Stand-in replacement server for the servers the app talks to, for tests and the start command:
 * the Commotion core API, the image upload address and image host, the stream host (.pls and
 * audio), PubNub (subscribe long-poll, heartbeat, leave, publish, time) and Amazon SNS
 * (CreatePlatformEndpoint). One JDK HttpServer on 127.0.0.1, port chosen at start; all state is in
 * memory; station configuration and seed content come from stubs/server/stub-data.json, whose
 * "${base}" placeholders become this server's address.
 *
 * Address layout (base = http://127.0.0.1:PORT):
 *   core API          base/core/            image upload     base/image
 *   shout image host  base/image/640x480/   SNS endpoint     base/sns/
 *   PubNub origin     127.0.0.1:PORT (plain http)
 *   generated PNGs    base/img/{name}.png   stream host      base/stream/{name}.pls, base/stream/{name}.mp3
 *   stored audio      base/media/{id}.m4a   pages, video     base/web/{name}.html, base/video/{name}.mp4
 */
package com.be.commotion.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
    /** Default data file, relative to the working directory (the project root under Maven). */
    public static final String DATA_PROPERTY = "commotion.stub.data";
    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "stub-data.json");
    /** How long a PubNub subscribe call waits for a message before answering with none. */
    public static long longPollMillis = 5000;

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JSONArray splash;
    private final JSONObject artists;
    private final Map<String, StationState> stations = new LinkedHashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>(), usersByPublic = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>(), media = new ConcurrentHashMap<>(),
            pngCache = new ConcurrentHashMap<>();
    private final Map<String, String> snsArns = new ConcurrentHashMap<>();
    private final Map<String, int[]> adCounts = new HashMap<>(); // aduuid -> {views, clicks}
    private final Map<String, Set<String>> subscriptions = new HashMap<>(); // stationKey/userkey -> ids
    // PubNub: every published message, in timetoken order
    private final Object pnLock = new Object();
    private final List<Object[]> pnLog = new ArrayList<>(); // {Long tt, String channel, Object payload, String publisher}
    private final Set<String> pnChannels = new LinkedHashSet<>();
    private long lastTt;
    private volatile boolean stopped;

    static final class StationState {
        JSONObject config;
        final List<JSONObject> stream = new ArrayList<>(); // oldest first
        final Map<String, Map<String, Integer>> votes = new HashMap<>(); // streamuuid -> userkey -> +-1
        final Map<String, Integer> baseScores = new HashMap<>();
    }

    static final class User {
        String key, pub, caption = "", avatar = "", pushToken = "", network = "android", facebookId = "", twitterId = "";
        JSONObject brief() { return new JSONObject(Map.of("avatar", avatar, "caption", caption)); }
    }

    // ------------------------------------------------------------------ life cycle and public API

    public static StubServer start() throws IOException {
        return start(Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA.toString())), 0);
    }

    public static StubServer start(Path dataFile, int port) throws IOException {
        return new StubServer(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), port);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the given data text. */
    public StubServer(String dataJson, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            JSONObject data = new JSONObject(dataJson.replace("${base}", base));
            splash = data.optJSONArray("secondarySplash"); // optional: left out of the configuration when absent
            artists = data.optJSONObject("artists") != null ? data.getJSONObject("artists") : new JSONObject();
            JSONArray st = data.getJSONArray("stations");
            for (int i = 0; i < st.length(); i++) addStation(st.getJSONObject(i));
            JSONArray us = data.optJSONArray("users");
            for (int i = 0; us != null && i < us.length(); i++) {
                JSONObject u = us.getJSONObject(i);
                User user = provision(u.getString("userkey"), u.getString("publickey"));
                user.caption = u.optString("caption");
                user.avatar = u.optString("avatar", user.avatar);
                user.network = u.optString("network", "android");
            }
            JSONArray content = data.optJSONArray("content");
            for (int i = 0; content != null && i < content.length(); i++) seed(content.getJSONObject(i));
        } catch (Exception e) {
            http.stop(0);
            throw new IOException("bad stub data: " + e, e);
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() { return base; }
    public int port() { return http.getAddress().getPort(); }
    /** Core API base, with the trailing slash the app's URL building needs. */
    public String coreUrl() { return base + "/core/"; }
    public String imageUploadUrl() { return base + "/image"; }
    public String shoutImagePrefix() { return base + "/image/640x480/"; }
    public String snsEndpoint() { return base + "/sns/"; }
    /** For PNConfiguration.setOrigin (with setSecure(false)). */
    public String pubnubOrigin() { return "127.0.0.1:" + port(); }

    /** The app's address settings (Java system properties read by its code) pointed at this server. */
    public Map<String, String> appProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("commotion.core.url", coreUrl());
        p.put("commotion.image.upload.url", imageUploadUrl());
        p.put("commotion.shout.image.url", shoutImagePrefix());
        p.put("commotion.sns.url", snsEndpoint());
        p.put("commotion.pubnub.origin", pubnubOrigin());
        return p;
    }

    public void stop() {
        stopped = true;
        synchronized (pnLock) { pnLock.notifyAll(); }
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds (or replaces) a station; "${base}" in it is replaced. Returns the stored config. */
    public synchronized JSONObject addStation(JSONObject station) throws JSONException {
        JSONObject cfg = new JSONObject(station.toString().replace("${base}", base));
        String key = cfg.getString("stationKey");
        StationState s = stations.computeIfAbsent(key, k -> new StationState());
        s.config = cfg;
        return cfg;
    }

    /** Removes a station and its state. */
    public synchronized void removeStation(String stationKey) { stations.remove(stationKey); }

    public synchronized List<String> stationKeys() { return new ArrayList<>(stations.keySet()); }

    /** The station's stream, newest first (copies). */
    public synchronized JSONArray stream(String stationKey) throws JSONException {
        return select(state(stationKey).stream, m -> true, Long.MAX_VALUE, Integer.MAX_VALUE);
    }

    /** Plays a song on the station: a song message goes into the stream and to PubNub. */
    public synchronized JSONObject playSong(String stationKey, String title, String artist, String artworkUrl) throws JSONException {
        return playSong(stationKey, title, artist, artworkUrl, 0);
    }

    /** As above, with the score the song starts with (-100..100). */
    public synchronized JSONObject playSong(String stationKey, String title, String artist, String artworkUrl, int score) throws JSONException {
        JSONObject song = new JSONObject().put("songuuid", uuid()).put("songtitle", title).put("songartist", artist)
                .put("songartwork", artworkUrl == null ? base + "/img/art-" + uuid() + ".png" : artworkUrl)
                .put("songitunespreview", base + "/stream/preview.mp3").put("score", score);
        return publishItem(stationKey, song(state(stationKey), null, song, System.currentTimeMillis()));
    }

    /** Removes a stream message and publishes the delete notice the app understands. */
    public synchronized boolean deleteStreamItem(String stationKey, String streamUuid) throws JSONException {
        boolean removed = state(stationKey).stream.removeIf(m -> streamUuid.equals(m.optString("streamuuid")));
        if (removed) publish(stationKey, new JSONObject().put("type", "deleteStream").put("streamuuid", streamUuid).put("detail", new JSONObject()));
        return removed;
    }

    /** Provisioned user by private user key: userkey, publickey, caption, avatar, pushtoken, network; or null. */
    public synchronized JSONObject user(String userKey) throws JSONException {
        User u = usersByKey.get(userKey);
        return u == null ? null : new JSONObject().put("userkey", u.key).put("publickey", u.pub).put("caption", u.caption)
                .put("avatar", u.avatar).put("pushtoken", u.pushToken).put("network", u.network);
    }

    public synchronized Set<String> subscriptions(String stationKey, String userKey) {
        return new TreeSet<>(subscriptions.getOrDefault(stationKey + "/" + userKey, Set.of()));
    }

    public synchronized int adViews(String adUuid) { return adCounts.getOrDefault(adUuid, new int[2])[0]; }
    public synchronized int adClicks(String adUuid) { return adCounts.getOrDefault(adUuid, new int[2])[1]; }
    /** SNS endpoint ARN created for a push token, or null. */
    public String snsEndpointArn(String token) { return snsArns.get(token); }
    public byte[] uploadedImage(String uuid) { return images.get(uuid); }

    /** Publishes to a PubNub channel; subscribers waiting on it get it at once. Returns the timetoken. */
    public long publish(String channel, Object payload) { return publish(channel, payload, "stub-server"); }

    private long publish(String channel, Object payload, String publisher) {
        synchronized (pnLock) {
            lastTt = Math.max(System.currentTimeMillis() * 10000, lastTt) + 1;
            pnLog.add(new Object[] {lastTt, channel, payload, publisher});
            if (pnLog.size() > 2000) pnLog.remove(0);
            pnLock.notifyAll();
            return lastTt;
        }
    }

    /** Payloads published to a channel so far, oldest first. */
    public List<Object> published(String channel) {
        synchronized (pnLock) {
            List<Object> out = new ArrayList<>();
            for (Object[] m : pnLog) if (m[1].equals(channel)) out.add(m[2]);
            return out;
        }
    }

    /** Channels a PubNub client has subscribed to and not left. */
    public Set<String> pubnubChannels() { synchronized (pnLock) { return new LinkedHashSet<>(pnChannels); } }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty(DATA_PROPERTY, DEFAULT_DATA.toString()));
        StubServer s = start(data, port);
        System.out.println(s.baseUrl());
        s.appProperties().forEach((k, v) -> System.out.println(k + "=" + v));
        System.out.flush();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP dispatch

    static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] seg = segments(ex.getRequestURI().getRawPath());
            String root = seg.length == 0 ? "" : seg[0];
            String[] rest = Arrays.copyOfRange(seg, Math.min(1, seg.length), seg.length);
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            switch (root) {
                case "core": {
                    JSONObject out;
                    if (method.equals("POST")) out = post(rest, ex);
                    else { requireGet(method); synchronized (this) { out = core(rest, q); } }
                    send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "image": imageHost(ex, method, rest); return;
                case "img": {
                    requireGet(method);
                    String name = one(rest, ".png");
                    int w = intParam(q.get("w"), name.startsWith("splash") ? 360 : 96), h = intParam(q.get("h"), name.startsWith("splash") ? 640 : 96);
                    send(ex, 200, "image/png", pngCache.computeIfAbsent(name + "@" + w + "x" + h, k -> png(name, w, h)));
                    return;
                }
                case "media": {
                    requireGet(method);
                    byte[] b = rest.length == 1 ? media.get(rest[0]) : null;
                    if (b == null) throw new HttpError(404, "no such media");
                    send(ex, 200, "audio/mp4", b);
                    return;
                }
                case "stream": streamHost(ex, method, rest); return;
                case "web": {
                    requireGet(method);
                    String name = one(rest, ".html");
                    send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + name + "</title></head><body><h1>"
                            + name + "</h1><p>Served by the Commotion stub server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                case "video": { // the shortest well-formed MP4 start: an ftyp box only
                    requireGet(method);
                    one(rest, ".mp4");
                    send(ex, 200, "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
                    return;
                }
                case "sns": sns(ex, q); return;
                case "v2": case "publish": case "time": pubnub(ex, seg, q); return;
                default: throw new HttpError(404, "unknown path");
            }
        } catch (HttpError e) {
            sendJson(ex, e.code, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            sendJson(ex, 400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void requireGet(String method) throws HttpError {
        if (!method.equals("GET") && !method.equals("HEAD")) throw new HttpError(405, "method not allowed");
    }

    /** The single segment of rest, which must end with the given extension; returns it without. */
    private static String one(String[] rest, String ext) throws HttpError {
        if (rest.length != 1 || !rest[0].endsWith(ext) || rest[0].length() == ext.length()) throw new HttpError(404, "unknown path");
        return rest[0].substring(0, rest[0].length() - ext.length());
    }

    // ------------------------------------------------------------------ Commotion core API

    private JSONObject core(String[] p, Map<String, String> q) throws Exception {
        if (p.length == 4 && p[1].equals("app") && p[2].equals("config")) {
            JSONArray st = new JSONArray();
            for (StationState s : stations.values()) st.put(s.config);
            return new JSONObject().put("configuration", new JSONObject().put("stations", st).putOpt("secondarySplash", splash));
        }
        if (p.length < 2) throw new HttpError(404, "unknown path");
        Object[] wall = wall(p[0]);
        StationState s = (StationState) wall[0];
        String key = s.config.getString("stationKey"), network = (String) wall[1];
        String path = String.join("/", Arrays.copyOfRange(p, 1, p.length));
        if (path.equals("user/session")) {
            String uk = param(q, "userkey"), pk = param(q, "publickey");
            if (uk.isEmpty() || pk.isEmpty()) throw new HttpError(400, "userkey and publickey are required");
            User u = provision(uk, pk);
            if (!param(q, "caption").isEmpty()) u.caption = param(q, "caption");
            if (!param(q, "avatar").isEmpty()) u.avatar = param(q, "avatar");
            if (!param(q, "pushtoken").isEmpty()) u.pushToken = param(q, "pushtoken");
            if (!param(q, "facebookid").isEmpty()) u.facebookId = param(q, "facebookid");
            if (!param(q, "twitterid").isEmpty()) u.twitterId = param(q, "twitterid");
            u.network = network;
            return new JSONObject().put("caption", u.caption);
        }
        if (path.equals("stream/public/json")) // since: microseconds
            return new JSONObject().put("stream", select(s.stream, m -> true, since(q, "us"), count(q)));
        if (p.length == 5 && path.startsWith("stream/user/") && p[4].equals("public")) { // since: milliseconds
            String pk = p[3];
            return new JSONObject().put("stream", select(s.stream, m -> pk.equals(m.optString("userpublickey")), since(q, "ms"), count(q)));
        }
        if (p.length == 4 && p[1].equals("user") && p[3].equals("overview")) {
            User u = usersByPublic.get(p[2]);
            if (u == null) throw new HttpError(404, "unknown user");
            return new JSONObject().put("user", new JSONObject().put("avatar", u.avatar).put("caption", u.caption).put("network", u.network));
        }
        if (p.length == 6 && p[1].equals("user") && p[3].equals("subscription") && p[5].matches("subscribe|unsubscribe")) {
            if (!subscriptionIds(s).contains(p[4])) throw new HttpError(404, "unknown subscription");
            Set<String> set = subscriptions.computeIfAbsent(key + "/" + p[2], k -> new TreeSet<>());
            if (p[5].equals("subscribe")) set.add(p[4]); else set.remove(p[4]);
            return new JSONObject().put("subscriptions", new JSONArray(set));
        }
        if (p.length == 3 && p[1].equals("stream")) return new JSONObject().put("stream", new JSONArray().put(strip(find(s, p[2]))));
        if (p.length == 4 && p[1].equals("stream") && p[3].equals("replies")) {
            find(s, p[2]);
            JSONArray out = new JSONArray();
            for (JSONObject m : s.stream) if (p[2].equals(m.optString("parentstreamuuid"))) out.put(strip(m));
            return new JSONObject().put("replies", out);
        }
        if (path.equals("nowplaying")) {
            JSONArray last = select(s.stream, m -> m.optInt("streamtypeid") == 2, Long.MAX_VALUE, 1);
            return last.length() == 0 ? new JSONObject() : new JSONObject().put("song", last.getJSONObject(0).getJSONObject("detail"));
        }
        if (path.equals("nowplaying/songs")) { // since: seconds
            JSONArray songs = new JSONArray(), items = select(s.stream, m -> m.optInt("streamtypeid") == 2, since(q, "s"), count(q));
            for (int i = 0; i < items.length(); i++) songs.put(items.getJSONObject(i).getJSONObject("detail"));
            return new JSONObject().put("songs", songs);
        }
        if (path.equals("nowplaying/artist/profile")) {
            String name = param(q, "name");
            for (Iterator<String> it = artists.keys(); it.hasNext(); ) {
                String a = it.next();
                if (a.equalsIgnoreCase(name.trim())) return new JSONObject().put("artist", artists.getJSONObject(a));
            }
            throw new HttpError(404, "unknown artist");
        }
        if (p.length == 7 && p[1].equals("nowplaying") && p[2].equals("song") && p[4].equals("stream") && p[6].equals("vote"))
            return vote(s, p[3], p[5], param(q, "userkey"), param(q, "score"));
        if (p.length == 6 && p[1].equals("ad") && p[3].equals("instance") && p[5].matches("view|click")) {
            JSONObject ad = find(s, p[4]);
            if (ad.optInt("streamtypeid") != 1 || !p[2].equals(ad.getJSONObject("detail").optString("aduuid"))) throw new HttpError(404, "unknown ad");
            int[] c = adCounts.computeIfAbsent(p[2], k -> new int[2]);
            c[p[5].equals("view") ? 0 : 1]++;
            return new JSONObject().put("aduuid", p[2]).put("views", c[0]).put("clicks", c[1]);
        }
        throw new HttpError(404, "unknown path");
    }

    /** {station, network name} for a wall key stationKey_{android|ios|web}Key. */
    private Object[] wall(String wall) throws HttpError {
        for (StationState s : stations.values()) {
            String k = s.config.optString("stationKey") + "_";
            if (wall.equals(k + s.config.optString("androidKey"))) return new Object[] {s, "android"};
            if (wall.equals(k + s.config.optString("iosKey"))) return new Object[] {s, "ios"};
            if (wall.equals(k + s.config.optString("webKey"))) return new Object[] {s, "web"};
        }
        throw new HttpError(404, "unknown wall " + wall);
    }

    private static String endpointId(String network) { return network.equals("web") ? "1" : network.equals("ios") ? "3" : "2"; }

    private JSONObject vote(StationState s, String songUuid, String streamUuid, String userKey, String score) throws Exception {
        JSONObject item = find(s, streamUuid);
        JSONObject song = item.getJSONObject("detail");
        if (item.optInt("streamtypeid") != 2 || !songUuid.equals(song.optString("songuuid"))) throw new HttpError(404, "unknown song");
        if (!score.equals("1") && !score.equals("-1")) throw new HttpError(400, "score must be 1 or -1");
        User u = usersByKey.get(userKey);
        if (u == null) throw new HttpError(403, "unknown userkey");
        int total = tally(s, streamUuid, userKey, Integer.parseInt(score), song);
        JSONObject detail = new JSONObject().put("voted", Integer.parseInt(score)).put("user", u.brief()).put("song", new JSONObject(song.toString()));
        publishItem(s.config.getString("stationKey"), message(s, 6, detail, u.pub, u.network, "", System.currentTimeMillis(), null));
        return new JSONObject().put("score", total);
    }

    /** Records a user's vote (a later vote replaces an earlier one) and updates the song's score. */
    private static int tally(StationState s, String streamUuid, String voter, int vote, JSONObject song) throws JSONException {
        Map<String, Integer> votes = s.votes.computeIfAbsent(streamUuid, k -> new HashMap<>());
        votes.put(voter, vote);
        int total = s.baseScores.getOrDefault(streamUuid, 0);
        for (int v : votes.values()) total += v;
        total = Math.max(-100, Math.min(100, total));
        song.put("score", total);
        return total;
    }

    private static Set<String> subscriptionIds(StationState s) {
        Set<String> ids = new HashSet<>();
        JSONArray items = s.config.optJSONArray("menuItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject data = items.optJSONObject(i) == null ? null : items.optJSONObject(i).optJSONObject("moduleData");
            JSONArray subs = data == null ? null : data.optJSONArray("subscriptions");
            for (int j = 0; subs != null && j < subs.length(); j++) ids.add(subs.optJSONObject(j).optString("id"));
        }
        return ids;
    }

    /** POST {wall}/message/core: a shout (or a reply) into the stream and onto the station's channel. */
    private JSONObject post(String[] p, HttpExchange ex) throws Exception {
        if (p.length != 3 || !p[1].equals("message") || !p[2].equals("core")) throw new HttpError(404, "unknown path");
        Map<String, Part> form = readForm(ex);
        synchronized (this) {
            Object[] wall = wall(p[0]);
            StationState s = (StationState) wall[0];
            User u = usersByKey.get(text(form, "userkey"));
            if (u == null) throw new HttpError(403, "unknown userkey");
            String msg = text(form, "msg"), photo = text(form, "photoUrl"), mediaUrl = "", thumb = "";
            if (!photo.isEmpty()) { mediaUrl = photo; thumb = photo; }
            else if (form.containsKey("audio") && form.get("audio").data.length > 0) {
                String id = uuid() + ".m4a";
                media.put(id, form.get("audio").data);
                mediaUrl = base + "/media/" + id;
            }
            if (msg.trim().isEmpty() && mediaUrl.isEmpty()) throw new HttpError(400, "empty message");
            String replyId = text(form, "replyid");
            if (!replyId.isEmpty()) find(s, replyId);
            JSONObject detail = new JSONObject().put("caption", u.caption).put("msg", msg).put("media", mediaUrl).put("avatar", u.avatar)
                    .put("network", (String) wall[1]).put("video", "").put("thumbnail", thumb)
                    .put("replycontext", replyId.isEmpty() ? "" : text(form, "replycontext"))
                    .put("replycaption", replyId.isEmpty() ? "" : text(form, "replycaption"));
            JSONObject m = message(s, 3, detail, u.pub, (String) wall[1], replyId, System.currentTimeMillis(), null);
            return new JSONObject().put("stream", new JSONArray().put(publishItem(s.config.getString("stationKey"), m)));
        }
    }

    // ------------------------------------------------------------------ stream state

    private StationState state(String stationKey) {
        StationState s = stations.get(stationKey);
        if (s == null) throw new IllegalArgumentException("unknown station " + stationKey);
        return s;
    }

    private User provision(String userKey, String publicKey) {
        User u = usersByKey.get(userKey);
        if (u == null) {
            u = new User();
            u.key = userKey;
            u.caption = "Listener " + publicKey.substring(0, Math.min(6, publicKey.length()));
            u.avatar = base + "/img/avatar-" + publicKey.replaceAll("[^A-Za-z0-9-]", "") + ".png";
            usersByKey.put(userKey, u);
        }
        if (u.pub != null) usersByPublic.remove(u.pub);
        u.pub = publicKey;
        usersByPublic.put(publicKey, u);
        return u;
    }

    private static JSONObject message(StationState s, int type, JSONObject detail, String userPub, String network,
                                      String parent, long millis, String id) throws JSONException {
        JSONObject m = new JSONObject().put("streamtypeid", type).put("streamuuid", id == null ? uuid() : id)
                .put("timestamp", millis / 1000).put("detail", detail).put("userpublickey", userPub == null ? "" : userPub)
                .put("endpointid", endpointId(network == null ? "" : network)).put("parentstreamuuid", parent == null ? "" : parent);
        m.put("_ms", millis); // ordering key, removed from answers by select()
        s.stream.add(m);
        s.stream.sort(Comparator.comparingLong(x -> x.optLong("_ms")));
        return m;
    }

    private static JSONObject song(StationState s, String id, JSONObject song, long millis) throws JSONException {
        String streamUuid = id == null ? uuid() : id;
        song.put("streamuuid", streamUuid).put("timestamp", millis / 1000).put("score", song.optInt("score"));
        s.baseScores.put(streamUuid, song.optInt("score"));
        return message(s, 2, song, "", "", "", millis, streamUuid);
    }

    private JSONObject publishItem(String stationKey, JSONObject m) throws JSONException {
        JSONObject clean = strip(m);
        publish(stationKey, clean);
        return clean;
    }

    private static JSONObject strip(JSONObject m) throws JSONException {
        JSONObject c = new JSONObject(m.toString());
        c.remove("_ms");
        return c;
    }

    /** Newest first, at or before the boundary (in milliseconds), at most count. */
    private static JSONArray select(List<JSONObject> stream, java.util.function.Predicate<JSONObject> f, long untilMs, int count) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = stream.size() - 1; i >= 0 && out.length() < count; i--) {
            JSONObject m = stream.get(i);
            if (m.optLong("_ms") <= untilMs && f.test(m)) out.put(strip(m));
        }
        return out;
    }

    private static JSONObject find(StationState s, String streamUuid) throws HttpError {
        for (JSONObject m : s.stream) if (streamUuid.equals(m.optString("streamuuid"))) return m;
        throw new HttpError(404, "unknown stream item " + streamUuid);
    }

    /** The "since" boundary in milliseconds: "now" (or none), else a number in the given unit (us, ms or s). */
    private static long since(Map<String, String> q, String unit) {
        String v = q.getOrDefault("since", "now");
        if (v.isEmpty() || v.equals("now")) return Long.MAX_VALUE;
        long n = Long.parseLong(v);
        return unit.equals("us") ? n / 1000 : unit.equals("s") ? n * 1000 + 999 : n;
    }

    private static int count(Map<String, String> q) { return Math.max(1, intParam(q.get("count"), 30)); }

    private void seed(JSONObject c) throws Exception {
        StationState s = state(c.optString("station", stations.keySet().iterator().next()));
        long ms = System.currentTimeMillis() - c.optLong("ago") * 1000;
        String type = c.getString("type"), id = c.optString("id", null);
        User u = usersByPublic.get(c.optString("user"));
        JSONObject d = new JSONObject();
        switch (type) {
            case "song":
                for (String k : new String[] {"songuuid", "songtitle", "songartist", "songartwork", "songitunespreview", "score"}) d.put(k, c.opt(k));
                song(s, id, d, ms);
                return;
            case "ad":
                for (String k : new String[] {"text", "title", "url", "aduuid", "image"}) d.put(k, c.optString(k));
                message(s, 1, d, "", "", "", ms, id);
                return;
            case "nugget":
                message(s, 5, d.put("msg", c.getString("msg")), "", "", "", ms, id);
                return;
            case "vote": {
                JSONObject played = find(s, c.getString("song")), song = played.getJSONObject("detail");
                tally(s, played.getString("streamuuid"), u.key, c.getInt("voted"), song);
                d.put("voted", c.getInt("voted")).put("user", u.brief()).put("song", new JSONObject(song.toString()));
                message(s, 6, d, u.pub, u.network, "", ms, id);
                return;
            }
            case "shout": case "djchat": {
                String parent = c.optString("replyTo");
                JSONObject p = parent.isEmpty() ? null : find(s, parent).getJSONObject("detail");
                d.put("caption", u.caption).put("msg", c.getString("msg")).put("media", c.optString("photo")).put("avatar", u.avatar)
                        .put("network", u.network).put("video", "").put("thumbnail", c.optString("photo"))
                        .put("replycontext", p == null ? "" : p.optString("msg")).put("replycaption", p == null ? "" : p.optString("caption"));
                message(s, type.equals("shout") ? 3 : 4, d, u.pub, u.network, parent, ms, id);
                return;
            }
            default: throw new IllegalArgumentException("unknown content type " + type);
        }
    }

    // ------------------------------------------------------------------ images and stream host

    private void imageHost(HttpExchange ex, String method, String[] rest) throws Exception {
        if (method.equals("POST") && rest.length == 0) {
            Part img = readForm(ex).get("img");
            if (img == null || img.data.length == 0) throw new HttpError(400, "missing file part img");
            String id = uuid();
            images.put(id, img.data);
            send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("uuid", id).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        requireGet(method);
        // /image/{size}/{uuid}.jpg, also with the ":iphone" suffix the app adds for shout media
        String name = rest.length == 0 ? "" : rest[rest.length - 1].replaceFirst(":iphone$", "").replaceFirst("\\.(jpg|jpeg|png)$", "");
        byte[] b = rest.length <= 2 ? images.get(name) : null;
        if (b == null) throw new HttpError(404, "no such image");
        send(ex, 200, b.length > 3 && b[1] == 'P' && b[2] == 'N' ? "image/png" : "image/jpeg", b);
    }

    private void streamHost(HttpExchange ex, String method, String[] rest) throws Exception {
        requireGet(method);
        if (rest.length == 1 && rest[0].endsWith(".pls")) {
            String name = one(rest, ".pls");
            String pls = "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream/" + name + ".mp3\nTitle1=" + title(name) + "\nLength1=-1\nVersion=2\n";
            send(ex, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
            return;
        }
        one(rest, ".mp3");
        // Silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz: a 4-byte header and zeroed side info and data.
        byte[] audio = new byte[417 * 40];
        for (int i = 0; i < audio.length; i += 417) { audio[i] = (byte) 0xFF; audio[i + 1] = (byte) 0xFB; audio[i + 2] = (byte) 0x90; }
        send(ex, 200, "audio/mpeg", audio);
    }

    private synchronized String title(String plsName) {
        for (StationState s : stations.values())
            if (s.config.optString("audioStreamUrl").endsWith("/stream/" + plsName + ".pls")) return s.config.optString("stationTitle");
        return plsName;
    }

    private static byte[] png(String name, int w, int h) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.setColor(c.brighter().brighter());
            g.fillOval(w / 4, h / 4, w / 2, Math.min(h / 2, w / 2));
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ SNS

    private void sns(HttpExchange ex, Map<String, String> q) throws IOException {
        // No request signature or credentials are checked, unlike Amazon SNS, which rejects
        // unsigned requests; parameters other than Action, Token and PlatformApplicationArn, such
        // as CustomUserData or Attributes, are ignored.
        Map<String, String> f = new HashMap<>(q);
        f.putAll(parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String requestId = uuid(), token = f.getOrDefault("Token", ""), app = f.getOrDefault("PlatformApplicationArn", "");
        String[] arn = app.split(":", 6);
        String error = !"CreatePlatformEndpoint".equals(f.get("Action")) ? "InvalidAction"
                : token.isEmpty() || arn.length != 6 || !arn[5].startsWith("app/") ? "InvalidParameter" : null;
        String xml;
        if (error != null) {
            xml = "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>" + error
                    + "</Code><Message>" + error + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>";
        } else {
            // Endpoints are keyed by token alone, so the same token under another platform
            // application gets back its first ARN, whereas Amazon SNS keeps endpoints per
            // application.
            String endpoint = snsArns.computeIfAbsent(token, t -> String.join(":", arn[0], arn[1], arn[2], arn[3], arn[4],
                    "endpoint/" + arn[5].substring(4) + "/" + UUID.nameUUIDFromBytes(t.getBytes(StandardCharsets.UTF_8))));
            xml = "<CreatePlatformEndpointResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><CreatePlatformEndpointResult><EndpointArn>"
                    + endpoint + "</EndpointArn></CreatePlatformEndpointResult><ResponseMetadata><RequestId>" + requestId
                    + "</RequestId></ResponseMetadata></CreatePlatformEndpointResponse>";
        }
        ex.getResponseHeaders().set("x-amzn-RequestId", requestId);
        send(ex, error == null ? 200 : 400, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ PubNub

    private void pubnub(HttpExchange ex, String[] p, Map<String, String> q) throws Exception {
        requireGet(ex.getRequestMethod());
        String body;
        if (p.length == 2 && p[0].equals("time")) {
            synchronized (pnLock) { body = "[" + Math.max(System.currentTimeMillis() * 10000, lastTt) + "]"; }
        } else if (p.length == 7 && p[0].equals("publish")) { // publish/{pubKey}/{subKey}/0/{channel}/0/{message}
            // Publish and subscribe keys in the path are never checked, unlike PubNub, which
            // rejects unknown keys; publish is taken only by GET here, while PubNub also accepts
            // it by POST.
            body = "[1,\"Sent\",\"" + publish(p[4], new JSONArray("[" + p[6] + "]").get(0), q.getOrDefault("uuid", "")) + "\"]";
        } else if (p.length == 5 && p[0].equals("v2") && p[1].equals("subscribe") && p[4].equals("0")) {
            // Filter expressions, channel groups and state in the query are ignored, though PubNub
            // applies them.
            body = subscribe(p[2], channels(p[3]), q.getOrDefault("tt", "0"));
        } else if (p.length == 7 && p[0].equals("v2") && p[1].equals("presence") && p[2].equals("sub-key") && p[4].equals("channel")
                && p[6].matches("heartbeat|leave")) {
            synchronized (pnLock) {
                // Only a leave removes channels here; PubNub also drops a client from presence
                // once its heartbeats stop for longer than the heartbeat timeout.
                if (p[6].equals("leave")) pnChannels.removeAll(channels(p[5])); else pnChannels.addAll(channels(p[5]));
            }
            body = "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"" + (p[6].equals("leave") ? ",\"action\":\"leave\"}" : "}");
        } else {
            throw new HttpError(404, "unknown path");
        }
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> channels(String csv) {
        List<String> out = new ArrayList<>();
        // Presence channels ending in -pnpres are dropped, so a subscriber never gets the join,
        // leave or timeout events PubNub sends on them.
        for (String c : csv.split(",")) if (!c.isEmpty() && !c.endsWith("-pnpres")) out.add(c);
        return out;
    }

    /** tt=0: the current timetoken at once. Otherwise waits for messages after tt on the channels. */
    private String subscribe(String subKey, List<String> chans, String ttText) throws JSONException, InterruptedException {
        long tt = Long.parseLong(ttText);
        JSONArray messages = new JSONArray();
        long next;
        synchronized (pnLock) {
            pnChannels.addAll(chans);
            long deadline = System.currentTimeMillis() + longPollMillis;
            next = tt == 0 ? Math.max(System.currentTimeMillis() * 10000, lastTt) : tt;
            while (tt != 0 && !stopped) {
                for (Object[] m : pnLog) {
                    long mt = (Long) m[0];
                    if (mt <= tt || !chans.contains((String) m[1])) continue;
                    messages.put(new JSONObject().put("a", "1").put("f", 0).put("i", m[3]).put("k", subKey)
                            .put("c", m[1]).put("b", m[1]).put("d", m[2])
                            .put("p", new JSONObject().put("t", String.valueOf(mt)).put("r", 1)));
                    next = Math.max(next, mt);
                }
                long left = deadline - System.currentTimeMillis();
                if (messages.length() > 0 || left <= 0) break;
                pnLock.wait(left);
            }
        }
        return new JSONObject().put("t", new JSONObject().put("t", String.valueOf(next)).put("r", 1)).put("m", messages).toString();
    }

    // ------------------------------------------------------------------ HTTP helpers

    static final class Part {
        final String filename; final byte[] data;
        Part(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    private static String text(Map<String, Part> form, String name) {
        Part p = form.get(name);
        String v = p == null ? "" : new String(p.data, StandardCharsets.UTF_8);
        return v.equals("null") ? "" : v;
    }

    /** multipart/form-data (file and text parts) or application/x-www-form-urlencoded. */
    static Map<String, Part> readForm(HttpExchange ex) throws IOException, HttpError {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> out = new LinkedHashMap<>();
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> out.put(k, new Part(null, v.getBytes(StandardCharsets.UTF_8))));
            return out;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new HttpError(400, "multipart boundary not found");
        while (true) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), skip = 4;
            if (hdrEnd < 0 || hdrEnd > next) { hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
            if (hdrEnd < 0 || hdrEnd > next) throw new HttpError(400, "bad multipart part");
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end > 0 && body[end - 1] == '\n') end--;
            if (end > 0 && body[end - 1] == '\r') end--;
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (name != null) out.put(name, new Part(filename, Arrays.copyOfRange(body, hdrEnd + skip, Math.max(hdrEnd + skip, end))));
            pos = next;
        }
        return out;
    }

    private static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Query value with the app's literal "null" treated as absent. */
    private static String param(Map<String, String> q, String key) {
        String v = q.getOrDefault(key, "").trim();
        return v.equals("null") ? "" : v;
    }

    private static int intParam(String v, int dflt) {
        try { return v == null ? dflt : Integer.parseInt(v); } catch (NumberFormatException e) { return dflt; }
    }

    /** Path segments, percent-decoded ('+' kept as is, as in paths). */
    private static String[] segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) if (!s.isEmpty()) out.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        return out.toArray(new String[0]);
    }

    private static String uuid() { return UUID.randomUUID().toString(); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static void sendJson(HttpExchange ex, int code, String error) throws IOException {
        String body;
        try { body = new JSONObject().put("error", error).toString(); } catch (JSONException e) { body = "{}"; }
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
