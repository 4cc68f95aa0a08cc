// Stand-in for Twitter's API server, which can't be had here: OAuth 1.0a sign-in, where the
// authentication page signs the user in at once, and status upload with media, kept in memory.
// It listens on loopback only; the tests start it, and twitter4j.properties points twitter4j at it.
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TwitterServer {
    public final List<String> statuses = new CopyOnWriteArrayList<String>();
    public final List<byte[]> media = new CopyOnWriteArrayList<byte[]>();
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger next = new AtomicInteger();
    private final HttpServer server;

    public TwitterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        // Only the oauth_token is read from the Authorization header. The signature and consumer
        // key go unchecked, unlike Twitter, which rejects a request whose OAuth signature does not
        // verify.
        Matcher auth = Pattern.compile("oauth_token=\"([^\"]*)\"")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String token = auth.find() ? auth.group(1) : null;
        String asked = form(ex.getRequestURI().getRawQuery()).get("oauth_token");
        int n = next.incrementAndGet();
        if (path.equals("/oauth/request_token")) {
            callbacks.put("req" + n, form(new String(body, UTF_8)).get("oauth_callback"));
            reply(ex, 200, "oauth_token=req" + n + "&oauth_token_secret=rs" + n + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate") && asked != null && callbacks.containsKey(asked)) {
            verifiers.put(asked, "v" + n);
            ex.getResponseHeaders().set("Location", callbacks.get(asked) + "?oauth_token=" + asked + "&oauth_verifier=v" + n);
            reply(ex, 302, "");
        } else if (path.equals("/oauth/access_token") && token != null
                && verifiers.remove(token, String.valueOf(form(new String(body, UTF_8)).get("oauth_verifier")))) {
            accessTokens.add("acc" + n);
            reply(ex, 200, "oauth_token=acc" + n + "&oauth_token_secret=as" + n + "&user_id=" + n + "&screen_name=player" + n);
        } else if (path.endsWith("/statuses/update_with_media.json") && accessTokens.contains(token)) {
            Map<String, byte[]> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(parts.get("status"), UTF_8);
            statuses.add(text);
            media.add(parts.get("media[]"));
            String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
            // The reply carries only id, text, created_at and a user with id and screen_name, far
            // fewer fields than a real status.
            reply(ex, 200, "{\"id\":" + n + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"created_at\":\"" + now + "\",\"user\":{\"id\":" + n + ",\"screen_name\":\"player\"}}");
        } else {
            // Every other request, including one to an unknown path, gets this same 401, whereas
            // Twitter answers an unknown path with 404.
            reply(ex, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
        }
        return values;
    }

    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
        }
        return parts;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
