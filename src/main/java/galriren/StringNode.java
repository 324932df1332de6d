/*
 * A string-table section node. data3 holds the raw table bytes, and stringAt reads the
 * zero-terminated entry at a given index and passes it to a ByteInterner, so repeated names share
 * one array.
 */
package galriren;

import java.util.Arrays;

public final class StringNode extends BaseNode implements StringNodeInfo {

    public byte[] data3;

    public StringNode(byte[] data,
                      int offset,
                      int size,
                      Address scope,
                      int align,
                      int flags,
                      byte[] data3) {
        super(data, offset, size, scope, align, flags);
        this.data3 = data3;
    }

    @Override
    public final byte[] getData() {
        return data3;
    }

    /**
     * Scans forward from startIndex to the first zero byte and interns the bytes before it; e.g.
     * table {0, 'a', 'b', 0} with startIndex 1 gives {'a', 'b'}. If no zero byte follows
     * startIndex, the scan runs past the end and throws ArrayIndexOutOfBoundsException.
     */
    public final byte[] stringAt(ByteInterner parser, int startIndex) {
        byte[] buffer = data3;
        int endIndex = startIndex;
        for (; buffer[endIndex] != '\0'; endIndex++) {
            // Empty statement
            ;
        }
        // The cast requires the interner to return a byte[], as HashByteInterner does.
        Object result = parser.decodeRange(buffer, startIndex, endIndex);
        return (byte[]) result;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = result * 31 + Arrays.hashCode(data3);
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = super.equals(obj);
        if (!result) {
            return false;
        }

        result = obj instanceof StringNode;
        if (!result) {
            return false;
        }

        StringNode cmp = (StringNode) obj;
        result = isEqual(data3, cmp.data3);
        return result;
    }
}
