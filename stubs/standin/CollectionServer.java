/*
 * Answers every request with HTTP status 200 and puts the outcome only in the code field of the
 * JSON body. start binds the fixed local port 8080, so it fails while another process holds that
 * port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Stand-in for the log-collection server, which can't be had: the JDK's HTTP server on
 * 127.0.0.1:8080 serving POST /RlkLogSync/apk/recordLog. It reads the form as the library writes
 * it (key=value joined by &, not URL-encoded), checks that appName, logName and logData are there
 * and that logData is a JSON array, keeps and prints each entry (fields split on char 31, key and
 * value on char 28) and answers {"code":1000}. A request that fails the checks gets code 1001,
 * and while busy is set a good one gets 1002; neither keeps anything.
 */
public class CollectionServer {
    public static final String PATH = "/RlkLogSync/apk/recordLog";
    private static final List FIELDS = Arrays.asList("appName", "logName", "logData");

    /** Each accepted form, as a Map of appName, logName and logData. */
    public final List requests = Collections.synchronizedList(new ArrayList());
    /** Each accepted log entry, as a Map of its fields. */
    public final List entries = Collections.synchronizedList(new ArrayList());
    public volatile boolean busy;

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new CollectionServer().start();
        System.out.println("collection server on http://127.0.0.1:8080" + PATH);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 1001;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                Map form = parseForm(body);
                if (form.keySet().containsAll(FIELDS)) {
                    List received = parseEntries((String) form.get("logData"));
                    if (busy) {
                        code = 1002;
                    } else {
                        requests.add(form);
                        entries.addAll(received);
                        for (Object entry : received) {
                            System.out.println("received " + form.get("appName") + " " + form.get("logName") + ": " + entry);
                        }
                        code = 1000;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("bad request: " + e);
        }
        byte[] answer = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Values are not encoded, so an & that does not start a known field belongs to the value before it. */
    private static Map parseForm(String body) {
        Map form = new HashMap();
        String last = null;
        for (String part : body.split("&", -1)) {
            int eq = part.indexOf('=');
            String key = eq > 0 ? part.substring(0, eq) : "";
            if (FIELDS.contains(key) && !form.containsKey(key)) {
                form.put(key, part.substring(eq + 1));
                last = key;
            } else if (last != null) {
                form.put(last, form.get(last) + "&" + part);
            }
        }
        return form;
    }

    private static List parseEntries(String logData) throws Exception {
        JSONArray array = new JSONArray(logData);
        List result = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Map fields = new HashMap();
            for (String field : array.getString(i).split(String.valueOf((char) 31))) {
                String[] pair = field.split(String.valueOf((char) 28), 2);
                if (pair.length == 2) {
                    fields.put(pair[0], pair[1]);
                }
            }
            result.add(fields);
        }
        return result;
    }
}
