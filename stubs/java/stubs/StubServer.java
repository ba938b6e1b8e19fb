/*
 * Stand-in helper, not part of the library: what the HTTP stand-ins of stubs/ share. It serves on
 * 127.0.0.1 only, answers 401 to a request without the user and password it was started with, and
 * runs a submitted main class in a child java process, as a cluster would.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public abstract class StubServer implements HttpHandler {

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final String authorization;

    /**
     * Port 0 takes a free one; a null user accepts every request.
     */
    protected StubServer(int port, String user, String password) throws IOException {
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /**
     * Answers the request, or returns false to have it answered 404.
     */
    protected abstract boolean serve(HttpExchange exchange, String method, String path) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stub\"");
                send(exchange, 401, "{\"error\": \"unauthorized\"}");
            } else if (!serve(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getRawPath())) {
                send(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"not found\"}}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\": {\"code\": 500, \"message\": \"" + e + "\"}}");
        } finally {
            exchange.close();
        }
    }

    /**
     * The request body, inflated when it was sent gzip-encoded.
     */
    protected static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    protected static void send(HttpExchange exchange, int status, byte[] content, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    /**
     * Decodes a query string or a urlencoded form; a repeated name keeps all its values in order.
     */
    protected static Map<String, List<String>> params(String encoded) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.computeIfAbsent(name, k -> new ArrayList<String>())
                        .add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The local file that a file URI of the storage stand-in names.
     */
    protected static File file(String uri) {
        return new File(URI.create(uri));
    }

    /**
     * Starts mainClass in a child java process; stdout goes to out, and stderr to err or, when err is
     * null, to out as well.
     */
    protected static Process run(List<File> classpath, String mainClass, List<String> args, File out, File err)
            throws IOException {
        StringBuilder cp = new StringBuilder();
        for (File jar : classpath) {
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(jar.getAbsolutePath());
        }
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(cp.toString());
        command.add(mainClass);
        command.addAll(args);
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out);
        if (err == null) {
            builder.redirectErrorStream(true);
        } else {
            builder.redirectError(err);
        }
        return builder.start();
    }
}
