/*
 * Interns byte sequences so that equal content yields the same array instance. hashRange hashes a
 * range, and IntIndexMap maps the hash to a slot in values. Each slot holds either one byte[] or,
 * after a hash collision, a byte[][] chain that is searched with rangeEquals and extended on a
 * miss. Slot 0 stays reserved so a table result of 0 means absent, and values grows when count
 * reaches its length.
 */
package galriren;

public class HashByteInterner implements ByteInterner {

    private final IntIndexMap table = new IntIndexMap(0);

    private Object[] values = new Object[1];

    // Slot 0 marks a missing entry in the table.
    private int count = 1;

    public HashByteInterner() {
        this(0);
    }

    private HashByteInterner(int capacity) {
        super();
    }

    /**
     * Used by decodeChars and decodeBytes; the assertion holds because every path through intern
     * returns an array.
     */
    private byte[] internAll(byte[] value) {
        byte[] result = intern(value, 0, value.length, true);
        assert result != null;
        return result;
    }

    private byte[] intern(byte[] src, int from, int until, boolean inc) {
        int hash = hashRange(src, from, until);
        IntIndexMap table = this.table;
        int idx = table.get(hash);
        Object[] values = this.values;
        // A 0 from the table means no stored array has this hash yet, so the bytes take a new
        // slot.
        if (idx == 0) {
            byte[] v = copyRange(src, from, until);
            int n = values.length;
            int idx2 = this.count;
            if (idx2 == n) {
                // The number of elements in the values array is exactly the same as the next available slot.
                // Grow the array.
                Object[] newValues = new Object[idx2 + 1 + table.size];
                System.arraycopy(values, 0, newValues, 0, idx2);
                // Publish the grown array.
                this.values = values = newValues;
            }
            // Set the value.
            values[idx2] = v;
            // count advances only here, so collision chains reuse their hash's slot and never take
            // a new one.
            table.put(hash, idx2);
            this.count++;
            return v;
        }

        Object found = values[idx];
        if (found instanceof byte[]) {
            byte[] v = (byte[]) found;
            // Same hash and same bytes: return the stored instance so repeated content is shared.
            if (rangeEquals(src, from, until, v, 0, v.length)) {
                return v;
            }
            
            byte[] newValue = copyRange(src, from, until);
            // hash conflicts with different object. Chain the objects together.
            values[idx] = new byte[][] { v, newValue };
            return newValue;
        }

        // Otherwise the slot already holds a chain from an earlier collision; it is scanned in
        // insertion order.
        byte[][] prev = (byte[][]) found;
        for (byte[] candidate : prev) {
            if (rangeEquals(src, from, until, candidate, 0, candidate.length)) {
                return candidate;
            }
        }
        
        // A miss builds a new array one longer and replaces the slot, leaving the old chain array
        // unchanged.
        byte[] newValue = copyRange(src, from, until);
        byte[][] newArray = new byte[prev.length + 1][];
        System.arraycopy(prev, 0, newArray, 0, prev.length);
        newArray[prev.length] = newValue;
        values[idx] = newArray;
        return newValue;
    }

    /**
     * Returns src itself when the range covers the whole array, so the interner then stores and
     * shares the caller's array; only partial ranges are copied.
     */
    private static byte[] copyRange(byte[] src, int from, int until) {
        if (from == 0 && until == src.length) {
            return src;
        }

        byte[] v = new byte[until - from];
        System.arraycopy(src, from, v, 0, v.length);
        return v;
    }

    /**
     * Polynomial hash over unsigned byte values; e.g. bytes {1, 2} give 1 * 31 + 2 = 33.
     */
    private static int hashRange(byte[] src, int from, int until) {
        int hash = 0;
        for (int i = from; i < until; i++) {
            hash = (hash * 31) + (src[i] & 0xff);
        }
        return hash;
    }

    /**
     * The length check treats cmpEnd as cmp's full length from index 0, as every caller passes it,
     * then compares bytes from the last one backwards; e.g. src range [2, 4) against a 2-byte cmp
     * checks src[3] with cmp[1], then src[2] with cmp[0], and returns true once srcEnd drops below
     * srcPos.
     */
    private static boolean rangeEquals(byte[] src, int srcPos, int srcEnd, byte[] cmp, int cmpPos, int cmpEnd) {
        int length = srcEnd - srcPos;
        if (length != cmpEnd) {
            return false;
        }

        do {
            srcEnd--;
            if (srcEnd < srcPos) {
                return true;
            }
            cmpEnd--;
        } while (src[srcEnd] == cmp[cmpEnd]);

        return false;
    }

    /**
     * Returns the interned array as Object to fit Interner; StringNode.stringAt relies on the
     * result being a byte[].
     */
    @Override
    public final Object decodeRange(byte[] src, int from, int until) {
        byte[] result = intern(src, from, until, true);
        assert result != null;
        return result;
    }

    @Override
    public final Object decodeChars(char[] value) {
        return internAll(TextEncoder.encode(value));
    }

    @Override
    public final Object decodeBytes(byte[] value) {
        return internAll(value);
    }

}
