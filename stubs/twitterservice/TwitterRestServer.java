/*
 * Stand-in for the Twitter REST service that twitter4j calls (it can't be reached here): a small
 * HTTP server on loopback answering users/show.json with the Twitter account of the Parse
 * stand-in's data file, and statuses/update.json by keeping the status and answering with it and a
 * new id. Starting it points twitter4j at it through twitter4j's own setting
 * "twitter4j.restBaseURL".
 */
package twitterservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class TwitterRestServer {
    private final HttpServer server;
    private final JSONObject account;
    private final List<String> statuses = new ArrayList<>();

    private TwitterRestServer(File parseDataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(parseDataFile.toPath()), StandardCharsets.UTF_8));
        account = data.getJSONObject("accounts").getJSONObject("twitter");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers without checking any OAuth signature, unlike Twitter, which refuses
        // unauthenticated calls; only the one account from the data file is found.
        server.createContext("/users/show.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String screenName = parameters(exchange.getRequestURI().getRawQuery()).get("screen_name");
                try {
                    if (account.getString("screenName").equalsIgnoreCase(screenName)) {
                        respond(exchange, 200, user());
                    } else {
                        respond(exchange, 404, new JSONObject("{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}"));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        // Accepts any method and any text, unlike Twitter, which wants POST and refuses a
        // duplicate of a recent status; ids count up from 1 in the order statuses are posted.
        server.createContext("/statuses/update.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream body = exchange.getRequestBody()) {
                    String status = parameters(new String(body.readAllBytes(), StandardCharsets.UTF_8)).get("status");
                    long id;
                    synchronized (statuses) {
                        statuses.add(status);
                        id = statuses.size();
                    }
                    respond(exchange, 200, new JSONObject().put("id", id).put("id_str", String.valueOf(id))
                            .put("text", status).put("created_at", twitterDate(new Date())).put("user", user()));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        server.start();
    }

    /** Starts the server on a free port of loopback and points twitter4j at it. */
    public static TwitterRestServer start(File parseDataFile) throws IOException, JSONException {
        TwitterRestServer twitter = new TwitterRestServer(parseDataFile);
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + twitter.server.getAddress().getPort() + "/");
        return twitter;
    }

    public void stop() {
        server.stop(0);
    }

    /** The statuses posted so far, oldest first. */
    public List<String> getStatuses() {
        synchronized (statuses) {
            return new ArrayList<>(statuses);
        }
    }

    private JSONObject user() throws JSONException {
        // The account's creation date is always the epoch, and both image URL fields get the same
        // value.
        return new JSONObject().put("id", account.getLong("id")).put("id_str", account.getString("id"))
                .put("screen_name", account.getString("screenName")).put("name", account.getString("name"))
                .put("location", account.optString("location")).put("profile_image_url", account.optString("profileImageUrl"))
                .put("profile_image_url_https", account.optString("profileImageUrl"))
                .put("created_at", twitterDate(new Date(0)));
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
