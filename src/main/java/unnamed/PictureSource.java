package unnamed;

import java.util.Vector;

/** Receives the entries chosen in a picker or a choice menu. */
public interface PictureSource {
	void onResult(Vector selection);
}
