/*
 * Encodes and decodes binary network messages in a byte array of fixed size. Integers are written
 * big-endian as two shorts, high half first, and read back the same way. Strings are fixed-width
 * UTF-8 fields padded with zero bytes. Every offset is absolute from the start of the array, so
 * callers must count the 8-byte header themselves.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * 网络消息包: id at 0, body length (without the 8-byte header) at 4, big-endian.
 */
public final class Packet {

    public byte[] data;

    public Packet(int size) {
        this.data = new byte[size];
    }

    /**
     * Example: 0x01020304 at off 0 gives the bytes 01 02 03 04.
     */
    public final void writeInt(int off, int value) {
        writeShort(off, (short) (value >> 16));
        writeShort(off + 2, (short) value);
    }

    public final void writeShort(int off, short value) {
        this.data[off] = (byte) (value >> 8);
        this.data[off + 1] = (byte) value;
    }

    public final void writeBytes(int off, byte[] bytes, int len) {
        System.arraycopy(bytes, 0, this.data, off, len);
    }

    public final int readInt(int off) {
        // The low half is masked so that its sign does not spread into the high half. Example:
        // bytes 00 01 FF FF give (1 << 16) | 0xFFFF = 0x1FFFF, not -1.
        return (readShort(off) << 16) | (readShort(off + 2) & 0xFFFF);
    }

    public final short readShort(int off) {
        // The low byte is masked for the same reason; the high byte carries the sign.
        return (short) ((this.data[off] << 8) | (this.data[off + 1] & 0xFF));
    }

    public final byte readByte(int off) {
        return this.data[off];
    }

    public final void readBytes(int off, byte[] dst, int len) {
        System.arraycopy(this.data, off, dst, 0, len);
    }

    /**
     * UTF-8 text of len bytes at off, up to the first 0 byte; null when it lies past the end.
     */
    public final String readString(int off, int len) {
        if (off < 0 || len < 0 || off + len > this.data.length) {
            return null;
        }
        // Example: "小红" in a 20-byte field is 6 bytes followed by zeros, so end stops 6 bytes past
        // off and the padding is dropped.
        int end = off;
        while (end < off + len && this.data[end] != 0) {
            end++;
        }
        try {
            return new String(this.data, off, end - off, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(this.data, off, end - off);
        }
    }

    /** 20字节的用户名. */
    public final String readName(int off) {
        return readString(off, 20);
    }
}
