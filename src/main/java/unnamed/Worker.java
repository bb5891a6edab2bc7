package unnamed;

import Main.MORANGE;

/** Background job (MORANGE.startWorker): collects garbage and measures the free memory that collectIfLow reads. */
public final class Worker implements Runnable {

	public void run() {
		System.gc();
		MORANGE.instance.refreshFreeMemory();
		MORANGE.log("W: " + MORANGE.instance.freeMemory + "/" + FileNames.runtime.totalMemory());
	}
}
