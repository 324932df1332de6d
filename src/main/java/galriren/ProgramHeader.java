/*
 * Mutable holder for one program header's fields, filled in field by field and passed to segment
 * constructors such as RawSegment's.
 */
package galriren;

/**
 * A program header record.
 */
public final class ProgramHeader {

    public int type;

    public int offset;

    public Address virtualAddress;

    public Address physicalAddress;

    public int fileSize;

    public int memorySize;

    public int flags;

    public int alignment;
}
