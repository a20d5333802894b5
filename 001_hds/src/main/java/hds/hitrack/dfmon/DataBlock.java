package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class DataBlock extends DataStoreEntry {
  // Fixed-size block of raw bytes kept in the data store.
  private byte[] data;
  private int size;

  DataBlock(int size) {
    super('\u0005');
    this.size = size;
    data = new byte[this.size];
    position = DataStore.findBrSpace(this.size);
    DataStore.writeRecord(this);
  }

  private DataBlock(byte[] b) {
    super('\u0005');
    synchronized (DataStore.lock) {
      size = b.length;
      data = b;
      position = DataStore.findBrSpace(size);
      DataStore.writeRecord(this);
    }
  }

  DataBlock(RandomAccessFile bfile) throws IOException {
    super('\u0005');
    size = bfile.readInt();
    data = new byte[size];
    bfile.read(data);
  }

  @Override
  final void dataStoreWrite(RandomAccessFile bfile) throws IOException {
    bfile.writeInt(size);
    for (int j = 0; j < size; j++) bfile.writeByte(data[j]);
  }

  final byte[] getData() { return data; }

  final byte[] getBytes() { return data; }

  final int getSize() { return size; }

  @Override
  final long allocatePosition() {
    DataStore.writeRecord(this);
    return position;
  }

  /** The size, which a freed block must match to be reused (see DataStore.findBrSpace). */
  final int readInt() { return size; }

  /** Takes a page from a device reply, starting at index. */
  final void parse(byte[] reply, int index) { copyFrom(reply, index); }

  final void load(byte[] reply, int index) { copyFrom(reply, index); }

  final void copyFrom(byte[] sourceBuf, int index) {
    // Copy the specified data. (Truncate source or null pad to match this array)
    for (int j = 0; j < size; j++) {
      if (j >= sourceBuf.length - index) data[j] = 0;
      else data[j] = sourceBuf[j + index];
    }
    DataStore.writeRecord(this);
  }
}
