import javax.microedition.rms.RecordStore;

/**
 * One record store, named by the constructor argument and opened (created when missing) there.
 * Record ids start at 1.
 */
public class DataFetcher {

    private RecordStore store;

    public DataFetcher(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            // If opening fails, store stays null; the methods below then catch the exception and
            // return null, false or 0.
            e.printStackTrace();
        }
    }

    /** The record, or null when the store has no such record. */
    public byte[] read(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public String readRecord(int id) {
        byte[] data = read(id);
        return data == null ? null : new String(data);
    }

    /** Sets record id, or adds a record when the store holds fewer than id. */
    public boolean storeData(int id, byte[] data) {
        try {
            // Ids up to the record count are overwritten. Any other id is appended under the
            // store's next id, so storeData(5, ...) on a store of two records, none deleted,
            // writes record 3.
            if (store.getNumRecords() >= id) {
                store.setRecord(id, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean writeRecord(int id, String data) {
        return storeData(id, data.getBytes());
    }

    /** Bytes the store uses; with total, that plus the space still available to it. */
    public int countRecords(boolean total) {
        try {
            return total ? store.getSize() + store.getSizeAvailable() : store.getSize();
        } catch (Exception e) {
            return 0;
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
