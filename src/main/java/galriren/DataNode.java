/*
 * A section node that stores its contents in data2 and an entry size in type, adds both to
 * BaseNode equality and hashing, and dispatches to the visitor's DataNode overload.
 */
package galriren;

import java.util.Arrays;

public final class DataNode extends BaseNode implements DataNodeInfo {

    public byte[] data2;

    private int type;

    public DataNode(byte[] data,
                      int offset,
                      int size,
                      Address scope,
                      int align,
                      int flags,
                      int type,
                      byte[] data2) {
        super(data, offset, size, scope, align, flags);
        this.type = type;
        this.data2 = data2;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final byte[] getData() {
        return data2;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = result * 31 + Arrays.hashCode(data2);
        result = result * 31 + type;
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

        // Needed because BaseNode.equals accepts any BaseNode; without it, a different subclass
        // with matching base fields would reach the cast below and throw ClassCastException.
        result = obj instanceof DataNode;
        if (!result) {
            return false;
        }

        DataNode cmp = (DataNode) obj;

        result = isEqual(data2, cmp.data2) &&
                type == cmp.type;

        return result;
    }

    /**
     * The entry size is kept in the field named type.
     */
    @Override
    public final int getEntrySize() {
        return type;
    }
}
