// Stands in for the Morange chat server: relays chat messages between friends (service 20 types 64, 65, 66, 1), keeps
// them for an offline friend until his next friends request, keeps the texts for the history page, delivers broadcasts,
// and serves the chat rooms (service 50) with their members' details page.
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public final class ChatService {

    private static final Map<MorangeServer, ChatService> all = Collections.synchronizedMap(new WeakHashMap<>());
    /** The rooms: id = index + 1, {name, topic}. */
    private static final String[][] ROOMS = {{"Lobby", "Say hello to everyone"}, {"Music", "Songs, bands and concerts"},
            {"Sports", "Games and scores"}};

    private final MorangeServer server;
    /** user -> the frames (service 20 payloads) kept for him, with their "type/packetId" keys. */
    private final Map<String, LinkedHashMap<String, byte[]>> kept = new HashMap<>();
    /** "a b" (a < b) -> {Long time, String from, String text, String packetId} of their messages. */
    private final Map<String, List<Object[]>> history = new HashMap<>();
    /** room id -> its members (users, joining order). */
    private final Map<Integer, Set<String>> members = new HashMap<>();
    private int broadcasts;

    public ChatService(MorangeServer server) {
        this.server = server;
        all.put(server, this);
        server.register(20, ChatService::handle);
        server.onLogout.add(c -> leave(c.user));
        PageService.register("mochat:ShowHistory", this::historyPage);
        PageService.register("mochatroom:ViewPeerDetails", this::peerPage);
        PageService.broadcaster = this::broadcast;
    }

    /** Service 20 frames: relays the chat types; a friends request (101) hands over what was kept for the user. */
    public static void handle(Client c, int type, String id, byte[] payload) throws IOException {
        ChatService chat = all.get(c.server);
        if (type == 64 || type == 65 || type == 66 || type == 1) {
            List<Object> in = Wire.items(payload);
            chat.post(c.account, c.server.state.byId((Integer) in.get(0)), type, in);
        } else if (type == 101) {
            LinkedHashMap<String, byte[]> frames;
            synchronized (chat) {
                frames = chat.kept.remove(c.user);
            }
            for (byte[] f : frames == null ? Collections.<byte[]>emptyList() : frames.values()) c.send(20, null, f);
        }
    }

    /**
     * Sends items (the receiver's id first) from one user to another as [sender id, ...]; not when the receiver blocks
     * the sender. Offline: kept (a resent packet once; typing not at all; type 1 as 113 with its time). False if dropped.
     */
    private boolean post(State.Account from, State.Account to, int type, List<Object> items) {
        if (to == null || FriendsService.blocks(server, to.user, from.user)) return false;
        items.set(0, from.id);
        String packet = type == 1 ? UUID.randomUUID().toString() : (String) items.get(1);
        byte action = type == 64 ? (Byte) items.get(2) : -1;
        if (action == 0 || action == 2) {
            @SuppressWarnings("unchecked")
            byte[] text = ((Map<Integer, byte[]>) items.get(3)).get(0);
            remember(from.user, to.user, packet, action == 0 ? new String(text, StandardCharsets.UTF_8) : "[Picture]");
        }
        Client c = server.online.get(to.user);
        if (c != null) {
            c.send(20, null, Wire.message(type, items.toArray()));
        } else if (action != 4) {
            byte[] frame = type == 1 ? Wire.message(113, items.get(0), System.currentTimeMillis(), items.get(1), items.get(2))
                    : Wire.message(type, items.toArray());
            synchronized (this) {
                kept.computeIfAbsent(to.user, k -> new LinkedHashMap<>()).putIfAbsent(type + "/" + packet, frame);
            }
        }
        return true;
    }

    private synchronized void remember(String from, String to, String packet, String text) {
        List<Object[]> list = history.computeIfAbsent(pair(from, to), k -> new ArrayList<>());
        for (Object[] m : list) if (m[3].equals(packet)) return;
        list.add(new Object[] {System.currentTimeMillis(), from, text, packet});
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + " " + b : b + " " + a;
    }

    /** PageService.broadcaster: a text message from fromUser to each account id; the count of those who get it. */
    private int broadcast(String fromUser, List<Integer> toIds, String text) {
        State.Account from = server.state.account(fromUser);
        int n = 0;
        for (Integer id : toIds) {
            Map<Integer, byte[]> fields = new TreeMap<>();
            fields.put(0, text.getBytes(StandardCharsets.UTF_8));
            fields.put(1, Wire.int32((int) (System.currentTimeMillis() / 1000)));
            String packet;
            synchronized (this) {
                packet = "b" + (++broadcasts);
            }
            if (from != null && post(from, server.state.byId(id), 64, new ArrayList<>(Arrays.asList(id, packet, (byte) 0, fields)))) n++;
        }
        return n;
    }

    /** moapp:mochat:ShowHistory?friendId=<id>: the messages between the user and that friend, oldest first. */
    private PageService.Page historyPage(String user, String path, Map<String, String> params) {
        State.Account friend = server.state.byId(number(params.get("friendId")));
        if (user == null || friend == null) return null;
        PageService.Page page = new PageService.Page("History: " + friend.name);
        List<Object[]> list;
        synchronized (this) {
            list = new ArrayList<>(history.getOrDefault(pair(user, friend.user), Collections.emptyList()));
        }
        SimpleDateFormat time = new SimpleDateFormat("dd.MM. HH:mm");
        for (Object[] m : list) {
            page.text(time.format(new Date((Long) m[0])) + " " + server.state.account((String) m[1]).name, PageService.Page.SMALL)
                    .text((String) m[2]);
        }
        if (list.isEmpty()) page.text("No messages yet.");
        return page.link("Start Chat", "mochat:StartChat?userId=" + friend.id);
    }

    /** Service 50: 10 [] -> 10 [room...]; 11 [Integer room] -> joins it, 11 [member...]. */
    public void rooms(Client c, int type, String id, byte[] payload) throws IOException {
        List<Object> out = new ArrayList<>();
        if (type == 10) {
            for (int i = 1; i <= ROOMS.length; i++) out.add(Arrays.asList(i, ROOMS[i - 1][0], ROOMS[i - 1][1], room(i).size()));
        } else if (type == 11) {
            int room = (Integer) Wire.items(payload).get(0);
            List<String> users;
            synchronized (this) {
                if (room >= 1 && room <= ROOMS.length) room(room).add(c.user);
                users = new ArrayList<>(room(room));
            }
            for (String u : users) out.add(member(c.user, server.state.account(u)));
        } else {
            return;
        }
        c.send(50, id, Wire.message(type, out.toArray()));
    }

    private synchronized Set<String> room(int id) {
        return members.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private synchronized void leave(String user) {
        for (Set<String> m : members.values()) m.remove(user);
    }

    /** [String user, String name, Byte status (1 online), Vector of label/link pairs]; none for the viewer himself. */
    private List<Object> member(String viewer, State.Account a) {
        List<Object> actions = new ArrayList<>();
        if (!a.user.equals(viewer)) {
            actions.addAll(Arrays.asList("View Details", "mochatroom:ViewPeerDetails?username=" + encode(a.user)));
            actions.addAll(FriendsService.areFriends(server, viewer, a.user)
                    ? Arrays.asList("Start Chat", "mochat:StartChat?userId=" + a.id)
                    : Arrays.asList("Add Friend", "mochatroom:AddFriend?pin=" + encode(a.pin)));
        }
        return Arrays.asList(a.user, a.name, (byte) (server.online.containsKey(a.user) ? 1 : 0), actions);
    }

    /** mochatroom:ViewPeerDetails?username=<user>: a room member's name, presence, rooms and what the viewer can do. */
    private PageService.Page peerPage(String viewer, String path, Map<String, String> params) {
        State.Account a = server.state.account(params.get("username"));
        if (viewer == null || a == null) return null;
        List<String> in = new ArrayList<>();
        synchronized (this) {
            for (int i = 1; i <= ROOMS.length; i++) if (room(i).contains(a.user)) in.add(ROOMS[i - 1][0]);
        }
        PageService.Page page = new PageService.Page(a.name).text(a.name, PageService.Page.BOLD).text("User: " + a.user)
                .text("Status: " + (server.online.containsKey(a.user) ? "Online" : "Offline"))
                .text("Rooms: " + (in.isEmpty() ? "-" : String.join(", ", in)));
        if (a.user.equals(viewer)) return page.text("This is you.");
        return FriendsService.areFriends(server, viewer, a.user) ? page.link("Start Chat", "mochat:StartChat?userId=" + a.id)
                : page.link("Add Friend", "mochatroom:AddFriend?pin=" + encode(a.pin));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
