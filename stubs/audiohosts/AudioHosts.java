// Stand-in for the two outside audio hosts (everyayah.com and cdn.islamic.network), which cannot be
// reached here: an HTTPS server on 127.0.0.1:443 that answers GET <path> with the file
// <root>/<Host>/<path>, or 404. stubs/hosts points both names at this machine; its key is the
// build's self-signed certificate for both names (target/hosts.p12, javax.net.ssl.keyStore).
package audiohosts;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import javax.net.ssl.SSLContext;

public final class AudioHosts {
    private final HttpsServer server;

    private AudioHosts(HttpsServer server) { this.server = server; }

    public static AudioHosts start(final File root) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            File f = new File(new File(root, host), exchange.getRequestURI().getPath());
            // A named pipe is served too: reading it waits until its writer closes it.
            byte[] body = f.exists() && !f.isDirectory() ? Files.readAllBytes(f.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        return new AudioHosts(server);
    }

    public void stop() { server.stop(0); }
}
