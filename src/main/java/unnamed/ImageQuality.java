package unnamed;

import Main.MORANGE;

/** The image quality setting: its names and Selector; the choice is Codes.position, saved per user. */
public final class ImageQuality {

    private static final String[] names = {"Low", "Normal", "High"};

    /** The quality that user saved, or the normal one. */
    static int saved(String user) {
        int i = StringUtils.toInt(Settings.get("IMAGE_QUALITY_" + StringUtils.nonNull(user)), 10, 1);
        return i < 0 || i >= Codes.table.length ? 1 : i;
    }

    /** Makes the current user's saved quality the one that page requests send. */
    public static void load() {
        Codes.position = saved(MORANGE.instance.userName);
    }

    public static String label() {
        return Localizer.translate(names[Codes.position]);
    }

    public static Selector selector() {
        return new Selector(Localizer.translate("Image Quality"), Settings.translate(names), Codes.position);
    }

    /** Chooses quality i and saves it for the current user. */
    static void select(int i) {
        Codes.position = i;
        Settings.put("IMAGE_QUALITY_" + StringUtils.nonNull(MORANGE.instance.userName), String.valueOf(i));
    }
}
