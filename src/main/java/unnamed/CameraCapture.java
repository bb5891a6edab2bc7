package unnamed;

import Main.MORANGE;

/**
 * Gets a picture for a chat or the feed. The platform of this build (MicroEmulator) has no camera control (VideoControl), so
 * the picture is picked from the file system; isSupported/isAvailable tell whether a picture can be got that way or captured.
 */
public final class CameraCapture {

	public static boolean isSupported() {
		return "true".equals(MORANGE.getSystemProperty("supports.video.capture")) || FileManagerLoader.isSupported();
	}

	public static boolean isAvailable() {
		return isSupported() && MORANGE.instance.supportCamera;
	}

	/** The picture goes to ChatScreen.onPictureReceived. */
	public static void capture(ChatScreen chat) {
		pick(chat);
	}

	/** The picture becomes a post (EventFeedScreen.addPost). */
	public static void capture(final EventFeedScreen feed) {
		pick(new DataCallback() {
			public void onPictureReceived(LocalFile file) {
				feed.addPost(file);
			}

			public void onFileProgress(String name, String path, byte state) {
			}

			public void onFileStart(LocalFile file) {
			}
		});
	}

	private static void pick(DataCallback target) {
		FileManager files = FileManagerLoader.loadFileManager(true);
		if (files != null) {
			files.browse(target, null, 1);
		}
	}
}
