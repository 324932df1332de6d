/*
 * Read-only view of one segment's program header fields, with an accept hook that hands the
 * segment to a Visitor.
 */
package galriren;

/**
 * A segment (program header).
 */
public interface EntryInfo {

    int getType();

    Address getVirtualAddress();

    Address getPhysicalAddress();

    int getFileSize();

    int getMemorySize();

    int getFlags();

    int getAlignment();

    void accept(Visitor visitor);
}
