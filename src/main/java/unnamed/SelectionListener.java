package unnamed;

import java.util.Vector;

/** Receives the entries chosen in a picker or a choice menu. */
public interface SelectionListener {
	void onResult(Vector selection);
}
