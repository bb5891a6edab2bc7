package unnamed;

/** The file manager (bh, loaded by FileManagerLoader): browses the file system for a file to send, and opens files to save. */
public interface FileManager {
	/** Lets the user pick a file under path (null: the roots); mode 1 lists pictures only. */
	void browse(DataCallback callback, String path, int mode);

	/** Opens name in the last save folder: result[0] the FileConnection, result[1] its path (left null when there is none). */
	void open(String name, Object[] result);

	/** Asks for a folder and opens name in it like open(); notifies result when done, also when cancelled. */
	void requestSave(DataCallback callback, String name, int length, Object[] result);
}
