package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's HTTP servers, which cannot be had here. The app keeps its own URLs and
 * reaches this program through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * - licence server (GET /LicenseVerificator.php): always refuses; it issues no token.
 * - chart-set activation server (POST to any other path): always refuses with 403.
 * - update server (GET /update/version, GET /update/NAME): serves the file "version" (the newest
 *   versionCode) and the build files from the update folder.
 * Run: java stubs/servers/HttpStandIn.java PORT UPDATE_FOLDER; tests: new stubs.HttpStandIn(0, folder).
 */
public class HttpStandIn {

    private final HttpServer server;
    private final File updateFolder;

    public HttpStandIn(int port, File updateFolder) throws IOException {
        this.updateFolder = updateFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/LicenseVerificator.php", this::licence);
        server.createContext("/update/", this::update);
        server.createContext("/", this::activation);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void licence(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String did = query.get("did");
        String answer;
        if (did == null)
            answer = "ERROR\nno device id";
        else if (query.containsKey("cid"))
            answer = "DENIED\nno licence for builder code " + query.get("cid") + " on device " + did;
        else
            answer = "DENIED\nno licence to refresh for device " + did;
        answer(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void activation(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream posted = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(posted);
        }
        Map<String, String> values = form(posted.toString(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || !values.containsKey("hw_id"))
            answer(exchange, 400, "bad request".getBytes(StandardCharsets.UTF_8));
        else
            answer(exchange, 403, ("activation refused for chart set " + values.get("chart_set_name"))
                    .getBytes(StandardCharsets.UTF_8));
    }

    private void update(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/update/".length());
        File file = new File(updateFolder, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile())
            answer(exchange, 404, new byte[0]);
        else
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    public static void main(String[] args) throws IOException {
        HttpStandIn standIn = new HttpStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("HTTP stand-in on 127.0.0.1:" + standIn.getPort() + ", update folder " + args[1]);
    }
}
