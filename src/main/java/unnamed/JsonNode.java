package unnamed;

import Main.MORANGE;

import java.util.Vector;

/** A JSON object (ordered keys) or array, parsed from and written to JSON text. */
public final class JsonNode {

    private boolean object;

    private final Vector keys = new Vector();

    private final Vector values = new Vector();

    public JsonNode() {
    }

    public JsonNode(String text) {
        try {
            parse(text, new int[1], this);
        } catch (Exception e) {
            MORANGE.log("JN.P: " + e);
        }
    }

    public final boolean has(String key) {
        return object && keys.indexOf(key) >= 0;
    }

    public final Object get(String key) {
        int i = object ? keys.indexOf(key) : -1;
        return i < 0 ? null : values.elementAt(i);
    }

    public final void put(String key, Object value) {
        object = true;
        int i = keys.indexOf(key);
        if (i >= 0) {
            values.setElementAt(value, i);
        } else {
            keys.addElement(key);
            values.addElement(value);
        }
    }

    public final void add(Object value) {
        values.addElement(value);
    }

    public final int size() {
        return values.size();
    }

    /** {key, value} of an object, {Integer index, value} of an array. */
    public final Object[] getRow(int i) {
        return new Object[] {object ? keys.elementAt(i) : new Integer(i), values.elementAt(i)};
    }

    public final String toString() {
        StringBuffer b = new StringBuffer();
        write(b, this);
        return b.toString();
    }

    private static Object value(Object o) {
        return o instanceof Object[] ? ((Object[]) o)[1] : o;
    }

    public static int asInt(Object o) {
        o = value(o);
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        if (o instanceof Double) {
            return (int) ((Double) o).doubleValue();
        }
        return o instanceof String ? StringUtils.toInt((String) o, 10, 0) : 0;
    }

    public static String asString(Object o) {
        o = value(o);
        return o == null ? null : o.toString();
    }

    public static JsonNode asNode(Object o) {
        o = value(o);
        return o instanceof JsonNode ? (JsonNode) o : new JsonNode();
    }

    private static char skip(String s, int[] p) {
        while (s.charAt(p[0]) <= ' ') {
            p[0]++;
        }
        return s.charAt(p[0]);
    }

    /** Parses the value at p[0]; an object or array goes into node when given. */
    private static Object parse(String s, int[] p, JsonNode node) {
        char c = skip(s, p);
        int start = p[0];
        if (c == '{' || c == '[') {
            node = node == null ? new JsonNode() : node;
            node.object = c == '{';
            char end = node.object ? '}' : ']';
            p[0]++;
            if (skip(s, p) == end) {
                p[0]++;
                return node;
            }
            while (true) {
                Object key = null;
                if (node.object) {
                    key = parse(s, p, null).toString();
                    if (skip(s, p) != ':') {
                        throw new RuntimeException("':' at " + p[0]);
                    }
                    p[0]++;
                }
                Object value = parse(s, p, null);
                if (node.object) {
                    node.keys.addElement(key);
                }
                node.values.addElement(value);
                c = skip(s, p);
                p[0]++;
                if (c == end) {
                    return node;
                }
                if (c != ',') {
                    throw new RuntimeException("',' at " + p[0]);
                }
            }
        }
        if (c == '"') {
            StringBuffer b = new StringBuffer();
            p[0]++;
            while ((c = s.charAt(p[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(p[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
                        p[0] += 4;
                    } else if ("btnfr".indexOf(c) >= 0) {
                        c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        String[] words = {"true", "false", "null"};
        Object[] constants = {new Boolean(true), new Boolean(false), null};
        for (int i = 0; i < 3; i++) {
            if (s.startsWith(words[i], start)) {
                p[0] += words[i].length();
                return constants[i];
            }
        }
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) {
            p[0]++;
        }
        String number = s.substring(start, p[0]);
        if (number.length() == 0) {
            throw new RuntimeException("value at " + start);
        }
        try {
            return new Integer(Integer.parseInt(number));
        } catch (NumberFormatException e) {
            try {
                return new Long(Long.parseLong(number));
            } catch (NumberFormatException e2) {
                return new Double(Double.parseDouble(number));
            }
        }
    }

    private static void write(StringBuffer b, Object value) {
        if (value instanceof JsonNode) {
            JsonNode node = (JsonNode) value;
            b.append(node.object ? '{' : '[');
            for (int i = 0; i < node.values.size(); i++) {
                if (i > 0) {
                    b.append(',');
                }
                if (node.object) {
                    write(b, node.keys.elementAt(i));
                    b.append(':');
                }
                write(b, node.values.elementAt(i));
            }
            b.append(node.object ? '}' : ']');
        } else if (value instanceof String) {
            String s = (String) value;
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < ' ') {
                    b.append("\\u00").append("0123456789abcdef".charAt(c >> 4)).append("0123456789abcdef".charAt(c & 15));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(value);
        }
    }
}
