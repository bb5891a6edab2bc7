/*
 * Runs queued handler calls one at a time on a single background thread. post appends a handler
 * and key pair to a shared Vector and wakes the thread. run drains the queue in order and calls
 * each handler's handle with this dispatcher and the key. The Vector serves as the lock for queue
 * access, the stopped flag and current.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class MessageDispatcher implements Runnable {
    private static MessageDispatcher instance;

    private Vector queue = new Vector();

    private boolean stopped;

    private SourcePair current;

    public MessageDispatcher() {
        // The worker thread starts as soon as an instance is built, so getInstance returns a
        // dispatcher that is already running.
        new Thread(this).start();
    }

    /** The dispatcher shared by the chat and friends parts; a new one after stop(). */
    public static synchronized MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    /** Drops the waiting work and ends the thread (at logout). */
    public final void stop() {
        synchronized (MessageDispatcher.class) {
            if (instance == this) {
                instance = null;
            }
        }
        synchronized (this.queue) {
            this.stopped = true;
            // Clearing the queue and notifying lets a waiting run loop wake up, find the queue
            // empty, see stopped and end. A handler that is already running still finishes.
            this.queue.removeAllElements();
            this.queue.notifyAll();
        }
    }

    public final void post(MessageHandler source, Object key) {
        this.post(source, key, false);
    }

    // Returns true if an equal request is already waiting in the queue.
    private boolean isQueued(MessageHandler source, Object key) {
        synchronized (this.queue) {
            for (int i = 0; i < this.queue.size(); i++) {
                SourcePair pair = (SourcePair) this.queue.elementAt(i);

                if (pair.matches(source, key)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void post(MessageHandler source, Object key, boolean priority) {
        synchronized (this.queue) {
            // Without priority, a pair equal to one already waiting is not added a second time.
            // With priority the pair is always appended, but still at the end of the queue.
            if (priority || !this.isQueued(source, key)) {
                this.queue.addElement(new SourcePair(source, key));
                this.queue.notifyAll();
            }
        }
    }

    public final void run() {
        while (!this.stopped) {
            synchronized (this.queue) {
                if (this.queue.isEmpty() && !this.stopped) {
                    try {
                        this.queue.wait();
                    } catch (Exception exception) {
                    }
                }
            }

            while (true) {
                synchronized (this.queue) {
                    if (this.queue.isEmpty()) {
                        break;
                    }

                    this.current = (SourcePair) this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                }

                if ((this.current == null) || (this.current.source == null)) {
                    continue;
                }

                try {
                    // Exceptions from a handler are logged, so one failing call does not end the
                    // thread.
                    this.current.source.handle(this, this.current.key);
                } catch (Exception e) {
					MORANGE.log("TTM: " + e + " " + this.current.source);
				}

				synchronized (this.queue) {
					this.current = null;
				}
			}
		}
	}
}
