/*
 * The local server: stands in for the outside servers the program talks to and that can't be
 * reached here (the cloud drive's web API, open API, passport, token and member services, the
 * program's own backend). The program, started with -Dgardatra.api=http://127.0.0.1:PORT, sends
 * every outside request here with the original host in the header X-Original-Host; requests
 * without it are for the URLs this server hands out (file content, QR codes). All answers are
 * computed from the state in the data folder (see Store).
 *
 * Run: java -cp <classpath> localserver.LocalServer [port (18080)] [data folder (server-data)]
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final String base;
    private final Router router = new Router();
    private final Pan115 pan115;

    private LocalServer(int port, Path folder) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(folder);
        Listing listing = new Listing(store, base);
        new Passport(store, base).register(router);
        new Backend(store, base).register(router);
        WebApi web = new WebApi(store, listing);
        web.register(router);
        new OpenApi(store, listing).register(router);
        new Member(store).register(router);
        new Shop(store, base).register(router);
        new Content(store, base).register(router);
        pan115 = new Pan115(store, base);
        pan115.register(router);
        new Transfer(store, listing, base).register(router);
        new Media(store, listing, base).register(router);
        new Lyrics(store).register(router);
        new Shares(store, listing, web).register(router);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, Paths.get(args.length > 1 ? args[1] : "server-data"));
        System.out.println("Local server at " + s.base() + ", data in " + s.store.dir().toAbsolutePath());
    }

    /** Starts a server on the port (0 = any free one) keeping its state in the folder. */
    public static LocalServer start(int port, Path folder) throws IOException {
        LocalServer s = new LocalServer(port, folder);
        s.http.start();
        return s;
    }

    /** The server's own address, e.g. http://127.0.0.1:18080. */
    public String base() {
        return base;
    }

    public Store store() {
        return store;
    }

    /** The 115 drive stand-in (its state: pan115().db()). */
    public Pan115 pan115() {
        return pan115;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        store.saveIfDirty();
    }

    /** Lets every issued access token run out now, so the next call gets 401 and must refresh. */
    public void expireAccessTokens() {
        store.expireAccessTokens();
    }

    /** Writes one entry of settings.json (e.g. "latest_version", "access_token_expires_in"). */
    public void setting(String key, Object value) {
        store.setting(key, value);
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = new Call(ex);
        Reply reply;
        try {
            Router.Handler h = router.find(call);
            if (h == null) {
                reply = Reply.error(404, "NotFound", "No such endpoint: " + call.method + " " + call.host + call.path);
            } else {
                call.body(); // read before taking the store lock (an uploaded part may be large)
                // Handlers run one at a time against the store; sending (file content) happens after.
                synchronized (store) {
                    try {
                        reply = Reply.of(h.handle(call));
                    } finally {
                        store.saveIfDirty();
                    }
                }
            }
        } catch (Exception e) {
            if (!(e instanceof ApiError)) {
                e.printStackTrace();
            }
            reply = Reply.of(e);
        }
        System.out.println(call.method + " " + call.host + call.path + " -> " + reply.status);
        try {
            reply.send(ex);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }
}
