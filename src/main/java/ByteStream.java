/**
 * A growable big-endian byte buffer that is written and then read back through one position
 * cursor. Writes go through ensureCapacity, which doubles the array when needed and raises length,
 * the logical end. flip then marks the written bytes as the readable range and rewinds to zero,
 * and clear reopens the whole array. Strings are stored as a length followed by one variable-width
 * integer per char.
 */
public final class ByteStream implements ByteSource {

    public byte[] buffer;
    // Effective size of data in the buffer.
    public int length;
    public int position;

    public ByteStream() {
        buffer = new byte[1];
        length = buffer.length;
    }

    private ByteStream(int size) {
        buffer = new byte[size];
        length = buffer.length;
    }

    /**
     * Wraps the given array itself without copying, so writes through this stream change the
     * caller's array until a resize replaces it.
     */
    public ByteStream(byte[] data) {
        buffer = data;
        length = buffer.length;
    }

    public static ByteStream create(int size) {
        return new ByteStream(size);
    }

    public final void reset() {
    }

    public final int getSize() {
        return length - position;
    }

    /**
     * After writing, marks the bytes written so far as the readable range and rewinds for reading.
     */
    public final void flip() {
        length = position;
        position = 0;
    }

    public final void clear() {
        position = 0;
        length = buffer.length;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    public final void writeByte(int value) {
        ensureCapacity(position + 1);
        buffer[position++] = (byte) value;
    }

    public final boolean readBoolean() {
        // The byte is signed, so only 1 to 127 read as true; writeBoolean stores 1 or 0.
        if (readByte() > 0) return true;
        return false;
    }

    public final void writeBoolean(boolean flag) {
        writeByte(flag ? 1 : 0);
    }

    /**
     * The first byte read becomes the high eight bits, matching writeInt.
     */
    public final int readInt() {
        return (buffer[(position++)] & 255) << 24 | (buffer[(position++)] & 255) << 16 | (buffer[(position++)] & 255) << 8 | buffer[(position++)] & 255;
    }

    public final void writeInt(int value) {
        ensureCapacity(position + 4);
        buffer[(position++)] = (byte) (0xff & value >> 24);
        buffer[(position++)] = (byte) (0xff & value >> 16);
        buffer[(position++)] = (byte) (0xff & value >> 8);
        buffer[(position++)] = (byte) (0xff & value);
    }

    public final void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    // The count of leading one bits in the first byte selects a 1, 2 or 4 byte encoding.
    private int readVarInt() {
        // Example: bytes 0x81 0x2C have one leading one bit, so the value starts as 0x81 & 0x7F =
        // 1 and one more byte gives (1 << 8) | 0x2C = 300.
        byte first = buffer[(position++)];
        int i;
        for (i = 0; i < 3 && (first & 128 >> i) != 0; i++)
            ;
        int value = first & 255 >> i;
        for (int remaining = 1 << i; --remaining > 0; )
            value = value << 8 | 0xff & buffer[(position++)];
        return value;
    }

    private void writeVarInt(int value) {
        int i = 0;
        // limit runs 128, then 16384, then 2^28: values below 128 take one byte, values below
        // 16384 take two bytes tagged 10, and values below 2^28 take four bytes tagged 11 through
        // writeInt.
        for (int limit = 128; i < 3; limit *= limit) {
            if ((value & ~(limit - 1)) == 0) break;
            i++;
        }
        switch (i) {
            case 0 -> writeByte(value);
            case 1 -> {
                value |= 0x8000;
                ensureCapacity(position + 2);
                buffer[position++] = (byte) (0xff & value >> 8);
                buffer[position++] = (byte) (0xff & value);
            }
            case 2 -> writeInt(0xc0000000 | value);
        }
    }

    public final char readChar() {
        return (char) ((buffer[(position++)] & 255) << 8 | buffer[(position++)] & 255);
    }

    public final String readString() {
        int count = readVarInt();
        char[] chars = new char[count];
        for (int i = 0; i < count; i++)
            chars[i] = (char) readVarInt();
        return new String(chars);
    }

    public final void writeString(String text) {
        writeVarInt(text.length());
        for (int i = 0; i < text.length(); i++)
            writeVarInt(text.charAt(i));
    }

    // Copies len bytes from the current position into dest.
    public final void readBytes(byte[] dest, int len) {
        Platform.copyArray(buffer, position, dest, 0, len);
        position += len;
    }

    public final String toString() {
        return super.toString();
    }

    public final void writeStream(ByteStream other) {
        int count = other.length - other.position;
        ensureCapacity(position + count);
        Platform.copyArray(other.buffer, other.position, buffer, position, count);
        position += count;
        other.position += count;
    }

    /**
     * Also raises length to capacity, so writing past the logical end extends it; the array
     * doubles and keeps its contents, e.g. 5 bytes needing 12 become 10, then 20.
     */
    public final void ensureCapacity(int capacity) {
        if (length < capacity)
            length = capacity;
        int newSize;
        if ((newSize = buffer.length) < capacity) {
            while (newSize < capacity)
                newSize = Math.max(1, newSize << 1);
            byte[] nb = new byte[newSize];
            Platform.copyArray(buffer, 0, nb, 0, buffer.length);
            buffer = nb;
        }
    }
}
