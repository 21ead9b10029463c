package adserver;

import com.app.common.util.StreamUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the offerwall's ad server, which is not rebuilt here: a plain HTTP server on
 * 127.0.0.1 at a free port. /settings answers with the settings file it is given, with each url
 * that starts with "/" made absolute on this server (a file that is not JSON goes out as it is). /notify_installing records a tap,
 * /confirm_installing is OK only for a recorded tap and /installing_result only for a confirmed
 * one; anything else is NG.
 */
public class StandInAdServer implements HttpHandler {
    private final HttpServer server;
    private volatile File settingsFile;
    /** app_id:campaign_id of each tap, to "notified" or "confirmed". */
    private final Map<String, String> taps = new LinkedHashMap<String, String>();

    public StandInAdServer(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setSettingsFile(File settingsFile) {
        this.settingsFile = settingsFile;
    }

    public synchronized String record() {
        return taps.toString();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery() : StreamUtils.readAll(exchange.getRequestBody()).trim();
        String answer = "/settings".equals(path) ? settings() : offer(path, form(query));
        byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // A settings file that is not JSON is served as it is.
    private String settings() throws IOException {
        String text = StreamUtils.readAll(new FileInputStream(settingsFile));
        try {
            JSONObject json = new JSONObject(text);
            JSONObject urls = json.optJSONObject("urls");
            for (Iterator<String> keys = urls == null ? null : urls.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                if (urls.getString(key).startsWith("/")) {
                    urls.put(key, url(urls.getString(key)));
                }
            }
            return json.toString();
        } catch (JSONException e) {
            return text;
        }
    }

    private synchronized String offer(String path, Map<String, String> params) {
        String tap = params.get("app_id") + ":" + params.get("campaign_id");
        boolean ok;
        if ("/notify_installing".equals(path)) {
            ok = true;
            if (!taps.containsKey(tap)) {
                taps.put(tap, "notified");
            }
        } else if ("/confirm_installing".equals(path)) {
            ok = taps.containsKey(tap);
            if (ok) {
                taps.put(tap, "confirmed");
            }
        } else if ("/installing_result".equals(path)) {
            ok = "confirmed".equals(taps.get(tap));
        } else {
            return null;
        }
        return "{\"result\":\"" + (ok ? "OK" : "NG") + "\"}";
    }

    private static Map<String, String> form(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
