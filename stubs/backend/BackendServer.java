// Stand-in for the app's backend, which can't be had here: a small JDK-only HTTP server that
// answers every URL the app's strings name, from its own data file, and keeps a log of the station
// reports it receives. Run it from the project folder:
//     java stubs/backend/BackendServer.java [port] [data file] [report log]
// (defaults: 8765, stubs/backend/stations.tsv, stubs/backend/reports.log).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern ID = Pattern.compile("\"(id|nid)\"\\s*:\\s*\"?(\\d+)");
    private final List<String[]> stations = new ArrayList<>();
    private final List<String[]> notices = new ArrayList<>();
    private boolean adsAllowed;
    private final Path reportLog;

    BackendServer(Path data, Path reportLog) throws IOException {
        this.reportLog = reportLog;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("config") && f[1].equals("adsAllowed")) adsAllowed = Boolean.parseBoolean(f[2]);
            else if (f[0].equals("station")) stations.add(f);
            else if (f[0].equals("notice")) notices.add(f);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/backend/stations.tsv");
        Path log = Path.of(args.length > 2 ? args[2] : "stubs/backend/reports.log");
        BackendServer backend = new BackendServer(data, log);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        String json;
        if (path.equals("/stations")) {
            json = "{\"stations\":[" + join(stations, null) + "]}";
        } else if (path.startsWith("/station/") && parts.length == 4) {
            json = "{\"stations\":[" + join(stations, parts[3]) + "]}";
        } else if (path.equals("/song")) {
            String[] station = find(id(body));
            String song = station == null ? "" : station[9];
            json = "{\"_id\":" + (station == null ? 0 : station[1]) + ",\"name\":" + quote(song) + ",\"last_update\":0}";
        } else if (path.startsWith("/notices/")) {
            List<String> items = new ArrayList<>();
            for (String[] n : notices) items.add("{\"notice\":" + quote(n[1]) + ",\"link\":" + quote(n[2]) + "}");
            json = "{\"notices\":[" + String.join(",", items) + "]}";
        } else if (path.equals("/config")) {
            json = "{\"adsAllowed\":" + adsAllowed + "}";
        } else if (path.equals("/report/good") || path.equals("/report/bad")) {
            String line = parts[2] + "\t" + URLDecoder.decode(body, StandardCharsets.UTF_8) + "\n";
            Files.writeString(reportLog, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            json = "{}";
        } else if (path.equals("/search")) {
            String query = exchange.getRequestURI().getQuery();
            send(exchange, 200, "text/html", "<html><body><h1>Search</h1><p>You searched for: "
                    + (query == null ? "" : query.replace("&", "&amp;").replace("<", "&lt;")) + "</p></body></html>");
            return;
        } else {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "application/json", json);
    }

    private String[] find(String nid) {
        for (String[] s : stations) if (s[1].equals(nid)) return s;
        return null;
    }

    private static String id(String body) {
        Matcher m = ID.matcher(body);
        return m.find() ? m.group(2) : "";
    }

    private static String join(List<String[]> stations, String onlyNid) {
        List<String> items = new ArrayList<>();
        for (String[] s : stations) {
            if (onlyNid != null && !s[1].equals(onlyNid)) continue;
            items.add("{\"nid\":" + s[1] + ",\"_status\":" + s[2] + ",\"player_type\":" + s[3]
                    + ",\"name\":" + quote(s[4]) + ",\"description\":" + quote(s[5])
                    + ",\"streaming\":" + quote(s[6]) + ",\"relay\":" + quote(s[7]) + ",\"imagen\":" + quote(s[8]) + "}");
        }
        return String.join(",", items);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
