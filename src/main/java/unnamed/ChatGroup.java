package unnamed;

import java.util.Vector;

/** A group chat: its page (url, as Navigator keeps it) and its members (ChatRoom). */
public final class ChatGroup {
	public Object url;
	public final Vector members = new Vector();
}
