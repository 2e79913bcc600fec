/*
 * Registers one handler per path on the JDK's HttpServer, bound to a free loopback port. url()
 * builds addresses from the bound port, and stop() closes the server at once. The cached thread
 * pool lets a handler that waits on its latch hold one thread while other requests are still
 * answered.
 */
package net.fentedor.mlheroringtones;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that the tests' downloads and stream-status requests reach.
 */
final class TestServer {
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 uses the default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    String url(String path) {
        // The real port is read back from the bound address.
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    void serve(String path, String contentType, byte[] body) {
        serve(path, contentType, body, null);
    }

    /**
     * With a latch, the first half of the body is sent at once and the rest once it opens.
     */
    void serve(String path, final String contentType, final byte[] body, final CountDownLatch latch) {
        this.server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // A length of 0 makes HttpServer send the body chunked, because a held-back body
                // is not sent in one piece. Otherwise the exact length is declared.
                exchange.sendResponseHeaders(200, latch == null ? body.length : 0);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (latch == null) {
                        out.write(body);
                    } else {
                        // For an 11-byte body, bytes 0 to 4 go out now and the remaining 6 go out
                        // later.
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        // Waits up to 10 seconds. If the latch never opens, the rest of the body
                        // is still written once the wait times out.
                        latch.await(10, TimeUnit.SECONDS);
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client went away.
                } finally {
                    // Always closes the exchange, even after a failed write, so the connection is
                    // not left open.
                    exchange.close();
                }
            }
        });
    }

    void stop() {
        // Delay 0: the server closes without waiting for open exchanges.
        this.server.stop(0);
    }
}
