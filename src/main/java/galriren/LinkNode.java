/*
 * A relocation section node that, besides the BaseNode fields, links to a symbol-table header
 * node, a target data node and an array of references, and adds all three to equality and hashing.
 */
package galriren;

import java.util.Arrays;

public class LinkNode extends BaseNode implements LinkNodeInfo {

    public HeaderNode header;

    public Reference[] children;

    public DataNode extra2;

    /**
     * header, children and extra2 start null; they are set by assigning the public fields after
     * construction.
     */
    public LinkNode(byte[] data, int offset, int size, Address scope, int align, int flags) {
        super(data, offset, size, scope, align, flags);
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = result * 31 + Arrays.hashCode(children);
        result = result * 31 + BaseNode.hashOf(header);
        result = result * 31 + BaseNode.hashOf(extra2);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = super.equals(obj);
        if (!result) {
            return false;
        }

        result = obj instanceof LinkNode;
        if (!result) {
            return false;
        }

        LinkNode cmp = (LinkNode) obj;

        // Both nodes are compared with sameNode and hashed with BaseNode.hashOf, which look only
        // at base node fields, so subclass state such as DataNode.data2 does not count.
        result = isEqual(children, cmp.children) &&
                BaseNode.sameNode(header, cmp.header) &&
                sameNode(extra2, cmp.extra2);

        return result;
    }

    /**
     * The assertion requires children to be assigned before this is called while assertions are
     * enabled.
     */
    @Override
    public final ReferenceInfo[] getRelocations() {
        Reference[] status = children;
        assert status != null;
        return status;
    }

    @Override
    public final NodeInfo getTargetSection() {
        return extra2;
    }

    @Override
    public final HeaderNodeInfo getSymbolTable() {
        return header;
    }
}
