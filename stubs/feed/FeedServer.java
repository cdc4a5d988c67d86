// Stand-in for the update feed's host neon-app-updates.pages.dev: serves a folder's files over https on 127.0.0.1:443.
package feed;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;

/**
 * The surefire argLine maps the host to 127.0.0.1 (stubs/hosts) and names stubs/feed.p12 as the
 * default key and trust store, so the default SSLContext holds this host's key and trusts it.
 */
public final class FeedServer {
    private final HttpsServer server;
    /** Every request that reached the server, served or not. */
    public final AtomicInteger requests = new AtomicInteger();

    /** Serves each file of folder under "/" + its name, with its length; anything else is 404. */
    public FeedServer(File folder) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        });
        server.start();
    }

    public void stop() { server.stop(0); }
}
