// Stand-in for the operator's two servers, which can't be had here: the CMS that serves the
// widgets' labels and the usage API. The JDK's HttpServer on this machine's loopback, on a free
// port, answering from the data files under a folder (stubs/data):
//   GET <envCms>?lang=L&...                  -> cms/l.json (a language tag is case-insensitive);
//                                               404 for a language it has no file of
//   GET <envApigee>/info-consumption/v1/usage -> usage/T.json for "Authorization: Bearer T";
//                                               401 for a token it does not know
// It keeps every request it saw, so that callers can wait on them and check them.
package operator;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OperatorServers implements AutoCloseable {
    private static final Pattern LANG = Pattern.compile("(?:^|&)lang=([A-Za-z]+)(?:&|$)");
    private static final Pattern BEARER = Pattern.compile("Bearer ([A-Za-z0-9_-]+)");

    /** One request as the servers received it. */
    public static final class Seen {
        public final String uri;
        public final Headers headers;

        Seen(HttpExchange exchange) {
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
        }
    }

    public final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final Path data;
    private final HttpServer server;

    public OperatorServers(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cms", exchange -> {
            Matcher lang = LANG.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            answer(exchange, lang.find() ? "cms/" + lang.group(1).toLowerCase(Locale.ROOT) : null, 404);
        });
        server.createContext("/usage/info-consumption/v1/usage", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher token = BEARER.matcher(String.valueOf(authorization));
            answer(exchange, token.matches() ? "usage/" + token.group(1) : null, 401);
        });
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String envCms() {
        return base() + "/cms";
    }

    public String envApigee() {
        return base() + "/usage";
    }

    private void answer(HttpExchange exchange, String name, int refusal) throws IOException {
        seen.add(new Seen(exchange));
        Path file = name == null ? null : data.resolve(name + ".json");
        byte[] body;
        int status;
        if (file != null && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            body = (refusal == 401 ? "Unauthorized" : "Not Found").getBytes(StandardCharsets.UTF_8);
            status = refusal;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
