/*
 * Stand-in for the app's content, stats and wallet servers (they can't be had): one small HTTP
 * server on port 3560, which stubs/hosts makes content.example, wallet.example, stats.example and
 * stats.service.example. Content (presets config, preset zips with samples in the app's "DPM "
 * form, covers, banners, demo sounds, video feed and thumbnails, an info dialog file) is generated
 * in memory at start. Stats keep open counts and the open reports. The wallet starts every player
 * with 0 coins, nothing owned and ads on, sells a preset at its own price, never verifies a store
 * purchase and takes no unsaved purchase (it keeps the sync requests it got, and records the
 * offers' presets and ads removal they hand on); only a test's own call to addCoins adds coins.
 * It counts the requests each path gets.
 */
package com.melvatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

    public static final int PORT = 3560;
    private static final String CONTENT = "http://content.example:" + PORT + "/";
    private static final String[] COLORS = {"blue", "purple", "green", "yellow", "red"};
    /** id, name, orderBy, price, hidden, tempo, lowest tone (Hz), cover colour */
    private static final Object[][] PRESETS = {
        {"101", "Trap Starter", "5", 0, false, 120, 110, 0x2E6BD9},
        {"102", "Night Drive", "3", 0, false, 140, 131, 0x8E3CC8},
        {"103", "Gold Bass", "4", 50, false, 90, 98, 0xE0B020},
        {"104", "Secret Room", "1", 0, true, 100, 147, 0x30A050},
    };
    private static final String[][] VIDEOS = {
        {"v1", "Getting started"}, {"v2", "Using the sequencer"}, {"v3", "Making a beat"},
    };
    /**
     * Copies of this class loaded by different class loaders (one per Robolectric sandbox) share
     * one server and one state through this map, kept in the system properties.
     */
    private static final String STATE_KEY = StubServer.class.getName();

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        Properties props = System.getProperties();
        synchronized (props) {
            Map<String, Object> state = (Map<String, Object>) props.get(STATE_KEY);
            if (state == null) {
                state = new ConcurrentHashMap<String, Object>();
                Map<Integer, Integer> opens = new HashMap<Integer, Integer>();
                opens.put(101, 1520);
                opens.put(102, 830);
                opens.put(103, 415);
                state.put("opens", opens);
                state.put("reports", new ArrayList<String>());
                state.put("coins", new HashMap<String, Integer>());
                state.put("owned", new HashMap<String, Set<Integer>>());
                state.put("adsRemoved", Collections.synchronizedSet(new TreeSet<String>()));
                state.put("syncs", new ArrayList<String>());
                state.put("requests", new HashMap<String, Integer>());
                props.put(STATE_KEY, state);
            }
            return state;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(String key) {
        return (T) state().get(key);
    }

    /** Starts the server on 127.0.0.1:3560 unless it already runs in this JVM. */
    public static void start() {
        Map<String, Object> state = state();
        synchronized (state) {
            if (state.containsKey("server")) return;
            try {
                final HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.createContext("/", new Handler(content()));
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "StubServer");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // The server's dispatcher thread takes the daemon flag of the thread that starts it.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                state.put("server", server);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void stop() {
        Map<String, Object> state = state();
        synchronized (state) {
            HttpServer server = (HttpServer) state.remove("server");
            if (server != null) {
                server.stop(0);
                ((ExecutorService) server.getExecutor()).shutdown();
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    /** Test only: gives a player coins. */
    public static void addCoins(String player, int n) {
        Map<String, Integer> coins = get("coins");
        synchronized (coins) {
            coins.put(player, coins(player) + n);
        }
    }

    /** Test only: a player's coins. */
    public static int coins(String player) {
        return count("coins", player);
    }

    /** The player has ads removed: a test's purchase, or an offer a sync handed on. */
    public static void removeAds(String player) {
        Set<String> adsRemoved = get("adsRemoved");
        adsRemoved.add(player);
    }

    /** Test only: the bodies of the sync requests received, oldest first. */
    public static List<String> syncRequests() {
        List<String> syncs = get("syncs");
        synchronized (syncs) {
            return new ArrayList<String>(syncs);
        }
    }

    /** Test only: how often a preset has been opened. */
    public static int openCount(int presetId) {
        return count("opens", presetId);
    }

    /** Test only: how many requests a path has got. */
    public static int requestCount(String path) {
        return count("requests", path);
    }

    /** The number a state map (coins, opens, requests) holds for key, 0 when it holds none. */
    private static <K> int count(String name, K key) {
        Map<K, Integer> counts = get(name);
        synchronized (counts) {
            Integer n = counts.get(key);
            return n == null ? 0 : n;
        }
    }

    /** Test only: the open counts' answer waits while a test holds this lock. */
    public static Object openCountsLock() {
        return get("opens");
    }

    /** Test only: the preset ids of the open reports received, oldest first. */
    public static List<String> openReports() {
        List<String> reports = get("reports");
        synchronized (reports) {
            return new ArrayList<String>(reports);
        }
    }

    private static class Handler implements HttpHandler {
        private final Map<String, byte[]> content;

        Handler(Map<String, byte[]> content) {
            this.content = content;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                String path = ex.getRequestURI().getRawPath();
                String method = ex.getRequestMethod();
                Map<String, Integer> requests = get("requests");
                synchronized (requests) {
                    requests.put(path, requestCount(path) + 1);
                }
                if (path.startsWith("/api/v1/wallet/player/")) {
                    wallet(ex, method, path.substring("/api/v1/wallet/player/".length()).split("/"));
                } else if (path.equals("/api/v1/app/preset") && method.equals("GET")) {
                    send(ex, 200, "application/json", openCountsJson());
                } else if (path.startsWith("/api/v1/trap_dpm/preset/") && path.endsWith("/open")
                        && method.equals("PUT")) {
                    reportOpen(ex, path.substring("/api/v1/trap_dpm/preset/".length(), path.length() - "/open".length()));
                } else if (content.containsKey(path) && method.equals("GET")) {
                    serve(ex, path, content.get(path));
                } else {
                    send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
                }
            } catch (NumberFormatException e) {
                send(ex, 400, "application/json", "{\"error\":\"bad_request\"}");
            } finally {
                ex.close();
            }
        }

        private void serve(HttpExchange ex, String path, byte[] body) throws IOException {
            CRC32 crc = new CRC32();
            crc.update(body);
            String etag = "\"" + Long.toHexString(crc.getValue()) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            String type = path.endsWith(".json") ? "application/json" : path.endsWith(".txt")
                    ? "text/plain; charset=utf-8" : path.endsWith(".zip") ? "application/zip"
                    : path.endsWith(".png") ? "image/png" : "audio/wav";
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if ((path.endsWith(".json") || path.endsWith(".txt")) && accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(body);
                gz.close();
                body = bos.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(ex, 200, type, body);
        }

        private void reportOpen(HttpExchange ex, String presetId) throws IOException {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            int id = Integer.parseInt(presetId);
            Map<Integer, Integer> opens = get("opens");
            List<String> reports = get("reports");
            int count;
            synchronized (opens) {
                count = openCount(id) + 1;
                opens.put(id, count);
            }
            synchronized (reports) {
                reports.add(presetId);
            }
            send(ex, 200, "application/json", "{\"presetId\":" + id + ",\"openings\":" + count + "}");
        }

        private void wallet(HttpExchange ex, String method, String[] parts) throws IOException {
            String player = URLDecoder.decode(parts[0], "UTF-8");
            if (parts.length == 1 && method.equals("GET")) {
                send(ex, 200, "application/json", walletJson(player));
            } else if (parts.length == 3 && parts[1].equals("buy") && method.equals("POST")) {
                int presetId = Integer.parseInt(parts[2]);
                Integer price = null;
                for (Object[] p : PRESETS) {
                    if (p[0].equals(parts[2])) price = (Integer) p[3];
                }
                if (price == null) {
                    send(ex, 404, "application/json", "{\"error\":\"no_such_preset\"}");
                    return;
                }
                Map<String, Integer> coins = get("coins");
                synchronized (coins) {
                    if (!owned(player).contains(presetId)) {
                        if (coins(player) < price) {
                            send(ex, 402, "application/json", "{\"error\":\"not_enough_coins\"}");
                            return;
                        }
                        coins.put(player, coins(player) - price);
                        owned(player).add(presetId);
                    }
                }
                send(ex, 200, "application/json", walletJson(player));
            } else if (parts.length == 2 && parts[1].equals("verify") && method.equals("POST")) {
                send(ex, 403, "application/json", "{\"error\":\"purchase_not_verified\"}");
            } else if (parts.length == 2 && parts[1].equals("sync") && method.equals("POST")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = ex.getRequestBody().read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                String sync = body.toString("UTF-8");
                List<String> syncs = get("syncs");
                synchronized (syncs) {
                    syncs.add(sync);
                }
                // Offers the app redeemed: the presets in "presetIds" and "is_ads_removed" "1".
                Matcher ids = Pattern.compile("\"presetIds\":\\[([^\\]]*)]").matcher(sync);
                synchronized (get("coins")) {
                    for (Matcher id = Pattern.compile("\\d+").matcher(ids.find() ? ids.group(1) : ""); id.find(); ) {
                        owned(player).add(Integer.parseInt(id.group()));
                    }
                }
                if (sync.contains("\"is_ads_removed\":\"1\"")) removeAds(player);
                send(ex, 200, "application/json", "[]");
            } else {
                send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
            }
        }
    }

    /** The presets a player owns, an empty set at first; callers hold the coins lock. */
    private static Set<Integer> owned(String player) {
        Map<String, Set<Integer>> owned = get("owned");
        if (!owned.containsKey(player)) owned.put(player, new TreeSet<Integer>());
        return owned.get(player);
    }

    private static String walletJson(String player) {
        Map<String, Integer> coins = get("coins");
        synchronized (coins) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : owned(player)) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            Set<String> adsRemoved = get("adsRemoved");
            return "{\"current_coins\":" + coins(player) + ",\"presetIds\":[" + ids
                    + "],\"is_ads_removed\":\"" + (adsRemoved.contains(player) ? 1 : 0) + "\"}";
        }
    }

    private static String openCountsJson() {
        Map<Integer, Integer> opens = get("opens");
        StringBuilder sb = new StringBuilder("[");
        synchronized (opens) {
            for (Map.Entry<Integer, Integer> e : new TreeMap<Integer, Integer>(opens).entrySet()) {
                sb.append(sb.length() == 1 ? "" : ",").append("{\"presetId\":").append(e.getKey())
                        .append(",\"openings\":").append(e.getValue()).append("}");
            }
        }
        return sb.append("]").toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Everything the content server serves, by path. */
    static Map<String, byte[]> content() throws IOException {
        Map<String, byte[]> c = new HashMap<String, byte[]>();
        StringBuilder config = new StringBuilder("{");
        for (Object[] p : PRESETS) {
            String id = (String) p[0];
            config.append(config.length() == 1 ? "" : ",").append(presetJson(p));
            c.put("/presets/" + id + ".zip", presetZip((Integer) p[6]));
            c.put("/covers/" + id + ".png", png(64, 64, (Integer) p[7]));
            c.put("/demos/" + id + "_1.wav", wav((Integer) p[6] * 2, 0.3, false));
            c.put("/demos/" + id + "_2.wav", wav((Integer) p[6] * 3, 0.3, false));
        }
        c.put("/presets_config.json", utf8(config.append("}").toString()));
        int[] bannerColors = {0xC83232, 0x3278C8, 0xE08A1E};
        for (int i = 0; i < bannerColors.length; i++) {
            c.put("/banners/" + (i + 1) + ".png", png(320, 100, bannerColors[i]));
        }
        c.put("/banners_presets.json", utf8("[{\"image\":\"" + CONTENT + "banners/1.png\",\"url\":\""
                + CONTENT + "video/tutorial\"},{\"image\":\"" + CONTENT
                + "banners/2.png\",\"url\":\"https://www.example.com/\"}]"));
        c.put("/banners_store.json", utf8("[{\"image\":\"" + CONTENT
                + "banners/3.png\",\"url\":\"https://www.example.com/\"}]"));
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < VIDEOS.length; i++) {
            feed.append(VIDEOS[i][0]).append(';').append(VIDEOS[i][1]).append('\n');
            c.put("/video/" + VIDEOS[i][0] + ".png", png(160, 90, 0x404040 + 0x202020 * i));
        }
        c.put("/video_feed.txt", utf8(feed.toString()));
        c.put("/info/news.json", utf8("{\"header\":\"New sound packs\","
                + "\"message\":\"Fresh sound packs are waiting in the store.\"}"));
        return c;
    }

    private static String presetJson(Object[] p) {
        String id = (String) p[0];
        StringBuilder sb = new StringBuilder();
        sb.append('"').append(id).append("\":{\"id\":\"").append(id).append("\",\"name\":\"").append(p[1])
                .append("\",\"version\":\"1\",\"orderBy\":\"").append(p[2]).append("\",\"price\":").append(p[3])
                .append(",\"hidden\":").append(p[4]).append(",\"tempo\":").append(p[5])
                .append(",\"icon\":\"").append(CONTENT).append("covers/").append(id).append(".png\"")
                .append(",\"demos\":[\"").append(CONTENT).append("demos/").append(id).append("_1.wav\",\"")
                .append(CONTENT).append("demos/").append(id).append("_2.wav\"]")
                .append(",\"downloadPath\":[\"").append(CONTENT).append("presets/").append(id).append(".zip\"]")
                .append(",\"files\":{");
        for (int pad = 1; pad <= 24; pad++) {
            // pads 10 and 11 choke each other, as do 22 and 23; pad 12 loops while held
            int choke = pad == 10 || pad == 11 ? 1 : pad == 22 || pad == 23 ? 2 : 0;
            sb.append(pad == 1 ? "" : ",").append(String.format(Locale.ROOT,
                    "\"%d\":{\"filename\":\"%02d.wav\",\"color\":\"%s\",\"stopOnRelease\":\"%s\","
                    + "\"looped\":%b,\"choke\":%d}", pad, pad, COLORS[(pad - 1) % COLORS.length],
                    pad == 12 ? "1" : "0", pad == 12, choke));
        }
        return sb.append("}}").toString();
    }

    /** The 24 samples, stored uncompressed so each entry's size is known, in "DPM " form. */
    private static byte[] presetZip(int lowestTone) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bos);
        for (int pad = 1; pad <= 24; pad++) {
            byte[] sample = wav(lowestTone * Math.pow(2, (pad - 1) / 12.0), 0.1, true);
            ZipEntry entry = new ZipEntry(String.format(Locale.ROOT, "%02d.wav", pad));
            CRC32 crc = new CRC32();
            crc.update(sample);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(sample.length);
            entry.setCompressedSize(sample.length);
            entry.setCrc(crc.getValue());
            entry.setTime(1262304000000L);
            zip.putNextEntry(entry);
            zip.write(sample);
            zip.closeEntry();
        }
        zip.close();
        return bos.toByteArray();
    }

    /**
     * A fading 44.1 kHz 16-bit stereo tone. In "DPM " form "RIFF" becomes "DPM " and the fmt
     * bytes 20 to 35 are zero, as the app keeps its downloaded samples.
     */
    private static byte[] wav(double hz, double seconds, boolean dpm) {
        int frames = (int) (44100 * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((dpm ? "DPM " : "RIFF").getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 4)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        if (dpm) {
            b.put(new byte[16]);
        } else {
            b.putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                    .putShort((short) 4).putShort((short) 16);
        }
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * hz * i / 44100) * (frames - i) / frames);
            b.putShort(s).putShort(s);
        }
        return b.array();
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        return bos.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
