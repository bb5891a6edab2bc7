package unnamed;

/** A file received in a chat, kept in the record store; opening it saves it to the file system. */
public final class FileTransfer {

	private final ChatScreen screen;
	private final String ref;

	public FileTransfer(ChatScreen screen, String ref) {
		this.screen = screen;
		this.ref = ref;
	}

	public void open() {
		ChatScreen.saveImageFrom(screen, ref);
	}
}
