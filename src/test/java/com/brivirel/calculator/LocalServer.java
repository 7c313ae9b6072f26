package com.brivirel.calculator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A server on 127.0.0.1:80, where the hosts file points the code's server names; unknown paths get 404. */
class LocalServer implements AutoCloseable {
    /**
     * Tests fill this by exact path, such as "/x.png". It is a concurrent map because the server's
     * thread reads it while the test thread writes.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer mServer;

    LocalServer(HttpHandler handler) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/", handler != null ? handler : new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                send(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
            }
        });
        mServer.start();
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 sends no body, which is what a 404 with no bytes needs; 0 would switch
        // the response to chunked encoding.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
