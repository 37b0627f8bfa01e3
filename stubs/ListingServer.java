/*
 * Stand-in for the listings server (tv.guide.example) that the app downloads from. It serves
 * GET /mob2/<app version>/<last date the app holds>/<channel id>.htm from a folder of listings:
 * one file a channel id, one line a day, "date|header|first row|HH:MM title|...", days in date
 * order, the date written YYYY-MM-DD or +N / -N days from today. The answer holds every day as
 * "^|date|fields|" in the app's one-byte codes (Windows-1251), gzipped, with "~" after it when the
 * app's version is not the newest; it is empty when the app already holds the newest day, and 404
 * for an unknown channel. Start: java ListingServer <port> <folder> <newest version>
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ListingServer implements HttpHandler {

    private final File folder;
    private final String newestVersion;

    public ListingServer(File folder, String newestVersion) {
        this.folder = folder;
        this.newestVersion = newestVersion;
    }

    public static HttpServer start(int port, File folder, String newestVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mob2/", new ListingServer(folder, newestVersion));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // /mob2/<version>/<date>/<id>.htm
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File listing = new File(folder, parts[parts.length - 1].replace(".htm", ""));
        byte[] body = new byte[0];
        if (parts.length != 5 || !listing.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        List<String> days = Files.readAllLines(listing.toPath(), Charset.forName("UTF-8"));
        StringBuilder text = new StringBuilder();
        String newest = "";
        for (String day : days) {
            if (day.trim().isEmpty()) {
                continue;
            }
            int pipe = day.indexOf('|');
            newest = toDate(day.substring(0, pipe));
            text.append("^|").append(newest).append(day.substring(pipe)).append('|');
        }
        if (parts[3].compareTo(newest) < 0) {
            if (!parts[2].equals(newestVersion)) {
                text.append('~');
            }
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(packed);
            gzip.write(text.toString().getBytes("windows-1251"));
            gzip.close();
            body = packed.toByteArray();
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String toDate(String date) {
        if (date.startsWith("+") || date.startsWith("-")) {
            long day = 24L * 3600 * 1000;
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + Integer.parseInt(date) * day));
        }
        return date;
    }
}
