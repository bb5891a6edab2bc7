/*
 * Lazily creates and caches one FileManager, and only when the FileConnection API classes can be
 * loaded. A failed load leaves the cache null, so every later call tries again, and
 * loadFileManager(true) also tells the user about the failure.
 */
package unnamed;

import Main.MORANGE;

public final class FileManagerLoader {
	
	private static FileManager fileManager;
	
	public static boolean isFileApiSupported() {
		// Tests only that the platform reports a FileConnection version property, not that a
		// manager can be created.
		return !StringUtils.isEmpty(MORANGE.getSystemProperty("microedition.io.file.FileConnection.version"));
	}
	
	/** Whether files can be picked and saved: the FileConnection API is there and its file manager loads. */
	public static boolean isSupported() {
		return isFileApiSupported() && getFileManager() != null;
	}

	public static FileManager getFileManager() {
		return loadFileManager(false);
	}
	
	public synchronized static FileManager loadFileManager(boolean showMsg) {
		if (fileManager == null) {
			try {
				// Loading the API class first makes its absence throw, which lands in the catch
				// below.
				Class.forName("javax.microedition.io.file.FileConnection");
				if (MORANGE.platform != null) {
					fileManager = (FileManager) Class.forName("j.FCMgrImplBB").newInstance();
				} else {
					fileManager = (FileManager) Class.forName("bh").newInstance();
				}
			} catch (Throwable ex) {
				fileManager = null;
				if (showMsg) {
					BaseView.instance.current.showMessage(Localizer.translate("Your device does not support this function."), 1);
				}
			}
		}
		return fileManager;
	}

}
