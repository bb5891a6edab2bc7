package unnamed;

/** Colours of the progress bar and its text. */
public final class Theme {
	public static int progressColor = 0x2266AA;
	public static int progressTextColor = 0xFFFFFF;
}
