package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A post of the event feed: its record, author, time, text and picture, and the item that shows it. */
public final class Post {

	/** Values by index: longs, ints and flag bytes in slots of their own, other objects under the index itself. */
	public final class Record extends Attributes {

		public void set(byte index, long value) {
			set(0x100 | index, new Long(value));
			if (index == 0) {
				entry.sortKey = value;
			}
		}

		public void set(byte index, int value) {
			set(0x200 | index, new Integer(value));
		}

		public void set(byte index, byte value) {
			set(0x300 | index, new Byte(value));
		}

		public int getInt(byte index) {
			Object v = get(0x200 | index);
			return v == null ? 0 : ((Integer) v).intValue();
		}

		public byte getFlags(byte index) {
			Object v = get(0x300 | index);
			return v == null ? 0 : ((Byte) v).byteValue();
		}
	}

	/** long 0 sort key, int 0 answers, int 1 likes of others, flags 0 (bit 2: liked by the reader), 2 actions, 3 id. */
	public final Record record = new Record();
	public final FormGroup entry = new FormGroup(null, null, null, null, null, 7, this, null);
	public String text;
	/** The server's number of the post (newer posts have greater numbers); 0 while it is not sent. */
	public int serial;
	private String author;
	private long time;
	private byte[] picture;
	private Image image;
	private Vector answers = new Vector();
	private Vector actions = new Vector();
	private InputField footer;
	private boolean sending;
	private boolean failed;
	boolean busy;

	private Post() {
	}

	/** Reads what write wrote. */
	public Post(InputStream in) throws IOException {
		this(readFields(in));
	}

	/** A post from its fields (a VECTOR in a feed message). */
	Post(Vector f) {
		byte[] id = (byte[]) f.elementAt(0);
		record.set((byte) 3, id);
		serial = FileNames.readInt(id);
		author = (String) f.elementAt(1);
		time = ((Long) f.elementAt(2)).longValue();
		text = (String) f.elementAt(3);
		picture = (byte[]) f.elementAt(4);
		record.set((byte) 0, ((Integer) f.elementAt(5)).intValue());
		record.set((byte) 1, ((Integer) f.elementAt(6)).intValue());
		record.set((byte) 0, ((Byte) f.elementAt(7)).byteValue());
		answers = (Vector) f.elementAt(8);
		actions = (Vector) f.elementAt(9);
		Vector items = new Vector();
		for (int i = 0; i < actions.size(); i++) {
			items.addElement(new PostAction(this, (Vector) actions.elementAt(i)));
		}
		record.set((byte) 2, items);
		record.set((byte) 0, -time);
		if (picture != null && picture.length > 0) {
			image = ImageDecoder.decode(picture);
		}
		build();
	}

	private static Vector readFields(InputStream in) throws IOException {
		Vector f = new Vector();
		FileNames.readVector(in, f);
		return f;
	}

	/** Writes the post as a VECTOR of its fields; a post the server has not taken is not written. */
	public void write(OutputStream out) throws IOException {
		byte[] id = (byte[]) record.getValue((byte) 3);
		if (id == null) {
			return;
		}
		Vector f = new Vector();
		f.addElement(id);
		f.addElement(author);
		f.addElement(new Long(time));
		f.addElement(text);
		f.addElement(picture);
		f.addElement(new Integer(record.getInt((byte) 0)));
		f.addElement(new Integer(record.getInt((byte) 1)));
		f.addElement(new Byte(record.getFlags((byte) 0)));
		f.addElement(answers);
		f.addElement(actions);
		FileNames.writeVector(out, f);
	}

	/** Posts a status text (type 11). */
	public static void submit(String text) {
		send(text, null, null);
	}

	/** Posts a picture with its title as the text (type 12). */
	public static void add(byte[] data, Image image, String title) {
		send(title, data, image);
	}

	/** Shows the own post at the top of the feed at once and sends it; the answer replaces it with the server's post. */
	private static void send(String text, byte[] data, Image image) {
		Post post = new Post();
		post.author = MORANGE.instance.userName;
		post.time = System.currentTimeMillis();
		post.text = StringUtils.nonNull(text);
		post.picture = data;
		post.image = image;
		post.sending = true;
		post.build();
		post.record.set((byte) 0, -post.time); // newest first, by the rule of the server's posts
		EventFeedScreen.getInstance().insertItem(post.entry, false);
		Vector args = new Vector();
		args.addElement(post.text);
		if (data != null) {
			args.addElement(data);
		}
		FileNames.generateName(); // sendRequest sends under FileNames.currentKey(): a fresh id for this post
		EventFeedScreen.sendRequest((byte) (data == null ? 11 : 12), args, post);
	}

	private static Component lineBreak() {
		return new Spacer(null).setWidth(10000);
	}

	/** Fills the item: the words of the text flowing as a paragraph, the picture, the last answers and a line of counts. */
	private void build() {
		entry.title = author;
		Vector c = new Vector();
		String[] words = StringUtils.split(StringUtils.replace(text, "\n", " "), " ");
		for (int i = 0; i < words.length; i++) {
			if (words[i].length() > 0) {
				c.addElement(new InputField(null, words[i]));
			}
		}
		if (image != null) {
			c.addElement(lineBreak());
			c.addElement(new ImageItem(null, image));
		}
		for (int i = 0; i < answers.size(); i++) {
			c.addElement(lineBreak());
			c.addElement(new InputField(null, (String) answers.elementAt(i), 8, 0x555555, -1));
		}
		c.addElement(lineBreak());
		c.addElement(footer = new InputField(null, "", 8, 0x888888, -1));
		entry.setItems(c);
		refresh();
		refreshRecord();
	}

	/** Shows the age of the post again. */
	public void refresh() {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		entry.setDescription(minutes < 1 ? Localizer.translate("just now")
				: minutes < 60 ? minutes + " " + Localizer.translate("min ago")
				: minutes < 1440 ? minutes / 60 + " " + Localizer.translate("h ago")
				: DateTimeUtil.formatDate(time, false) + " " + DateTimeUtil.formatTime(time));
	}

	/** Shows the counters and the state of the post again. */
	public void refreshRecord() {
		int likes = record.getInt((byte) 1) + ((record.getFlags((byte) 0) & 2) != 0 ? 1 : 0);
		footer.text = failed ? Localizer.translate("Not posted: select to post again")
				: sending ? Localizer.translate("Posting") + "..."
				: likes + " " + Localizer.translate("likes") + ", " + record.getInt((byte) 0) + " "
						+ Localizer.translate("answers") + (busy ? " ..." : "");
		entry.prepare();
	}

	/** Marks the post busy while one of its actions runs. */
	public void setBusy(boolean busy) {
		this.busy = busy;
		refreshRecord();
	}

	/** The server refused the post. */
	public void cancel() {
		sending = false;
		failed = true;
		refreshRecord();
	}

	public boolean isFailed() {
		return failed;
	}
}
