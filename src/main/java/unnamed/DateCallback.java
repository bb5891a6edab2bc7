package unnamed;

/** Receives the date chosen in a DateForm. */
public interface DateCallback {

	void onDateSelected(long time);
}
