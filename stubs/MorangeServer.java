// Stands in for the Morange server: sockets (session framing), login, keep-alive, sign-out, HTTP, and the services.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MorangeServer {

    public final State state;
    /** user (lower case) -> its logged-in connection. */
    public final Map<String, Client> online = new ConcurrentHashMap<>();
    /** Run after a login (after the LOGIN RESULT and the tag-13 status went out) and after a sign-off. */
    public final List<Consumer<Client>> onLogin = new CopyOnWriteArrayList<>();
    public final List<Consumer<Client>> onLogout = new CopyOnWriteArrayList<>();
    public int port, webPort;
    /** Seconds between the online statuses a client sends after login (tag 13), and the last status of each user. */
    public int statusInterval = 60;
    public final Map<String, List<Object>> statuses = new ConcurrentHashMap<>();

    private final Map<Integer, List<Service>> services = new ConcurrentHashMap<>();
    private final Map<String, WebHandler> web = new ConcurrentHashMap<>();
    private ServerSocket serverSocket;
    private HttpServer http;

    public MorangeServer(State state) {
        this.state = state;
        register(0, this::session);
        register(18, (c, type, id, p) -> {
            statuses.put(c.user, Wire.items(p));
            log("status of " + c.user + ": " + Wire.items(p));
        });
        register(30, new FeedService(this));
        register(20, new FriendsService(this));
        register("/page/", new PageService(this));
        register(50, new ChatService(this)::rooms);
    }

    /** Every Service registered for a service number gets each of its frames (after LOGIN) and ignores the types it does not know. */
    public void register(int service, Service s) {
        services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>()).add(s);
    }

    /** HTTP requests whose path starts with prefix (the longest registered prefix wins). */
    public void register(String prefix, WebHandler h) {
        web.put(prefix, h);
    }

    public static void log(String s) {
        System.out.println("[server] " + s);
    }

    /** Listens on 127.0.0.1 (port 0: any free port; port and webPort then hold the ports taken). */
    public MorangeServer start(int port, int webPort) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, local);
        this.port = serverSocket.getLocalPort();
        http = HttpServer.create(new InetSocketAddress(local, webPort), 0);
        http.createContext("/", this::web);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        http.start();
        this.webPort = http.getAddress().getPort();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = serverSocket.accept();
                    s.setSoTimeout(30 * 60 * 1000);
                    Thread t = new Thread(new Client(this, s), "client " + s.getPort());
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "accept");
        accept.start();
        log("listening on 127.0.0.1:" + this.port + ", http " + this.webPort + ", " + state.accounts.size() + " accounts");
        return this;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closed
        }
        http.stop(0);
        for (Client c : online.values()) c.close();
    }

    void dispatch(Client c, int service, String id, byte[] payload) {
        List<Service> list = services.get(service);
        if (payload.length == 0 || list == null || (service != 0 && c.user == null)) {
            log("dropped frame " + service + " from " + c.user);
            return;
        }
        for (Service s : list) {
            try {
                s.handle(c, payload[0] & 255, id, payload);
            } catch (Exception e) {
                log("service " + service + " type " + (payload[0] & 255) + ": " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    /** Service 0: 1 LOGIN, 2 KEEPALIVE, 3 SIGN OUT. */
    private void session(Client c, int op, String id, byte[] payload) throws IOException {
        if (op == 2) {
            c.send(0, null, new byte[] {2});
        } else if (op == 3) {
            log("sign out " + c.user);
            c.close();
        } else if (op == 1 && c.user == null) {
            ByteArrayInputStream in = new ByteArrayInputStream(payload, 1, payload.length - 1);
            String user = Wire.readString(in).trim().toLowerCase();
            String hash = Wire.readString(in);
            String agent = Wire.readString(in);
            State.Account a = state.account(user);
            int code = hash.isEmpty() ? 1 : a == null || !a.passHash.equalsIgnoreCase(hash) ? 2 : 0;
            log("login " + user + " (" + agent + "): " + code);
            c.send(0, id, new byte[] {1, (byte) code});
            if (code != 0) {
                return;
            }
            Client old = online.put(user, c);
            if (old != null) {
                old.send(0, null, new byte[] {3});
                old.close();
            }
            c.user = user;
            c.account = a;
            a.status = 1;
            c.send(13, null, Wire.message(13, (byte) 3, statusInterval));
            for (Consumer<Client> h : onLogin) h.accept(c);
        }
    }

    /** The connection ended: the account goes offline. */
    void signedOff(Client c) {
        String user = c.user;
        if (user != null && online.remove(user, c)) {
            c.account.status = 0;
            log("offline " + user);
            for (Consumer<Client> h : onLogout) h.accept(c);
        }
    }

    private void web(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        WebHandler h = null;
        int best = -1;
        for (Map.Entry<String, WebHandler> e : web.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > best) {
                h = e.getValue();
                best = e.getKey().length();
            }
        }
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        State.Account a = state.account(ex.getRequestHeaders().getFirst("X-Morange-User"));
        String user = a != null && a.passHash.equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Morange-Pass")) ? a.user : null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String[] type = {"application/json; charset=utf-8"};
        byte[] answer;
        int status = 200;
        try {
            answer = h == null ? null : h.handle(user, path, query, body.toByteArray(), type);
        } catch (Exception e) {
            log("http " + path + ": " + e);
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        if (answer == null) {
            answer = "not found".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        ex.getResponseHeaders().set("Content-Type", type[0]);
        ex.sendResponseHeaders(status, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    /** args: accountsFile [port webPort] (default 7070 7071). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MorangeServer accountsFile [port webPort]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[1]) : 7070;
        int webPort = args.length > 2 ? Integer.parseInt(args[2]) : 7071;
        new MorangeServer(State.load(args[0])).start(port, webPort);
    }
}
