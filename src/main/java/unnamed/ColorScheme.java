package unnamed;

/** Colours of highlighted chat messages. */
public final class ColorScheme {
	public static final int FLAGGED_COLOR = 0xCC0000;
	public static final int MARKED_COLOR = 0x888888;
}
