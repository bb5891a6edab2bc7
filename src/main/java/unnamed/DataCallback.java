package unnamed;

/** Receives what the file manager (a TransferListener) picked or did: a picked file, and the steps of a file transfer. */
public interface DataCallback {
	byte[] loadData(int start, int length, Object source, int[] result);

	void onPictureReceived(LocalFile file);

	void onFileProgress(String name, String path, byte state);

	byte onFileTransfer(String name, String path, String type, int offset, int length, byte[] chunk, Object source);

	void onFileStart(LocalFile file);

	boolean isAvailable();
}
