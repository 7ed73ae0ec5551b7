/*
 * Replaces the update service (spieleabend.example and updates.example, /api/ya5/updates). Each
 * release is <package>.apk plus <package>.properties (versionCode, versionName, name, notes, date,
 * ownerOnly) in the data folder; size and sha256 are computed from the APK bytes. An ownerOnly
 * APK answers 401 unless the request carries the owner cookie (ya5-owner).
 */
package eu.ya5.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;

public final class UpdateStub implements HttpHandler {
    final Path dir;

    public UpdateStub(Path dir) { this.dir = dir; }

    @Override public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery(), pkg = null;
            if (query != null) for (String kv : query.split("&")) if (kv.startsWith("package=")) pkg = URLDecoder.decode(kv.substring(8), "UTF-8");
            if (path.equals("/api/ya5/updates") && pkg != null && Files.isRegularFile(dir.resolve(pkg + ".properties"))) {
                Properties p = release(pkg); byte[] apk = Files.readAllBytes(dir.resolve(pkg + ".apk"));
                JSONObject j = new JSONObject().put("packageName", pkg).put("versionCode", Integer.parseInt(p.getProperty("versionCode")))
                    .put("versionName", p.getProperty("versionName")).put("size", apk.length).put("sha256", sha256(apk))
                    .put("url", "https://spieleabend.example/api/ya5/updates/" + pkg + ".apk").put("name", p.getProperty("name", pkg))
                    .put("notes", p.getProperty("notes", "")).put("displayDate", p.getProperty("date", ""))
                    .put("packageUpdatedAt", new SimpleDateFormat("yyyy-MM-dd").format(new Date(Files.getLastModifiedTime(dir.resolve(pkg + ".apk")).toMillis())))
                    .put("ownerOnly", Boolean.parseBoolean(p.getProperty("ownerOnly", "false")));
                send(x, 200, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/ya5/updates/") && path.endsWith(".apk") && Files.isRegularFile(dir.resolve(path.substring(17)))) {
                String name = path.substring(17), cookie = x.getRequestHeaders().getFirst("Cookie");
                if (Boolean.parseBoolean(release(name.substring(0, name.length() - 4)).getProperty("ownerOnly", "false")) && (cookie == null || !cookie.contains("ya5-owner=")))
                    send(x, 401, "text/plain", "owner only".getBytes(StandardCharsets.UTF_8));
                else send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(dir.resolve(name)));
            } else send(x, 404, "text/plain", "no update".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
    }

    Properties release(String pkg) throws IOException {
        Properties p = new Properties(); try (Reader r = Files.newBufferedReader(dir.resolve(pkg + ".properties"))) { p.load(r); } return p;
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder(); for (byte v : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", v & 255)); return s.toString();
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type); x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
