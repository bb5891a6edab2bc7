package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/** Null-safe text helpers: comparing, splitting, replacing, URL and UTF-8 coding. */
public final class StringUtils {

    /** Key of the current language. */
    public static String language = "en";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEqual(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean isEqual(String a, String b) { return isEqual(a, b, false); }

    public static boolean areEqual(String a, String b) { return isEqual(a, b, false); }

    public static boolean isSameString(String a, String b) { return isEqual(a, b, false); }

    public static boolean sameAs(String a, String b) { return isEqual(a, b, false); }

    public static boolean equal(String a, String b) { return isEqual(a, b, false); }

    public static boolean matches(String a, String b) { return isEqual(a, b, false); }

    public static boolean matches(String a, String b, boolean ignoreCase) { return isEqual(a, b, ignoreCase); }

    public static boolean stringsEqual(String a, String b, boolean ignoreCase) { return isEqual(a, b, ignoreCase); }

    public static boolean equalsIgnoreCase(String a, String b, boolean ignoreCase) { return isEqual(a, b, ignoreCase); }

    public static int compare(String a, String b) {
        return nonNull(a).compareTo(nonNull(b));
    }

    public static int compareIgnoreCase(String a, String b) {
        return compare(nonNull(a).toLowerCase(), nonNull(b).toLowerCase());
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean hasPrefix(String s, String prefix) { return startsWith(s, prefix); }

    public static int indexOf(String s, String part, int from) {
        return s == null || part == null ? -1 : s.indexOf(part, from);
    }

    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        if (s != null) {
            int start = 0, end;
            while (!isEmpty(sep) && (end = s.indexOf(sep, start)) >= 0) {
                parts.addElement(s.substring(start, end));
                start = end + sep.length();
            }
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Replaces every occurrence of from. */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        int start = 0, end;
        while ((end = s.indexOf(from, start)) >= 0) {
            b.append(s.substring(start, end)).append(to);
            start = end + from.length();
        }
        return b.append(s.substring(start)).toString();
    }

    /** The text without surrounding white space; "" for null. */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static String clean(String s) { return trim(s); }

    public static String normalize(String s) { return trim(s); }

    public static int toInt(String s, int radix, int def) {
        try {
            return Integer.parseInt(s.trim(), radix);
        } catch (Exception e) {
            return def;
        }
    }

    public static String firstNonEmpty(String[] texts) {
        for (int i = 0; texts != null && i < texts.length; i++) {
            if (!isEmpty(texts[i])) {
                return texts[i];
            }
        }
        return null;
    }

    /** user@domain, or user itself when it already names a domain. */
    public static String joinDomain(String user, String domain) {
        if (user == null || user.indexOf('@') >= 0 || isEmpty(domain)) {
            return user;
        }
        return user + (domain.charAt(0) == '@' ? domain : "@" + domain);
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) { return nonNull(s); }

    public static String orDefault(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    /** Percent encoding of the UTF-8 bytes. */
    public static String urlEncode(String s) {
        byte[] bytes = encode(s);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return b.toString();
    }

    private static String urlDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v = c == '%' && i + 2 < s.length() ? toInt(s.substring(i + 1, i + 3), 16, -1) : -1;
            if (v >= 0) {
                out.write(v);
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = encode(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        return decode(out.toByteArray());
    }

    /** Puts the url-decoded key=value pairs of query, split on separator and '&', into out. */
    public static void parseParams(String query, Hashtable out, String separator) {
        String[] pairs = split(replace(query, separator, "&"), "&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (pairs[i].length() > 0) {
                out.put(urlDecode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq)), eq < 0 ? "" : urlDecode(pairs[i].substring(eq + 1)));
            }
        }
    }

    /** UTF-8 bytes; an empty array for null. */
    public static byte[] encode(String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static byte[] encodeUtf8(String s) { return encode(s); }

    public static byte[] toBytes(String s) { return encode(s); }

    /** The text of UTF-8 bytes; "" for null. */
    public static String decode(byte[] b) {
        if (b == null) {
            return "";
        }
        try {
            return new String(b, "UTF-8");
        } catch (Exception e) {
            return new String(b);
        }
    }

    public static String decodeUtf8(byte[] b) { return decode(b); }

    public static String fromBytes(byte[] b) { return decode(b); }
}
