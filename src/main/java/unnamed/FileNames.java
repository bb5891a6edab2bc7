package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Byte, stream and text helpers: the WIRE.md encodings, resource lines and unique names. */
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
        Layout2 current = Layout2.instance.current;
        return displayable == Layout2.instance.canvas && current instanceof Screen ? (Screen) current : null;
    }

    /** Whether a feed answer is for the screen: one read for the logged-in session. */
    public static boolean accepts(Response response, EventFeedScreen screen) {
        return response instanceof FeedRequest && screen != null && MORANGE.instance.session.state == 1;
    }

    /** Whether a chat-service message may be handled now: there is one and the display is up. */
    public static boolean checkMessage(Message2 message, Layout2 current) {
        return message != null && message.items != null && Layout2.instance.isReady();
    }

    /** Draws a thin frame around the content area of a page while it loads. */
    public static void paintScrollbar(Graphics g, FormPage page) {
        g.setColor(0x2266AA);
        g.drawRect(0, page.titleHeight(), Layout2.screenWidth - 1, Screen.getViewportHeight() - page.titleHeight() - 1);
    }

    // Pages area: readInto(InputStream, FormPage) and unwrap(ByteArrayInputStream) follow.

    // Chat area: save(LocalFile, int) and shrink(LocalFile, int) follow.
}
