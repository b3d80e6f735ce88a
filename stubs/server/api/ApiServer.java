// Stand-in for the app's own HTTP API server (http://<IP_API>/mask/..., uploads under /upload/), which can't be had.
//
// Run: java stubs/server/api/ApiServer.java <port> <datadir>   (from the project root; stubs/servers.sh does it)
// It listens on 127.0.0.1:<port> and keeps what it is sent in memory and in <datadir>:
//   <datadir>/state.properties   users (profile, token, password, voice intro, likes, location, feedback texts as
//                                feedback.<n>), rewritten on each change
//   <datadir>/upload/<fileId>    uploaded files, and the thumbnails scaled from them (<name>_<w>x<h><.ext>)
//   <datadir>/userimage/<id>.jpg avatars (served scaled as /mask/userimage/<id>_80x80)
//   <datadir>/www/               served as is at "/": a test puts the update description there as
//                                <datadir>/www/update.xml (<version>, <description>, <path>) and the APK it names,
//                                e.g. <path>http://127.0.0.1:18080/app.apk</path> for <datadir>/www/app.apk.
// The paths are answered with or without the "/mask" prefix; a request whose target is an absolute URL (the JVM's
// http.proxyHost points at this server) is answered by its path. Login registers the user's XMPP account with
// stubs/server/prosody/register.sh when that script exists.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ApiServer {
    static final String[] PROFILE_KEYS = { "maskName", "sex", "age", "city", "hometown", "job", "education",
            "constellation", "signature" };
    static final Pattern SIZED = Pattern.compile("^(.*)_(\\d+)x(\\d+)(\\.[A-Za-z0-9]+)?$");

    static File dataDir;
    static final Map<String, Map<String, String>> users = new TreeMap<>();
    static long nextId = 10000;
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        dataDir = new File(args.length > 1 ? args[1] : "target/api-data").getAbsoluteFile();
        dataDir.mkdirs();
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", ApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("API stand-in on 127.0.0.1:" + port + ", data folder " + dataDir);
    }

    // ---- dispatch ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/mask/")) path = path.substring(5);
            path = path.substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            boolean multipart = ctype != null && ctype.startsWith("multipart/form-data");
            if (!path.equals("upload") && !multipart) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + p.keySet());
            switch (path) {
                case "notlogin/shanyouLogin.json": json(ex, login(p)); return;
                case "user/update.json": json(ex, update(p)); return;
                case "user/getUser.json": json(ex, getUser(p)); return;
                case "user/suggestion.json": json(ex, suggestion(p)); return;
                case "shanyou/userList.json": json(ex, userList(p)); return;
                case "shanyou/saveUserAudio.json": json(ex, saveAudio(p)); return;
                case "shanyou/getUserAudioByUserId.json": json(ex, getAudio(p)); return;
                case "shanyou/upUser.json": json(ex, upUser(p)); return;
                case "notlogin/updateUserLocation.jspx": json(ex, location(p)); return;
                case "upload": uploadPart(ex, p, body); return;
                case "upload/updateUserImage.jspx": userImage(ex, multipart ? multipart(ctype, body) : p); return;
                default:
            }
            if (path.startsWith("upload/")) serveUpload(ex, path.substring(7));
            else if (path.startsWith("userimage/")) serveUserImage(ex, path.substring(10));
            else serveFile(ex, safe(new File(dataDir, "www"), path));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // ---- API ----

    static synchronized Map<String, String> byToken(String token) {
        if (token == null) return null;
        for (Map<String, String> u : users.values()) if (token.equals(u.get("token"))) return u;
        return null;
    }

    static Map<String, Object> login(Map<String, String> p) throws Exception {
        String deviceId = p.get("deviceId"), qqToken = p.get("qqToken");
        if (empty(deviceId) || empty(qqToken)) return state(5, "参数错误");
        Map<String, String> u = null;
        synchronized (ApiServer.class) {
            for (Map<String, String> x : users.values())
                if (deviceId.equals(x.get("deviceId")) && qqToken.equals(x.get("qqToken"))) u = x;
            if (u == null) {
                u = new LinkedHashMap<>();
                String id = String.valueOf(nextId++);
                u.put("id", id);
                u.put("deviceId", deviceId);
                u.put("qqToken", qqToken);
                u.put("password", randomHex(8));
                u.put("token", randomHex(16));
                u.put("maskName", "");
                u.put("sex", "0");
                u.put("age", "0");
                u.put("modifyDate", String.valueOf(System.currentTimeMillis()));
                users.put(id, u);
            }
            u.put("lastLoginTime", String.valueOf(System.currentTimeMillis()));
            save();
        }
        if (!register(u.get("id"), u.get("password"))) return state(1, "系统错误");
        Map<String, Object> r = state(0, "");
        r.put("password", u.get("password"));
        Map<String, Object> result = profile(u);
        result.put("token", u.get("token"));
        r.put("result", result);
        return r;
    }

    /** Creates (or resets) the user's XMPP account; true when done or when the transport script is absent. */
    static boolean register(String id, String password) throws Exception {
        File script = new File("stubs/server/prosody/register.sh");
        if (!script.exists()) return true;
        Process pr = new ProcessBuilder("bash", script.getPath(), id, password).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!pr.waitFor(60, TimeUnit.SECONDS) || pr.exitValue() != 0) {
            System.out.println("register.sh " + id + " failed: " + out);
            return false;
        }
        return true;
    }

    static Map<String, Object> update(Map<String, String> p) throws IOException {
        Map<String, String> u = byToken(p.get("token"));
        if (u == null) return state(empty(p.get("token")) ? 3 : 4, "缺少参数token");
        Map<String, String> kv = pairs(p.get("str"));
        if (kv == null) return state(5, "参数错误");
        synchronized (ApiServer.class) {
            for (Map.Entry<String, String> e : kv.entrySet()) {
                String k = e.getKey();
                if (!java.util.Arrays.asList(PROFILE_KEYS).contains(k)) return state(5, "参数错误:" + k);
                if ((k.equals("sex") || k.equals("age")) && !e.getValue().matches("-?\\d+"))
                    return state(5, "参数错误:" + k);
            }
            u.putAll(kv);
            u.put("modifyDate", String.valueOf(System.currentTimeMillis()));
            save();
        }
        return state(0, "");
    }

    /** A feedback text (content) from the user whose token comes with it, kept as its feedback.<n>. */
    static Map<String, Object> suggestion(Map<String, String> p) throws IOException {
        Map<String, String> u = byToken(p.get("token"));
        if (u == null) return state(empty(p.get("token")) ? 3 : 4, "缺少参数token");
        if (empty(p.get("content"))) return state(5, "参数错误");
        synchronized (ApiServer.class) {
            int n = 1;
            while (u.containsKey("feedback." + n)) n++;
            u.put("feedback." + n, p.get("content"));
            save();
        }
        return state(0, "");
    }

    static Map<String, Object> getUser(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> r;
        synchronized (ApiServer.class) {
            Map<String, String> u = users.get(p.get("userId"));
            if (u == null) {
                r = state(100001, "用户不存在");
            } else {
                r = state(0, "");
                // md is the modifyDate the caller holds: an unchanged profile is not sent again.
                if (!u.get("modifyDate").equals(p.get("md"))) {
                    Map<String, Object> o = profile(u);
                    o.put("modifyDate", Long.parseLong(u.get("modifyDate")));
                    o.put("up", Integer.parseInt(u.getOrDefault("up", "0")));
                    list.add(o);
                }
            }
        }
        r.put("users", list);
        return r;
    }

    static Map<String, Object> userList(Map<String, String> p) {
        long lastDate = p.containsKey("lastDate") ? Long.parseLong(p.get("lastDate")) : 0;
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (ApiServer.class) {
            for (Map<String, String> u : users.values()) {
                if (u.get("id").equals(p.get("userId"))) continue;
                if (Long.parseLong(u.getOrDefault("lastLoginTime", "0")) > lastDate) found.add(u);
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b.get("lastLoginTime")), Long.parseLong(a.get("lastLoginTime"))));
        List<Object> result = new ArrayList<>();
        for (Map<String, String> u : found) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", u.get("id"));
            o.put("sex", u.get("sex"));
            o.put("state", empty(u.get("audio")) ? "0" : "1");
            o.put("lastLoginTime", u.get("lastLoginTime"));
            result.add(o);
        }
        Map<String, Object> r = state(0, "");
        r.put("result", result);
        return r;
    }

    static Map<String, Object> saveAudio(Map<String, String> p) throws IOException {
        synchronized (ApiServer.class) {
            Map<String, String> u = users.get(p.get("userId"));
            if (u == null) return state(100001, "用户不存在");
            if (empty(p.get("audioUrl"))) return state(5, "参数错误");
            u.put("audio", p.get("audioUrl"));
            save();
        }
        return state(0, "");
    }

    static Map<String, Object> getAudio(Map<String, String> p) {
        synchronized (ApiServer.class) {
            Map<String, String> u = users.get(p.get("userId"));
            Map<String, Object> r = u == null ? state(100001, "用户不存在") : state(0, "");
            r.put("userUp", u == null ? 0 : Integer.parseInt(u.getOrDefault("up", "0")));
            r.put("audio", u == null ? "" : u.getOrDefault("audio", ""));
            return r;
        }
    }

    static Map<String, Object> upUser(Map<String, String> p) throws IOException {
        synchronized (ApiServer.class) {
            Map<String, String> u = users.get(p.get("userId"));
            if (u == null) return state(100001, "用户不存在");
            int up = Integer.parseInt(u.getOrDefault("up", "0")) + 1;
            u.put("up", String.valueOf(up));
            save();
            Map<String, Object> r = state(0, "");
            r.put("userUp", up);
            return r;
        }
    }

    /** The location comes with the plain device id; the login's device id is that id followed by a hash number. */
    static Map<String, Object> location(Map<String, String> p) throws IOException {
        String dev = p.get("deviceId");
        if (empty(dev) || empty(p.get("latitude")) || empty(p.get("longitude"))) return state(5, "参数错误");
        int n = 0;
        synchronized (ApiServer.class) {
            for (Map<String, String> u : users.values()) {
                String d = u.get("deviceId");
                if (d.startsWith(dev) && d.substring(dev.length()).matches("-?\\d+")) {
                    u.put("latitude", p.get("latitude"));
                    u.put("longitude", p.get("longitude"));
                    n++;
                }
            }
            save();
        }
        return n > 0 ? state(0, "") : state(100001, "用户不存在");
    }

    static Map<String, Object> profile(Map<String, String> u) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", u.get("id"));
        for (String k : PROFILE_KEYS) {
            if (k.equals("sex") || k.equals("age")) o.put(k, Integer.parseInt(u.getOrDefault(k, "0")));
            else if (u.containsKey(k)) o.put(k, u.get(k));
        }
        return o;
    }

    static Map<String, Object> state(int state, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("state", state);
        r.put("description", description);
        return r;
    }

    // ---- files ----

    /** POST upload?start=&md5=<fileId>&token=[&angle=N]: the body is the file from offset start. */
    static void uploadPart(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String id = p.get("md5");
        File f = safe(new File(dataDir, "upload"), id == null ? "" : id);
        if (f == null || !"POST".equals(ex.getRequestMethod())) {
            send(ex, 400, "text/plain", "bad upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long start = p.containsKey("start") ? Long.parseLong(p.get("start")) : 0;
        f.getParentFile().mkdirs();
        synchronized (ApiServer.class) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                if (start == 0) raf.setLength(0);
                raf.seek(start);
                raf.write(body);
            }
        }
        int angle = p.containsKey("angle") ? Integer.parseInt(p.get("angle")) : 0;
        if (angle % 360 != 0) {
            String rotated = rotate(f, id, angle);
            if (rotated != null) id = rotated;
        }
        send(ex, 200, "text/plain", id.getBytes(StandardCharsets.UTF_8));
    }

    /** Turns a stored picture clockwise by angle; stores it under its own file id, which it returns (null if no picture). */
    static String rotate(File f, String id, int angle) throws IOException {
        BufferedImage src = image(Files.readAllBytes(f.toPath()));
        if (src == null) return null;
        boolean quarter = Math.abs(angle / 90) % 2 == 1;
        int w = quarter ? src.getHeight() : src.getWidth(), h = quarter ? src.getWidth() : src.getHeight();
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.translate(w / 2.0, h / 2.0);
        g.rotate(Math.toRadians(angle));
        g.drawImage(src, -src.getWidth() / 2, -src.getHeight() / 2, null);
        g.dispose();
        String ext = id.lastIndexOf('.') > id.lastIndexOf('/') ? id.substring(id.lastIndexOf('.')) : "";
        byte[] bytes = encode(dst, ext);
        String md5 = md5(bytes);
        String newId = md5.substring(0, 3) + "/" + md5.substring(3, 6) + "/" + bytes.length + "_" + w + "x" + h + "_"
                + md5.substring(6) + ext;
        File out = new File(new File(dataDir, "upload"), newId);
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), bytes);
        return newId;
    }

    static void serveUpload(HttpExchange ex, String id) throws IOException {
        File root = new File(dataDir, "upload");
        File f = safe(root, id);
        if (f != null && !f.isFile()) {
            // A thumbnail: <name>_<w>x<h><.ext>, scaled from <name><.ext>.
            Matcher m = SIZED.matcher(id);
            File big = m.matches() ? safe(root, m.group(1) + (m.group(4) == null ? "" : m.group(4))) : null;
            if (big != null && big.isFile()) {
                byte[] small = scaled(big, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        m.group(4) == null ? ".jpg" : m.group(4));
                if (small != null) Files.write(f.toPath(), small);
            }
        }
        serveFile(ex, f);
    }

    static void userImage(HttpExchange ex, Map<String, ?> parts) throws IOException {
        Object token = parts.get("token");
        Map<String, String> u = byToken(token instanceof byte[] ? new String((byte[]) token, StandardCharsets.UTF_8)
                : (String) token);
        Object file = parts.get("file");
        if (u == null || !(file instanceof byte[]) || image((byte[]) file) == null) {
            json(ex, u == null ? 403 : 400, u == null ? state(4, "缺少参数token") : state(5, "参数错误"));
            return;
        }
        File f = new File(dataDir, "userimage/" + u.get("id") + ".jpg");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (byte[]) file);
        json(ex, 200, state(0, ""));
    }

    /** userimage/<id>_<w>x<h>: the avatar scaled to that size. */
    static void serveUserImage(HttpExchange ex, String name) throws IOException {
        Matcher m = SIZED.matcher(name);
        File f = m.matches() ? safe(new File(dataDir, "userimage"), m.group(1) + ".jpg") : null;
        byte[] b = f != null && f.isFile()
                ? scaled(f, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), ".jpg") : null;
        if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else sendRange(ex, b, "image/jpeg");
    }

    static byte[] scaled(File f, int w, int h, String ext) throws IOException {
        BufferedImage src = image(Files.readAllBytes(f.toPath()));
        if (src == null || w <= 0 || h <= 0) return null;
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return encode(dst, ext);
    }

    /** The picture in b, or null when b holds none. */
    static BufferedImage image(byte[] b) {
        try {
            return ImageIO.read(new ByteArrayInputStream(b));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] encode(BufferedImage img, String ext) throws IOException {
        String fmt = ext.equalsIgnoreCase(".png") ? "png" : "jpg";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, fmt, out);
        return out.toByteArray();
    }

    static void serveFile(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".xml") ? "text/xml; charset=UTF-8" : n.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream";
        sendRange(ex, b, type);
    }

    /** Answers "Range: bytes=N-" with 206 and the bytes from N; without a range, the whole file. */
    static void sendRange(HttpExchange ex, byte[] b, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, type, b);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
        if (from >= b.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        byte[] part = java.util.Arrays.copyOfRange(b, (int) from, (int) to + 1);
        send(ex, 206, type, part);
    }

    /** The file under root that rel names, or null when rel leaves root. */
    static File safe(File root, String rel) {
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains("\\")) return null;
        for (String s : rel.split("/")) if (s.isEmpty() || s.equals("..") || s.equals(".")) return null;
        return new File(root, rel);
    }

    // ---- HTTP helpers ----

    static void json(HttpExchange ex, Map<String, Object> o) throws IOException {
        json(ex, 200, o);
    }

    static void json(HttpExchange ex, int code, Map<String, Object> o) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        send(ex, code, "application/json; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (code == 200 || code == 206) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** A form or query: a=b&c=d. The app does not encode its values, but audioUrl is %-encoded: %XX is decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(pair.substring(0, i), percent(pair.substring(i + 1)));
        }
        return m;
    }

    static String percent(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static int hex(byte c) {
        return Character.digit((char) c, 16);
    }

    /** The user/update.json value: {key:"value",...}, keys bare or quoted, values JSON strings or bare words. */
    static Map<String, String> pairs(String s) {
        if (s == null) return null;
        s = s.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) return null;
        Map<String, String> m = new LinkedHashMap<>();
        int[] pos = { 1 };
        while (pos[0] < s.length() - 1) {
            String k = token(s, pos, ':');
            if (k == null || pos[0] >= s.length() || s.charAt(pos[0]) != ':') return null;
            pos[0]++;
            String v = token(s, pos, ',');
            if (v == null) return null;
            m.put(k, v);
            if (s.charAt(pos[0]) == ',') pos[0]++;
        }
        return m.isEmpty() ? null : m;
    }

    static String token(String s, int[] pos, char stop) {
        int i = pos[0];
        StringBuilder sb = new StringBuilder();
        if (s.charAt(i) == '"') {
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\' && i + 1 < s.length()) {
                    char e = s.charAt(++i);
                    if (e == 'u' && i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    sb.append(c);
                }
            }
            if (i >= s.length()) return null;
            pos[0] = i + 1;
        } else {
            while (i < s.length() - 1 && s.charAt(i) != stop && s.charAt(i) != '}') sb.append(s.charAt(i++));
            pos[0] = i;
        }
        return sb.toString();
    }

    /** multipart/form-data: part name to bytes. */
    static Map<String, Object> multipart(String ctype, byte[] body) {
        Map<String, Object> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (nm.find()) parts.put(nm.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON out ----

    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<?>) o).get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---- state ----

    static void load() throws IOException {
        File f = new File(dataDir, "state.properties");
        if (!f.isFile()) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        nextId = Long.parseLong(p.getProperty("nextId", "10000"));
        for (String k : p.stringPropertyNames()) {
            if (!k.startsWith("user.")) continue;
            String[] idKey = k.substring(5).split("\\.", 2);
            users.computeIfAbsent(idKey[0], x -> new LinkedHashMap<>()).put(idKey[1], p.getProperty(k));
        }
    }

    static synchronized void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("nextId", String.valueOf(nextId));
        for (Map<String, String> u : users.values())
            for (Map.Entry<String, String> e : u.entrySet()) p.setProperty("user." + u.get("id") + "." + e.getKey(), e.getValue());
        dataDir.mkdirs();
        File tmp = new File(dataDir, "state.properties.tmp");
        try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
            p.store(w, "API stand-in state");
        }
        Files.move(tmp.toPath(), new File(dataDir, "state.properties").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    // ---- small helpers ----

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(byte[] b) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
