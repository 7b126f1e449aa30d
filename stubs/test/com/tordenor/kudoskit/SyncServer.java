/*
 * Stand-in for the KudosKit sync server, which can't be had here: a small working server on
 * the JDK's com.sun.net.httpserver, on loopback. It takes the SDK's sync requests, keeps the
 * requests that they bring, and names as rightspots the bundles of a directory: each folder (or
 * ready-made .zip file) in it is one rightspot, served zipped with Last-Modified and answered
 * 304 when not modified since. A rightspot is ready once the app has named it in a "candidate" event.
 */
package com.tordenor.kudoskit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves two kinds of loopback requests through handle: a POST body is parsed as a sync request
 * and answered with JSON, and any other method fetches a bundle named by the last segment of its
 * path. sync checks the key and app id, then records the request and its candidate names. It lists
 * each folder or .zip under the bundle directory, plus each alias, under preload, and under ready
 * it lists the bundles whose names were sent as candidates in any earlier or current sync. A
 * bundle is answered 304 when the If-Modified-Since date is not earlier than its newest file time,
 * cut to whole seconds, and a body that is not valid JSON gets 400.
 */
public class SyncServer {
    private final HttpServer mServer;
    private final String mKey;
    private final String mAppId;
    private final File mBundles;
    private final List<JSONObject> mRequests = new ArrayList<>();
    private final Set<String> mCandidates = new HashSet<>();
    private final Map<String, String> mAliases = new HashMap<>();
    private volatile Integer mInterval;

    // Starts on a free loopback port. A null interval is left out of the answers.
    public SyncServer(String key, String appId, File bundles, Integer interval) throws IOException {
        mKey = key;
        mAppId = appId;
        mBundles = bundles;
        mInterval = interval;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void setInterval(Integer interval) {
        mInterval = interval;
    }

    // From the next sync on, also names the bundle 'bundle' as the rightspot 'name'.
    public synchronized void alias(String name, String bundle) {
        mAliases.put(name, bundle);
    }

    // The sync requests with a good key received so far.
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(mRequests);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, sync(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                serveBundle(exchange);
            }
        } catch (JSONException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject sync(JSONObject request) throws JSONException, IOException {
        if (!mKey.equals(request.optString("key")) || !mAppId.equals(request.optString("appid"))) {
            return new JSONObject().put("result", "error").put("detail", "unknown key or app id");
        }
        JSONArray events = request.getJSONArray("events");
        JSONArray preload = new JSONArray();
        JSONArray ready = new JSONArray();
        synchronized (this) {
            mRequests.add(request);
            for (int i = 0; i < events.length(); ++i) {
                JSONObject event = events.getJSONObject(i);
                if (event.getString("type").equals("candidate")) {
                    mCandidates.add(event.getString("name"));
                }
            }
            for (File bundle : bundles()) {
                String name = bundle.getName().replaceFirst("\\.zip$", "");
                JSONObject rightspot = new JSONObject().put("name", name).put("url", url("/bundles/" + name + ".zip"));
                File config = new File(bundle, "config.json");
                if (config.isFile()) {
                    rightspot.put("config", new JSONObject(Files.readString(config.toPath())));
                }
                preload.put(rightspot);
                if (mCandidates.contains(name)) {
                    ready.put(rightspot);
                }
            }
            for (Map.Entry<String, String> alias : mAliases.entrySet()) {
                preload.put(new JSONObject().put("name", alias.getKey()).put("url", url("/bundles/" + alias.getValue() + ".zip")));
            }
        }
        return new JSONObject().put("result", "ok").put("preload", preload).put("ready", ready)
            .putOpt("interval", mInterval);
    }

    private List<File> bundles() {
        List<File> bundles = new ArrayList<>();
        File[] files = mBundles.listFiles();
        for (File f : (null == files) ? new File[0] : files) {
            if (f.isDirectory() || f.getName().endsWith(".zip")) {
                bundles.add(f);
            }
        }
        return bundles;
    }

    private void serveBundle(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName().replaceFirst("\\.zip$", "");
        File folder = new File(mBundles, name);
        File zip = new File(mBundles, name + ".zip");
        if (!folder.isDirectory() && !zip.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long modified = (zip.isFile() ? zip.lastModified() : lastModified(folder)) / 1000 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (null != since && modified <= format.parse(since).getTime()) {
                send(exchange, 304, null);
                return;
            }
        } catch (ParseException e) {
            // An unreadable date asks for the whole bundle.
        }
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(modified)));
        send(exchange, 200, zip.isFile() ? Files.readAllBytes(zip.toPath()) : zipFolder(folder));
    }

    private static long lastModified(File f) {
        long modified = f.lastModified();
        File[] children = f.listFiles();
        for (File child : (null == children) ? new File[0] : children) {
            modified = Math.max(modified, lastModified(child));
        }
        return modified;
    }

    private static byte[] zipFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
            zip.closeEntry();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, (null == body || body.length == 0) ? -1 : body.length);
        if (null != body && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
