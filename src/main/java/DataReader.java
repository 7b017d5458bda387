/**
 * Reads a whole resource held in memory. Every value is big-endian: readByte one signed byte,
 * readShort two signed bytes, readInt three bytes (a 24-bit value), readWord four bytes and
 * readCount one unsigned byte.
 */
public final class DataReader {
    /** The whole resource. */
    public byte[] data;
    public int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        return (short) ((data[position++] << 8) + (data[position++] & 0xff));
    }

    public final int readInt() {
        return ((data[position++] & 0xff) << 16) + ((data[position++] & 0xff) << 8) + (data[position++] & 0xff);
    }

    public final int readWord() {
        return (readShort() << 16) + (readShort() & 0xffff);
    }

    public final int readCount() {
        return data[position++] & 0xff;
    }
}
