/*
 * Stand-in for the broadcaster, ad and CMS servers, which are outside the SDK: a small static file
 * server (JDK HttpServer on 127.0.0.1) over a folder of sample files, logging each request. In a
 * served text file "{{base}}" becomes this server's base URL, so samples can link to each other.
 * Fixed answers can be set for single paths.
 */
package com.obteto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
    private final HttpServer server;
    private final File folder;
    /** "METHOD /path?query" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** the body of each POST, in order */
    public final List<String> posts = new CopyOnWriteArrayList<String>();

    public StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                File file = new File(StubServer.this.folder, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                String type = "application/octet-stream";
                if (file.getName().endsWith(".xml"))
                    type = "application/xml";
                else if (file.getName().endsWith(".m3u8"))
                    type = "application/vnd.apple.mpegurl";
                byte[] body = type.endsWith("stream") ? Files.readAllBytes(file.toPath())
                        : sample(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", type);
                send(exchange, 200, body);
            }
        });
        server.start();
        System.out.println("StubServer serving " + folder + " at " + base());
    }

    /** Answers every request to path with status and body. */
    public void answer(String path, final int status, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                log(exchange);
                send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The text of a file in the served folder, "{{base}}" filled in as it is served. */
    public String sample(String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8).replace("{{base}}", base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String url(String path) {
        return base() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void log(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(line);
        System.out.println("StubServer " + line + " @" + System.currentTimeMillis() % 100000);
        if (exchange.getRequestMethod().equals("POST"))
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
