package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** Byte, stream and text helpers: the wire encodings (lengths, blocks, typed values), resource lines and unique names. */
public final class FileNames {

    public static final Runtime runtime = Runtime.getRuntime();

    private static int counter;

    private static String lastName;

    /** 4 bytes big-endian. */
    public static byte[] fromInt(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** 2 bytes big-endian. */
    public static byte[] toBytes(short v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    public static byte[] shortBytes(short v) { return toBytes(v); }

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write(fromInt(v));
    }

    /** The first 4 bytes big-endian; 0 for null or too short. */
    public static int readInt(byte[] b) {
        return b == null || b.length < 4 ? 0 : (b[0] << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    }

    /** The first 2 bytes big-endian; 0 for null or too short. */
    public static short readShort(byte[] b) {
        return b == null || b.length < 2 ? 0 : (short) ((b[0] << 8) | (b[1] & 255));
    }

    /** BER length: one byte below 0x80, else 0x80|k and k bytes. */
    public static void writeLength(OutputStream out, int n) throws IOException {
        if (n >= 0 && n < 0x80) {
            out.write(n);
            return;
        }
        int k = (n >>> 24) != 0 ? 4 : (n >>> 16) != 0 ? 3 : (n >>> 8) != 0 ? 2 : 1;
        out.write(0x80 | k);
        while (k-- > 0) {
            out.write(n >>> (8 * k));
        }
    }

    public static int readCount(InputStream in) throws IOException {
        int n = in.read();
        if (n < 0x80) {
            return n;
        }
        byte[] b = readFully(in, n & 0x7f);
        n = 0;
        for (int i = 0; i < b.length; i++) {
            n = (n << 8) | (b[i] & 255);
        }
        return n;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        if (n < 0) {
            throw new EOFException();
        }
        byte[] b = new byte[n];
        for (int i = 0, r; i < n; i += r) {
            if ((r = in.read(b, i, n - i)) < 0) {
                throw new EOFException();
            }
        }
        return b;
    }

    /** LENGTH then the bytes; null is written as length 0. */
    public static void writeBlock(OutputStream out, byte[] b) throws IOException {
        int n = b == null ? 0 : b.length;
        writeLength(out, n);
        if (n > 0) {
            out.write(b, 0, n);
        }
    }

    public static void writeBytes(OutputStream out, byte[] b) throws IOException { writeBlock(out, b); }

    public static void writeString(OutputStream out, byte[] b) throws IOException { writeBlock(out, b); }

    public static void writeText(OutputStream out, byte[] b) throws IOException { writeBlock(out, b); }

    public static void writeLengthed(OutputStream out, byte[] b) throws IOException { writeBlock(out, b); }

    public static byte[] readBlock(InputStream in) throws IOException {
        return readFully(in, readCount(in));
    }

    public static byte[] readBytes(InputStream in) throws IOException { return readBlock(in); }

    /** 4 bytes: Integer, 2: Short, 1: Byte, else the UTF-8 String. */
    public static Object readValue(byte[] b) {
        int n = b == null ? 0 : b.length;
        if (n == 4) {
            return new Integer(readInt(b));
        }
        if (n == 2) {
            return new Short(readShort(b));
        }
        return n == 1 ? (Object) new Byte(b[0]) : StringUtils.decode(b);
    }

    /** LENGTH count, then each element as a typed value. */
    public static void writeVector(OutputStream out, Vector v) throws IOException {
        writeLength(out, v.size());
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o == null) {
                out.write(0);
            } else if (o instanceof Byte) {
                out.write(1);
                out.write(((Byte) o).byteValue());
            } else if (o instanceof Short) {
                out.write(2);
                out.write(toBytes(((Short) o).shortValue()));
            } else if (o instanceof Integer) {
                out.write(3);
                writeInt(out, ((Integer) o).intValue());
            } else if (o instanceof Long) {
                long l = ((Long) o).longValue();
                out.write(4);
                writeInt(out, (int) (l >>> 32));
                writeInt(out, (int) l);
            } else if (o instanceof String) {
                out.write(5);
                writeBlock(out, StringUtils.encode((String) o));
            } else if (o instanceof byte[]) {
                out.write(6);
                writeBlock(out, (byte[]) o);
            } else if (o instanceof Boolean) {
                out.write(7);
                out.write(((Boolean) o).booleanValue() ? 1 : 0);
            } else if (o instanceof Vector) {
                out.write(8);
                writeVector(out, (Vector) o);
            } else if (o instanceof Attributes) {
                java.util.Hashtable t = ((Attributes) o).table;
                out.write(9);
                writeLength(out, t.size());
                for (java.util.Enumeration e = t.keys(); e.hasMoreElements();) {
                    Integer k = (Integer) e.nextElement();
                    out.write(k.intValue());
                    writeBlock(out, ((Attributes) o).getBytes(k.intValue()));
                }
            } else {
                throw new IOException("FN.WV: " + o.getClass().getName());
            }
        }
    }

    /** Reads what writeVector wrote into v. */
    public static void readVector(InputStream in, Vector v) throws IOException {
        for (int n = readCount(in); n > 0; n--) {
            int tag = in.read();
            Object o;
            switch (tag) {
            case 0:
                o = null;
                break;
            case 1:
                o = new Byte(readFully(in, 1)[0]);
                break;
            case 2:
                o = new Short(readShort(readFully(in, 2)));
                break;
            case 3:
                o = new Integer(readInt(readFully(in, 4)));
                break;
            case 4:
                o = new Long(((long) readInt(readFully(in, 4)) << 32) | (readInt(readFully(in, 4)) & 0xffffffffL));
                break;
            case 5:
                o = StringUtils.decode(readBlock(in));
                break;
            case 6:
                o = readBlock(in);
                break;
            case 7:
                o = new Boolean(readFully(in, 1)[0] != 0);
                break;
            case 8:
                Vector w = new Vector();
                readVector(in, w);
                o = w;
                break;
            case 9:
                int count = readCount(in);
                byte[] indices = new byte[Math.max(count, 0)];
                Object[] values = new Object[indices.length];
                for (int j = 0; j < indices.length; j++) {
                    indices[j] = readFully(in, 1)[0];
                    values[j] = readBlock(in);
                }
                o = new Attributes(indices, values);
                break;
            default:
                throw new IOException("FN.RV: tag " + tag);
            }
            v.addElement(o);
        }
    }

    public static byte[] getBytes(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    public static byte[] toByteArray(ByteArrayOutputStream out) { return getBytes(out); }

    /** The UTF-8 lines of a resource; empty when it is missing. */
    public static Vector readLines(String resource) {
        Vector lines = new Vector();
        try {
            InputStream in = FileNames.class.getResourceAsStream(resource);
            if (in != null) {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c < 0 || c == '\n') {
                        if (c >= 0 || line.length() > 0) {
                            lines.addElement(line.toString());
                        }
                        line.setLength(0);
                    } else if (c != '\r' && c != 0xfeff) {
                        line.append((char) c);
                    }
                } while (c >= 0);
                reader.close();
            }
        } catch (Exception e) {
            MORANGE.log("FN.RL: " + e);
        }
        return lines;
    }

    /** Null-safe equality; byte arrays compare by content. */
    public static boolean same(Object a, Object b) {
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] x = (byte[]) a, y = (byte[]) b;
            int i = x.length == y.length ? 0 : -1;
            while (i >= 0 && i < x.length && x[i] == y[i]) {
                i++;
            }
            return i == x.length;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** texts[index], or "" when out of range. */
    public static String itemAt(String[] texts, int index) {
        return texts == null || index < 0 || index >= texts.length ? "" : texts[index];
    }

    /** A new unique id: the time and a counter in base 36. */
    public static synchronized String generateName() {
        return lastName = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(++counter, 36);
    }

    public static String newName() { return generateName(); }

    public static String nextRequestId() { return generateName(); }

    /** The id generateName gave last. */
    public static synchronized String currentKey() {
        return lastName == null ? generateName() : lastName;
    }
    /** Reads (id, BLOCK) pairs, as many as the count before them says, into a holder. */
    public static void readFields(InputStream in, FieldHolder holder) throws IOException {
        for (int n = readCount(in); n > 0; n--) {
            int id = in.read();
            holder.setField((byte) id, readBlock(in));
        }
    }

    /** The Screen that a displayable stands for: a Screen itself, or the host's current view for its canvas. */
    public static Screen findScreen(Object displayable) {
        if (displayable instanceof Screen) {
            return (Screen) displayable;
        }
        BaseView current = BaseView.instance.current;
        return displayable == BaseView.instance.canvas && current instanceof Screen ? (Screen) current : null;
    }

    /** Whether a feed answer is for the screen: one read for the logged-in session. */
    public static boolean accepts(Response response, EventFeedScreen screen) {
        return response instanceof FeedRequest && screen != null && MORANGE.instance.session.state == 1;
    }

    /** Whether a chat-service message may be handled now: there is one and the display is up. */
    public static boolean checkMessage(Message message, BaseView current) {
        return message != null && message.items != null && BaseView.instance.isReady();
    }

    /** Draws a thin frame around the content area of a page while it loads. */
    public static void paintLoadingFrame(Graphics g, FormPage page) {
        g.setColor(0x2266AA);
        g.drawRect(0, page.titleHeight(), BaseView.screenWidth - 1, Screen.getViewportHeight() - page.titleHeight() - 1);
    }

    /** A server page's bytes after checking its start "MP" 1. */
    public static InputStream unwrap(ByteArrayInputStream in) throws IOException {
        if (in.read() != 'M' || in.read() != 'P' || in.read() != 1) {
            throw new IOException("FN.UW: not a page");
        }
        return in;
    }

    /** A page record: LENGTH n, then n x (tag byte, BLOCK); the values by tag (tags 0..31). */
    static byte[][] readRecord(InputStream in) throws IOException {
        byte[][] values = new byte[32][];
        for (int n = readCount(in); n > 0; n--) {
            int tag = in.read();
            byte[] value = readBlock(in);
            if (tag >= 0 && tag < 32) {
                values[tag] = value;
            }
        }
        return values;
    }

    private static String text(byte[] b) {
        return b == null ? null : StringUtils.decode(b);
    }

    /** Reads a page's header record into the page: title, base, form name, indices, soft menu and commands. */
    public static void readInto(InputStream in, FormPage page) throws IOException {
        byte[][] a = readRecord(in);
        if (a[1] != null) {
            page.title = text(a[1]);
        }
        if (a[2] != null) {
            page.baseUrl = page.resolveUrl(text(a[2]));
        }
        page.formName = text(a[3]);
        page.defaultIndex = a[4] == null ? -1 : readInt(a[4]);
        page.selectedIndex = a[5] == null ? -1 : readInt(a[5]);
        page.softMenu = a[7] == null ? null : new LinkItem(page, text(a[6]), text(a[7]));
        page.commands = null;
        if (a[8] != null) {
            Vector commands = new Vector();
            ByteArrayInputStream list = new ByteArrayInputStream(a[8]);
            for (int i = 1, n = readCount(list); i <= n; i++) {
                String label = text(readBlock(list));
                ActionCommand command = new ActionCommand(2, label, Command.SCREEN, i, null);
                command.target = new LinkItem(page, label, text(readBlock(list)));
                commands.addElement(command);
            }
            page.commands = commands;
        }
    }

    /** Keeps a picture within max bytes (max > 0): made smaller and written as PNG while bigger; file.icon becomes its thumbnail. */
    public static void shrink(LocalFile file, int max) {
        javax.microedition.lcdui.Image image = ImageDecoder.decode(file.data);
        if (image == Images.empty) {
            return;
        }
        int iw = image.getWidth(), ih = image.getHeight(), w = iw, h = ih;
        if (max > 0 && file.data.length > max) {
            while (w > 1 && h > 1 && (3L * w + 1) * h * 65540 / 65535 + 80 > max) {
                w = w * 9 / 10;
                h = h * 9 / 10;
            }
            try {
                file.data = png(scale(image, w, h), w, h);
            } catch (IOException e) {
                MORANGE.log("FN.SH: " + e);
            }
        }
        int side = Math.max(32, BaseView.screenWidth / 2);
        w = iw > side && iw >= ih ? side : iw > side || ih > side ? Math.max(1, iw * side / ih) : iw;
        h = ih > side && ih >= iw ? side : iw > side || ih > side ? Math.max(1, ih * side / iw) : ih;
        file.icon = w == iw && h == ih ? image : javax.microedition.lcdui.Image.createRGBImage(scale(image, w, h), w, h, false);
    }

    /** The pixels of image scaled to w x h (nearest neighbour). */
    private static int[] scale(javax.microedition.lcdui.Image image, int w, int h) {
        int iw = image.getWidth(), ih = image.getHeight();
        int[] src = new int[iw * ih];
        image.getRGB(src, 0, iw, 0, 0, iw, ih);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[y * ih / h * iw + x * iw / w];
            }
        }
        return dst;
    }

    /** An RGB PNG of the pixels, its data in stored (uncompressed) deflate blocks. */
    private static byte[] png(int[] rgb, int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int i = 0; i < rgb.length; i++) {
            if (i % w == 0) {
                raw.write(0);
            }
            raw.write(rgb[i] >> 16);
            raw.write(rgb[i] >> 8);
            raw.write(rgb[i]);
        }
        byte[] r = raw.toByteArray();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        z.write(0x78);
        z.write(1);
        for (int i = 0; i < r.length; i += 65535) {
            int n = Math.min(65535, r.length - i);
            z.write(i + n >= r.length ? 1 : 0);
            z.write(n);
            z.write(n >> 8);
            z.write(~n);
            z.write(~n >> 8);
            z.write(r, i, n);
        }
        int a = 1, b = 0;
        for (int i = 0; i < r.length; i++) {
            a = (a + (r[i] & 255)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(z, (b << 16) | a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        writeInt(head, w);
        writeInt(head, h);
        head.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", head.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        writeInt(out, data.length);
        out.write(t);
        out.write(data);
        writeInt(out, ~crc(crc(~0, t), data));
    }

    private static int crc(int c, byte[] b) {
        for (int i = 0; i < b.length; i++) {
            c ^= b[i] & 255;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return c;
    }
}
