/*
 * Stand-in for the publisher back end and the grid server, ad and game services that are not
 * rebuilt here. A plain HTTP server on 127.0.0.1 that answers from the files its caller gives it
 * and logs every request it receives.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers a request for /a/b/ (query left out, slashes at either end dropped) with the file a/b
 * under the root folder. A file beside it named a/b.status sets the answer's status code on its
 * first line and, for a redirect, its Location after a space ("302 /next"). A path with neither
 * file gets 404.
 */
public final class BackendStandIn {
    private final File root;
    private final HttpServer server;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** Starts serving the files under root on 127.0.0.1 on a free port. */
    public BackendStandIn(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Each request received so far, as "METHOD /path?query body". */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));

        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        File file = new File(root, path);
        File statusFile = new File(root, path + ".status");
        int status = 200;
        if (statusFile.isFile()) {
            String[] statusLine = Files.readAllLines(statusFile.toPath()).get(0).trim().split(" ", 2);
            status = Integer.parseInt(statusLine[0]);
            if (statusLine.length > 1) {
                exchange.getResponseHeaders().add("Location", statusLine[1]);
            }
        } else if (!file.isFile()) {
            status = 404;
        }
        byte[] answer = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
