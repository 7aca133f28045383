/*
 * Part of the local server that stands in for the outside servers the program talks to. Routes a
 * request by original host + method + path pattern ("{name}" matches one path segment) to the
 * handler of the service class that registered it.
 */
package localserver;

import java.util.ArrayList;
import java.util.List;

public class Router {
    /** Answers a request: a Reply, or any object sent as JSON with status 200. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String host, String method, String[] parts, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();

    /** host "" is the server's own address (URLs it hands out). A later route for the same pattern wins. */
    public void add(String host, String method, String pattern, Handler handler) {
        routes.add(0, new Route(host, method, pattern.split("/"), handler));
    }

    public Handler find(Call call) {
        String[] parts = call.path.split("/");
        for (Route r : routes) {
            if (!r.host.equals(call.host) || !r.method.equals(call.method) && !(r.method.equals("GET") && call.method.equals("HEAD"))
                    || r.parts.length != parts.length) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < parts.length && ok; i++) {
                ok = r.parts[i].startsWith("{") || r.parts[i].equals(parts[i]);
            }
            if (ok) {
                for (int i = 0; i < parts.length; i++) {
                    if (r.parts[i].startsWith("{")) {
                        call.params.put(r.parts[i].substring(1, r.parts[i].length() - 1), parts[i]);
                    }
                }
                return r.handler;
            }
        }
        return null;
    }
}
