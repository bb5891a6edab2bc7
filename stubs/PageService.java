// Stands in for the Morange page server (HTTP /page/...): builds the binary pages that FormPage reads (home tabs,
// settings, a form demo, the broadcast page with its friend-picking script, tab icons) and serves the pages that other
// stubs register with PageService.register(prefix, provider).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class PageService implements WebHandler {

    /** Builds the page of a path (the part after "/page/", without the query); user is null when not logged in. */
    public interface Provider {
        Page page(String user, String path, Map<String, String> params) throws IOException;
    }

    /** Delivers a broadcast text from a user to friends (by account id); returns how many got it. Set by ChatService. */
    public interface Broadcaster {
        int send(String fromUser, List<Integer> toIds, String text);
    }

    private static final Map<String, Provider> providers = new ConcurrentHashMap<>();
    public static volatile Broadcaster broadcaster;

    /** Pages whose path starts with prefix come from the provider (the longest prefix wins). */
    public static void register(String prefix, Provider provider) {
        providers.put(prefix, provider);
    }

    private final MorangeServer server;

    public PageService(MorangeServer server) {
        this.server = server;
    }

    public byte[] handle(String user, String path, Map<String, String> query, byte[] body, String[] contentType) throws IOException {
        String p = path.startsWith("/page/") ? path.substring(6) : path;
        if (p.startsWith("img/")) {
            contentType[0] = "image/png";
            return icon(p.substring(4));
        }
        Map<String, String> params = new LinkedHashMap<>(query);
        if (body != null && body.length > 0) {
            readForm(body, params);
        }
        if (p.equals("broadcast/names")) {
            contentType[0] = "text/plain; charset=utf-8";
            return names(ids(params.get("ids"))).getBytes(StandardCharsets.UTF_8);
        }
        contentType[0] = "application/x-morange-page";
        Provider provider = null;
        int best = -1;
        for (Map.Entry<String, Provider> e : providers.entrySet()) {
            if (p.startsWith(e.getKey()) && e.getKey().length() > best) {
                provider = e.getValue();
                best = e.getKey().length();
            }
        }
        Page page = provider != null ? provider.page(user, p, params) : user == null ? null : builtIn(user, p, params);
        if (page == null) {
            page = new Page("Morange").text(user == null ? "Please log in again." : "No such page: " + p);
        }
        return page.bytes();
    }

    /** Submission (FormPage.writeRequest): BLOCK url, BLOCK method, count, count x (tag, BLOCK), then (BLOCK name, BLOCK value)... */
    static void readForm(byte[] body, Map<String, String> params) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        params.put("_url", Wire.readString(in));
        params.put("_method", Wire.readString(in));
        for (int n = in.read(); n > 0; n--) {
            int tag = in.read();
            byte[] v = Wire.readBlock(in);
            if (tag == 9) params.put("_form", Wire.str(v));
            if (tag == 4) params.put("_path", Wire.str(v));
            if (tag == 85) params.put("_width", "" + (((v[0] & 255) << 8) | (v[1] & 255)));
            if (tag == 87) params.put("_height", "" + (((v[0] & 255) << 8) | (v[1] & 255)));
            if (tag == 81) params.put("_quality", "" + v[0]);
            if (tag == 86) params.put("_agent", Wire.str(v));
        }
        while (in.available() > 0) {
            String name = Wire.readString(in);
            params.put(name, Wire.readString(in));
        }
    }

    private Page builtIn(String user, String p, Map<String, String> params) {
        State.Account me = server.state.account(user);
        switch (p) {
            case "home":
                return new Page("Morange").tabs(tab("Friends", "moim:ShowAllContacts"), tab("Feed", "moeventfeed:ShowMain"),
                        tab("Search", "moapp:mochat:SearchForFriends"), tab("Settings", "moapp:settings"));
            case "settings":
                Page s = new Page("Settings").command("Log out", "mohomepage:DoLogout").group("Settings", null);
                String[] names = {"VIBRATION", "Vibration", "AUDIO_ALERT", "Sound alert", "FLASH_BACKLIGHT", "Flash backlight",
                    "BRING_TO_FOREGROUND", "Bring to foreground", "AUTO_LOGIN", "Auto login", "CAMERA_RESOLUTION",
                    "Camera resolution", "FONT_SIZE", "Font size", "IMAGE_QUALITY", "Image quality", "VOLUME", "Volume",
                    "LANG", "Language", "CLOCK", "Clock", "AUTO_RUN", "Auto run"};
                for (int i = 0; i < names.length; i += 2) s.link(names[i + 1], "$:" + names[i], "$:" + names[i]);
                return s.group("More", null).link("Form demo", "/demo/form").link("Send to friends", "/broadcast")
                        .link("Log out", "mohomepage:DoLogout").text("Signed in as " + me.name + " (" + me.user + ")", Page.SMALL);
            case "demo/form":
                String name = params.getOrDefault("name", "").trim();
                if (!"POST".equals(params.get("_method")) || name.isEmpty()) {
                    return new Page("Form demo").form("demo").text(params.containsKey("_method") ? "Please fill in your name."
                            : "Fill in the form and send it.").input("name", "Your name", name, "required", Page.TEXT, true)
                            .input("birthday", "Birthday", params.getOrDefault("birthday", ""), "YYYY-MM-DD", Page.DATE, false)
                            .submit("Send", "/demo/form");
                }
                Page a = new Page("Form sent").text("Hello " + name + "!", Page.BOLD);
                String day = params.getOrDefault("birthday", "");
                if (day.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    long days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(day), java.time.LocalDate.now());
                    a.text("Born " + day + ": " + days + " days ago.");
                }
                return a.text("Sent from a " + params.get("_width") + "x" + params.get("_height") + " screen by " + me.name + ".", Page.SMALL)
                        .link("Back to the form", "/demo/form");
            case "broadcast":
                String text = params.getOrDefault("text", "").trim();
                List<Integer> to = ids(params.get("to"));
                if ("POST".equals(params.get("_method")) && !text.isEmpty() && !to.isEmpty()) {
                    Broadcaster b = broadcaster;
                    int sent = b == null ? 0 : b.send(user, to, text);
                    return new Page("Sent").text("\"" + text + "\"").text("To: " + names(to))
                            .text(b == null ? "Chat is not available: nothing was sent." : "Delivered to " + sent + " of " + to.size() + ".")
                            .link("Send another", "/broadcast");
                }
                return new Page("Send to friends").form("broadcast")
                        .text(params.containsKey("_method") ? "Choose friends and write a message." : "Friends:", Page.BOLD)
                        .text(to.isEmpty() ? "-" : names(to)).key("chosen").hidden("to", params.getOrDefault("to", ""))
                        .link("Choose friends", "script:1").link("Clear the choice", "script:4")
                        .input("text", "Message", text, "Your message", Page.TEXT, true).submit("Send", "/broadcast")
                        .script("on 1\npick 1 2 0\non 2\nset to $t0\nevent 3 /broadcast/names?ids=%t0\non 3\ntext chosen $t0\n"
                                + "on 4\nask 5 Clear the chosen friends?\non 5\nif $i0\nset to\nif $i0\ntext chosen -\n");
            case "mochat:SearchForFriends":
                String q = params.getOrDefault("name", "").trim();
                Page f = new Page("Search").form("search").input("name", "Name", q, "Name or user name", Page.TEXT, true)
                        .submit("Search", "/mochat:SearchForFriends");
                for (State.Account x : q.isEmpty() ? new ArrayList<State.Account>() : FriendsService.search(server, user, q)) {
                    f.link(x.name + " (" + x.user + ")", "Add", "mochat:AddFriend?username=" + enc(x.user));
                }
                return q.isEmpty() ? f : f.text(f.items.size() > 2 ? "Select a name to add him." : "Nobody found.", Page.SMALL);
            case "req:Recommendations":
                Page r = new Page("Friends You May Know");
                for (State.Account x : FriendsService.recommendations(server, user)) {
                    r.link(x.name, FriendsService.mutual(server, user, x.user) + " mutual friends", "mochat:AddFriend?username=" + enc(x.user));
                }
                return r.items.isEmpty() ? r.text("No suggestions yet.") : r;
            case "mochat:ViewFriendHomepage":
                State.Account x = server.state.byId(Integer.parseInt(params.getOrDefault("userId", "0")));
                if (x == null) return null;
                StringBuilder fr = new StringBuilder();
                for (String u : FriendsService.friendsOf(server, x.user)) {
                    State.Account y = server.state.account(u);
                    fr.append(fr.length() > 0 ? ", " : "").append(y == null ? u : y.name);
                }
                return new Page(x.name).group(x.name, FriendsService.statusText(server, user, x)).text("PIN: " + x.pin)
                        .text("Friends: " + (fr.length() == 0 ? "-" : fr)).link("Start Chat", "mochat:StartChat?userId=" + x.id);
            default:
                return null;
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] tab(String label, String link) {
        String icon = "/img/" + label.toLowerCase();
        return new String[] {label, link, icon + ".png", icon + "_on.png", null};
    }

    /** The account ids in a picker answer: the "id" values of friend objects, else every number. */
    static List<Integer> ids(String json) {
        List<Integer> ids = new ArrayList<>();
        if (json == null) return ids;
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)").matcher(json);
        while (m.find()) ids.add(Integer.valueOf(m.group(1)));
        m = Pattern.compile("\\d+").matcher(json);
        while (ids.isEmpty() && m.find()) ids.add(Integer.valueOf(m.group()));
        return ids;
    }

    private String names(List<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            State.Account a = server.state.byId(id);
            if (a != null) b.append(b.length() > 0 ? ", " : "").append(a.name);
        }
        return b.length() == 0 ? "-" : b.toString();
    }

    /** A 16x16 tab icon: a disc coloured from the name; "_on" draws it lighter with a white ring. */
    static byte[] icon(String file) throws IOException {
        String name = file.replace(".png", "");
        boolean on = name.endsWith("_on");
        int hash = name.replace("_on", "").hashCode();
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((hash & 255) / 255f, 0.6f, on ? 1f : 0.75f);
        g.setColor(c);
        g.fillOval(1, 1, 14, 14);
        if (on) {
            g.setColor(Color.WHITE);
            g.drawOval(1, 1, 13, 13);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A page under construction: header, then items; bytes() gives "MP" 1, the header record and the item records. */
    public static final class Page {
        public static final int TEXT = 0, PASSWORD = 1, NUMBER = 2, PHONE = 3, DATE = 4, HIDDEN = 5;
        public static final int BOLD = 1, ITALIC = 2, SMALL = 8, UNDERLINED = 16;

        private final Map<Integer, byte[]> header = new TreeMap<>();
        private final List<String[]> commands = new ArrayList<>();
        private final List<Object[]> items = new ArrayList<>();

        public Page(String title) {
            header.put(1, utf(title));
        }

        public Page base(String url) { header.put(2, utf(url)); return this; }
        public Page form(String name) { header.put(3, utf(name)); return this; }
        public Page softMenu(String label, String link) { header.put(6, utf(label)); header.put(7, utf(link)); return this; }
        public Page command(String label, String link) { commands.add(new String[] {label, link}); return this; }

        public Page text(String text) { return text(text, 0); }
        public Page text(String text, int style) { return item(1, 1, text, 5, Wire.int32(style)); }
        public Page link(String label, String link) { return item(2, 1, label, 2, link); }
        public Page link(String label, String detail, String link) { return item(2, 1, label, 6, detail, 2, link); }
        public Page image(String src, String link) { return item(3, 7, src, 2, link); }
        public Page group(String title, String description) { return item(6, 1, title, 6, description); }
        public Page marker(String name) { return item(9, 3, name); }
        public Page script(String text) { return item(10, 14, text); }
        public Page hidden(String name, String value) { return item(4, 9, name, 10, value, 12, Wire.int32(HIDDEN)); }
        public Page submit(String label, String action) { return item(7, 1, label, 2, action); }

        /** kind: TEXT, PASSWORD, NUMBER, PHONE or DATE ("YYYY-MM-DD"); required: an empty value is refused. */
        public Page input(String name, String label, String value, String placeholder, int kind, boolean required) {
            return item(4, 1, label, 9, name, 10, value, 11, placeholder, 12, Wire.int32(kind | (required ? 0x10 : 0)));
        }

        /** Tabs {label, link, icon, chosen icon, background of the chosen tab}; the bar ends the page. */
        public Page tabs(String[]... tabs) {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                Wire.writeLength(b, tabs.length);
                for (String[] t : tabs) for (int i = 0; i < 5; i++) Wire.writeBlock(b, utf(i < t.length ? t[i] : null));
                return item(8, 15, b.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Gives the last item a key (scripts and findComponent name it so). */
        public Page key(String key) { attrs().put(3, utf(key)); return this; }

        @SuppressWarnings("unchecked")
        private Map<Integer, byte[]> attrs() { return (Map<Integer, byte[]>) items.get(items.size() - 1)[1]; }

        /** An item record: kind, then (tag, value) pairs; a String value is UTF-8, a null one is left out. */
        private Page item(int kind, Object... tagValues) {
            Map<Integer, byte[]> a = new TreeMap<>();
            for (int i = 0; i + 1 < tagValues.length; i += 2) {
                Object v = tagValues[i + 1];
                if (v != null) a.put((Integer) tagValues[i], v instanceof byte[] ? (byte[]) v : utf((String) v));
            }
            items.add(new Object[] {kind, a});
            return this;
        }

        public byte[] bytes() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write('M');
                out.write('P');
                out.write(1);
                if (!commands.isEmpty()) {
                    ByteArrayOutputStream c = new ByteArrayOutputStream();
                    Wire.writeLength(c, commands.size());
                    for (String[] cmd : commands) {
                        Wire.writeBlock(c, utf(cmd[0]));
                        Wire.writeBlock(c, utf(cmd[1]));
                    }
                    header.put(8, c.toByteArray());
                }
                record(out, header);
                for (Object[] item : items) {
                    out.write((Integer) item[0]);
                    @SuppressWarnings("unchecked")
                    Map<Integer, byte[]> a = (Map<Integer, byte[]>) item[1];
                    record(out, a);
                }
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void record(ByteArrayOutputStream out, Map<Integer, byte[]> a) throws IOException {
            Wire.writeLength(out, a.size());
            for (Map.Entry<Integer, byte[]> e : a.entrySet()) {
                out.write(e.getKey());
                Wire.writeBlock(out, e.getValue());
            }
        }

        private static byte[] utf(String s) {
            return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
        }
    }
}
