/*
 * Keeps a retry timer for each sent packet that needs an acknowledgement, all held in the shared
 * waiters list, which is always locked before use. A waiter is scheduled as soon as it is built.
 * Its run method resends the packet while count is above zero, and gives up once count reaches
 * zero. cancelFor removes a waiter when its acknowledgement arrives. saveAll writes only tag-65
 * waiters to storage, and loadAll rebuilds them, without owners, and then empties the record.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

public final class AckWaiter extends TimerTask {
	/**
	 * Each live waiter is listed here until cancel removes it; every reader and writer locks on
	 * this vector.
	 */
	public static Vector waiters = new Vector();
	
	public byte tag;
	public Vector payload;
	public ChatMessage owner;
	public String packetId;
	public int count;
	
	private AckWaiter(byte tag, Vector message, String packetId, ChatMessage msg) {
		this.tag = tag;
		this.payload = message;
		this.packetId = packetId;
		this.owner = msg;
			
		// A queued message gets one run after 120 s with count 0, so it fails without a resend.
		// Any other message runs every 30 s with count 1: it resends at 30 s and fails at 60 s
		// unless it is cancelled first.
		if(msg != null && msg.isQueued()) {
			count = 0;
			MORANGE.instance.timer.schedule(this, 120 * 1000);
		} else {
			count = 1;
			MORANGE.instance.timer.schedule(this, 30 * 1000, 30 * 1000);
		}
	}	
	
	/**
	 * Writes the tag, packetId and payload in the same order that the stream constructor reads
	 * them back.
	 */
	private void writeTo(OutputStream out) throws IOException {
		out.write(tag);
		FileNames.writeBlock(out, StringUtils.toBytes(packetId));
		FileNames.writeVector(out, payload);
	}
	
	/**
	 * Restored waiters have no owner and restart the 30-second resend cycle.
	 */
	private AckWaiter(InputStream in) throws IOException {
		tag = (byte) in.read();
		packetId = StringUtils.fromBytes(FileNames.readBlock(in));
		payload = new Vector();
		FileNames.readVector(in, payload);
		count = 1;
		MORANGE.instance.timer.schedule(this, 30 * 1000, 30 * 1000);
	}
	
	public static void loadAll() {
		byte[] data = RecordStorage.load("ACKWAITERS");
		if(data != null) {
			synchronized(waiters) {
				try {
					ByteArrayInputStream in = new ByteArrayInputStream(data);
					// A read error stops the loop but keeps the waiters already rebuilt, and the
					// record is cleared either way, so stored waiters load only once.
					while(in.available() > 0) {
						waiters.addElement(new AckWaiter(in));
					}
			
				} catch(Exception e) {
					MORANGE.log("AW.BFS: " + e);
				}
			}
		}
		RecordStorage.open("ACKWAITERS").clear();
	}
	
	public static void saveAll() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			synchronized(waiters) {
				for(int i = 0; i < waiters.size(); ++i) {
					AckWaiter w = (AckWaiter) waiters.elementAt(i);
					if(w.tag == 65) {
						w.writeTo(out);
					}
				}
			}
			
			RecordStorage.save("ACKWAITERS", FileNames.getBytes(out));
			
		} catch(Exception e) {
			MORANGE.log("AW.OE: " + e);
		}		
	}
	
	public static void add(byte type, Vector data, String packetId, ChatMessage msg) {
		synchronized(waiters) {
			waiters.addElement(new AckWaiter(type, data, packetId, msg));
		}
	}

	public static void cancelFor(String packetId) {
		synchronized(waiters) {
			for(int i = 0; i < waiters.size(); ++i) {
				AckWaiter w = (AckWaiter) waiters.elementAt(i);
				// Only the first match is handled; returning right after cancel also avoids
				// stepping through a list that removeElement has just shifted.
				if(StringUtils.matches(packetId, w.packetId)) {
					w.cancel();
					if(w.owner != null &&
					  (w.owner.isPending()))
					{
						w.owner.setState((byte) 3);
					}
					return;
				}
			}
		}		
	}
	
	public final boolean cancel() {
		synchronized(waiters) {
			waiters.removeElement(this);
		}
		
		return super.cancel();
	}

	///**** overrided methods ****///
	
	public final void run() {
		// Failure path: the waiter drops out of the list, and a still-pending owner is set to
		// state 4.
		if(count <= 0) {
			cancel();			
			if(owner != null &&
			(owner.isPending())) {
				owner.setState((byte) 4);
			}

		} else {
			boolean send = true;
			if(owner != null) {
				// An owner on channel 0 is set to state 5 and never resent, but count still falls,
				// so it fails on the next run.
				if(owner.channel == 0) {
					owner.setState((byte) 5);
					send = false;
				} else {
					owner.setState((byte) 0);
				}
			}
			
			if(send && MORANGE.instance.session.connectionState == 1) {
				SessionController.getInstance().sendMessage(tag, payload, packetId, 0, null);
			}
			count--;
		}
	}
}
