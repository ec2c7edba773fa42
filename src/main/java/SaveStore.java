/*
 * Copies save bytes between a ByteStream and record 1 of the RMS store "asema", creating the store
 * if it is absent. Each method opens and closes the store on every call and reports a
 * RecordStoreException as false. The x, y and frame fields play no part in storage.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {

	public int x;
	public int y;
    public int frame;

	public SaveStore() {
	}

	public static boolean loadFromStore(final ByteStream byteStream) {

		byteStream.clear();
		RecordStore recordStore = null;
		try {
			byte[] recordBytes;
			// Only record 1 is read. A missing record throws a RecordStoreException and returns
			// false, with the store closed.
			if ((recordBytes = (recordStore = RecordStore.openRecordStore("asema", true)).getRecord(1)) != null) {
				final int length = recordBytes.length;
				// The buffer is grown before copying, and the record is appended at the current
				// position.
				byteStream.ensureCapacity(byteStream.position + length);
				Platform.copyArray(recordBytes, 0, byteStream.buffer, byteStream.position, length);
				byteStream.position += length;
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
			return false;
		}
		byteStream.flip();
		return true;
	}

	public static boolean saveToStore(final ByteStream byteStream) {

		byte[] array;
		final int length = byteStream.getSize();
		byteStream.readBytes(array = new byte[length], length);
		try {
			final RecordStore recordStore = RecordStore.openRecordStore("asema", true);
			// Empty records are added until ID 1 exists, because setRecord fails on an ID that was
			// never created. On a fresh store one call is enough.
			while (recordStore.getNextRecordID() <= 1) {
				recordStore.addRecord(null, 0, 0);
			}
			recordStore.setRecord(1, array, 0, length);
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
			return false;
		}
		return true;
	}

	public SaveStore(final int x, final int y) {
		this.x = x;
		this.y = y;
        this.frame = 0;
	}
}
