package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordStore;

/**
 * Start-up clean-up: deletes the record stores that hold no record (RecordStorage.load reads them as null anyway). Chat
 * stores (FCH_*) that hold records are kept: FriendsList.onShutdown already deleted those of closed chats.
 */
public final class RecordCleaner {

	public static void clean(String[] stores) {
		for (int i = 0; stores != null && i < stores.length; i++) {
			try {
				RecordStore rs = RecordStore.openRecordStore(stores[i], false);
				int records = rs.getNumRecords();
				rs.closeRecordStore();
				if (records == 0) {
					RecordStore.deleteRecordStore(stores[i]);
					Loader.stores.removeElement(stores[i]);
					MORANGE.log("RC: " + stores[i]);
				}
			} catch (Exception e) {
				MORANGE.log("RC.C: " + stores[i] + " " + e);
			}
		}
	}
}
