package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** Named byte records in RMS: one record store per name, one record holding the whole byte[]. */
public final class RecordStorage {

    /** Stores opened by open() and not yet closed. */
    private static final Vector opened = new Vector();

    private final String name;

    private RecordStore store;

    private RecordStorage(String name) {
        this.name = name;
    }

    /** The RMS name: names longer than 32 chars keep 24 chars plus a hash. */
    private static String storeName(String name) {
        return name.length() <= 32 ? name : name.substring(0, 24) + Integer.toString(name.hashCode() & 0x7fffffff, 36);
    }

    private static int firstRecord(RecordStore rs) throws Exception {
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        int id = e.hasNextElement() ? e.nextRecordId() : -1;
        e.destroy();
        return id;
    }

    public static byte[] load(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(name), false);
            int id = firstRecord(rs);
            return id < 0 ? null : rs.getRecord(id);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            MORANGE.log("CD.L: " + e);
        } finally {
            closeStore(rs);
        }
        return null;
    }

    public static byte[] read(String name) { return load(name); }

    public static void save(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(name), true);
            data = data == null ? new byte[0] : data;
            int id = firstRecord(rs);
            if (id < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            MORANGE.log("CD.S: " + e);
        } finally {
            closeStore(rs);
        }
    }

    public static void write(String name, byte[] data) { save(name, data); }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (Exception e) {
            MORANGE.log("CD.C: " + e);
        }
    }

    /** Opens (creating) the store; it stays open until close(), delete() or close(names). */
    public static RecordStorage open(String name) {
        RecordStorage codec = new RecordStorage(storeName(name));
        try {
            codec.store = RecordStore.openRecordStore(codec.name, true);
            opened.addElement(codec);
        } catch (Exception e) {
            MORANGE.log("CD.O: " + e);
        }
        return codec;
    }

    /** Removes every record. */
    public final void clear() {
        try {
            int id;
            while ((id = firstRecord(store)) >= 0) {
                store.deleteRecord(id);
            }
        } catch (Exception e) {
            MORANGE.log("CD.CL: " + e);
        }
    }

    public final void close() {
        opened.removeElement(this);
        closeStore(store);
        store = null;
    }

    public final void delete() {
        delete(name);
    }

    /** Closes the named stores still open, and deletes them when delete is true. */
    public static synchronized void close(String[] names, boolean delete) {
        for (int i = 0; names != null && i < names.length; i++) {
            String rmsName = storeName(names[i]);
            for (int j = opened.size() - 1; j >= 0; j--) {
                if (((RecordStorage) opened.elementAt(j)).name.equals(rmsName)) {
                    ((RecordStorage) opened.elementAt(j)).close();
                }
            }
            if (delete) {
                try {
                    RecordStore.deleteRecordStore(rmsName);
                } catch (RecordStoreNotFoundException e) {
                } catch (Exception e) {
                    MORANGE.log("CD.D: " + e);
                }
            }
        }
    }

    public static void delete(String name) {
        close(new String[] {name}, true);
    }

    public static int readInt(ByteArrayInputStream in) {
        return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
    }

    public static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(FileNames.fromInt(value), 0, 4);
    }

    public static byte[] toByteArray(ByteArrayOutputStream out) {
        return out.toByteArray();
    }

    /** Seconds as 4 bytes. */
    public static byte[] timestampBytes(int seconds) {
        return FileNames.fromInt(seconds);
    }
}
