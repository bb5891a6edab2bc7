/*
 * Runs posted Runnables one at a time, in the order they were posted, on a single worker thread.
 * The worker waits on the queue monitor while the queue is empty, and post wakes it. An exception
 * from a task is logged and the loop goes on.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

public final class EventQueueThread extends Thread {
	private Vector queue = new Vector();
	
	/** Hands the thread a task to run after the ones before it. */
	public final void post(Runnable r) {
		synchronized(queue) {
			queue.addElement(r);
			queue.notify();
		}
	}
	
	///**** overrided methods ****///
	
	public final void run() {
		while(true) {
			synchronized(queue) {
				if(queue.isEmpty()) {
					try {
						queue.wait();	
					} catch (Exception e) {
					}
				}
			}
			
			while(true) {
				Runnable r = null;
				synchronized(queue) {
					// Each task is taken out under the lock but run outside it, so post never
					// blocks while a task is running.
					if(queue.isEmpty()) break;
					r = (Runnable) queue.elementAt(0);
					queue.removeElementAt(0);
				}

				if(r != null) {
					try {
						r.run();
					} catch(Exception e) {
						MORANGE.log("TEL: " + e + " " + r);
					}
				}
			}
		}
	}
}
