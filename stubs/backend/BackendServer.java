// STAND-IN for the app's own REST backend (the "Mi" API behind the string resource mi_api_url,
// with its chat add/remove-member host and the experience blog's wp-json host) and for PubNub's
// network (the subscribe long-poll and leave requests of the real pubnub 3.7.10 client). The real
// services can't be had on this machine. It is a small working replacement that stores, in
// memory, what the app sends and answers from that, starting from the seed file
// stubs/backend/seed.json. It is not part of the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The backend stand-in: an HTTP server on 127.0.0.1 (JDK HttpServer, org.json) that serves
 * <ul>
 * <li>/api/v4/... every endpoint the app's request classes reach (always HTTP 200 with JSON;
 * application errors are in the JSON),</li>
 * <li>/img/... the seed's pictures and the photos uploaded by the app (their img_link),</li>
 * <li>/wp-json/wp/v2/posts?slug=... the experience blog,</li>
 * <li>/v2/subscribe/{subKey}/{channels}/0, /v2/presence/.../leave, /time/0 and /publish/... for
 * the pubnub 3.7.10 client; chat_messages/send_it publishes to the channels it serves.</li>
 * </ul>
 * What the app reported (error, status and analytics reports) is readable at /__backend/reports.
 * Payments and card adds are refused unless {@link #setPaymentsApproved(boolean)} was called
 * with true. Start it with {@link #start(int)} (tests) or {@link #main(String[])} (alone:
 * {@code java -cp <classes>:<android-all jar> backend.BackendServer 8089}, from /work/main so
 * that stubs/backend/seed.json is found, or with -Dbackend.seed=path).
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    // JVM-wide state kept in the system properties (whose values may be any object), so that the
    // server is one per JVM even when this class is loaded by more than one class loader
    // (Robolectric's sandboxes): only JDK types are stored there.
    private static final String KEY_SERVER = "backend.BackendServer.httpServer";
    private static final String KEY_PORT = "backend.BackendServer.port";
    private static final String KEY_APPROVED = "backend.BackendServer.paymentsApproved";

    private static BackendServer sRunning;

    private final int mPort;
    private final HttpServer mServer;     // null when another class loader or process owns it
    private final ExecutorService mExecutor;
    private final PubSub mPubSub;
    private final boolean mOwner;

    private BackendServer(int port, HttpServer server, ExecutorService executor, PubSub pubSub, boolean owner) {
        mPort = port;
        mServer = server;
        mExecutor = executor;
        mPubSub = pubSub;
        mOwner = owner;
    }

    /**
     * Starts the stand-in on 127.0.0.1:port and returns it; if one is already running in this JVM
     * (or answers on that port), returns that one instead.
     */
    public static synchronized BackendServer start(int port) {
        Object shared = System.getProperties().get(KEY_SERVER);
        if (sRunning != null) {
            // still running, unless it was stopped through another class loader's handle
            boolean alive = sRunning.mServer != null ? shared == sRunning.mServer : ping(sRunning.mPort);
            if (alive) {
                return sRunning;
            }
            sRunning = null;
        }
        if (shared instanceof HttpServer) {
            Object sharedPort = System.getProperties().get(KEY_PORT);
            sRunning = new BackendServer(sharedPort instanceof Integer ? (Integer) sharedPort : port,
                    (HttpServer) shared, null, null, false);
            return sRunning;
        }
        String baseUrl = "http://127.0.0.1:" + port;
        Store store = new Store(baseUrl);
        store.loadSeed();
        PubSub pubSub = new PubSub();
        Api api = new Api(store, pubSub);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        } catch (BindException ex) {
            if (ping(port)) {
                // a stand-in started elsewhere (another process) is serving this port
                sRunning = new BackendServer(port, null, null, null, false);
                return sRunning;
            }
            throw new IllegalStateException("backend stand-in: port " + port + " is taken", ex);
        } catch (IOException ex) {
            throw new IllegalStateException("backend stand-in could not start on port " + port, ex);
        }
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int mCount = 0;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend-stand-in-" + (++mCount));
                thread.setDaemon(true);
                return thread;
            }
        });
        server.createContext("/", new Router(store, api, pubSub));
        server.setExecutor(executor);
        server.start();
        System.getProperties().put(KEY_SERVER, server);
        System.getProperties().put(KEY_PORT, port);
        sRunning = new BackendServer(port, server, executor, pubSub, true);
        return sRunning;
    }

    /** Stops the server (it can be started again, with fresh data from the seed). */
    public synchronized void stop() {
        synchronized (BackendServer.class) {
            HttpServer server = mServer;
            if (server != null) {
                if (mPubSub != null) {
                    mPubSub.close();
                }
                server.stop(0);
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                }
                System.getProperties().remove(KEY_SERVER);
                System.getProperties().remove(KEY_PORT);
            }
            if (sRunning == this) {
                sRunning = null;
            }
        }
    }

    public int getPort() {
        return mPort;
    }

    /** e.g. http://127.0.0.1:8089 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mPort;
    }

    /** What mi_api_url must hold to reach this server, e.g. http://127.0.0.1:8089/api/v4/ */
    public String getApiUrl() {
        return getBaseUrl() + "/api/v4/";
    }

    /**
     * Payments (rollins/services/v1/payments) and card adds answer refused unless this was called
     * with true. Only a test's own call sets it; it holds for the whole JVM (and is passed on to a
     * stand-in that another process runs on the port).
     */
    public static void setPaymentsApproved(boolean approved) {
        approvedFlag().set(approved);
        BackendServer running;
        synchronized (BackendServer.class) {
            running = sRunning;
        }
        if (running != null && running.mServer == null) {
            call("http://127.0.0.1:" + running.mPort + "/__backend/payments?approved=" + approved);
        }
    }

    static boolean paymentsApproved() {
        return approvedFlag().get();
    }

    private static AtomicBoolean approvedFlag() {
        synchronized (System.getProperties()) {
            Object flag = System.getProperties().get(KEY_APPROVED);
            if (!(flag instanceof AtomicBoolean)) {
                flag = new AtomicBoolean(false);
                System.getProperties().put(KEY_APPROVED, flag);
            }
            return (AtomicBoolean) flag;
        }
    }

    private static boolean ping(int port) {
        String reply = call("http://127.0.0.1:" + port + "/__backend/ping");
        return reply != null && reply.contains("backend stand-in");
    }

    private static String call(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            try {
                return new String(Request.readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /** Runs the stand-in until the process is killed. Argument: the port (default 8089). */
    public static void main(String[] args) throws InterruptedException {
        int port = DEFAULT_PORT;
        for (String arg : args) {
            String value = arg.startsWith("--port=") ? arg.substring("--port=".length()) : arg;
            try {
                port = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                System.err.println("usage: backend.BackendServer [port]");
                System.exit(2);
            }
        }
        BackendServer server = start(port);
        if (!server.mOwner) {
            System.err.println("backend stand-in: another stand-in already answers on port " + port);
            System.exit(1);
        }
        System.out.println("backend stand-in (for the app's REST backend and PubNub) listening on "
                + server.getApiUrl() + "  (payments refused unless approved by a test)");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Router implements HttpHandler {
        private final Store mStore;
        private final Api mApi;
        private final PubSub mPubSub;
        private final boolean mLog = Boolean.getBoolean("backend.log");

        Router(Store store, Api api, PubSub pubSub) {
            mStore = store;
            mApi = api;
            mPubSub = pubSub;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Request request = new Request(exchange);
                String path = request.rawPath;
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                if (mLog) {
                    System.out.println("backend: " + request.method + " /" + path + " " + request.params.keySet());
                }
                if (path.startsWith("api/v4/")) {
                    Object reply;
                    try {
                        reply = mApi.handle(path.substring("api/v4/".length()), request);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        reply = Api.error("server error: " + ex);
                    }
                    sendJson(exchange, reply);
                } else if (path.startsWith("img/")) {
                    sendImage(exchange, path.substring("img/".length()));
                } else if (path.equals("wp-json/wp/v2/posts")) {
                    sendJson(exchange, mApi.blogPosts(request));
                } else if (path.startsWith("v2/subscribe/")) {
                    subscribe(exchange, path, request);
                } else if (path.startsWith("v2/presence/")) {
                    String action = path.substring(path.lastIndexOf('/') + 1);
                    sendJson(exchange, Store.obj("status", 200, "message", "OK", "action", action, "service", "Presence"));
                } else if (path.startsWith("time/")) {
                    sendJson(exchange, new JSONArray().put(mPubSub.now()));
                } else if (path.startsWith("publish/")) {
                    publish(exchange, path);
                } else if (path.equals("__backend/ping") || path.length() == 0) {
                    sendJson(exchange, Store.obj("service", "backend stand-in", "api", mStore.mBaseUrl + "/api/v4/"));
                } else if (path.equals("__backend/blocked_versions")) {
                    // a test's control, like payments: block (or unblock) an app version, as the
                    // seed's config.blocked_versions does
                    String version = request.get("version");
                    boolean blocked = Boolean.parseBoolean(request.get("blocked"));
                    synchronized (mStore) {
                        if (version != null && blocked) {
                            mStore.blockedVersions.add(version);
                        } else if (version != null) {
                            mStore.blockedVersions.remove(version);
                        }
                    }
                    sendJson(exchange, Store.obj("result", "OK", "version", version, "blocked", blocked));
                } else if (path.equals("__backend/payments")) {
                    approvedFlag().set(Boolean.parseBoolean(request.get("approved")));
                    sendJson(exchange, Store.obj("result", "OK", "payments_approved", paymentsApproved()));
                } else if (path.equals("__backend/reports")) {
                    // what the app reported (mobile_error_logs, mobile_status_reports, mi_analytics), for tests to read
                    synchronized (mStore) {
                        sendJson(exchange, Store.obj("reports", new JSONArray(mStore.reports)));
                    }
                } else {
                    sendJson(exchange, Api.error("unknown path: /" + path));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    sendJson(exchange, Api.error("server error: " + ex));
                } catch (Exception ignored) {
                    // the client went away
                }
            } finally {
                exchange.close();
            }
        }

        /** /v2/subscribe/{subKey}/{channels}/0?uuid=..&tt=..&tr=.. */
        private void subscribe(HttpExchange exchange, String path, Request request) throws IOException {
            String[] parts = path.split("/");
            String subKey = parts.length > 2 ? parts[2] : "";
            String channelText = parts.length > 3 ? parts[3] : "";
            java.util.List<String> channels = new java.util.ArrayList<String>();
            for (String channel : channelText.split(",")) {
                if (channel.length() > 0) {
                    channels.add(channel);
                }
            }
            JSONObject reply = mPubSub.subscribe(subKey, channels.toArray(new String[0]), request.get("tt"), request.get("tr"));
            sendJson(exchange, reply);
        }

        /** /publish/{pubKey}/{subKey}/0/{channel}/0/{message JSON} */
        private void publish(HttpExchange exchange, String path) throws IOException {
            String[] parts = path.split("/", 7);
            if (parts.length < 7) {
                sendJson(exchange, new JSONArray().put(0).put("Invalid").put("0"));
                return;
            }
            Object payload;
            try {
                payload = new org.json.JSONTokener(parts[6]).nextValue();
            } catch (Exception ex) {
                payload = parts[6];
            }
            // The publish and subscribe keys in the path are not checked, so any keys are accepted
            // here, unlike PubNub, which refuses a publish made with an unknown key.
            long timetoken = mPubSub.publish(parts[4], payload);
            sendJson(exchange, new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken)));
        }

        private void sendImage(HttpExchange exchange, String path) throws IOException {
            byte[] bytes;
            String type;
            synchronized (mStore) {
                bytes = mStore.image(path);
                type = mStore.imageTypes.get(path);
            }
            if (bytes == null) {
                byte[] body = Api.error("no picture at /img/" + path).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type == null ? "image/png" : type);
            exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        private static void sendJson(HttpExchange exchange, Object reply) throws IOException {
            byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
