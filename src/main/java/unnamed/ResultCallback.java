package unnamed;

/** Receives the answer of a question (a page script's ask). */
public interface ResultCallback {

	void onResult(int result, Object scope);
}
