/*
 * Holds the decoded fields of an ELF file header as mutable ints, with the entry point as an
 * Address. The static readers decode values in either byte order, and each wider value is built
 * from two narrower reads.
 */
package galriren;

/**
 * The ELF file header record, and the readers of its multi-byte values.
 */
public final class ElfHeader {

    public int identClass;

    public int identData;

    public int identVersion;

    public int osAbi;

    public int abiVersion;

    public int type;

    public int machine;

    public int version;

    public Address entry;

    public int programHeaderOffset;

    public int sectionHeaderOffset;

    public int flags;

    public int headerSize;

    public int programHeaderEntrySize;

    public int programHeaderCount;

    public int sectionHeaderEntrySize;

    public int sectionHeaderCount;

    public int sectionNameIndex;

    /**
     * Unsigned 16-bit value.
     */
    public static int readShort(byte[] bytes, int offset, boolean littleEndian) {
        // Masking with 0xFF removes the sign of Java's byte, so byte 0x80 gives 128 rather than
        // -128.
        int b0 = bytes[offset] & 0xFF;
        int b1 = bytes[offset + 1] & 0xFF;
        return littleEndian ? b0 | (b1 << 8) : (b0 << 8) | b1;
    }

    public static int readInt(byte[] bytes, int offset, boolean littleEndian) {
        int s0 = readShort(bytes, offset, littleEndian);
        int s1 = readShort(bytes, offset + 2, littleEndian);
        // The result can be negative: little-endian bytes 00 00 00 80 give Integer.MIN_VALUE.
        // readLong masks each half back to unsigned before combining them.
        return littleEndian ? s0 | (s1 << 16) : (s0 << 16) | s1;
    }

    public static long readLong(byte[] bytes, int offset, boolean littleEndian) {
        long i0 = readInt(bytes, offset, littleEndian) & 0xFFFFFFFFL;
        long i1 = readInt(bytes, offset + 4, littleEndian) & 0xFFFFFFFFL;
        return littleEndian ? i0 | (i1 << 32) : (i0 << 32) | i1;
    }
}
