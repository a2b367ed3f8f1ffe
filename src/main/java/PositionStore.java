import javax.microedition.rms.RecordStore;

// The saved position in a record store, one record a value: pan X, pan Y, zoom, then X and Y of slots 1-3.
public final class PositionStore {
	private static final String NAME = "vpm";
	public int[] values;
	private RecordStore store;

	public PositionStore() {
		this.values = new int[9];
	}

	public final void open() {
		try {
			this.store = RecordStore.openRecordStore(PositionStore.NAME, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void load() {
		try {
			for (int idx = 0; idx < this.store.getNumRecords(); ++idx) {
				// Record IDs start at 1, so record idx + 1 fills values[idx]; a record that does
				// not parse, or a tenth record, ends the loop and keeps the values read so far.
				this.values[idx] = Integer.parseInt(new String(this.store.getRecord(idx + 1)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void close() {
		try {
			this.store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Removes what was stored, so that the next write starts afresh.
	public final void clear() {
		try {
			RecordStore.deleteRecordStore(PositionStore.NAME);
		} catch (Exception ex) {}
	}

	public final void write(final String[] entries) {
		try {
			for (int idx = 0; idx < entries.length; ++idx) {
				final byte[] data = entries[idx].getBytes();
				// Each entry is appended, so the records keep the order of entries.
				this.store.addRecord(data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
