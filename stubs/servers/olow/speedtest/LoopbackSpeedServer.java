package olow.speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the speed test's outside servers (not part of this app): a speed-test server and
 * its HTTP API on 127.0.0.1, for the tests and the start, speaking what the client implies: over
 * TCP, "HELO" is answered with a number, "MOBILEDOWN" with a stream of bytes until the client
 * closes, and each "MOBILEUP …" line with the count of bytes received; over HTTP, /init answers
 * `session`, /config (the background test's) `config`, /servers the list of this one server, /ip
 * `ip`, and any other path (the results) "ok". Each request's path and body are kept. The app
 * reaches it through the setting api_url (apiUrl()).
 */
public final class LoopbackSpeedServer implements AutoCloseable {
    public final ServerSocket tcp;
    public final HttpServer http;
    public String session = "{}";
    public String config = "{}";
    public String ip = "";
    /**
     * When set, a multiple of 65536: the bytes each "MOBILEDOWN" gets before the connection ends;
     * negative, the stream lasts until the client closes.
     */
    public volatile long downloadBytes = -1;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Map<String, String> bodies = new ConcurrentHashMap<>();

    public LoopbackSpeedServer() throws IOException {
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Socket client = tcp.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/init")) {
                answer(exchange, session);
            } else if (path.equals("/config")) {
                answer(exchange, config);
            } else if (path.equals("/servers")) {
                answer(exchange, serverList(1, "Loopback"));
            } else if (path.equals("/ip")) {
                answer(exchange, ip);
            } else {
                answer(exchange, "ok");
            }
        });
        http.start();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A list of this one server, under the given id and name. */
    public String serverList(int id, String name) {
        return "[{\"id\":" + id + ",\"name\":\"" + name + "\",\"sponsor\":\"Test\",\"host\":\"127.0.0.1\",\"port\":"
                + tcp.getLocalPort() + ",\"rank\":1,\"lat\":45.0,\"lon\":4.0}]";
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("HELO")) {
                    out.write("1\n".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else if (line.equals("MOBILEDOWN")) {
                    byte[] chunk = new byte[65536];
                    for (long sent = 0; downloadBytes < 0 || sent < downloadBytes; sent += chunk.length) {
                        out.write(chunk);
                    }
                    return;
                } else if (line.startsWith("MOBILEUP")) {
                    out.write(((line.length() + 1) + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed
        }
    }

    @Override
    public void close() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
