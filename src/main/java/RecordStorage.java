/*
 * Keeps a single byte array in a named record store as record 1. Saving adds the record to an
 * empty store or overwrites record 1. Loading reads record 1 back, and any failure yields null.
 */
import javax.microedition.rms.RecordStore;

// Хранилище данных
public final class RecordStorage {

    private String storeName;

    // Конструктор
    public RecordStorage(String storeName) {
        this.storeName = storeName;
    }

    // Сохранить данные
    public final void saveData(byte[] data) {
        RecordStore r = null;
        try {
            // Passing true creates the store on the first save.
            r = RecordStore.openRecordStore(storeName, true);
            if (r.getNumRecords() == 0) {
                r.addRecord(data, 0, data.length);
            } else {
                // Record ids in a record store start at 1, so this replaces the record added by
                // the first save.
                r.setRecord(1, data, 0, data.length);
            }
            r.closeRecordStore();
        } catch (Exception e) {
            // Хранилище закрывается и после неудачной записи
            try {
                if (r != null) {
                    r.closeRecordStore();
                }
            } catch (Exception e2) {
            }
        }
    }

    // Загрузить данные
    public final byte[] loadData() {
        try {
            // Passing false makes opening fail when the store does not exist. The catch then
            // returns null, so callers read null as "no saved data".
            RecordStore r = RecordStore.openRecordStore(storeName, false);
            byte[] data;
            if (r != null) {
                data = r.getRecord(1);
            } else {
                data = null;
            }
            r.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
