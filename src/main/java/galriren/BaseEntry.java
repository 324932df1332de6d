/*
 * Holds the fields of one program-header entry, copied from a ProgramHeader builder, and exposes
 * them through the EntryInfo getters. Equality and hashing cover all seven fields. The static
 * sameEntry and hashOf helpers apply the same rules to entries that may be null. The private
 * matches and the final computeHash hold the base comparison and hash, so subclasses that override
 * equals and hashCode can still reach them.
 */
package galriren;

public abstract class BaseEntry extends Element implements EntryInfo {

    private int kind;

    private int limit;

    public Address owner;

    private Address parent;

    private int count;

    private int capacity;

    public int position;

    public int mark = -1;

    /**
     * The field names differ from the getters: owner is the virtual address, parent the physical
     * address, count the file size, limit the memory size, capacity the flags and position the
     * alignment.
     */
    public BaseEntry(ProgramHeader builder) {
        super();
        this.kind = builder.type;
        this.owner = builder.virtualAddress;
        this.parent = builder.physicalAddress;
        this.count = builder.fileSize;
        this.limit = builder.memorySize;
        this.capacity = builder.flags;
        this.position = builder.alignment;
    }

    /**
     * Identical references, including two nulls, match; a null and a non-null entry do not.
     */
    public static boolean sameEntry(BaseEntry E1, BaseEntry E2) {
        return E1 == E2 || E1 != null && E2 != null && E1.matches(E2);
    }

    /**
     * A null entry hashes to 0, consistent with sameEntry treating two nulls as equal.
     */
    public static int hashOf(BaseEntry E) {
        return E == null ? 0 : E.computeHash();
    }

    /**
     * Compares the same seven fields that computeHash mixes, so matching entries always hash
     * alike; the two addresses go through isEqual rather than ==.
     */
    private boolean matches(BaseEntry cmp) {

        boolean result = position == cmp.position &&
                count == cmp.count &&
                capacity == cmp.capacity &&
                limit == cmp.limit &&
                isEqual(parent, cmp.parent) &&
                kind == cmp.kind &&
                isEqual(owner, cmp.owner);

        return result;
    }

    @Override
    public final int getType() {
        return kind;
    }

    @Override
    public int hashCode() {
        return computeHash();
    }

    /**
     * Final so subclasses such as NodeEntry, which override hashCode, still get the base
     * seven-field hash; starting at 1 and multiplying by 31 follows the Arrays.hashCode scheme.
     */
    public final int computeHash() {
        int result = 1;
        result = result * 31 + position;
        result = result * 31 + count;
        result = result * 31 + capacity;
        result = result * 31 + limit;
        result = result * 31 + (parent == null ? 0 : parent.hashCode());
        result = result * 31 + kind;
        result = result * 31 + (owner == null ? 0 : owner.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so a null argument returns false here.
        boolean result = obj instanceof BaseEntry;

        if (!result) {
            return false;
        }

        BaseEntry cmp = (BaseEntry) obj;

        result = matches(cmp);
        if (!result) {
            return false;
        }

        return true;
    }

    @Override
    public final Address getVirtualAddress() {
        return owner;
    }

    @Override
    public final Address getPhysicalAddress() {
        return parent;
    }

    @Override
    public final int getFileSize() {
        return count;
    }

    @Override
    public final int getMemorySize() {
        return limit;
    }

    @Override
    public final int getFlags() {
        return capacity;
    }

    @Override
    public final int getAlignment() {
        return position;
    }
}
