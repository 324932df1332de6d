/*
 * Base for the section nodes of an image. It holds the header fields shared by every section kind,
 * plus links to an owning entry, an extra node and a next node, and exposes them through NodeInfo
 * getters. Equality and hashing recurse through the extra and next links via the static sameNode
 * and hashOf helpers, so linked chains are compared node by node. deepCopy, used by both copy and
 * clone, makes a fresh copy of the extra node; the other links stay as Element.copy leaves them.
 */
package galriren;

import java.util.Arrays;

public abstract class BaseNode extends Element implements NodeInfo {

    public byte[] data;

    public int offset;

    public int size;

    public Address scope;

    public int align;

    public int flags;

    public BaseEntry entry;

    public int index;

    public ExtraNode extra;

    public BaseNode next;

    public int rank = -1;

    /**
     * The getters do not return their namesakes: getType returns offset, getAlignment flags,
     * getFlags size, getSize align, and getOffset index, so constructor arguments must be passed
     * in that mapping.
     */
    public BaseNode(byte[] buffer, int offset, int size, Address scope, int align, int flags) {
        super();
        this.data = buffer;
        this.offset = offset;
        this.size = size;
        this.scope = scope;
        this.align = align;
        this.flags = flags;
    }

    @Override
    public final byte[] getName() {
        return data;
    }

    @Override
    public final int getType() {
        return offset;
    }

    @Override
    public final Address getAddress() {
        return scope;
    }

    @Override
    public final int getAlignment() {
        return flags;
    }

    @Override
    public final int getFlags() {
        return size;
    }

    @Override
    public final int getSize() {
        return align;
    }

    @Override
    public abstract void accept(Visitor visitor);

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean eq = obj instanceof BaseNode;
        if (!eq) {
            return false;
        }

        BaseNode found = (BaseNode) obj;
        return sameAs(found);
    }

    /**
     * data is compared by reference while computeHash hashes its contents; this stays consistent,
     * because one array always has one content hash. The entry is checked with
     * BaseEntry.sameEntry, so only its seven base fields count.
     */
    public final boolean sameAs(BaseNode cmp) {

        boolean result = isEqual(scope, cmp.scope) &&
                flags == cmp.flags &&
                size == cmp.size &&
                sameNode(extra, cmp.extra) &&
                sameNode(next, cmp.next) &&
                data == cmp.data &&
                index == cmp.index &&
                BaseEntry.sameEntry(entry, cmp.entry) &&
                align == cmp.align &&
                offset == cmp.offset;

        return result;
    }

    public static boolean sameNode(BaseNode N1, BaseNode N2) {
        return N1 == N2 || N1 != null && N2 != null && N1.sameAs(N2);
    }

    public static int hashOf(BaseNode N) {
        return N == null ? 0 : N.computeHash();
    }

    @Override
    public int hashCode() {
        return computeHash();
    }

    public final int computeHash() {
        int result = 1;
        result = result * 31 + (scope == null ? 0 : scope.hashCode());
        result = result * 31 + flags;
        result = result * 31 + size;
        result = result * 31 + hashOf(extra);
        result = result * 31 + hashOf(next);
        result = result * 31 + Arrays.hashCode(data);
        result = result * 31 + index;
        result = result * 31 + BaseEntry.hashOf(entry);
        result = result * 31 + align;
        result = result * 31 + offset;
        return result;
    }

    /**
     * Casts the Element copy back to BaseNode, then swaps the extra link for that node's own
     * deepCopy, so the copy and the original hold separate extra nodes.
     */
    public final BaseNode deepCopy() {
        BaseNode instance = (BaseNode) super.copy();
        ExtraNode extra = instance.extra;
        if (extra != null) {
            instance.extra = (ExtraNode) extra.deepCopy();
        }
        return instance;
    }

    @Override
    public final int getOffset() {
        return index;
    }

    @Override
    public final NodeInfo getLinkedSection() {
        return next;
    }

    /**
     * copy and clone both route to deepCopy, so the two give the same kind of copy for every node.
     */
    @Override
    public final Element copy() {
        return deepCopy();
    }

    @Override
    public Object clone() {
        return deepCopy();
    }

}
