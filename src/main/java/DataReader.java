/*
 * Copies the whole stream into one byte array up front, then serves every read from a cursor into
 * that array. Multi-byte values are built from single readByte calls, high byte first, and both
 * readByte and skip refresh eof after each move. Strings come from readText, which needs the byte
 * count already read.
 */
import java.io.DataInputStream;

/**
 * Reads a resource big-endian. The whole stream is taken in at once, so the reader can seek and
 * tell its end; eof turns true once the last byte is read. Reading past the end throws an
 * unchecked exception.
 */
public final class DataReader {
    private byte[] data;
    private int position;
    public boolean eof;

    public DataReader(DataInputStream stream) {
        try {
            // The buffer doubles each time it fills, so each read call has room; a 5000-byte
            // resource can fill all 4096 bytes, grow the buffer to 8192, and be trimmed to 5000
            // below.
            byte[] buffer = new byte[4096];
            int length = 0;
            int count;
            // The loop ends when read returns -1 at the end of the stream, or returns 0.
            while ((count = stream.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
                if (length == buffer.length) {
                    byte[] larger = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, larger, 0, length);
                    buffer = larger;
                }
            }
            data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            stream.close();
        } catch (Exception e) {
            // Any failure while reading leaves an empty reader, so eof starts true.
            data = new byte[0];
        }
        eof = data.length == 0;
    }

    public final void readHeader() {
    }

    public final byte readByte() {
        byte value = data[position++];
        eof = position >= data.length;
        return value;
    }

    public final short readShort() {
        // Java evaluates operands left to right, so the first byte read is the high one: 0x12 then
        // 0x34 gives 0x1234.
        return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
    }

    public final int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public final int readInt() {
        // Masking the low half stops a negative short from filling the high 16 bits with ones.
        return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
    }

    public final void readFully(byte[] buffer) {
        read(buffer, 0, buffer.length);
    }

    public final void read(byte[] buffer, int offset, int length) {
        System.arraycopy(data, position, buffer, offset, length);
        skip(length);
    }

    public final void skip(int count) {
        // The check comes before the move, so a skip that fails leaves the position unchanged.
        if (position + count > data.length) {
            throw new ArrayIndexOutOfBoundsException(position + count);
        }
        position += count;
        eof = position >= data.length;
    }

    public final void seek(int offset) {
        // An offset past the end throws from skip and leaves the position at 0.
        position = 0;
        skip(offset);
    }

    // an int32 byte length, then that many bytes of UTF-8
    public final String readString() {
        return readText(readInt());
    }

    public final String readText(int length) {
        byte[] bytes = new byte[length];
        readFully(bytes);
        try {
            return new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(bytes);
        }
    }

    public final void close() {
        // After close, any further read throws NullPointerException.
        data = null;
    }
}
