package unnamed;

import java.util.Vector;

/** An action of a feed post as the server describes it: a link, a like toggle or a text answer. */
public final class PostAction {

	/** The post the action belongs to. */
	public final Post post;
	/** The menu text. */
	public String label;
	/** The link, or the start of the link that the answer text completes. */
	public String link;
	/** The title of the answer editor. */
	public String title;
	/** The text the answer editor starts with. */
	public String text;
	/** The TextField constraints of the answer. */
	public int constraints;
	private final int flags;
	private final int maxLength;
	private final String offLabel;
	private final String onLabel;

	/** From [Integer flags, String label, String labelOn, String link, String title, String text, Integer maxLength, Integer constraints]. */
	PostAction(Post post, Vector v) {
		this.post = post;
		flags = ((Integer) v.elementAt(0)).intValue();
		offLabel = (String) v.elementAt(1);
		onLabel = (String) v.elementAt(2);
		link = (String) v.elementAt(3);
		title = (String) v.elementAt(4);
		text = (String) v.elementAt(5);
		maxLength = ((Integer) v.elementAt(6)).intValue();
		constraints = ((Integer) v.elementAt(7)).intValue();
		updateLabel();
	}

	/** Whether all the bits of f are set: 1 opens a page, 2|4 = 6 asks a text, 4 counts an answer, 8 toggles, 16 removes the post. */
	public boolean hasFlag(int f) {
		return (flags & f) == f;
	}

	/** The longest answer text. */
	public int getMaxLength() {
		return maxLength;
	}

	/** A post that is busy with a request stays. */
	public boolean isLocked() {
		return post.busy;
	}

	/** The label of a toggle follows the post's flag bit 2. */
	public void updateLabel() {
		label = Localizer.translate(hasFlag(8) && (post.record.getFlags((byte) 0) & 2) != 0 ? onLabel : offLabel);
	}
}
