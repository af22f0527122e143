/*
 * Stand-in for the messenger's remote API, which can't be had here: a small working server on
 * the loopback interface (HTTPS, JDK com.sun.net.httpserver). Its state lives in memory, seeded
 * from seed.json; every reply is computed from that state in the shapes the app parses.
 *
 *   POST /token                  password login: {access_token, user_id, secret} or {error}
 *   POST /method/<name>          one method per call of the app's Api class, signed with the
 *                                session's secret; {"response": ...} or {"error": {...}}
 *   GET  /im?act=a_check&...     long poll of the user's events
 *   POST /upload/<kind>          multipart photo upload
 *   GET  /files/<name>           photos, documents, audio, video and uploads it serves
 *   GET  /captcha/<sid>.png      captcha picture showing its code
 *
 * Run alone: java apistub.ApiStub [port]  (keystore from -Dstub.keystore, -Dstub.storepass).
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStub {
    static final String CLIENT_ID = "vk-messenger";
    static final String HOST = "@HOST@";
    static final String HOSTNAME = "@HOSTNAME@";
    static final long CHAT_PEER = 2000000000L;
    static final int PAGE = 20;

    static class User {
        int id;
        String first, last, phone, email, password, photo, big;
        int sex;
        boolean online, closed;
        long lastSeen;
        String device;
    }

    static class Msg {
        int mid, from, to, chat;
        long date;
        String body;
        JSONArray attach;
        List<Integer> fwd = new ArrayList<>();
        String geo;
        boolean read;
        Set<Integer> deletedFor = new HashSet<>();
    }

    static class Chat {
        int id, admin;
        String title;
        Map<Integer, Integer> members = new LinkedHashMap<>(); // uid -> inviter
        Set<Integer> left = new HashSet<>(); // former members: they may still read it, not write
    }

    static class Session {
        int uid;
        String token, secret, key;
    }

    static class Pending {
        String sid, code, first, last;
    }

    static class ApiError extends Exception {
        final int code;
        final JSONObject extra = new JSONObject();

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Set<String> friends = new HashSet<>();          // "a:b" with a < b
    final List<int[]> friendOrder = new ArrayList<>();
    final Set<String> requests = new LinkedHashSet<>();   // "from:to"
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final List<Msg> messages = new ArrayList<>();
    final Map<String, JSONObject> attachments = new HashMap<>(); // "photo1", "doc1" ...
    final Map<Integer, JSONObject> videos = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, List<JSONArray>> events = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> uploads = new HashMap<>(); // photo key -> file name
    final Map<Integer, List<Long>> sent = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>(); // sid -> code
    final Map<Integer, List<String>> imported = new HashMap<>();
    final Random random = new Random();
    final int floodLimit;
    int nextPid = 100, nextChat = 100, nextUpload = 1;
    final HttpsServer server;

    public ApiStub(int port, int floodLimit) throws Exception {
        this.floodLimit = floodLimit;
        seed();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiStub stub = new ApiStub(args.length > 0 ? Integer.parseInt(args[0]) : 0, 20);
        System.out.println("ApiStub listening on port " + stub.port());
    }

    static SSLContext sslContext() throws Exception {
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS reads its curve parameters once, from the first security provider: read
        // them now, before a Robolectric test puts Conscrypt first, which can't give them.
        ctx.createSSLEngine();
        return ctx;
    }

    // ---------------------------------------------------------------- seed and placeholder files

    private void seed() throws Exception {
        JSONObject s;
        try (InputStream in = ApiStub.class.getResourceAsStream("/seed.json")) {
            s = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long now = now();
        JSONArray us = s.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.first = o.getString("first");
            u.last = o.getString("last");
            u.sex = o.getInt("sex");
            u.phone = o.optString("phone", null);
            u.email = o.optString("email", null);
            u.password = o.getString("password");
            u.online = o.optInt("online") == 1;
            u.closed = o.optInt("closed") == 1;
            u.lastSeen = now - 600L * u.id;
            u.photo = HOST + "/files/u" + u.id + ".png";
            u.big = HOST + "/files/u" + u.id + "_big.png";
            Color c = new Color(Integer.parseInt(o.getString("color"), 16));
            files.put("u" + u.id + ".png", png(50, 50, c, null));
            files.put("u" + u.id + "_big.png", png(200, 200, c, null));
            users.put(u.id, u);
        }
        JSONArray fs = s.getJSONArray("friends");
        for (int i = 0; i < fs.length(); i++) befriend(fs.getJSONArray(i).getInt(0), fs.getJSONArray(i).getInt(1));
        JSONArray rs = s.getJSONArray("requests");
        for (int i = 0; i < rs.length(); i++) requests.add(rs.getJSONArray(i).getInt(0) + ":" + rs.getJSONArray(i).getInt(1));
        JSONArray cs = s.getJSONArray("chats");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            Chat c = new Chat();
            c.id = o.getInt("id");
            c.title = o.getString("title");
            c.admin = o.getInt("admin");
            JSONArray ms = o.getJSONArray("members");
            for (int j = 0; j < ms.length(); j++) c.members.put(ms.getJSONArray(j).getInt(0), ms.getJSONArray(j).getInt(1));
            chats.put(c.id, c);
        }
        JSONArray ps = s.getJSONArray("photos");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            String name = "p" + o.getInt("pid") + ".png";
            files.put(name, png(320, 240, new Color(Integer.parseInt(o.getString("color"), 16)), null));
            attachments.put("photo" + o.getInt("pid"), photo(o.getInt("pid"), o.getInt("owner"), name));
        }
        JSONArray vs = s.getJSONArray("videos");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject o = vs.getJSONObject(i);
            int vid = o.getInt("vid");
            files.put("v" + vid + ".png", png(320, 180, Color.DARK_GRAY, null));
            JSONObject fl = new JSONObject();
            // a video kept on another site has only its link there
            if (o.has("external")) fl.put("external", o.getString("external"));
            else for (int q : new int[] {240, 360, 480, 720}) {
                files.put("v" + vid + "_" + q + ".mp4", ("video " + vid + " at " + q + "p").getBytes(StandardCharsets.UTF_8));
                fl.put("mp4_" + q, HOST + "/files/v" + vid + "_" + q + ".mp4");
            }
            JSONObject v = new JSONObject().put("vid", vid).put("owner_id", o.getInt("owner"))
                    .put("title", o.getString("title")).put("description", o.getString("description"))
                    .put("duration", o.getInt("duration")).put("image", HOST + "/files/v" + vid + ".png")
                    .put("image_big", HOST + "/files/v" + vid + ".png").put("image_small", HOST + "/files/v" + vid + ".png")
                    .put("views", 10).put("date", now - 86400);
            attachments.put("video" + vid, new JSONObject().put("type", "video").put("video", v));
            videos.put(vid, new JSONObject(v.toString()).put("files", fl));
        }
        JSONArray ds = s.getJSONArray("docs");
        for (int i = 0; i < ds.length(); i++) {
            JSONObject o = ds.getJSONObject(i);
            byte[] body = ("Документ " + o.getString("title") + "\n").getBytes(StandardCharsets.UTF_8);
            String name = "d" + o.getInt("did") + "." + o.getString("ext");
            files.put(name, body);
            attachments.put("doc" + o.getInt("did"), new JSONObject().put("type", "doc").put("doc", new JSONObject()
                    .put("did", o.getInt("did")).put("owner_id", o.getInt("owner")).put("title", o.getString("title"))
                    .put("size", body.length).put("ext", o.getString("ext")).put("url", HOST + "/files/" + name)));
        }
        JSONArray as = s.getJSONArray("audios");
        for (int i = 0; i < as.length(); i++) {
            JSONObject o = as.getJSONObject(i);
            String name = "a" + o.getInt("aid") + ".wav";
            files.put(name, wav(o.getInt("duration")));
            attachments.put("audio" + o.getInt("aid"), new JSONObject().put("type", "audio").put("audio", new JSONObject()
                    .put("aid", o.getInt("aid")).put("owner_id", o.getInt("owner")).put("performer", o.getString("performer"))
                    .put("title", o.getString("title")).put("duration", o.getInt("duration")).put("url", HOST + "/files/" + name)));
        }
        JSONArray ms = s.getJSONArray("messages");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Msg m = new Msg();
            m.mid = messages.size() + 1;
            m.from = o.getInt("from");
            m.to = o.optInt("to");
            m.chat = o.optInt("chat");
            m.date = now - o.getLong("ago");
            m.body = o.getString("body");
            m.read = o.optInt("read") == 1;
            m.geo = o.optString("geo", null);
            JSONArray at = o.optJSONArray("attach");
            if (at != null) {
                m.attach = new JSONArray();
                for (int j = 0; j < at.length(); j++) m.attach.put(attachments.get(at.getString(j)));
            }
            JSONArray fw = o.optJSONArray("fwd");
            if (fw != null) for (int j = 0; j < fw.length(); j++) m.fwd.add(fw.getInt(j));
            messages.add(m);
        }
    }

    static JSONObject photo(int pid, int owner, String file) throws Exception {
        JSONArray sizes = new JSONArray()
                .put(new JSONObject().put("src", HOST + "/files/" + file).put("width", 130).put("height", 98).put("type", "m"))
                .put(new JSONObject().put("src", HOST + "/files/" + file).put("width", 604).put("height", 453).put("type", "x"));
        return new JSONObject().put("type", "photo").put("photo",
                new JSONObject().put("pid", pid).put("aid", -3).put("owner_id", owner).put("sizes", sizes));
    }

    static byte[] png(int w, int h, Color c, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h / 2));
            g.drawString(text, 10, h * 2 / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** 8 kHz, 8 bit mono sine tone of the given length */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        writeLittleEndian(out, 36 + n);
        out.writeBytes("WAVEfmt ".getBytes());
        writeLittleEndian(out, 16);
        out.write(1); out.write(0); out.write(1); out.write(0);
        writeLittleEndian(out, 8000);
        writeLittleEndian(out, 8000);
        out.write(1); out.write(0); out.write(8); out.write(0);
        out.writeBytes("data".getBytes());
        writeLittleEndian(out, n);
        for (int i = 0; i < n; i++) out.write((int) (128 + 60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        return out.toByteArray();
    }

    static void writeLittleEndian(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write((v >> (8 * i)) & 0xff);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String normalizePhone(String p) {
        return p.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
    }

    static boolean wellFormedPhone(String p) {
        return p != null && p.matches("\\+\\d{10,15}");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/files/") || path.startsWith("/captcha/")) {
                body = path.startsWith("/files/") ? files.get(path.substring(7)) : captchaImage(path.substring(9).replace(".png", ""));
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav"
                        : path.endsWith(".mp4") ? "video/mp4" : "text/plain; charset=utf-8";
            } else {
                byte[] raw = ex.getRequestBody().readAllBytes();
                String reply;
                if (path.equals("/token")) {
                    JSONObject r = token(params(new String(raw, StandardCharsets.UTF_8)));
                    if (r.has("error")) status = 401;
                    reply = r.toString();
                } else if (path.startsWith("/method/")) {
                    reply = method(path, new String(raw, StandardCharsets.UTF_8)).toString();
                } else if (path.equals("/im")) {
                    reply = poll(params(ex.getRequestURI().getRawQuery())).toString();
                } else if (path.startsWith("/upload/")) {
                    reply = upload(ex.getRequestURI().getRawQuery(), raw).toString();
                } else {
                    status = 404;
                    reply = "{}";
                }
                body = reply.replace(HOST, "https://" + host).replace(HOSTNAME, host).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> params(String q) {
        Map<String, String> p = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return p;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private synchronized JSONObject token(Map<String, String> p) throws Exception {
        if (!CLIENT_ID.equals(p.get("client_id")) || !"password".equals(p.get("grant_type"))) {
            return new JSONObject().put("error", "invalid_client");
        }
        String login = normalizePhone(String.valueOf(p.get("username")));
        for (User u : users.values()) {
            if ((login.equals(u.phone) || login.equalsIgnoreCase(String.valueOf(u.email))) && u.password.equals(p.get("password"))) {
                Session s = new Session();
                s.uid = u.id;
                s.token = md5("token" + random.nextLong());
                s.secret = md5("secret" + random.nextLong()).substring(0, 16);
                s.key = md5("key" + random.nextLong());
                sessions.put(s.token, s);
                return new JSONObject().put("access_token", s.token).put("user_id", u.id).put("secret", s.secret);
            }
        }
        return new JSONObject().put("error", "invalid_client");
    }

    private JSONObject method(String path, String body) throws Exception {
        String name = path.substring(8);
        int sig = body.lastIndexOf("&sig=");
        Map<String, String> p = params(body);
        try {
            Session s = null;
            if (!name.startsWith("auth.")) {
                synchronized (this) {
                    s = sessions.get(p.get("access_token"));
                }
                if (s == null) throw new ApiError(5, "User authorization failed");
                if (sig < 0 || !md5(path + "?" + body.substring(0, sig) + s.secret).equals(p.get("sig"))) {
                    throw new ApiError(4, "Incorrect signature");
                }
            } else if (!CLIENT_ID.equals(p.get("client_id"))) {
                throw new ApiError(15, "Access denied");
            }
            return new JSONObject().put("response", call(name, s, p));
        } catch (ApiError e) {
            JSONObject err = e.extra.put("error_code", e.code).put("error_msg", e.getMessage());
            return new JSONObject().put("error", err);
        }
    }

    // ---------------------------------------------------------------- state helpers

    static String pair(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    void befriend(int a, int b) {
        if (friends.add(pair(a, b))) friendOrder.add(new int[] {a, b});
    }

    boolean areFriends(int a, int b) {
        return friends.contains(pair(a, b));
    }

    List<Integer> friendsOf(int uid) {
        List<Integer> r = new ArrayList<>();
        for (int[] f : friendOrder) {
            if (!areFriends(f[0], f[1])) continue;
            if (f[0] == uid) r.add(f[1]);
            else if (f[1] == uid) r.add(f[0]);
        }
        return r;
    }

    int status(int viewer, int uid) {
        if (areFriends(viewer, uid)) return 3;
        if (requests.contains(viewer + ":" + uid)) return 1;
        if (requests.contains(uid + ":" + viewer)) return 2;
        return 0;
    }

    boolean canWrite(int viewer, User u) {
        return !u.closed || u.id == viewer || areFriends(viewer, u.id);
    }

    List<Integer> incoming(int viewer) {
        List<Integer> r = new ArrayList<>();
        for (String q : requests) if (q.endsWith(":" + viewer)) r.add(Integer.parseInt(q.substring(0, q.indexOf(':'))));
        return r;
    }

    /** the users column object; rows in the given order, unknown ids left out */
    JSONObject usersColumns(int viewer, Collection<Integer> ids, boolean placeholder) throws Exception {
        String[] keys = {"uid", "first", "last", "online", "photo", "sex", "big", "can", "status"};
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, new JSONArray());
        if (placeholder) {
            Object[] row = {0, "", "", 0, "", 0, "", 0, 0};
            for (int i = 0; i < keys.length; i++) o.getJSONArray(keys[i]).put(row[i]);
        }
        for (int id : new LinkedHashSet<>(ids)) {
            User u = users.get(id);
            if (u == null) continue;
            Object[] row = {u.id, u.first, u.last, u.online ? 1 : 0, u.photo, u.sex, u.big, canWrite(viewer, u) ? 1 : 0, status(viewer, u.id)};
            for (int i = 0; i < keys.length; i++) o.getJSONArray(keys[i]).put(row[i]);
        }
        return o;
    }

    boolean visible(int viewer, Msg m) {
        if (m.deletedFor.contains(viewer)) return false;
        if (m.chat != 0) return chats.get(m.chat).members.containsKey(viewer) || m.from == viewer;
        return m.from == viewer || m.to == viewer;
    }

    /** private dialogs are keyed by the peer, chats by minus their id */
    static int dialogKey(int viewer, Msg m) {
        return m.chat != 0 ? -m.chat : (m.from == viewer ? m.to : m.from);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    JSONObject geo(String geo) throws Exception {
        return geo == null ? null : new JSONObject().put("coordinates", geo);
    }

    JSONArray fwdObjects(List<Integer> mids, Set<Integer> need) throws Exception {
        if (mids.isEmpty()) return null;
        JSONArray r = new JSONArray();
        for (int mid : mids) {
            Msg f = messages.get(mid - 1);
            need.add(f.from);
            JSONObject o = new JSONObject().put("uid", f.from).put("date", f.date).put("body", escape(f.body));
            if (f.attach != null) o.put("attachments", f.attach);
            if (f.geo != null) o.put("geo", geo(f.geo));
            JSONArray inner = fwdObjects(f.fwd, need);
            if (inner != null) o.put("fwd_messages", inner);
            r.put(o);
        }
        return r;
    }

    /** the messages column object, row 0 empty; need collects the users the rows name */
    JSONObject messagesColumns(int viewer, List<Msg> list, Set<Integer> need) throws Exception {
        String[] keys = {"mid", "body", "uid", "date", "read", "out", "attach", "fwd", "geo", "chat"};
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, new JSONArray().put(JSONObject.NULL));
        for (Msg m : list) {
            int uid = m.chat != 0 ? m.from : dialogKey(viewer, m);
            need.add(m.from);
            need.add(uid);
            JSONArray fwd = fwdObjects(m.fwd, need);
            JSONObject g = geo(m.geo);
            Object[] row = {m.mid, escape(m.body), uid, m.date, m.read ? 1 : 0, m.from == viewer ? 1 : 0,
                    m.attach == null ? JSONObject.NULL : m.attach, fwd == null ? JSONObject.NULL : fwd,
                    g == null ? JSONObject.NULL : g, m.chat};
            for (int i = 0; i < keys.length; i++) o.getJSONArray(keys[i]).put(row[i]);
        }
        return o;
    }

    /** last messages of the viewer's dialogs, newest first */
    List<Msg> lastMessages(int viewer) {
        Map<Integer, Msg> last = new LinkedHashMap<>();
        for (Msg m : messages) if (visible(viewer, m)) last.put(dialogKey(viewer, m), m);
        List<Msg> r = new ArrayList<>(last.values());
        r.sort((a, b) -> Long.compare(b.date, a.date) != 0 ? Long.compare(b.date, a.date) : b.mid - a.mid);
        return r;
    }

    int unreadDialogs(int viewer) {
        Set<Integer> keys = new HashSet<>();
        for (Msg m : messages) if (visible(viewer, m) && !m.read && m.from != viewer) keys.add(dialogKey(viewer, m));
        return keys.size();
    }

    List<Msg> history(int viewer, int uid, int chat) {
        List<Msg> r = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (!visible(viewer, m)) continue;
            if (chat != 0 ? m.chat == chat : (m.chat == 0 && dialogKey(viewer, m) == uid)) r.add(m);
        }
        return r;
    }

    Msg message(int viewer, int mid) throws ApiError {
        if (mid < 1 || mid > messages.size() || !visible(viewer, messages.get(mid - 1))) throw new ApiError(100, "No message " + mid);
        return messages.get(mid - 1);
    }

    Chat chat(int viewer, int id) throws ApiError {
        Chat c = chats.get(id);
        if (c == null || !c.members.containsKey(viewer)) throw new ApiError(15, "Access to chat denied");
        return c;
    }

    /** a chat whose title and members the viewer may read: its members and its former ones */
    Chat readableChat(int viewer, int id) throws ApiError {
        Chat c = chats.get(id);
        return c != null && c.left.contains(viewer) ? c : chat(viewer, id);
    }

    void event(int uid, Object... e) {
        JSONArray a = new JSONArray();
        for (Object o : e) a.put(o);
        events.computeIfAbsent(uid, k -> new ArrayList<>()).add(a);
        notifyAll();
    }

    void chatChanged(Chat c, int... also) {
        for (int uid : c.members.keySet()) event(uid, 51, c.id);
        for (int uid : also) event(uid, 51, c.id);
    }

    static List<Integer> ids(String csv) {
        List<Integer> r = new ArrayList<>();
        if (csv == null) return r;
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) r.add(Integer.parseInt(s.trim()));
        return r;
    }

    static int num(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    // ---------------------------------------------------------------- methods

    private synchronized Object call(String name, Session s, Map<String, String> p) throws Exception {
        int me = s == null ? 0 : s.uid;
        Set<Integer> need = new LinkedHashSet<>();
        switch (name) {
            case "account.getCounters":
                return new JSONObject().put("un", unreadDialogs(me)).put("fr", incoming(me).size());
            case "messages.getHistory": {
                int uid = num(p, "uid"), chat = num(p, "chat_id"), offset = num(p, "offset");
                List<Msg> all = history(me, uid, chat);
                List<Msg> page = all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size()));
                JSONObject r = new JSONObject().put("count", all.size()).put("msg", messagesColumns(me, page, need));
                if (chat != 0) {
                    Chat c = chat(me, chat);
                    JSONArray u = new JSONArray(), inv = new JSONArray();
                    for (Map.Entry<Integer, Integer> e : c.members.entrySet()) {
                        u.put(e.getKey());
                        inv.put(e.getValue());
                        need.add(e.getKey());
                    }
                    r.put("dialogsUsers", new JSONObject().put("uids", u).put("invite", inv));
                } else if (users.containsKey(uid)) {
                    long seen = users.get(uid).online ? now() : users.get(uid).lastSeen;
                    r.put("last", new JSONArray().put(seen).put(seen));
                    need.add(uid);
                }
                return r.put("users", usersColumns(me, need, false));
            }
            case "friends.get":
                return new JSONObject().put("friends", usersColumns(me, friendsOf(me), false));
            case "messages.getDialogs": {
                int offset = num(p, "offset");
                List<Msg> all = lastMessages(me);
                List<Msg> page = all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size()));
                JSONObject d = new JSONObject();
                for (String k : new String[] {"title", "chat", "active", "ucount", "admin"}) d.put(k, new JSONArray().put(JSONObject.NULL));
                for (Msg m : page) {
                    Chat c = m.chat != 0 ? chats.get(m.chat) : null;
                    StringBuilder active = new StringBuilder();
                    if (c != null) for (int uid : c.members.keySet()) {
                        active.append(active.length() > 0 ? "," : "").append(uid);
                        need.add(uid);
                    }
                    d.getJSONArray("title").put(c == null ? "" : c.title);
                    d.getJSONArray("chat").put(m.chat);
                    d.getJSONArray("active").put(active.toString());
                    d.getJSONArray("ucount").put(c == null ? 0 : c.members.size());
                    d.getJSONArray("admin").put(c == null ? 0 : c.admin);
                }
                JSONObject ms = messagesColumns(me, page, need);
                need.add(me); // the caller's own record, which the app asks for nowhere else
                return new JSONObject().put("count", all.size()).put("messages", ms).put("dialogs", d)
                        .put("users", usersColumns(me, need, false));
            }
            case "messages.send":
                return send(me, p);
            case "messages.markAsRead":
                for (int mid : ids(p.get("mids"))) {
                    Msg m = message(me, mid);
                    if (m.from == me || m.read) continue;
                    m.read = true;
                    event(me, 3, mid, 1);
                    event(m.from, 3, mid, 1);
                }
                return 1;
            case "friends.getRequestsAndSuggestions": {
                JSONArray req = new JSONArray().put(0), sug = new JSONArray().put(0);
                for (int uid : incoming(me)) {
                    req.put(uid);
                    need.add(uid);
                }
                Set<Integer> fof = new LinkedHashSet<>();
                for (int f : friendsOf(me)) fof.addAll(friendsOf(f));
                for (int uid : fof) {
                    if (uid == me || status(me, uid) != 0) continue;
                    sug.put(uid);
                    need.add(uid);
                }
                return new JSONObject().put("request", req).put("sug", sug).put("users", usersColumns(me, need, false));
            }
            case "friends.add": {
                int uid = num(p, "uid");
                if (!users.containsKey(uid) || uid == me) throw new ApiError(100, "Bad user");
                if (requests.remove(uid + ":" + me)) {
                    befriend(me, uid);
                    return 2;
                }
                requests.add(me + ":" + uid);
                return 1;
            }
            case "friends.delete": {
                int uid = num(p, "uid");
                if (areFriends(me, uid)) {
                    friends.remove(pair(me, uid));
                    requests.add(uid + ":" + me);
                    return 1;
                }
                requests.remove(me + ":" + uid);
                requests.remove(uid + ":" + me);
                return 2;
            }
            case "users.getCanWrite": {
                int uid = num(p, "uid");
                User u = users.get(uid);
                if (u == null) throw new ApiError(100, "Bad user");
                return new JSONObject().put("can", canWrite(me, u) ? 1 : 0).put("fr", incoming(me).size())
                        .put("un", unreadDialogs(me)).put("users", usersColumns(me, List.of(uid), false));
            }
            case "messages.delete": {
                JSONObject r = new JSONObject();
                for (int mid : ids(p.get("mids"))) {
                    message(me, mid).deletedFor.add(me);
                    event(me, 2, mid, 128);
                    r.put(String.valueOf(mid), 1);
                }
                return r;
            }
            case "users.get":
                return new JSONObject().put("users", usersColumns(me, ids(p.get("uids")), false));
            case "photos.getMessagesUploadServer":
            case "photos.getProfileUploadServer":
                return new JSONObject().put("upload_url", HOST + "/upload/" + (name.contains("Profile") ? "profile" : "message") + "?uid=" + me);
            case "photos.saveMessagesPhoto":
            case "photos.saveProfilePhoto": {
                String file = uploads.get(p.get("photo"));
                if (file == null || !md5(p.get("photo") + p.get("server")).equals(p.get("hash"))) throw new ApiError(100, "Bad upload");
                if (name.contains("Profile")) {
                    User u = users.get(me);
                    u.photo = u.big = HOST + "/files/" + file;
                    return new JSONObject().put("photo_hash", p.get("hash")).put("photo_src", u.big);
                }
                int pid = nextPid++;
                JSONObject photo = photo(pid, me, file);
                attachments.put("photo" + me + "_" + pid, photo);
                return new JSONArray().put(photo.getJSONObject("photo"));
            }
            case "messages.getByIdWithUsers": {
                List<Msg> list = new ArrayList<>();
                for (int mid : ids(p.get("mids"))) list.add(message(me, mid));
                need.addAll(ids(p.get("uids")));
                JSONObject r = new JSONObject();
                if (!list.isEmpty()) r.put("messages", messagesColumns(me, list, need));
                return r.put("users", usersColumns(me, need, false));
            }
            case "messages.deleteDialog": {
                List<Msg> all = history(me, num(p, "uid"), num(p, "chat_id"));
                int limit = Math.max(1, num(p, "limit"));
                for (Msg m : all.subList(0, Math.min(limit, all.size()))) m.deletedFor.add(me);
                return Math.max(0, all.size() - limit);
            }
            case "users.hasMobile":
                return users.get(num(p, "uid")) != null && users.get(num(p, "uid")).phone != null ? 1 : 0;
            case "friends.getByPhones": {
                JSONArray r = new JSONArray();
                Set<String> phones = new HashSet<>();
                for (String ph : String.valueOf(p.get("phones")).split(",")) phones.add(normalizePhone(ph));
                for (User u : users.values()) {
                    if (u.id != me && u.phone != null && phones.contains(u.phone)) r.put(new JSONObject().put("uid", u.id).put("phone", u.phone));
                }
                return r;
            }
            case "account.importContacts":
                imported.put(me, new ArrayList<>(List.of(String.valueOf(p.get("contacts")).split(","))));
                return 1;
            case "messages.createChat": {
                Chat c = new Chat();
                c.id = nextChat++;
                c.admin = me;
                c.members.put(me, me);
                for (int uid : ids(p.get("uids"))) if (users.containsKey(uid)) c.members.put(uid, me);
                User u = users.get(me);
                c.title = u.first;
                for (int uid : c.members.keySet()) if (uid != me) c.title += ", " + users.get(uid).first;
                chats.put(c.id, c);
                return c.id;
            }
            case "users.search": {
                String q = String.valueOf(p.get("q")).toLowerCase();
                List<Integer> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.id != me && (u.first + " " + u.last).toLowerCase().contains(q)) found.add(u.id);
                }
                int offset = num(p, "offset");
                List<Integer> page = found.subList(Math.min(offset, found.size()), Math.min(offset + 50, found.size()));
                return new JSONObject().put("count", found.size()).put("users", usersColumns(me, page, true));
            }
            case "messages.getChat": {
                Chat c = readableChat(me, num(p, "chat_id"));
                JSONArray u = new JSONArray(), inv = new JSONArray();
                for (Map.Entry<Integer, Integer> e : c.members.entrySet()) {
                    u.put(e.getKey());
                    inv.put(e.getValue());
                }
                return new JSONObject().put("dialog", new JSONObject().put("title", c.title).put("admin_id", c.admin))
                        .put("users", usersColumns(me, c.members.keySet(), false))
                        .put("usersI", new JSONObject().put("uids", u).put("invite", inv));
            }
            case "messages.editChat": {
                Chat c = chat(me, num(p, "chat_id"));
                c.title = String.valueOf(p.get("title"));
                chatChanged(c);
                return 1;
            }
            case "messages.addChatUsers": {
                Chat c = chat(me, num(p, "chat_id"));
                for (int uid : ids(p.get("uids"))) {
                    if (users.containsKey(uid) && !c.members.containsKey(uid)) c.members.put(uid, me);
                }
                chatChanged(c);
                return 1;
            }
            case "messages.removeChatUser": {
                Chat c = chat(me, num(p, "chat_id"));
                int uid = num(p, "uid");
                Integer inviter = c.members.get(uid);
                if (inviter == null || (uid != me && c.admin != me && inviter != me)) throw new ApiError(15, "Access denied");
                c.members.remove(uid);
                c.left.add(uid);
                chatChanged(c, uid);
                return 1;
            }
            case "account.registerDevice":
                users.get(me).device = p.get("token");
                return 1;
            case "friends.getRequests":
                return usersColumns(me, incoming(me), false);
            case "video.get": {
                String[] v = String.valueOf(p.get("videos")).split("_");
                JSONObject video = v.length == 2 ? videos.get(Integer.parseInt(v[1])) : null;
                if (video == null || video.getInt("owner_id") != Integer.parseInt(v[0])) return new JSONArray().put(0);
                return new JSONArray().put(1).put(video);
            }
            case "messages.searchDialogs": {
                String q = String.valueOf(p.get("q")).toLowerCase();
                JSONArray dialog = new JSONArray();
                Set<Integer> peers = new LinkedHashSet<>(friendsOf(me));
                for (Msg m : lastMessages(me)) if (m.chat == 0) peers.add(dialogKey(me, m));
                for (int uid : peers) {
                    User u = users.get(uid);
                    if ((u.first + " " + u.last).toLowerCase().contains(q)) {
                        dialog.put(new JSONObject().put("uid", uid));
                        need.add(uid);
                    }
                }
                for (Chat c : chats.values()) {
                    if (!c.members.containsKey(me) || !c.title.toLowerCase().contains(q)) continue;
                    dialog.put(new JSONObject().put("chat_id", c.id).put("title", c.title).put("users", new JSONArray(c.members.keySet())));
                    need.addAll(c.members.keySet());
                }
                List<Msg> found = new ArrayList<>();
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Msg m = messages.get(i);
                    if (visible(me, m) && m.body.toLowerCase().contains(q)) found.add(m);
                }
                JSONObject search = new JSONObject();
                if (!found.isEmpty()) search.put("search", messagesColumns(me, found, need));
                return new JSONObject().put("dialogs", new JSONObject().put("users", usersColumns(me, need, false)).put("dialog", dialog))
                        .put("search", search);
            }
            case "messages.setActivity": {
                int chat = num(p, "chat_id");
                if (chat != 0) {
                    for (int uid : chat(me, chat).members.keySet()) if (uid != me) event(uid, 62, me, chat);
                } else {
                    event(num(p, "uid"), 61, me);
                }
                return 1;
            }
            case "messages.getLongPollServer":
                return new JSONObject().put("key", s.key).put("server", HOSTNAME + "/im")
                        .put("ts", events.computeIfAbsent(me, k -> new ArrayList<>()).size() + 1);
            case "auth.checkPhone": {
                String phone = normalizePhone(String.valueOf(p.get("phone")));
                if (!wellFormedPhone(phone)) throw new ApiError(100, "Invalid phone");
                if (userByPhone(phone) != null) throw new ApiError(1004, "Phone used by another user");
                return 1;
            }
            case "auth.signup": {
                String phone = normalizePhone(String.valueOf(p.get("phone")));
                if (!wellFormedPhone(phone)) throw new ApiError(100, "Invalid phone");
                if (userByPhone(phone) != null) throw new ApiError(1004, "Phone used by another user");
                Pending pd = pending.get(phone);
                if (pd == null || !pd.sid.equals(p.get("sid"))) {
                    pd = new Pending();
                    pd.sid = md5("sid" + random.nextLong()).substring(0, 12);
                    pending.put(phone, pd);
                }
                pd.first = p.get("first_name");
                pd.last = p.get("last_name");
                pd.code = String.valueOf(1000 + random.nextInt(9000));
                // The code is only printed to this process's standard output and kept for
                // signupCode to read back. The service this imitates sends it to the phone in a
                // text message, and nothing here sends one.
                System.out.println("ApiStub: confirmation code for " + phone + " is " + pd.code);
                return new JSONObject().put("sid", pd.sid);
            }
            case "auth.confirm": {
                String phone = normalizePhone(String.valueOf(p.get("phone")));
                Pending pd = pending.get(phone);
                if (pd == null || !pd.code.equals(p.get("code"))) throw new ApiError(1110, "Incorrect code");
                pending.remove(phone);
                User u = new User();
                u.id = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
                u.first = pd.first;
                u.last = pd.last;
                u.phone = phone;
                u.password = String.valueOf(p.get("password"));
                u.online = true;
                u.photo = HOST + "/files/u0.png";
                u.big = u.photo;
                files.putIfAbsent("u0.png", png(50, 50, Color.LIGHT_GRAY, null));
                users.put(u.id, u);
                return new JSONObject().put("success", 1).put("uid", u.id);
            }
            default:
                throw new ApiError(3, "Unknown method " + name);
        }
    }

    User userByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    /** A message from me to uid or chat; over floodLimit sends a minute it asks for a captcha. */
    private Object send(int me, Map<String, String> p) throws Exception {
        List<Long> times = sent.computeIfAbsent(me, k -> new ArrayList<>());
        long t = System.currentTimeMillis();
        times.removeIf(x -> x < t - 60000);
        String sid = p.get("captcha_sid");
        if (sid != null && captchas.containsKey(sid) && captchas.get(sid).equals(p.get("captcha_key"))) {
            captchas.remove(sid);
            times.clear();
        } else if (times.size() >= floodLimit) {
            sid = md5("captcha" + random.nextLong()).substring(0, 10);
            captchas.put(sid, String.valueOf(1000 + random.nextInt(9000)));
            ApiError e = new ApiError(14, "Captcha needed");
            e.extra.put("captcha_sid", sid).put("captcha_img", HOST + "/captcha/" + sid + ".png");
            throw e;
        }
        int uid = num(p, "uid"), chat = num(p, "chat_id");
        if (chat != 0) chat(me, chat);
        else if (users.get(uid) == null || !canWrite(me, users.get(uid))) throw new ApiError(7, "Permission denied");
        Msg m = new Msg();
        m.mid = messages.size() + 1;
        m.from = me;
        m.to = chat != 0 ? 0 : uid;
        m.chat = chat;
        m.date = now();
        m.body = String.valueOf(p.getOrDefault("message", ""));
        if (p.get("lat") != null && p.get("long") != null) m.geo = p.get("lat") + " " + p.get("long");
        String at = p.get("attachment");
        if (at != null && !at.isEmpty()) {
            m.attach = new JSONArray();
            for (String a : at.split(",")) {
                JSONObject o = attachments.get(a);
                if (o == null) throw new ApiError(100, "Bad attachment " + a);
                m.attach.put(o);
            }
        }
        for (int mid : ids(p.get("forward_messages"))) m.fwd.add(message(me, mid).mid);
        if (m.body.isEmpty() && m.attach == null && m.geo == null && m.fwd.isEmpty()) throw new ApiError(100, "Empty message");
        messages.add(m);
        times.add(t);
        JSONObject extra = new JSONObject();
        if (m.attach != null) extra.put("attach1_type", m.attach.getJSONObject(0).getString("type"));
        if (!m.fwd.isEmpty()) extra.put("fwd", p.get("forward_messages"));
        if (m.geo != null) extra.put("geo", "1");
        if (chat != 0) {
            extra.put("from", me);
            for (int member : chats.get(chat).members.keySet()) {
                event(member, 4, m.mid, member == me ? 3 : 1, CHAT_PEER + chat, m.date, "", escape(m.body), extra);
            }
        } else {
            event(me, 4, m.mid, 3, uid, m.date, "", escape(m.body), extra);
            if (uid != me) event(uid, 4, m.mid, 1, me, m.date, "", escape(m.body), extra);
        }
        return m.mid;
    }

    /** Answers at once when the user has events after ts, else after wait seconds with none. */
    private JSONObject poll(Map<String, String> p) throws Exception {
        long deadline = System.currentTimeMillis() + 1000L * Math.max(1, num(p, "wait"));
        synchronized (this) {
            Session s = null;
            for (Session x : sessions.values()) if (x.key.equals(p.get("key"))) s = x;
            if (s == null) return new JSONObject().put("failed", 2);
            List<JSONArray> list = events.computeIfAbsent(s.uid, k -> new ArrayList<>());
            long ts = Long.parseLong(p.getOrDefault("ts", "1"));
            while (list.size() + 1 <= ts && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            JSONArray updates = new JSONArray();
            for (int i = (int) Math.max(0, ts - 1); i < list.size(); i++) updates.put(list.get(i));
            return new JSONObject().put("ts", list.size() + 1).put("updates", updates);
        }
    }

    /** Keeps the multipart file field; the reply names it for the save call. */
    private synchronized JSONObject upload(String query, byte[] raw) throws Exception {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) return new JSONObject().put("error", "no file");
        String name = "up" + (nextUpload++) + ".jpg";
        byte[] data = new byte[end - start];
        System.arraycopy(raw, start, data, 0, data.length);
        files.put(name, data);
        String photo = "upload" + name;
        uploads.put(photo, name);
        int server = 1;
        return new JSONObject().put("server", server).put("photo", photo).put("hash", md5(photo + server));
    }

    private synchronized byte[] captchaImage(String sid) throws IOException {
        String code = captchas.get(sid);
        return code == null ? null : png(130, 50, Color.WHITE, code);
    }

    // ---------------------------------------------------------------- for tests and the start

    /** the confirmation code sent to a phone, as the log shows it */
    public synchronized String signupCode(String phone) {
        Pending pd = pending.get(phone);
        return pd == null ? null : pd.code;
    }

    /** the code a captcha picture shows */
    public synchronized String captchaCode(String sid) {
        return captchas.get(sid);
    }

    /** the device id registered for a user, or null */
    public synchronized String device(int uid) {
        return users.get(uid).device;
    }

    /** logs a user in, for a second client: {token, secret, uid} */
    public String[] session(String login, String password) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("client_id", CLIENT_ID);
        p.put("grant_type", "password");
        p.put("username", login);
        p.put("password", password);
        JSONObject r = token(p);
        return new String[] {r.optString("access_token"), r.optString("secret"), r.optString("user_id")};
    }

    /** calls a method as a logged-in user, the way a second client would */
    public Object callAs(String token, String name, Map<String, String> p) throws Exception {
        Session s;
        synchronized (this) {
            s = sessions.get(token);
        }
        return call(name, s, p);
    }
}
