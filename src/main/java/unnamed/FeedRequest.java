package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/** A message of the event feed service: a type and its items; answers read into Posts and menu commands. */
public final class FeedRequest extends Message implements Response {

	/** The session service of the feed. */
	public static final byte TYPE_FEED = 30;

	public FeedRequest build(byte type, Vector args) {
		set(type, args);
		return this;
	}

	/** Reads a feed message: posts (VECTORs) become Posts, the menu entries of type 3 ActionCommands that open their link. */
	public FeedRequest read(InputStream in) throws IOException {
		type = (byte) in.read();
		items = new Vector();
		FileNames.readVector(in, items);
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof Vector) {
				Vector v = (Vector) items.elementAt(i);
				if (type == 3) {
					ActionCommand c = new ActionCommand(0, Localizer.translate((String) v.elementAt(0)), Command.SCREEN, 2 + i, null);
					c.target = new Component(null, 0);
					((Component) c.target).url = (String) v.elementAt(1);
					items.setElementAt(c, i);
				} else {
					items.setElementAt(new Post(v), i);
				}
			}
		}
		return this;
	}
}
