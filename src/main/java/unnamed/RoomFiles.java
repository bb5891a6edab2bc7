package unnamed;

/** Starts a file for a friend whose chat keeps shared files (ChatRoom.usesRoomFiles): the file browser of that chat. */
public final class RoomFiles {

	private static RoomFiles instance;

	public static synchronized RoomFiles getInstance() {
		if (instance == null) {
			instance = new RoomFiles();
		}
		return instance;
	}

	public static void browseFiles(ChatRoom room) {
		ChatController chat = room.getChat();
		FileManager files = FileManagerLoader.loadFileManager(true);
		if (chat != null && files != null) {
			files.browse(chat.screen, null, 0);
		}
	}
}
