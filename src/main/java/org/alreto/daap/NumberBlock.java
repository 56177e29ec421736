/*
 * A fixed-width integer block that keeps its value as a long and writes and reads it big-endian.
 */
package org.alreto.daap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A number of 1, 2, 4 or 8 bytes, big-endian and two's complement.
 */
class NumberBlock extends Block {
    private final int width;
    private long value;

    NumberBlock(int width, long value) {
        this.width = width;
        this.value = value;
    }

    long get() {
        return value;
    }

    int length() {
        return width;
    }

    void writeContent(OutputStream out) throws IOException {
        for (int shift = (width - 1) * 8; shift >= 0; shift -= 8) {
            // The high byte is written first, and out.write keeps only the low 8 bits: width 2 and
            // 0x1234 give 0x12, then 0x34.
            out.write((int)(value >> shift));
        }
    }

    void read(InputStream in, int len) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The smaller reads sign-extend, so a single 0xff byte reads as -1. Any len other than 1,
        // 2 or 4 reads 8 bytes.
        value = len == 1 ? data.readByte() : len == 2 ? data.readShort() : len == 4 ? data.readInt() : data.readLong();
    }

    void dump(Appendable out, String nl) throws IOException {
        out.append(getName()).append('=').append(Long.toString(value));
    }

    public String toString() {
        return dump();
    }
}
