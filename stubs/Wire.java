// Stands in for the Morange server: the byte encodings of the client's FileNames on the server side.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

/** Typed values: null, Byte, Short, Integer, Long, String, byte[], Boolean, List (VECTOR), Map<Integer, byte[]> (FieldSet). */
public final class Wire {
    private Wire() {}

    public static void writeLength(OutputStream out, int n) throws IOException {
        if (n < 0x80) { out.write(n); return; }
        int k = n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
        out.write(0x80 | k);
        for (int i = k - 1; i >= 0; i--) out.write(n >>> (8 * i));
    }

    public static int readLength(InputStream in) throws IOException {
        int b = read(in);
        if (b < 0x80) return b;
        int n = 0;
        for (int k = b & 0x7f; k > 0; k--) n = (n << 8) | read(in);
        return n;
    }

    public static void writeBlock(OutputStream out, byte[] b) throws IOException {
        writeLength(out, b == null ? 0 : b.length);
        if (b != null) out.write(b);
    }

    public static byte[] readBlock(InputStream in) throws IOException {
        return readFully(in, readLength(in));
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        writeBlock(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public static String readString(InputStream in) throws IOException {
        return str(readBlock(in));
    }

    public static String str(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    public static void writeInt(OutputStream out, int v) throws IOException {
        out.write(int32(v));
    }

    public static int readInt(InputStream in) throws IOException {
        return int32(readFully(in, 4));
    }

    public static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /** The first 4 bytes big-endian; null or too short: 0. */
    public static int int32(byte[] b) {
        if (b == null || b.length < 4) return 0;
        return ((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255);
    }

    public static void writeVector(OutputStream out, List<?> v) throws IOException {
        writeLength(out, v.size());
        for (Object o : v) writeValue(out, o);
    }

    @SuppressWarnings("unchecked")
    public static void writeValue(OutputStream out, Object o) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        if (o == null) d.write(0);
        else if (o instanceof Byte) { d.write(1); d.write((Byte) o); }
        else if (o instanceof Short) { d.write(2); d.writeShort((Short) o); }
        else if (o instanceof Integer) { d.write(3); d.writeInt((Integer) o); }
        else if (o instanceof Long) { d.write(4); d.writeLong((Long) o); }
        else if (o instanceof String) { d.write(5); writeString(d, (String) o); }
        else if (o instanceof byte[]) { d.write(6); writeBlock(d, (byte[]) o); }
        else if (o instanceof Boolean) { d.write(7); d.write((Boolean) o ? 1 : 0); }
        else if (o instanceof List) { d.write(8); writeVector(d, (List<?>) o); }
        else if (o instanceof Map) {
            Map<Integer, byte[]> m = (Map<Integer, byte[]>) o;
            d.write(9);
            writeLength(d, m.size());
            for (Map.Entry<Integer, byte[]> e : m.entrySet()) { d.write(e.getKey()); writeBlock(d, e.getValue()); }
        } else throw new IOException("Wire: cannot write " + o.getClass().getName());
        d.flush();
    }

    public static List<Object> readVector(InputStream in) throws IOException {
        List<Object> v = new ArrayList<>();
        for (int n = readLength(in); n > 0; n--) v.add(readValue(in));
        return v;
    }

    public static Object readValue(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int tag = read(in);
        switch (tag) {
            case 0: return null;
            case 1: return (byte) read(in);
            case 2: return d.readShort();
            case 3: return d.readInt();
            case 4: return d.readLong();
            case 5: return readString(in);
            case 6: return readBlock(in);
            case 7: return read(in) != 0;
            case 8: return readVector(in);
            case 9:
                Map<Integer, byte[]> m = new TreeMap<>();
                for (int n = readLength(in); n > 0; n--) { int k = read(in); m.put(k, readBlock(in)); }
                return m;
            default: throw new IOException("Wire: tag " + tag);
        }
    }

    /** A Message (generic form) payload: type byte, then the items as a VECTOR. */
    public static byte[] message(int type, Object... items) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(type);
            writeVector(out, Arrays.asList(items));
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The items of a Message payload (after its type byte). */
    public static List<Object> items(byte[] payload) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(payload);
        read(in);
        return readVector(in);
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 255));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return b;
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
