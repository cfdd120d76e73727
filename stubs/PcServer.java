/*
 * Stand-in for the reception PC's signing software, which can't be had here (JDK only).
 * Start: java stubs/PcServer.java PORT TOKEN
 * Listens on 127.0.0.1:PORT. HEAD and GET on any path answer 200 with a small page when the query
 * parameter t equals TOKEN and tablette is present, else 401 (a QR code the PC no longer accepts).
 * The page sets window.__soinsignOK = true and has a button that calls window.Android.reconnect().
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PcServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            boolean ok = token.equals(query.get("t")) && query.containsKey("tablette");
            String host = exchange.getRequestHeaders().getFirst("Host");
            byte[] body = (ok ? "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Accueil</title></head><body>"
                    + "<h1>Signature du consentement</h1>"
                    + "<p><a href=\"http://" + host + "/signature?t=" + token + "&tablette=1\">Page suivante</a></p>"
                    + "<p><a href=\"http://example.org/\">Autre site</a></p>"
                    + "<button onclick=\"window.Android.reconnect()\">Reconnecter</button>"
                    + "<script>window.__soinsignOK = true;</script></body></html>"
                    : "QR code refusé").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(ok ? 200 : 401, head ? -1 : body.length);
            if (!head) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + port + "/?t=" + token + "&tablette=1");
    }
}
