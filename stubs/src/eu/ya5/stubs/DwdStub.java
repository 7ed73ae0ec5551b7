/*
 * Replacement for the DWD services the weather uses: the MOSMIX_L point forecast of a station as
 * KMZ (a zip holding one KML in DWD's pointforecast schema), built from stubs/data/dwd/<id>.tsv
 * whose rows give hours after the issue time (the last full hour), TTT, ww, N, FF and RR1c; the
 * MOSMIX station catalog (stations.txt); and the maps.dwd.de WMS with a capabilities document
 * whose radar layer's newest frame is the last full 5 minutes, and GetMap, a plain PNG of the
 * requested size (a stand-in for the map renderer). Unknown stations and paths get 404.
 */
package eu.ya5.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class DwdStub implements HttpHandler {
    static final Pattern KMZ = Pattern.compile("/weather/local_forecasts/mos/MOSMIX_L/single_stations/(\\w+)/kml/MOSMIX_L_LATEST_(\\w+)\\.kmz");
    /**
     * Only these five elements are written, where DWD's real MOSMIX_L files carry over a hundred.
     */
    static final String[] ELEMENTS = {"TTT", "ww", "N", "FF", "RR1c"};
    final Path dir;

    public DwdStub(Path dir) { this.dir = dir; }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher kmz = KMZ.matcher(path);
        // Every route answers on any host mapped to this handler, and the WMS parameter names must
        // be lowercase, while a real WMS accepts any case; a GetMap without time gets 404 here
        // instead of the default frame.
        if (kmz.matches() && kmz.group(1).equals(kmz.group(2)) && Files.exists(dir.resolve(kmz.group(1) + ".tsv")))
            send(exchange, "application/vnd.google-earth.kmz", kmz(kmz.group(1)));
        else if (path.endsWith("mosmix_stationskatalog.cfg"))
            send(exchange, "text/plain; charset=ISO-8859-1", Files.readAllBytes(dir.resolve("stations.txt")));
        else if (path.equals("/geoserver/dwd/wms") && query.contains("request=GetCapabilities"))
            send(exchange, "text/xml", capabilities().getBytes(StandardCharsets.UTF_8));
        else if (path.equals("/geoserver/dwd/wms") && query.contains("request=GetMap") && query.contains("time="))
            send(exchange, "image/png", map(Integer.parseInt(param(query, "width")), Integer.parseInt(param(query, "height"))));
        else { exchange.sendResponseHeaders(404, -1); exchange.close(); }
    }

    byte[] kmz(String station) throws IOException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long issued = System.currentTimeMillis() / 3600000L * 3600000L;
        List<String> steps = new ArrayList<>(); List<StringBuilder> series = new ArrayList<>();
        for (String ignored : ELEMENTS) series.add(new StringBuilder());
        for (String line : Files.readAllLines(dir.resolve(station + ".tsv"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] cells = line.split("\t");
            steps.add(iso.format(new Date(issued + Long.parseLong(cells[0]) * 3600000L)));
            for (int i = 0; i < ELEMENTS.length; i++) series.get(i).append(' ').append(cells[i + 1]);
        }
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n"
            + "<kml:kml xmlns:dwd=\"https://opendata.dwd.de/weather/lib/pointforecast_dwd_extension_V1_0.xsd\" xmlns:kml=\"http://www.opengis.net/kml/2.2\">\n"
            + "<kml:Document><kml:ExtendedData><dwd:ProductDefinition><dwd:Issuer>Deutscher Wetterdienst</dwd:Issuer><dwd:ProductID>MOSMIX</dwd:ProductID>"
            + "<dwd:IssueTime>" + iso.format(new Date(issued)) + "</dwd:IssueTime><dwd:ForecastTimeSteps>\n");
        for (String step : steps) kml.append("<dwd:TimeStep>").append(step).append("</dwd:TimeStep>\n");
        // The placemark lacks the description and point coordinates that DWD's real placemarks
        // carry.
        kml.append("</dwd:ForecastTimeSteps></dwd:ProductDefinition></kml:ExtendedData>\n<kml:Placemark><kml:name>").append(station).append("</kml:name><kml:ExtendedData>\n");
        for (int i = 0; i < ELEMENTS.length; i++)
            kml.append("<dwd:Forecast dwd:elementName=\"").append(ELEMENTS[i]).append("\"><dwd:value>").append(series.get(i)).append("</dwd:value></dwd:Forecast>\n");
        kml.append("</kml:ExtendedData></kml:Placemark></kml:Document></kml:kml>\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("MOSMIX_L_" + iso.format(new Date(issued)).substring(0, 13).replaceAll("\\D", "") + "_" + station + ".kml"));
            zip.write(kml.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return out.toByteArray();
    }

    static String capabilities() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String newest = iso.format(new Date(System.currentTimeMillis() / 300000L * 300000L));
        // Only two layers are listed, and the radar time dimension names just its default, not the
        // range of frames a real capabilities document gives.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\"><Capability><Layer><Name>dwd</Name>"
            + "<Layer><Name>dwd:Natural_Earth_Map</Name></Layer>"
            + "<Layer><Name>dwd:Radar_wn-analysis_1x1km_ger</Name><Dimension name=\"time\" default=\"" + newest + "\" units=\"ISO8601\"/><Style><Name>default</Name></Style></Layer>"
            + "</Layer></Capability></WMS_Capabilities>\n";
    }

    /**
     * Always a pale image with one blue box, ignoring the layers, bounding box, time and format
     * that the real renderer honours.
     */
    static byte[] map(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, x > width / 3 && x < width / 2 && y > height / 3 && y < height / 2 ? 0x3070e0 : 0xdce7ee);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String param(String query, String name) {
        for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return "";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
