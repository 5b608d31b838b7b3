/*
 * Stand-in for the ad server that the DianJin SDK talks to. It is not the real service: it speaks
 * the SDK's packet format (see core/PacketCodec, core/SessionManager, core/ApiClient) with its own
 * RSA key, keeps sessions in memory and answers from stubs/apps.tsv. It also serves the offer wall
 * page, app files with Range support, PNG images and a theme pack zip.
 *
 * Run alone: java stubs/AdServer.java [port]; tests and the example start it in-process.
 * The SDK reaches it through the device proxy (http.proxyHost/http.proxyPort).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

public class AdServer {
    static final int THEME_ID = 7;

    final HttpServer http;
    final KeyPair rsa;
    final String publicKeyHex;
    final List<String[]> apps = new ArrayList<String[]>();
    final Map<String, byte[]> sessions = new ConcurrentHashMap<String, byte[]>();
    final Set<String> activations = ConcurrentHashMap.newKeySet();
    /** Commands received, in order, for whoever wants to see what the SDK asked. */
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<String>();

    public AdServer(int port, Path data) throws Exception {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                apps.add(line.split("\t"));
            }
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        rsa = gen.generateKeyPair();
        publicKeyHex = ((RSAPublicKey) rsa.getPublic()).getModulus().toString(16).toUpperCase();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
    }

    public static AdServer start(int port) throws Exception {
        return new AdServer(port, Paths.get("stubs", "apps.tsv"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        AdServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in ad server on port " + server.port()
                + "; point the device proxy (http.proxyHost/http.proxyPort) at it");
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/index.php/server2")) {
                send(ex, 200, "application/octet-stream", packet(ex.getRequestBody().readAllBytes()));
            } else if (path.equals("/wall")) {
                send(ex, 200, "text/html; charset=utf-8", wallPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apps/") && app(path.substring(6).replace(".apk", "")) != null) {
                sendRange(ex, apk(app(path.substring(6).replace(".apk", ""))));
            } else if (path.startsWith("/img/")) {
                int id = Integer.parseInt(path.replaceAll("\\D", ""));
                send(ex, 200, "image/png", png(path.contains("banner") ? 640 : 72, path.contains("banner") ? 100 : 72, id));
            } else if (path.equals("/theme/" + THEME_ID + ".zip")) {
                sendRange(ex, themeZip());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    // ---------------------------------------------------------------- packets

    byte[] packet(byte[] request) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        in.readShort();
        byte type = in.readByte();
        int command = in.readShort();
        byte[] body = new byte[in.readInt()];
        byte[] sid = new byte[32];
        in.readFully(sid);
        in.readFully(new byte[23]);
        in.readFully(body);
        String sessionId = new String(sid, StandardCharsets.UTF_8);
        log.add(String.valueOf(command));
        if (command == 2001) {
            return session(new String(body, StandardCharsets.UTF_8));
        }
        byte[] desKey = sessions.get(sessionId);
        if (desKey == null) {
            return response(command, 2, "");
        }
        String params = type == 2 ? new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body), desKey),
                StandardCharsets.UTF_8) : new String(body, StandardCharsets.UTF_8);
        return answer(command, params);
    }

    byte[] session(String json) throws Exception {
        if (!publicKeyHex.equalsIgnoreCase(field(json, "publickey"))) {
            return response(2001, 1001, "{\"publickey\":\"" + publicKeyHex + "\"}");
        }
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] desKey = rsaCipher.doFinal(Base64.getDecoder().decode(field(json, "sign")));
        String params = new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(field(json, "body")), desKey),
                StandardCharsets.UTF_8);
        if (field(params, "secret_id") == null || field(params, "secret_key") == null) {
            return response(2001, 1004, "");
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, desKey);
        return response(2001, 0, "{\"sessionid\":\"" + sessionId + "\",\"publickey\":\"" + publicKeyHex
                + "\",\"show_offers\":1,\"web_url\":\"" + base() + "/wall\",\"web_request_params\":\"app"
                + field(params, "secret_id") + "\"}");
    }

    byte[] answer(int command, String params) throws Exception {
        switch (command) {
        case 2003: {
            String[] app = appById(field(params, "app_id"));
            return app == null ? response(command, 4001, "")
                    : response(command, 0, "{\"id\":" + app[0] + ",\"name\":\"" + app[2] + "\"}");
        }
        case 2004: {
            String[] app = appById(field(params, "app_id"));
            if (app == null) {
                return response(command, 4001, "");
            }
            if (!activations.add(field(params, "secret_id") + "/" + app[0])) {
                return response(command, 4000, "");
            }
            return response(command, 0, "{\"id\":" + app[0] + ",\"award\":" + app[4] + "}");
        }
        case 2009:
            return response(command, 0, "{\"received\":" + (params.split("\"app_list\"")[1].split(",").length) + "}");
        case 2023: {
            StringBuilder sb = new StringBuilder("[");
            for (String[] app : apps) {
                sb.append(sb.length() > 1 ? "," : "").append("{\"icon\":\"").append(base()).append("/img/icon-")
                        .append(app[0]).append(".png\",\"detail_url\":\"").append(base()).append("/wall?id=")
                        .append(app[0]).append("\",\"description\":\"").append(app[2]).append(": ").append(app[5])
                        .append("\",\"app_key\":\"").append(app[1]).append("\"}");
            }
            return response(command, 0, sb.append("]").toString());
        }
        case 2024: {
            StringBuilder sb = new StringBuilder("[");
            for (String[] app : apps) {
                sb.append(sb.length() > 1 ? "," : "").append("{\"banner\":\"").append(base()).append("/img/banner-")
                        .append(app[0]).append(".png\",\"detail_url\":\"").append(base()).append("/wall?id=")
                        .append(app[0]).append("\",\"app_key\":\"").append(app[1]).append("\"}");
            }
            return response(command, 0, sb.append("]").toString());
        }
        case 2025: {
            String style = "{\"style_id\":" + THEME_ID + ",\"back_button_press\":\"#2E7D32\","
                    + "\"download_button_press\":\"#E8F5E9\",\"title_background\":\"#1B5E20\",\"theme_url\":\""
                    + base() + "/theme/" + THEME_ID + ".zip\"}";
            return response(command, 0, "{\"show_channel\":true,\"request_time\":60,\"style\":\""
                    + style.replace("\"", "\\\"") + "\",\"installed_callback\":\"refreshStatus\"}");
        }
        case 2026:
            return response(command, 0, "{}");
        case 2027:
            return response(command, 0, "{\"show_channel\":true}");
        default:
            return response(command, 4001, "");
        }
    }

    static byte[] response(int command, int status, String json) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(0);
        out.writeShort(command);
        out.writeInt(status);
        out.writeInt(0);
        out.write(new byte[21]);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        return buffer.toByteArray();
    }

    /** 3DES/CBC as the SDK does it: key padded to 24 bytes, IV = first 8 key bytes. */
    static byte[] des(int mode, byte[] data, byte[] key) throws Exception {
        byte[] padded = java.util.Arrays.copyOf(key, Math.max(24, key.length));
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(padded)),
                new IvParameterSpec(java.util.Arrays.copyOf(key, 8)));
        return c.doFinal(data);
    }

    /** Reads one flat field of a JSON object: enough for the SDK's request parameters. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replace("\\/", "/") : m.group(1);
    }

    String[] appById(String id) {
        for (String[] app : apps) {
            if (app[0].equals(id)) {
                return app;
            }
        }
        return null;
    }

    String[] app(String pkg) {
        for (String[] app : apps) {
            if (app[1].equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- content

    /** The offer wall: each link opens a bridge URL in a popup window, as the SDK expects. */
    String wallPage() throws Exception {
        StringBuilder sb = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<script>function refreshStatus(r){document.getElementById('status').innerText=r;}"
                + "function showBalance(b){document.getElementById('balance').innerText=b;}</script></head>"
                + "<body><h3>Offers</h3><p>Balance: <span id=\"balance\">?</span></p><p id=\"status\"></p>");
        StringBuilder list = new StringBuilder("[");
        for (String[] app : apps) {
            list.append(list.length() > 1 ? "," : "").append(appStatusJson(app));
            String info = "{\"id\":" + app[0] + ",\"identify\":\"" + app[1] + "\",\"name\":\"" + app[2]
                    + "\",\"icon\":\"" + base() + "/img/icon-" + app[0] + ".png\",\"download_url\":\"" + base()
                    + "/apps/" + app[1] + ".apk\",\"size\":" + apk(app).length + ",\"version_code\":\"" + app[3] + "\",\"description\":\"" + app[5]
                    + "\",\"adv_award\":" + app[4] + ",\"is_open\":1,\"upgrade\":0}";
            sb.append("<div><b>").append(app[2]).append("</b> +").append(app[4]).append(" ")
                    .append(bridge(3, info, "refreshStatus", "Download")).append(" ")
                    .append(bridge(4, "{\"id\":" + app[0] + ",\"identify\":\"" + app[1] + "\"}", "refreshStatus", "Install"))
                    .append(" ").append(bridge(5, "{\"id\":" + app[0] + ",\"identify\":\"" + app[1] + "\"}", "", "Open"))
                    .append(" ").append(bridge(7, appStatusJson(app), "refreshStatus", "Detail")).append("</div>");
        }
        sb.append(bridge(1, list.append("]").toString(), "refreshStatus", "Status"))
                .append(" ").append(bridge(2, "", "showBalance", "Balance"))
                .append(" ").append(bridge(6, "", "", "Downloads"))
                .append(" ").append(bridge(8, "", "", "Refresh"))
                .append(" ").append(bridge(10, "", "", "Refresh detail"))
                .append(" ").append(bridge(9, "", "", "Back"));
        return sb.append("</body></html>").toString();
    }

    static String appStatusJson(String[] app) {
        return "{\"id\":" + app[0] + ",\"identify\":\"" + app[1] + "\",\"version_code\":\"" + app[3] + "\",\"is_open\":1}";
    }

    static String bridge(int act, String data, String callback, String label) throws Exception {
        String json = "{\"act\":" + act + ",\"data\":\"" + data.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"callback\":\"" + callback + "\"}";
        return "<a target=\"_blank\" href=\"http://middle2/?params=" + URLEncoder.encode(json, "UTF-8") + "\">"
                + label + "</a>";
    }

    /** A stand-in app file: deterministic bytes whose size depends on the app. */
    static byte[] apk(String[] app) {
        byte[] data = new byte[64 * 1024 + Integer.parseInt(app[0]) * 100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + app[0].hashCode());
        }
        return data;
    }

    static byte[] png(int width, int height, int id) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id % 7) / 7f, 0.6f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Theme pack: placeholder images under the names the SDK loads from a theme folder. */
    static byte[] themeZip() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(buffer);
        String[] names = { "title_back.png", "dianjin_cat_x.png", "btn_close.png", "default_icon.png" };
        for (int i = 0; i < names.length; i++) {
            zip.putNextEntry(new ZipEntry(names[i]));
            zip.write(png(48, 48, i + THEME_ID));
            zip.closeEntry();
        }
        zip.close();
        return buffer.toByteArray();
    }

    static void sendRange(HttpExchange ex, byte[] data) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(ex, 200, "application/octet-stream", data);
            return;
        }
        int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(data, from, data.length));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }
}
