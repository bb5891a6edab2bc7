package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** User-visible texts in the current language, from the resource table /lang_<key>.txt. */
public final class Localizer {

    public static String version = "1.0";

    public static String buildInfo = "Morange 1.0 CLDC-1.1/MIDP-2.0";

    public static String productName = "Morange";

    public static String defaultDomain = "@morange.com";

    private static Hashtable table;

    /** The text for key in the current language; the key itself (English) when there is none. */
    public static String translate(String key) {
        Hashtable t = table;
        Object text = key == null || t == null ? null : t.get(key);
        return text == null ? key : (String) text;
    }

    public static String get(String key) { return translate(key); }

    public static String localize(String key) { return translate(key); }

    /** Loads the table of language key ("en" needs none) and makes it the current language. */
    public static void setLanguage(String key) {
        Hashtable t = null;
        if (!"en".equals(key)) {
            t = new Hashtable();
            Vector lines = FileNames.readLines("/lang_" + key + ".txt");
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int eq = line.indexOf('=');
                if (eq > 0) {
                    t.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        table = t;
        StringUtils.language = key;
    }
}
