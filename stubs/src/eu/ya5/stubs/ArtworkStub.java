/*
 * Replaces https://art-catalog.example, the shared image catalog ArtworkCatalog downloads.
 * stubs/data/artwork/wallpapers.tsv names the wallpapers (image file, id, iptvId, name, category,
 * category name), tiles.tsv the app tiles (image file, slug, name, aliases); the images lie next
 * to them. Each request reads the folder again.
 *   GET /art-catalog/native.json          the catalog {"format":1,"entries":[...]}, one wallpaper
 *                                         or tile per tsv line, with sha256, size, width and height computed
 *                                         from the image bytes and path /art-catalog/files/<sha256>.webp
 *   GET /art-catalog/files/<sha256>.webp  the bytes of the image with that hash, 404 if none has it
 */
package eu.ya5.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArtworkStub implements HttpHandler {
    final Path dir;

    public ArtworkStub(Path dir) { this.dir = dir; }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = null;
            String type = "application/json";
            if (path.equals("/art-catalog/native.json")) {
                JSONArray entries = new JSONArray();
                for (String list : new String[]{"wallpapers.tsv", "tiles.tsv"})
                for (String line : Files.readAllLines(dir.resolve(list), StandardCharsets.UTF_8)) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    String[] f = line.split("\t");
                    byte[] image = Files.readAllBytes(dir.resolve(f[0]));
                    BufferedImage pixels = ImageIO.read(new ByteArrayInputStream(image));
                    String sha = sha256(image);
                    JSONObject entry = list.startsWith("tiles")
                        ? new JSONObject().put("kind", "tile").put("logical", "tiles/" + f[1] + ".webp").put("slug", f[1])
                            .put("name", f[2]).put("aliases", new JSONArray(f[3].split(",")))
                        : new JSONObject().put("kind", "wallpaper")
                            .put("logical", "wallpapers/" + f[0].replaceFirst("\\.[a-z]+$", "") + ".webp")
                            .put("id", Integer.parseInt(f[1])).put("iptvId", Integer.parseInt(f[2])).put("name", f[3])
                            .put("category", f[4]).put("categoryName", f[5]);
                    entries.put(entry.put("path", "/art-catalog/files/" + sha + ".webp").put("sha256", sha)
                        .put("size", image.length).put("width", pixels.getWidth()).put("height", pixels.getHeight()));
                }
                body = new JSONObject().put("format", 1).put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/art-catalog/files/")) {
                String wanted = path.substring("/art-catalog/files/".length()).replaceFirst("\\.webp$", "");
                try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        if (file.toString().endsWith(".tsv")) continue;
                        byte[] image = Files.readAllBytes(file);
                        if (sha256(image).equals(wanted)) { body = image; type = Files.probeContentType(file); break; }
                    }
                }
            }
            if (body == null) { exchange.sendResponseHeaders(404, -1); return; }
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
