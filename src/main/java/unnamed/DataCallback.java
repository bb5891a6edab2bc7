package unnamed;

/** Receives what the FileManager picked or did: a picked file, and the steps of a file transfer. */
public interface DataCallback {
	void onPictureReceived(LocalFile file);

	void onFileProgress(String name, String path, byte state);

	void onFileStart(LocalFile file);
}
