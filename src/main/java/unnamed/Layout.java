package unnamed;

/** Sizes of the fixed bars of the display. */
public final class Layout {

	public static int getSoftKeyHeight() {
		return Softkeys.getHeight();
	}

	public static int getHeight() {
		return 0;
	}

	public static int getBottomMargin() {
		return Softkeys.getHeight();
	}
}
