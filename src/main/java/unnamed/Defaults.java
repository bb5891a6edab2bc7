package unnamed;

/** Fixed values of chat messages. */
public final class Defaults {
	/** The colour of a message that its sender marked (flag bit 0 of a text message). */
	public static final int TIMESTAMP = ColorScheme.FLAGGED_COLOR;
}
