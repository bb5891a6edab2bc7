package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The camera's picture sizes (MMAPI video.snapshot.encodings) and the one chosen in the settings (CAMERA_RES). */
public final class Camera implements CommandListener {

	private final String[] encodings;

	Camera(String encodings) {
		this.encodings = StringUtils.split(encodings.trim(), " ");
	}

	private int chosen() {
		int i = StringUtils.toInt(Settings.get("CAMERA_RES"), 10, 0);
		return i >= 0 && i < encodings.length ? i : 0;
	}

	/** The chosen snapshot encoding, such as "encoding=jpeg&width=640&height=480". */
	public String encoding() {
		return encodings[chosen()];
	}

	private String label(int i) {
		Hashtable p = new Hashtable();
		StringUtils.parseParams(encodings[i], p, "&");
		return p.get("width") == null ? encodings[i] : p.get("width") + "x" + p.get("height");
	}

	public String label() {
		return label(chosen());
	}

	/** Lets the user choose the picture size. */
	public void choose() {
		String[] labels = new String[encodings.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = label(i);
		}
		Selector selector = new Selector(Localizer.translate("Camera Settings"), labels, chosen());
		selector.setListener(this);
		selector.show();
	}

	public void commandAction(Command c, Displayable d) {
		Settings.put("CAMERA_RES", String.valueOf(((Selector) d).getSelectedIndex()));
	}
}
