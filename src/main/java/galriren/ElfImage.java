/*
 * Top-level image model. It holds the file-header fields, an array of section nodes and an array
 * of segment entries, and exposes them through ImageInfo getters. The constructor makes the given
 * string node the only section and leaves the segments empty; callers extend the public arrays
 * afterwards. equals and hashCode cover every header field and both arrays but not the head
 * reference on its own. deepCopy clones the section array, deep-copies each node and re-points
 * head at the copy that replaced it.
 */
package galriren;

import java.util.Arrays;

public final class ElfImage extends Element implements ImageInfo {

    public int kind;

    public int size;

    private int offset;

    public BaseNode[] children;

    private StringNode head;

    public BaseEntry[] entries;

    private int count;

    private Address owner;

    private int depth;

    private int level;

    public int start;

    public int end;

    /**
     * The getters map to other field names: getMachine returns size, getVersion count, getEntry
     * owner, getFlags offset, getOsAbi depth, getAbiVersion level, getElfClass start and
     * getDataEncoding end.
     */
    public ElfImage(int kind, int size, int count, Address owner, int offset, int start, int end, int depth, int level, StringNode head) {
        super();
        this.kind = kind;
        this.size = size;
        this.count = count;
        this.owner = owner;
        this.offset = offset;
        this.start = start;
        this.depth = depth;
        this.level = level;
        this.end = end;
        this.head = head;

        // Every element of children must be non-null when deepCopy runs, since it calls deepCopy
        // on each without a check; head becomes the first element.
        children = new BaseNode[] { head };
        entries = new BaseEntry[0];
    }

    @Override
    public final int getType() {
        return kind;
    }

    @Override
    public final int getMachine() {
        return size;
    }

    @Override
    public final int getVersion() {
        return count;
    }

    @Override
    public final Address getEntry() {
        return owner;
    }

    @Override
    public final int getDataEncoding() {
        return end;
    }

    @Override
    public final int getOsAbi() {
        return depth;
    }

    @Override
    public final int getAbiVersion() {
        return level;
    }

    @Override
    public final int getElfClass() {
        return start;
    }

    @Override
    public final int getFlags() {
        return offset;
    }

    @Override
    public final NodeInfo[] getSections() {
        return children;
    }

    @Override
    public final EntryInfo[] getSegments() {
        return entries;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final int hashCode() {
        int result = 1;
        result = result * 31 + level;
        result = result * 31 + start;
        result = result * 31 + end;
        result = result * 31 + (owner == null ? 0 : owner.hashCode());
        result = result * 31 + offset;
        result = result * 31 + size;
        result = result * 31 + depth;
        // Arrays.hashCode calls each element's hashCode, so sections and segments are hashed by
        // value, following their links recursively.
        result = result * 31 + Arrays.hashCode(children);
        result = result * 31 + Arrays.hashCode(entries);
        result = result * 31 + kind;
        result = result * 31 + count;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = obj instanceof ElfImage;
        if (!result) {
            return false;
        }

        ElfImage cmp = (ElfImage) obj;

        result = level == cmp.level &&
                start == cmp.start &&
                end == cmp.end &&
                isEqual(owner, cmp.owner) &&
                offset == cmp.offset &&
                size == cmp.size &&
                depth == cmp.depth &&
                isEqual(children, cmp.children) &&
                isEqual(entries, cmp.entries) &&
                kind == cmp.kind &&
                count == cmp.count;

        return result;
    }

    private ElfImage deepCopy() {
        ElfImage copy = (ElfImage) super.copy();
        copy.children = copy.children.clone();
        // The fresh copies go into the clone; this instance keeps its own children.
        for (int i = -1; ++i < copy.children.length;) {
            BaseNode child = copy.children[i];
            copy.children[i] = child.deepCopy();
            // child comes from the original array, so this identity test finds head's slot while
            // copy.head still refers to the original node; that slot's fresh copy then becomes the
            // clone's head, e.g. children[0] for the head placed by the constructor.
            if (child == copy.head) {
                copy.head = (StringNode) copy.children[i];
            }
        }
        // The entries array and its BaseEntry elements are left as Element.copy produced them.
        return copy;
    }

    @Override
    public final Element copy() {
        return deepCopy();
    }

    @Override
    public final Object clone() {
        return deepCopy();
    }

}
