// Stand-in for the game's world-state feed server (not rebuilt here): a plain HTTP server on
// 127.0.0.1 that answers the platform paths the app asks (/pc, /ps4, /xb1) with the world-state
// JSON file it is given. The file is read on each request.
package worldstate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class WorldStateServer {
    private final Path file;
    private HttpServer server;

    public WorldStateServer(Path file) {
        this.file = file;
    }

    /** Starts on a free port and returns the base URL, for example http://127.0.0.1:40123 */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[] {"/pc", "/ps4", "/xb1"}) {
            server.createContext(path, this::serve);
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
