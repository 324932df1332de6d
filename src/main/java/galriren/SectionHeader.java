/*
 * Mutable holder for one section header's fields. link and info keep their raw numbers, whose
 * meaning depends on the section type.
 */
package galriren;

/**
 * A section header record.
 */
public final class SectionHeader {

    public int nameIndex;

    public int type;

    public int flags;

    public Address address;

    public int offset;

    public int size;

    public int link;

    public int info;

    public int addrAlign;

    public int entrySize;
}
