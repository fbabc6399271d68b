package com.selraria.aptheme.util;

import java.util.Arrays;

/**
 * Growable byte buffer for the socket's receive side; getValue returns the backing array, of which
 * the first length() bytes are in use.
 */
public class ByteBuffer {
    private byte[] value = new byte[256];
    private int count = 0;

    public ByteBuffer append(byte[] src, int offset, int len) {
        // The array grows to at least double its size. For example, appending 300 bytes to 100 in
        // use in a 256-byte array gives max(512, 400) = 512.
        if (count + len > value.length)
            value = Arrays.copyOf(value, Math.max(value.length * 2, count + len));
        System.arraycopy(src, offset, value, count, len);
        count += len;
        return this;
    }

    public int length() {
        return count;
    }

    public byte[] getValue() {
        return value;
    }

    public void getBytes(int start, int end, byte[] dst, int dstBegin) {
        System.arraycopy(value, start, dst, dstBegin, end - start);
    }

    /**
     * Drops bytes start to end and shifts the rest down. The array itself never shrinks.
     */
    public ByteBuffer delete(int start, int end) {
        System.arraycopy(value, end, value, start, count - end);
        count -= end - start;
        return this;
    }
}
