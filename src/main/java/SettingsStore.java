/*
 * Buffers typed writes in memory and saves them as record 1 of the named RMS store. open loads
 * that record back and accepts it only when its first string equals header, so callers must read
 * values in the order and with the types they wrote them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One RMS record that starts with a header string. Writes collect in memory and save stores
 * them; open reads the record back and checks the header, after which the values are read in
 * the order they were written.
 */
public final class SettingsStore {
    private final String name;
    private final String header;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Writes accumulate here and are never cleared, so save stores everything written since this
     * instance was made; save adds no header, so the first write has to be the header string for
     * open to accept the record.
     */
    private final DataOutputStream out = new DataOutputStream(this.bytes);
    private DataInputStream in;

    public SettingsStore(String name, String header) {
        this.name = name;
        this.header = header;
    }

    public void open() throws RecordStoreException, IOException {
        // The true argument creates the store when it does not exist yet, leaving it without
        // records.
        RecordStore store = RecordStore.openRecordStore(this.name, true);
        try {
            if (store.getNumRecords() > 0) {
                this.in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                if (!this.header.equals(this.in.readUTF())) {
                    // A mismatched header leaves the store empty, as isEmpty then reports, and the
                    // read methods must not be called.
                    this.in = null;
                }
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public boolean isEmpty() {
        return this.in == null;
    }

    public byte readByte() throws IOException {
        return this.in.readByte();
    }

    public boolean readBoolean() throws IOException {
        return this.in.readBoolean();
    }

    public int readInt() throws IOException {
        return this.in.readInt();
    }

    public long readLong() throws IOException {
        return this.in.readLong();
    }

    public void write(String value) throws IOException {
        this.out.writeUTF(value);
    }

    public void write(byte value) throws IOException {
        this.out.writeByte(value);
    }

    public void write(boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public void write(int value) throws IOException {
        this.out.writeInt(value);
    }

    public void write(long value) throws IOException {
        this.out.writeLong(value);
    }

    /**
     * Stores what was written as the record, replacing the one saved before.
     */
    public void save() throws RecordStoreException {
        byte[] data = this.bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(this.name, true);
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                // In a new store the first added record gets ID 1, the one open reads.
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
