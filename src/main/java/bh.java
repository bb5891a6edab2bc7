import Main.MORANGE;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.DataCallback;
import unnamed.ImageDecoder;
import unnamed.BaseView;
import unnamed.LocalFile;
import unnamed.Localizer;
import unnamed.FileManager;

/**
 * The JSR-75 file manager that FileManagerLoader loads by name: a list of the roots, folders and files to pick a file
 * to send (read and handed to the callback), and a folder choice to save a file in (opened for writing).
 */
public final class bh implements FileManager, CommandListener, Runnable {

	private static final String[] PICTURES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	/** The folder of the last save; open() writes there without asking. */
	private static String saveFolder = System.getProperty("fileconn.dir.photos");

	private final Command backCommand = new Command(Localizer.translate("Back"), Command.BACK, 1);
	private final Command saveCommand = new Command(Localizer.translate("Save"), Command.OK, 1);

	private DataCallback callback;
	/** 0 any file, 1 pictures, -1 folders to save in. */
	private int mode;
	private String name;
	private Object[] result;
	/** The folder listed (a file:/// URL ending in /), null for the roots. */
	private String folder;
	private Vector entries;
	private LocalFile picked;

	public void browse(DataCallback callback, String path, int mode) {
		start(callback, path, mode, null, null);
	}

	public void open(String name, Object[] result) {
		if (saveFolder != null) {
			create(saveFolder, name, result);
		}
	}

	public void requestSave(DataCallback callback, String name, int length, Object[] result) {
		start(callback, null, -1, name, result);
	}

	private synchronized void start(DataCallback callback, String path, int mode, String name, Object[] result) {
		this.callback = callback;
		this.mode = mode;
		this.name = name;
		this.result = result;
		show(path);
	}

	private void show(String path) {
		folder = path;
		picked = null;
		new Thread(this).start();
	}

	/** Lists the folder, or reads the picked file, off the display thread. */
	public void run() {
		LocalFile file = picked;
		try {
			if (file != null) {
				FileConnection fc = (FileConnection) Connector.open(file.fullPath(), Connector.READ);
				DataInputStream in = null;
				byte[] data;
				try {
					data = new byte[(int) fc.fileSize()];
					in = fc.openDataInputStream();
					in.readFully(data);
				} finally {
					if (in != null) {
						in.close();
					}
					fc.close();
				}
				LocalFile read = new LocalFile(file.folder, file.name, data, data.length, file.timestamp);
				read.icon = isPicture(file.name) ? ImageDecoder.decode(data) : null;
				finish();
				callback.onFileStart(read);
				callback.onPictureReceived(read);
				return;
			}
			Vector list = new Vector();
			Enumeration e;
			if (folder == null) {
				e = FileSystemRegistry.listRoots();
			} else {
				list.addElement(new LocalFile(folder, "..", null, 0, 0));
				FileConnection fc = (FileConnection) Connector.open(folder, Connector.READ);
				e = fc.list();
				fc.close();
			}
			while (e.hasMoreElements()) {
				String entry = (String) e.nextElement();
				if (entry.endsWith("/") || mode == 0 || (mode == 1 && isPicture(entry))) {
					LocalFile f = new LocalFile(folder == null ? "file:///" : folder, entry, null, 0, 0);
					int i = list.size();
					while (i > (folder == null ? 0 : 1) && ((LocalFile) list.elementAt(i - 1)).compareTo(f) > 0) {
						i--;
					}
					list.insertElementAt(f, i);
				}
			}
			entries = list;
			List view = new List(folder == null ? Localizer.translate("File") : folder.substring(7), List.IMPLICIT);
			for (int i = 0; i < list.size(); i++) {
				view.append(((LocalFile) list.elementAt(i)).name, null);
			}
			view.addCommand(backCommand);
			if (mode < 0 && folder != null) {
				view.addCommand(saveCommand);
			}
			view.setCommandListener(this);
			MORANGE.instance.display.setCurrent(view);
		} catch (Exception e) {
			MORANGE.log("BH.R: " + folder + " " + e);
			finish();
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			create(folder, name, result);
			finish();
		} else if (c == List.SELECT_COMMAND && ((List) d).getSelectedIndex() >= 0) {
			LocalFile f = (LocalFile) entries.elementAt(((List) d).getSelectedIndex());
			if ("..".equals(f.name)) {
				String up = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
				show(up.length() <= 8 ? null : up);
			} else if (f.isFolder()) {
				show(f.fullPath());
			} else {
				picked = f;
				new Thread(this).start();
			}
		} else {
			finish();
		}
	}

	/** Back to the program; a save waiting on result goes on (with nothing when it was cancelled). */
	private void finish() {
		BaseView.instance.show(BaseView.instance.current, 1);
		if (result != null) {
			callback.onFileProgress(name, (String) result[1], (byte) (result[0] == null ? 0 : 1));
			synchronized (result) {
				result.notifyAll();
			}
			result = null;
		}
	}

	/** Opens folder + name for writing: result[0] the connection, result[1] its path. */
	private static void create(String folder, String name, Object[] result) {
		try {
			FileConnection fc = (FileConnection) Connector.open(folder + name, Connector.READ_WRITE);
			if (!fc.exists()) {
				fc.create();
			}
			result[0] = fc;
			result[1] = fc.getPath() + fc.getName();
			saveFolder = folder;
		} catch (Exception e) {
			MORANGE.log("BH.C: " + folder + name + " " + e);
		}
	}

	private static boolean isPicture(String file) {
		String lower = file.toLowerCase();
		for (int i = 0; i < PICTURES.length; i++) {
			if (lower.endsWith(PICTURES[i])) {
				return true;
			}
		}
		return false;
	}
}
