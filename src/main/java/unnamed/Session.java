package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** The socket session to the Morange server: login, keep-alive, framed sending and the dispatch of incoming frames. */
public final class Session implements Runnable {

	/** The handlers of incoming frames, by service number. */
	public static final class Registry {
		private final Hashtable handlers = new Hashtable();

		public void register(int service, Object handler) {
			handlers.put(new Integer(service), handler);
		}
	}

	private static String address;

	/** 0 offline, 1 logged in. */
	public int state;
	public int connectionState;
	/** The code of the last LOGIN RESULT (an index into Buddy.errorMessages). */
	public int errorCode;
	public final Registry router = new Registry();

	private final MORANGE app;
	private String user;
	private String hash;
	private StreamConnection connection;
	private DataOutputStream out;
	/** Counts the connections; a reader thread whose number is old ends silently. */
	private int generation;
	private boolean closing;
	private TimerTask keepAlive;
	private final Hashtable extras = new Hashtable();
	private final Vector queue = new Vector();

	public Session(MORANGE app) {
		this.app = app;
	}

	/** Reads the server's address from the JAD properties Server and ServerPort. */
	public static void prepare() {
		String host = MORANGE.instance.getAppProperty("Server");
		String port = MORANGE.instance.getAppProperty("ServerPort");
		address = StringUtils.isEmpty(host) || StringUtils.isEmpty(port) ? null : "socket://" + host + ":" + port;
		MORANGE.log("SE.P: " + address);
	}

	public void setCredentials(String user, String hash) {
		this.user = user;
		this.hash = hash;
	}

	/** Opens a new connection (ending an older one) and logs in on its own thread. */
	public synchronized void connect() {
		drop();
		closing = false;
		BusyState.setBusy(true);
		new Thread(this).start();
	}

	public void run() {
		int mine;
		synchronized (this) {
			mine = generation;
		}
		StreamConnection c = null;
		try {
			if (address == null) {
				throw new IOException("no Server/ServerPort");
			}
			c = (StreamConnection) Connector.open(address);
			DataInputStream in = c.openDataInputStream();
			synchronized (this) {
				if (mine != generation) {
					throw new IOException("closed");
				}
				connection = c;
				out = c.openDataOutputStream();
			}
			ByteArrayOutputStream login = new ByteArrayOutputStream();
			login.write(1);
			FileNames.writeBlock(login, StringUtils.encode(user));
			FileNames.writeBlock(login, StringUtils.encode(hash));
			FileNames.writeBlock(login, StringUtils.encode(app.userAgent));
			write(frame(0, null, 0, login.toByteArray()));
			while (true) {
				byte[] f = new byte[in.readInt()];
				in.readFully(f);
				ByteArrayInputStream frame = new ByteArrayInputStream(f);
				int service = frame.read();
				byte[] id = FileNames.readBlock(frame);
				frame.read();
				if (mine != generation) {
					break;
				}
				dispatch(service, id.length == 0 ? null : StringUtils.decode(id), frame);
			}
		} catch (Exception e) {
			MORANGE.log("SE.R: " + e);
		}
		ended(mine, c);
	}

	private void dispatch(int service, String id, InputStream in) throws IOException {
		if (service == 0) {
			int op = in.read();
			if (op == 1) {
				loginResult(in.read());
			} else if (op == 3) {
				throw new IOException("disconnected by server");
			}
			return;
		}
		Object h = router.handlers.get(new Integer(service));
		try {
			if (h instanceof ServiceListener) {
				((ServiceListener) h).handleMessage(new Message().readFrom(in));
			} else if (h instanceof ResponseHandler) {
				ResponseHandler r = (ResponseHandler) h;
				r.onResponse(id, r.readResponse(service, in));
			} else if (h instanceof SessionListener) {
				SessionListener l = (SessionListener) h;
				l.onMessage(id, l.readMessage(1, in));
			} else {
				MORANGE.log("SE.D: no handler " + service);
			}
		} catch (Exception e) {
			MORANGE.log("SE.D: " + service + " " + e);
		}
	}

	private void loginResult(int code) throws IOException {
		BusyState.setBusy(false);
		errorCode = code;
		if (code != 0) {
			MORANGE.log("SE.L: " + code);
			close();
			Settings.put("PASSWORDMD5_" + user, null);
			app.logout();
			app.startLogin();
			tell(Buddy.statusNames[3] + ": " + FileNames.itemAt(Buddy.errorMessages, code));
			return;
		}
		Vector frames;
		synchronized (this) {
			state = 1;
			connectionState = 1;
			frames = new Vector();
			for (int i = 0; i < queue.size(); i++) {
				frames.addElement(queue.elementAt(i));
			}
			queue.removeAllElements();
			if (app.keepAliveMs > 0) {
				keepAlive = new TimerTask() {
					public void run() {
						sendControl(2);
					}
				};
				app.timer.schedule(keepAlive, app.keepAliveMs, app.keepAliveMs);
			}
		}
		for (int i = 0; i < frames.size(); i++) {
			write((byte[]) frames.elementAt(i));
		}
		Settings.put("PASSWORDMD5_" + user, hash);
		if (!app.loggedIn) {
			app.userName = user;
			app.password = hash;
			app.refreshItems();
			HomeLinkHandler.getInstance();
			HomeLinkHandler.reloadHome();
		}
		app.activateItems();
	}

	/** The reader of connection number mine ended: a lost connection unless it was closed on purpose. */
	private void ended(int mine, StreamConnection c) {
		boolean wasOnline;
		synchronized (this) {
			if (mine != generation || closing) {
				closeQuietly(c);
				return;
			}
			wasOnline = state == 1;
			drop();
		}
		BusyState.setBusy(false);
		if (wasOnline) {
			app.deactivateItems();
			tell(Buddy.statusNames[4]);
		} else {
			tell(Buddy.statusNames[3]);
		}
	}

	private static void tell(String text) {
		BaseView view = BaseView.instance.current;
		(view == null ? BaseView.instance : view).showMessage(text, 1);
	}

	/** Ends the current connection, if any, and goes offline. */
	private synchronized void drop() {
		generation++;
		state = 0;
		connectionState = 0;
		if (keepAlive != null) {
			keepAlive.cancel();
			keepAlive = null;
		}
		closeQuietly(connection);
		connection = null;
		out = null;
	}

	private static void closeQuietly(StreamConnection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			MORANGE.log("SE.C: " + e);
		}
	}

	private static byte[] frame(int service, String id, int flags, byte[] payload) throws IOException {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(service);
		FileNames.writeBlock(f, StringUtils.encode(id));
		f.write(flags);
		f.write(payload);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		FileNames.writeInt(all, f.size());
		all.write(f.toByteArray());
		return all.toByteArray();
	}

	private void write(byte[] frame) throws IOException {
		DataOutputStream o = out;
		if (o == null) {
			throw new IOException("not connected");
		}
		synchronized (o) {
			o.write(frame);
			o.flush();
		}
	}

	private void sendControl(int op) {
		try {
			if (state == 1) {
				write(frame(0, null, 0, new byte[] {(byte) op}));
			}
		} catch (Exception e) {
			MORANGE.log("SE.K: " + e);
		}
	}

	/** Sends msg on a service; (flags & 2): kept for the next login when offline; extra is kept under id for receive(id). */
	public void send(String id, int service, int flags, Message msg, Object extra) {
		try {
			if (id != null && extra != null) {
				extras.put(id, extra);
			}
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			msg.writeTo(payload);
			byte[] f = frame(service, id, flags, payload.toByteArray());
			synchronized (this) {
				if (state != 1) {
					if ((flags & 2) != 0) {
						queue.addElement(f);
					}
					return;
				}
			}
			write(f);
		} catch (Exception e) {
			MORANGE.log("SE.S: " + service + " " + e);
		}
	}

	public void sendRequest(String id, int service, int flags, Message msg, Object extra) {
		send(id, service, flags, msg, extra);
	}

	/** The object sent with the request id, forgotten now. */
	public Object receive(String id) {
		return id == null ? null : extras.remove(id);
	}

	public void markActive(String id) {
		receive(id);
	}

	public void signOut() {
		closing = true;
		sendControl(3);
	}

	/** Ends the session on purpose: no message, queued frames and kept requests are forgotten. */
	public synchronized void close() {
		closing = true;
		drop();
		queue.removeAllElements();
		extras.clear();
	}

	public boolean isClosing() {
		return closing;
	}
}
