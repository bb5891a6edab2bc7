package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The saved settings: String keys and values kept in the RMS store "PREFS". */
public class Settings {

    private static Settings instance;

    private static Hashtable values;

    /** Depth of nested begin() calls; puts inside are written at the outermost commit(). */
    private static int batchDepth;

    private static boolean dirty;

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private static synchronized Hashtable table() {
        if (values == null) {
            values = new Hashtable();
            byte[] data = RecordStorage.load("PREFS");
            if (data != null) {
                try {
                    ByteArrayInputStream in = new ByteArrayInputStream(data);
                    for (int n = FileNames.readCount(in); n > 0; n--) {
                        values.put(StringUtils.decode(FileNames.readBlock(in)), StringUtils.decode(FileNames.readBlock(in)));
                    }
                } catch (Exception e) {
                    MORANGE.log("ST.L: " + e);
                }
            }
        }
        return values;
    }

    private static synchronized void write() {
        try {
            Hashtable t = table();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileNames.writeLength(out, t.size());
            for (Enumeration keys = t.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                FileNames.writeBlock(out, StringUtils.encode(key));
                FileNames.writeBlock(out, StringUtils.encode((String) t.get(key)));
            }
            RecordStorage.save("PREFS", out.toByteArray());
            dirty = false;
        } catch (Exception e) {
            MORANGE.log("ST.W: " + e);
        }
    }

    public static synchronized void begin() {
        batchDepth++;
    }

    public static synchronized void commit() {
        if (batchDepth > 0 && --batchDepth == 0 && dirty) {
            write();
        }
    }

    public final void save() {
        write();
    }

    public static String get(String key) {
        return key == null ? null : (String) table().get(key);
    }

    public static String get(String key, String def) {
        String value = get(key);
        return value == null ? def : value;
    }

    public static String getOrDefault(String key, String def) { return get(key, def); }

    /** Sets key (null value removes it); written at once outside a batch. */
    public static synchronized void put(String key, String value) {
        if (value == null) {
            table().remove(key);
        } else {
            table().put(key, value);
        }
        dirty = true;
        if (batchDepth == 0) {
            write();
        }
    }

    public static void set(String key, String value) { put(key, value); }

    public static void store(String key, String value) { put(key, value); }

    /** Names of the font sizes, indexed by Images.fontSize. */
    public static final String[] fontSizeNames = {"Small", "Medium", "Large"};

    private static final String[] clockNames = {"24-hour", "12-hour"};

    // The saved font size and clock, read back before run() reloads the fonts and starts the clock.
    static {
        Images.setFontSize(StringUtils.toInt(get("FONT_SIZE"), 10, 1));
        DateTimeUtil.hour12 = "1".equals(get("CLOCK"));
    }

    static String[] translate(String[] keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            texts[i] = Localizer.translate(keys[i]);
        }
        return texts;
    }

    public static Selector clockSelector() {
        return new Selector(Localizer.translate("Clock"), translate(clockNames), DateTimeUtil.hour12 ? 1 : 0);
    }

    public static Selector volumeSelector() {
        return new Selector(Localizer.translate("Volume"), MORANGE.volumeBars, MORANGE.instance.volumeIndex);
    }

    public static Selector fontSizeSelector() {
        return new Selector(Localizer.translate("Font Size"), translate(fontSizeNames), Images.fontSize);
    }

    /** Applies and saves the choice of a settings Selector (by its tag), then redraws the current screen. */
    public static final CommandListener listener = new CommandListener() {
        public void commandAction(Command c, Displayable d) {
            String tag = ((Selector) d).getTag();
            int i = ((Selector) d).getSelectedIndex();
            if (i < 0) {
                return;
            }
            if ("$:VOLUME".equals(tag)) {
                MORANGE.instance.volumeIndex = i;
                put("VOLUME", String.valueOf(i));
            } else if ("$:FONT_SIZE".equals(tag)) {
                Images.setFontSize(i);
                Component.reload();
                put("FONT_SIZE", String.valueOf(i));
            } else if ("$:CLOCK".equals(tag)) {
                DateTimeUtil.hour12 = i == 1;
                MORANGE.instance.updateClock();
                put("CLOCK", String.valueOf(i));
            } else if ("$:IMAGE_QUALITY".equals(tag)) {
                ImageQuality.select(i);
            }
            BaseView current = BaseView.instance.current;
            if (current != null) {
                current.refresh();
            }
        }
    };
}
