// Stand-in for the dispatch system's web and registration back end and the map look-up hosts (not
// rebuilt): answers each path, and each method_name a request names, with the reply that the run
// provides and prints each request with its parameters.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    /** Every request as "METHOD path?query body", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public WebServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The body answered for requests whose path ends with pathEnd; "pathEnd?method_name=name" answers
     *  only the requests that name that method in their query or form body, before pathEnd alone. */
    public WebServer reply(String pathEnd, String body) {
        replies.put(pathEnd, body);
        return this;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        System.out.println("http> " + request);
        requests.add(request);
        String method = null;
        for (String p : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (p.startsWith("method_name=")) method = "?" + URLDecoder.decode(p, StandardCharsets.UTF_8);
        }
        String reply = null;
        for (Map.Entry<String, String> e : replies.entrySet()) {
            String[] key = e.getKey().split("(?=\\?method_name=)", 2);
            if (path.endsWith(key[0]) && (key.length == 1 ? reply == null : key[1].equals(method))) reply = e.getValue();
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Standalone: java standin.WebServer [port] [path[?method_name=name]=file ...]; each answers the file's text. */
    public static void main(String[] args) throws Exception {
        WebServer web = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 7080);
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].lastIndexOf('=');
            web.reply(args[i].substring(0, eq), Files.readString(Path.of(args[i].substring(eq + 1))));
        }
        System.out.println("web stand-in on http://127.0.0.1:" + web.port());
        Thread.currentThread().join();
    }
}
