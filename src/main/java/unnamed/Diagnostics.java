package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordStore;

/** Start-up check: logs each record store (records, bytes, room left) and starts the memory measurement (Worker). */
public final class Diagnostics {

	public Diagnostics() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				RecordStore rs = RecordStore.openRecordStore(names[i], false);
				MORANGE.log("D.R: " + names[i] + " " + rs.getNumRecords() + " " + rs.getSize() + " " + rs.getSizeAvailable());
				rs.closeRecordStore();
			} catch (Exception e) {
				MORANGE.log("D.R: " + names[i] + " " + e);
			}
		}
		MORANGE.startWorker();
	}
}
