// Stands in for the Morange server's event feed: service 30 (posts, pages, menu, refresh notices) and /json/req/feed/ (like, answer).
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.imageio.ImageIO;

public final class FeedService implements Service {

    private static final class Post {
        int serial, version;
        String author, text;
        long time;
        byte[] picture;
        final Set<String> likes = new HashSet<>();
        final List<String> answers = new ArrayList<>();

        byte[] id() {
            byte[] b = new byte[8];
            System.arraycopy(Wire.int32(serial), 0, b, 0, 4);
            System.arraycopy(Wire.int32(version), 0, b, 4, 4);
            return b;
        }
    }

    private final MorangeServer server;
    /** Oldest first. */
    private final List<Post> posts = new ArrayList<>();

    public FeedService(MorangeServer server) {
        this.server = server;
        server.register("/json/req/feed/", this::web);
    }

    /** Whether viewer sees the posts of author: their own and their friends'. */
    private boolean sees(String viewer, String author) {
        return viewer.equals(author) || FriendsService.areFriends(server, viewer, author);
    }

    private synchronized List<Post> visible(String viewer) {
        List<Post> v = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) if (sees(viewer, posts.get(i).author)) v.add(posts.get(i));
        return v;
    }

    private synchronized Post find(String viewer, String serial) {
        for (Post p : posts) if (String.valueOf(p.serial).equals(serial) && sees(viewer, p.author)) return p;
        return null;
    }

    /** A post in the client's Post format, as viewer sees it. */
    private synchronized List<Object> format(Post p, String viewer) {
        State.Account a = server.state.account(p.author);
        boolean liked = p.likes.contains(viewer);
        List<Object> actions = new ArrayList<>();
        actions.add(Arrays.asList(8, "Like", "Unlike", "req:feed/like/" + p.serial, "", "", 0, 0));
        actions.add(Arrays.asList(6, "Answer", "", "req:feed/answer/" + p.serial + "/", "Answer", "", 500, 0));
        for (String w : p.text.split("\\s+")) {
            if (w.startsWith("http://") || w.startsWith("https://")) {
                actions.add(Arrays.asList(1, "Open link", "", w, "", "", 0, 0));
                break;
            }
        }
        int n = p.answers.size();
        return Arrays.asList(p.id(), a == null ? p.author : a.name, p.time, p.text, p.picture, n,
                p.likes.size() - (liked ? 1 : 0), (byte) (liked ? 2 : 0),
                new ArrayList<Object>(p.answers.subList(Math.max(0, n - 3), n)), actions);
    }

    /** Sends a refresh notice (21 new post, 22 changed post) to the online users who see author's posts, except skip. */
    private void notify(int type, Post p, String skip) {
        for (Client c : server.online.values()) {
            if (c.user != null && !c.user.equals(skip) && sees(c.user, p.author)) c.send(30, null, Wire.message(type, p.id()));
        }
    }

    public void handle(Client c, int type, String id, byte[] payload) throws IOException {
        List<Object> in = Wire.items(payload);
        List<Object> out = new ArrayList<>();
        if (type == 3) {
            out.add(Arrays.asList("Friends", "moim:ShowAllContacts"));
            out.add(Arrays.asList("Home", "mohomepage:ShowHomeTabs"));
        } else if (type == 5) {
            int count = in.isEmpty() ? 20 : (Integer) in.get(0);
            Set<String> has = new HashSet<>();
            Set<Integer> serials = new HashSet<>();
            for (Object o : in.subList(Math.min(1, in.size()), in.size())) {
                if (o instanceof byte[]) {
                    has.add(Arrays.toString((byte[]) o));
                    serials.add(Wire.int32((byte[]) o));
                }
            }
            List<Post> v = visible(c.user);
            Set<String> current = new HashSet<>();
            for (Post p : v) current.add(Arrays.toString(p.id()));
            List<Object> removed = new ArrayList<>();
            for (Object o : in.subList(Math.min(1, in.size()), in.size())) {
                if (o instanceof byte[] && !current.contains(Arrays.toString((byte[]) o))) removed.add(o);
            }
            out.add(removed.size());
            out.addAll(removed);
            for (int i = 0; i < v.size(); i++) {
                Post p = v.get(i);
                if ((i < count || serials.contains(p.serial)) && !has.contains(Arrays.toString(p.id()))) out.add(format(p, c.user));
            }
        } else if (type == 11 || type == 12) {
            String text = in.isEmpty() || in.get(0) == null ? "" : ((String) in.get(0)).trim();
            byte[] picture = type == 12 && in.size() > 1 ? (byte[]) in.get(1) : null;
            if ((text.isEmpty() && picture == null) || text.length() > 4096) {
                out.add((byte) 1);
            } else {
                Post p = new Post();
                p.author = c.user;
                p.text = text;
                p.time = System.currentTimeMillis();
                p.picture = picture == null ? new byte[0] : thumbnail(picture);
                synchronized (this) {
                    p.serial = posts.size() + 1;
                    posts.add(p);
                }
                MorangeServer.log("feed: post " + p.serial + " by " + c.user);
                out.add((byte) 0);
                out.add(format(p, c.user));
                notify(21, p, c.user);
            }
        } else {
            return;
        }
        c.send(30, id, Wire.message(type, out.toArray()));
    }

    /** like/<serial> toggles the user's like; answer/<serial>/<text> adds an answer. */
    private byte[] web(String user, String path, Map<String, String> query, byte[] body, String[] contentType) {
        String[] p = path.substring("/json/req/feed/".length()).split("/", 3);
        Post post = user == null || p.length < 2 ? null : find(user, p[1]);
        if (post == null) return null;
        boolean ok = true;
        synchronized (this) {
            if (p[0].equals("like")) {
                if (!post.likes.remove(user)) post.likes.add(user);
            } else if (p[0].equals("answer") && p.length == 3 && !p[2].trim().isEmpty()) {
                post.answers.add(server.state.account(user).name + ": " + p[2].trim());
            } else {
                ok = false;
            }
            if (ok) post.version++;
        }
        if (ok) notify(22, post, user);
        return ("{\"ok\":" + ok + "}").getBytes(StandardCharsets.UTF_8);
    }

    /** A JPEG at most 120 pixels wide of the picture; the bytes themselves when they are no image. */
    private static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return data;
            int w = Math.min(120, src.getWidth()), h = Math.max(1, src.getHeight() * w / src.getWidth());
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            dst.getGraphics().drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return data;
        }
    }
}
