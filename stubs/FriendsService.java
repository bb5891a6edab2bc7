// Stands in for the Morange server's friends: lists, requests (PIN, mobile number, name), block, unblock, delete and
// presence (service 20, and type 23 of service 40), the friends JSON, and the friends data of the pages.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class FriendsService implements Service {

    private static final Map<MorangeServer, FriendsService> all = Collections.synchronizedMap(new WeakHashMap<>());
    private static final byte OFFLINE = 0, HIDDEN = 1, ONLINE = 2;

    private final MorangeServer server;
    /** user -> his friends (kept both ways), the friends he blocked, the users who asked him (oldest first). */
    private final Map<String, Set<String>> friends = new HashMap<>(), blocked = new HashMap<>(), askers = new HashMap<>();
    /** user -> the presence he chose (ChatRoom status); "user>friend" -> the friend's group for user. */
    private final Map<String, Byte> chosen = new HashMap<>();
    private final Map<String, String> groups = new HashMap<>();

    public FriendsService(MorangeServer server) {
        this.server = server;
        all.put(server, this);
        server.register(40, (c, type, id, p) -> {
            if (type == 23) presence(c.user, p[p.length - 1]);
        });
        for (String path : new String[] {"/json/momatrix/JASONAPI/GetFriends", "/json/req/getReqs", "/json/req/reject",
                "/json/matrix/addfriendby", "/json/SendSMS"}) server.register(path, this::web);
        server.onLogin.add(c -> presence(c.user, ONLINE));
        server.onLogout.add(c -> relay(c.user));
    }

    private static FriendsService of(MorangeServer s) {
        return all.get(s);
    }

    public static boolean areFriends(MorangeServer s, String a, String b) {
        return of(s).set(of(s).friends, a).contains(b);
    }

    /** Whether user has blocked other. */
    public static boolean blocks(MorangeServer s, String user, String other) {
        return of(s).set(of(s).blocked, user).contains(other);
    }

    public static List<String> friendsOf(MorangeServer s, String user) {
        synchronized (of(s)) {
            return new ArrayList<>(of(s).set(of(s).friends, user));
        }
    }

    public static int mutual(MorangeServer s, String viewer, String other) {
        List<String> m = friendsOf(s, viewer);
        m.retainAll(friendsOf(s, other));
        return m.size();
    }

    /** The accounts whose name or user contains q (any case), but the viewer and his friends. */
    public static List<State.Account> search(MorangeServer s, String viewer, String q) {
        List<State.Account> found = new ArrayList<>();
        for (State.Account a : s.state.accounts.values()) {
            if ((a.name.toLowerCase().contains(q.toLowerCase()) || a.user.contains(q.toLowerCase())) && !a.user.equals(viewer)
                    && !areFriends(s, viewer, a.user)) found.add(a);
        }
        return found;
    }

    /** Friends of the viewer's friends who are not his friends, most mutual friends first. */
    public static List<State.Account> recommendations(MorangeServer s, String viewer) {
        List<State.Account> found = new ArrayList<>();
        for (String f : friendsOf(s, viewer)) {
            for (String ff : friendsOf(s, f)) {
                State.Account a = s.state.account(ff);
                if (!ff.equals(viewer) && !areFriends(s, viewer, ff) && !found.contains(a)) found.add(a);
            }
        }
        found.sort((a, b) -> mutual(s, viewer, b.user) - mutual(s, viewer, a.user));
        return found;
    }

    /** "Online", "Busy" or "Offline": user's presence as the viewer sees it. */
    public static String statusText(MorangeServer s, String viewer, State.Account user) {
        return new String[] {"Offline", "Hidden", "Online", "Busy"}[of(s).seen(viewer, user.user)];
    }

    private synchronized Set<String> set(Map<String, Set<String>> m, String user) {
        return m.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    /** user's status as viewer sees it: 0 when user is away, hidden, no friend of the viewer, or blocks him. */
    private synchronized byte seen(String viewer, String user) {
        byte s = chosen.getOrDefault(user, ONLINE);
        return !server.online.containsKey(user) || s == HIDDEN || !set(friends, user).contains(viewer)
                || set(blocked, user).contains(viewer) ? OFFLINE : s;
    }

    /** The ChatRoom bytes of a as viewer sees him; the viewer himself with his chosen status. */
    private synchronized byte[] room(String viewer, State.Account a) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte status = a.user.equals(viewer) ? chosen.getOrDefault(a.user, ONLINE) : seen(viewer, a.user);
        Wire.writeVector(out, Arrays.asList(a.id, a.name, a.pin, status, (byte) 7, set(blocked, viewer).contains(a.user),
                groups.getOrDefault(viewer + ">" + a.user, "")));
        return out.toByteArray();
    }

    /** Sends user a 102 of his friend other, when user is online (frame id "0": SessionController takes a 102 with
     *  the id of its 101, or with no id once that came, for the whole list). */
    private void tell(String user, String other) {
        Client c = server.online.get(user);
        try {
            if (c != null) c.send(20, "0", Wire.message(102, room(user, server.state.account(other))));
        } catch (IOException e) {
            MorangeServer.log("friends: " + e);
        }
    }

    /** Every online friend of user learns his presence. */
    private void relay(String user) {
        for (String f : friendsOf(server, user)) tell(f, user);
    }

    private void presence(String user, int status) {
        synchronized (this) {
            chosen.put(user, (byte) status);
        }
        MorangeServer.log("presence of " + user + ": " + status);
        relay(user);
    }

    private State.Account find(String q) {
        for (State.Account a : server.state.accounts.values()) {
            if (q.equals(a.pin) || q.equals(a.mobile) || q.equalsIgnoreCase(a.user)) return a;
        }
        return null;
    }

    /** A friend request of user for the account with that PIN, mobile number or user name: [code, room, text] of 105. */
    private Object[] ask(String user, String q) throws IOException {
        State.Account t = find(q.trim());
        if (t == null) return new Object[] {(byte) 2, room(user, fake(q)), q + " is not a valid PIN"};
        byte code;
        String text;
        String group = q.equals(t.mobile) ? "Phone Contacts" : "Morange Friends";
        synchronized (this) {
            if (t.user.equals(user)) {
                code = 5;
                text = "This is your own PIN";
            } else if (set(friends, user).contains(t.user)) {
                code = 3;
                text = t.name + " is already your friend";
            } else if (set(askers, user).contains(t.user)) {
                code = 4;
                text = "You and " + t.name + " are friends now";
                set(friends, user).add(t.user);
                set(friends, t.user).add(user);
                set(askers, user).remove(t.user);
                groups.putIfAbsent(user + ">" + t.user, group);
                groups.putIfAbsent(t.user + ">" + user, "Morange Friends");
            } else {
                code = 1;
                text = "Request has been sent to " + t.name;
                set(askers, t.user).add(user);
                groups.put(user + ">" + t.user, group);
            }
        }
        if (code == 4) {
            tell(user, t.user);
            tell(t.user, user);
            regroup(user);
            regroup(t.user);
        }
        MorangeServer.log("friends: " + user + " asks " + t.user + ": " + code);
        return new Object[] {code, room(user, t), text};
    }

    /** 114: the distinct groups of user's friends, a friend's group being how user added him. */
    private synchronized byte[] groups(String user) throws IOException {
        Set<String> names = new TreeSet<>();
        for (String f : set(friends, user)) names.add(groups.get(user + ">" + f));
        return Wire.message(114, names.toArray());
    }

    /** Sends user his groups again when he is online (they change with his friends). */
    private void regroup(String user) throws IOException {
        Client c = server.online.get(user);
        if (c != null) c.send(20, null, groups(user));
    }

    private static State.Account fake(String name) {
        State.Account a = new State.Account();
        a.user = a.name = name;
        a.pin = "";
        return a;
    }

    public void handle(Client c, int type, String id, byte[] payload) throws IOException {
        List<Object> in = Wire.items(payload);
        String user = c.user;
        State.Account other = in.isEmpty() || !(in.get(0) instanceof Integer) ? null : server.state.byId((Integer) in.get(0));
        if (type == 101) {
            List<Object> rooms = new ArrayList<>();
            for (String f : friendsOf(server, user)) rooms.add(room(user, server.state.account(f)));
            c.send(20, id, Wire.message(102, rooms.toArray()));
            c.send(20, null, Wire.message(106, room(user, c.account)));
        } else if (type == 105) {
            c.send(20, id, Wire.message(105, ask(user, (String) in.get(0))));
        } else if (type == 111) {
            List<Object> menu = new ArrayList<>(Arrays.asList("Find Friends", "moapp:mochat:SearchForFriends", "Chat Rooms",
                    "mochatroom:ShowRooms"));
            if (!recommendations(server, user).isEmpty()) menu.addAll(Arrays.asList("Friends You May Know", "moapp:req:Recommendations"));
            c.send(20, id, Wire.message(111, menu.toArray()));
        } else if (type == 114) {
            c.send(20, id, groups(user));
        } else if (type == 28 && (other != null || (Integer) in.get(0) == 0)) {
            c.send(20, id, Wire.message(28, in.get(0), PageService.icon((other == null ? user : other.user) + ".png")));
        } else if (type == 110) {
            byte[] setting = (byte[]) in.get(0);
            int digit = setting[setting.length - 1] - '0';
            presence(user, digit == 4 ? OFFLINE : digit);
        } else if (type == 112) {
            presence(user, OFFLINE);
        } else if ((type == 107 || type == 108) && other != null && areFriends(server, user, other.user)) {
            synchronized (this) {
                if (type == 107) set(blocked, user).add(other.user);
                else set(blocked, user).remove(other.user);
            }
            tell(user, other.user);
            tell(other.user, user);
        } else if (type == 8 && other != null) {
            synchronized (this) {
                for (String[] p : new String[][] {{user, other.user}, {other.user, user}}) {
                    set(friends, p[0]).remove(p[1]);
                    set(blocked, p[0]).remove(p[1]);
                    groups.remove(p[0] + ">" + p[1]);
                }
            }
            Client oc = server.online.get(other.user);
            if (oc != null) oc.send(20, null, Wire.message(103, c.account.id));
            regroup(user);
            regroup(other.user);
            MorangeServer.log("friends: " + user + " deletes " + other.user);
        }
    }

    /** The friends JSON: GetFriends, getReqs, reject, addfriendby, SendSMS. */
    private byte[] web(String user, String path, Map<String, String> query, byte[] body, String[] contentType) throws IOException {
        if (user == null) return null;
        Map<String, Object> answer = new LinkedHashMap<>();
        List<String> asking;
        synchronized (this) {
            asking = new ArrayList<>(set(askers, user));
        }
        String hash = Integer.toHexString(asking.hashCode());
        if (path.endsWith("/GetFriends")) {
            List<Object> rows = new ArrayList<>();
            for (String u : asking) {
                State.Account a = server.state.account(u);
                rows.add(json("id", a.id, "name", a.name, "pin", a.pin));
            }
            answer = json("hash", hash, "template", "%NAME% wants to be your friend", "no_name_template",
                    "Someone wants to be your friend", "friends", rows);
        } else if (path.endsWith("/getReqs")) {
            answer = json("hash", hash, "count", asking.size());
        } else if (path.endsWith("/reject")) {
            State.Account a = server.state.byId(Integer.parseInt(query.getOrDefault("id", "0")));
            synchronized (this) {
                if (a != null && set(askers, user).remove(a.user)) groups.remove(a.user + ">" + user);
            }
            answer.put("message", "Request rejected");
        } else if (path.endsWith("/addfriendby")) {
            answer.put("message", ask(user, query.getOrDefault("username", ""))[2]);
        } else {
            MorangeServer.log("friends: invitation of " + user + " to " + query.get("to") + ": " + query.get("sms"));
            State.Account to = find(query.getOrDefault("to", "-"));
            if (to != null && to.mobile.equals(query.get("to"))) ask(user, to.mobile);
            answer.put("message", "Invitation sent");
        }
        return write(new StringBuilder(), answer).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> json(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static StringBuilder write(StringBuilder b, Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean map = o instanceof Map;
            b.append(map ? '{' : '[');
            String sep = "";
            for (Object x : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                b.append(sep);
                sep = ",";
                if (map) write(b, ((Map.Entry<?, ?>) x).getKey()).append(':');
                write(b, map ? ((Map.Entry<?, ?>) x).getValue() : x);
            }
            return b.append(map ? '}' : ']');
        }
        if (o instanceof Number) return b.append(o);
        b.append('"');
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < ' ') b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"');
    }
}
