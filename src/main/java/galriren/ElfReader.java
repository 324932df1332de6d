/*
 * Turns an ELF image held in a byte array into an ElfImage tree of section nodes and segment
 * entries. parse checks the identification bytes and file header, reads every section header, and
 * builds one node per section through createNode. It then visits each node so the node can resolve
 * links to other sections and decode its symbol, relocation or group table. Nested visits go
 * through parseNode, which swaps currentIndex so that each visit reads its own header from the
 * shared sections array. Program headers are read last, because matching them to sections needs
 * the finished node list in root.
 */
package galriren;

import java.util.ArrayList;

public class ElfReader implements Visitor
{
    /**
     * Handed to every name lookup, including the call that gives the section-name table its fixed
     * name.
     */
    private final ByteInterner input;
    /**
     * Parsed file header, kept so that visit(LinkNode) can check the file type when a relocation
     * section has no target.
     */
    private ElfHeader header;
    /**
     * Image under construction. nodeAt reads its children, so it must be set before any visit runs
     * or any segment is built.
     */
    private ElfImage root;
    private byte[] bytes;
    /**
     * Start of the image within bytes. parse sets it to 0, and every file offset is added to it
     * before indexing bytes.
     */
    private int base;
    /**
     * After the header is parsed, this points just past the last header field read.
     */
    private int pos;
    private boolean littleEndian;
    private boolean is64;
    /**
     * All section headers in file order, entry 0 included. The node for section i is
     * root.children[i - 1].
     */
    private SectionHeader[] sections;
    /**
     * Index into sections of the header that belongs to the node being visited. It is set before
     * each accept and swapped by parseNode.
     */
    private int currentIndex;
    // Set for the 'X' variant of the magic, which stores section counts and indices as 32-bit values
    private boolean extendedIndices;
    
    public ElfReader(final ByteInterner input) {
        this.input = input;
    }
    
    /**
     * Needs at least 16 bytes from offset n, the identification block whose bytes 4 to 8 parse
     * reads next. Byte 1 may take either of two values, and 88 selects the wider index layout
     * described at extendedIndices.
     */
    public static boolean isElf(final byte[] array, final int n, final int n2) {
        if (n2 < 16) {
            return false;
        }
        final int n3 = (array[n + 1] == 69) ? 1 : 0;
        final int n4 = (array[n + 1] == 88) ? 1 : 0;
        if (array[n] != 127 || (n3 == 0 && n4 == 0) || array[n + 2] != 76 || array[n + 3] != 70) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads one section header at n and returns the offset just past it: 40 bytes in the 32-bit
     * layout and 64 in the 64-bit one, the same sizes that parse hands to checkTable. Each 64-bit
     * field that is narrowed gets its own error code, from 100 to 104, so a failure shows which
     * field overflowed.
     */
    private int readSectionHeader(final SectionHeader sectionHeader, int n) {
        sectionHeader.nameIndex = this.intAt(n);
        n += 4;
        sectionHeader.type = this.intAt(n);
        n += 4;
        int checkedInt;
        if (this.is64) {
            checkedInt = checkedInt(this.longAt(n), 100);
            n += 8;
        }
        else {
            checkedInt = this.intAt(n);
            n += 4;
        }
        sectionHeader.flags = checkedInt;
        // A 32-bit address is widened as unsigned. For example, the word 0x80000000 reads as a
        // negative int, and the mask turns it into 2147483648.
        sectionHeader.address = (this.is64 ? new Address(this.longAt(n)) : new Address(this.intAt(n) & 0xFFFFFFFFL));
        n += this.is64 ? 8 : 4;
        int checkedInt2;
        if (this.is64) {
            checkedInt2 = checkedInt(this.longAt(n), 101);
            n += 8;
        }
        else {
            checkedInt2 = this.intAt(n);
            n += 4;
        }
        sectionHeader.offset = checkedInt2;
        int checkedInt3;
        if (this.is64) {
            checkedInt3 = checkedInt(this.longAt(n), 102);
            n += 8;
        }
        else {
            checkedInt3 = this.intAt(n);
            n += 4;
        }
        sectionHeader.size = checkedInt3;
        sectionHeader.link = this.intAt(n);
        n += 4;
        sectionHeader.info = this.intAt(n);
        n += 4;
        int checkedInt4;
        if (this.is64) {
            checkedInt4 = checkedInt(this.longAt(n), 103);
            n += 8;
        }
        else {
            checkedInt4 = this.intAt(n);
            n += 4;
        }
        sectionHeader.addrAlign = checkedInt4;
        int checkedInt5;
        if (this.is64) {
            checkedInt5 = checkedInt(this.longAt(n), 104);
            n += 8;
        }
        else {
            checkedInt5 = this.intAt(n);
            n += 4;
        }
        sectionHeader.entrySize = checkedInt5;
        return n;
    }
    
    // Narrows a 64-bit value to int, failing with the given code when the upper half is in use
    private static int checkedInt(final long n, final int n2) {
        if ((n & ~0xFFFFFFFFL) != 0x0L) {
            throw new ElfException().withCode(n2);
        }
        return (int)n;
    }
    
    /**
     * Reads one program header and returns the offset past it: 32 bytes for 32-bit and 56 for
     * 64-bit. The flags word sits right after type in the 64-bit layout but after the memory size
     * in the 32-bit one, so info holds it until the end.
     */
    private int readProgramHeader(final ProgramHeader programHeader, int n) {
        programHeader.type = this.intAt(n);
        n += 4;
        int info = 0;
        if (this.is64) {
            info = this.intAt(n);
            n += 4;
        }
        int checkedInt;
        if (this.is64) {
            checkedInt = checkedInt(this.longAt(n), 105);
            n += 8;
        }
        else {
            checkedInt = this.intAt(n);
            n += 4;
        }
        programHeader.offset = checkedInt;
        programHeader.virtualAddress = (this.is64 ? new Address(this.longAt(n)) : new Address(this.intAt(n) & 0xFFFFFFFFL));
        n += (this.is64 ? 8 : 4);
        programHeader.physicalAddress = (this.is64 ? new Address(this.longAt(n)) : new Address(this.intAt(n) & 0xFFFFFFFFL));
        n += (this.is64 ? 8 : 4);
        int checkedInt2;
        if (this.is64) {
            checkedInt2 = checkedInt(this.longAt(n), 106);
            n += 8;
        }
        else {
            checkedInt2 = this.intAt(n);
            n += 4;
        }
        programHeader.fileSize = checkedInt2;
        int checkedInt3;
        if (this.is64) {
            checkedInt3 = checkedInt(this.longAt(n), 107);
            n += 8;
        }
        else {
            checkedInt3 = this.intAt(n);
            n += 4;
        }
        programHeader.memorySize = checkedInt3;
        // This is the 32-bit position of the flags word, which the 64-bit path has already read
        // above.
        if (!this.is64) {
            info = this.intAt(n);
            n += 4;
        }
        int checkedInt4;
        if (this.is64) {
            checkedInt4 = checkedInt(this.longAt(n), 107);
            n += 8;
        }
        else {
            checkedInt4 = this.intAt(n);
            n += 4;
        }
        programHeader.alignment = checkedInt4;
        programHeader.flags = info;
        return n;
    }
    
    /**
     * s is only used as the argument of error code 5. Everything is read relative to offset 0 of
     * bytes.
     */
    public final ElfImage parse(final String s, final byte[] bytes) {
        if (!isElf(bytes, 0, bytes.length)) {
            final ElfException ex = new ElfException();
            ex.code = 5;
            ex.arguments = new String[] { s };
            throw ex;
        }
        this.bytes = bytes;
        final int n = 0;
        this.base = n;
        this.pos = n;
        // The magic byte is examined before any header field is read, because it changes the width
        // of the section count and the name index below.
        this.extendedIndices = (bytes[n + 1] == 88);
        final ElfHeader header = new ElfHeader();
        assert this.bytes != null;
        header.identClass = this.bytes[this.pos + 4];
        header.identData = this.bytes[this.pos + 5];
        header.identVersion = this.bytes[this.pos + 6];
        header.osAbi = this.bytes[this.pos + 7];
        header.abiVersion = this.bytes[this.pos + 8];
        final ElfHeader header2 = header;
        // Class must be 1 or 2, data encoding 1 or 2, and identification version 1. Any other
        // value fails with code 0.
        if (header2.identClass != 1 && header2.identClass != 2) {
            final ElfException ex = new ElfException();
            ex.code = 0;
            throw ex;
        }
        this.is64 = (header2.identClass == 2);
        if (header2.identData != 1 && header2.identData != 2) {
            final ElfException ex = new ElfException();
            ex.code = 0;
            throw ex;
        }
        if (header2.identVersion != 1) {
            final ElfException ex = new ElfException();
            ex.code = 0;
            throw ex;
        }
        // Byte order has to be fixed here, before shortAt is first used on the next lines.
        this.littleEndian = (header2.identData == 1);
        int n2 = this.pos + 16;
        header2.type = this.shortAt(n2);
        n2 += 2;
        // Only types 0 to 4 and four values from the top of the 16-bit range are accepted.
        if (header2.type != 0 && header2.type != 1 && header2.type != 2 && header2.type != 3 && header2.type != 4 && header2.type != 65280 && header2.type != 65535 && header2.type != 65024 && header2.type != 65279) {
            final ElfException ex = new ElfException();
            ex.code = 0;
            throw ex;
        }
        header2.machine = this.shortAt(n2);
        n2 += 2;
        header2.version = this.intAt(n2);
        n2 += 4;
        if (header2.version == 0) {
            final ElfException ex = new ElfException();
            ex.code = 0;
            throw ex;
        }
        header2.entry = (this.is64 ? new Address(this.longAt(n2)) : new Address(this.intAt(n2) & 0xFFFFFFFFL));
        n2 += (this.is64 ? 8 : 4);
        // 64-bit table offsets must fit in an int, with codes 111 and 112 when they don't.
        if (this.is64) {
            header2.programHeaderOffset = checkedInt(this.longAt(n2), 111);
            n2 += 8;
            header2.sectionHeaderOffset = checkedInt(this.longAt(n2), 112);
            n2 += 8;
        }
        else {
            header2.programHeaderOffset = this.intAt(n2);
            n2 += 4;
            header2.sectionHeaderOffset = this.intAt(n2);
            n2 += 4;
        }
        header2.flags = this.intAt(n2);
        n2 += 4;
        header2.headerSize = this.shortAt(n2);
        n2 += 2;
        header2.programHeaderEntrySize = this.shortAt(n2);
        n2 += 2;
        header2.programHeaderCount = this.shortAt(n2);
        n2 += 2;
        header2.sectionHeaderEntrySize = this.shortAt(n2);
        n2 += 2;
        // In extended mode the count and the name index are 4 bytes each, so the header is 4 bytes
        // longer than the standard layout.
        if (this.extendedIndices) {
            header2.sectionHeaderCount = this.intAt(n2);
            n2 += 4;
            header2.sectionNameIndex = this.intAt(n2);
            n2 += 4;
        }
        else {
            header2.sectionHeaderCount = this.shortAt(n2);
            n2 += 2;
            header2.sectionNameIndex = this.shortAt(n2);
            n2 += 2;
        }
        this.pos = n2;
        this.header = header;
        final ElfHeader fileHeader = this.header;
        int n3 = 0 + fileHeader.sectionHeaderOffset;
        SectionHeader readSectionHeader = null;
        int n4 = fileHeader.sectionHeaderCount;
        // Entry 0 is read whenever a table seems present. When the header count is 0 but the
        // offset is nonzero, entry 0's size field holds the real count: a count of 0 with an
        // entry-0 size of 70000 gives 70000 sections.
        if (n4 > 0 || n3 != 0) {
            n3 = this.readSectionHeader(readSectionHeader = new SectionHeader(), n3);
            if (n4 == 0) {
                n4 = readSectionHeader.size;
            }
        }
        // The name-table index is normalized first. The raw value 65535 instead means that the
        // real index is stored in entry 0's link field.
        int index = this.normalizeIndex(fileHeader.sectionNameIndex);
        if (fileHeader.sectionNameIndex == 65535) {
            index = readSectionHeader.link;
        }
        StringNode stringTable = null;
        SectionHeader node = null;
        // Bounds are checked with the fixed per-class entry sizes before the header array is sized
        // from n4.
        this.checkTable(fileHeader.sectionHeaderOffset, n4, this.is64 ? 64 : 40);
        final SectionHeader[] array = new SectionHeader[n4];
        if (n4 > 0) {
            array[0] = readSectionHeader;
        }
        if (n4 > 1) {
            // Starts at 1 because entry 0 was already read. Each header is created in the body and
            // filled in the update step, which advances n3 by one entry. The name-table header is
            // only noted here, since its content is read after the loop.
            for (int i = 0; ++i < n4; n3 = this.readSectionHeader(array[i], n3)) {
                final SectionHeader sectionHeader = array[i] = new SectionHeader();
                if (i == index) {
                    node = sectionHeader;
                }
            }
            // No header matched the name index, as happens when it is 0, reserved or not below the
            // count. This fails with code 1.
            if (node == null) {
                throw new ElfException().withCode(1);
            }
            // The name table is built first, because every other section's name is looked up in
            // it. Building it requires more than one section.
            stringTable = (StringNode)this.createNode(node, SectionNames.stringTableName(this.input));
        }
        final ElfImage elfFile = this.root = new ElfImage(fileHeader.type, fileHeader.machine, fileHeader.version, fileHeader.entry, fileHeader.flags, fileHeader.identClass, fileHeader.identData, fileHeader.osAbi, fileHeader.abiVersion, stringTable);
        // One child per section except entry 0, so section j lands at index j - 1. With n4 equal
        // to 0 or 1 the array is empty.
        final BaseNode[] node2 = new BaseNode[(n4 > 0) ? (n4 - 1) : 0];
        for (int j = 0; ++j < n4; ) {
            final SectionHeader sectionHeader = array[j];
            BaseNode section;
            // The name table reuses the node from above instead of being created a second time.
            if (sectionHeader == node) {
                section = stringTable;
            }
            else {
                // This loop only runs when n4 > 1, so stringTable is set by then.
                section = this.createNode(sectionHeader, stringTable.stringAt(this.input, sectionHeader.nameIndex));
            }
            node2[j - 1] = section;
        }
        elfFile.children = node2;
        this.sections = array;
        // Visits in reverse. The body sets currentIndex = k + 1 before the update step calls
        // accept, so each visit sees its own header. Visits that follow links call parseNode, so a
        // node may be entered more than once.
        for (int k = node2.length; --k >= 0; node2[k].accept(this)) {
            this.currentIndex = k + 1;
        }
        // Segments come last, because buildEntry needs both sections and root.children to be in
        // place.
        elfFile.entries = this.buildEntries(this.readEntries(0 + fileHeader.programHeaderOffset, fileHeader.programHeaderCount));
        return elfFile;
    }
    
    /**
     * One entry per program header, kept in program-header order.
     */
    private BaseEntry[] buildEntries(final ProgramHeader[] array) {
        final ArrayList<BaseEntry> list = new ArrayList<BaseEntry>();
        for (int length = array.length, i = 0; i < length; ++i) {
            list.add(this.buildEntry(array[i]));
        }
        return list.toArray(new BaseEntry[list.size()]);
    }
    
    /**
     * Gathers the sections that fall inside one program header. If any match, they are wrapped in
     * a NodeEntry. Otherwise the segment's file bytes are copied into a RawSegment.
     */
    private BaseEntry buildEntry(final ProgramHeader programHeader) {
        final SectionHeader[] sections = this.sections;
        assert sections != null;
        final int n = sections.length;
        final ArrayList<BaseNode> list = new ArrayList<BaseNode>();
        final ArrayList<SectionHeader> list2 = new ArrayList<SectionHeader>();
        final Address start = programHeader.virtualAddress;
        final Address end = start.plus(programHeader.memorySize);
        int i = 0;
        while (++i < n) {
            final SectionHeader sectionHeader = sections[i];
            final BaseNode nodeAt = this.nodeAt(i);
            assert nodeAt != null;
            // For a segment that is not loadable, a section matches when its address is nonzero
            // and its range lies inside virtualAddress..virtualAddress + memorySize. Such sections
            // are not added to list2 and do not get an owner.
            if (programHeader.type != 1) {
                if (!sectionHeader.address.isZero() && sectionHeader.address.isAtLeast(start) && sectionHeader.address.plus(sectionHeader.size).isAtMost(end)) {
                    list.add(nodeAt);
                }
            }
            else {
                // Loadable segments match by file offset, except NOBITS sections which only have an address
                if (!((sectionHeader.type != 8) ? isWithin(new Address(sectionHeader.offset & 0xFFFFFFFFL), sectionHeader.size, new Address(programHeader.offset & 0xFFFFFFFFL), programHeader.fileSize) : isWithin(sectionHeader.address, sectionHeader.size, programHeader.virtualAddress, programHeader.memorySize)) || (nodeAt.entry != null && nodeAt.align == 0)) {
                    // Also skipped are sections that already have an entry and an align of 0.
                    // Sections that already have an entry but a nonzero align are kept, and they
                    // fail at the ownership check below.
                    continue;
                }
                list.add(nodeAt);
                list2.add(sectionHeader);
            }
        }
        // For loadable segments list and list2 are filled together, so array[j] is the header of
        // array2[j].
        final SectionHeader[] array = list2.toArray(new SectionHeader[list2.size()]);
        final BaseNode[] array2 = list.toArray(new BaseNode[list.size()]);
        if (array2.length > 0) {
            final NodeEntry segment = new NodeEntry(programHeader, array2);
            if (programHeader.type != 1) {
                return segment;
            }
            // Each section of a loadable segment records the segment as its entry and stores its
            // offset relative to the segment in index. A section at file offset 0x1240 in a
            // segment at 0x1000 gets 0x240. The update step assigns index after the body has set
            // entry.
            for (int j = array2.length; --j >= 0; array2[j].index = array[j].offset - programHeader.offset) {
                final BaseNode section = array2[j];
                if (section.entry != null) {
                    // A section that two loadable segments claim fails with code 0.
                    throw new ElfException().withCode(0);
                }
                section.entry = segment;
            }
            return segment;
        }
        else {
            // No section matched, so the segment's own bytes are bounds-checked and copied.
            this.checkRange(programHeader.offset, programHeader.fileSize);
            final byte[] array3 = new byte[programHeader.fileSize];
            System.arraycopy(this.bytes, this.base + programHeader.offset, array3, 0, programHeader.fileSize);
            return new RawSegment(programHeader, array3, this.littleEndian);
        }
    }
    
    /**
     * Tests whether [first, first + n) lies inside [second, second + n2]. An empty first range
     * counts as inside when its start is below the second range's end: with first 0x100 of size 0
     * and second 0x100 of size 0x10, 0x100 >= 0x100 and 0x100 < 0x110 gives true, while a start of
     * 0x110 gives false. Two empty ranges match only when their starts are equal.
     */
    private static boolean isWithin(final Address first, final int n, final Address second, final int n2) {
        final Address firstEnd = first.plus(n);
        final Address secondEnd = second.plus(n2);
        if (n == 0) {
            if (n2 == 0) {
                return first.sameAs(second);
            }
            return first.isAtLeast(second) && first.isBelow(secondEnd);
        }
        else {
            return first.isAtLeast(second) && firstEnd.isAtMost(secondEnd);
        }
    }
    
    /**
     * Reads n2 program headers one after another from offset n, after checking that the 32- or
     * 56-byte table fits in the input.
     */
    private ProgramHeader[] readEntries(final int n, final int n2) {
        int n3 = n;
        this.checkTable(n, n2, this.is64 ? 56 : 32);
        final ProgramHeader[] array = new ProgramHeader[n2];
        for (int i = -1; ++i < n2; n3 = this.readProgramHeader(array[i] = new ProgramHeader(), n3)) {}
        return array;
    }
    
    private SectionHeader currentSection() {
        final SectionHeader[] sections = this.sections;
        assert sections != null;
        return sections[this.currentIndex];
    }
    
    /**
     * Visits a node with currentIndex temporarily set to that node's section index. Restoring the
     * old value matters, because the caller keeps calling currentSection for its own header after
     * the nested visit returns.
     */
    private void parseNode(final BaseNode section, final int currentIndex) {
        final int currentIndex2 = this.currentIndex;
        this.currentIndex = currentIndex;
        section.accept(this);
        this.currentIndex = currentIndex2;
    }
    
    /**
     * Copies a section's file content after a bounds check. The section must not be type 8, which
     * has no file bytes.
     */
    private byte[] readBytes(final SectionHeader sectionHeader) {
        assert sectionHeader.type != 8;
        this.checkRange(sectionHeader.offset, sectionHeader.size);
        final byte[] array = new byte[sectionHeader.size];
        System.arraycopy(this.bytes, this.base + sectionHeader.offset, array, 0, sectionHeader.size);
        return array;
    }
    
    // Ensures that size bytes starting at the given offset lie within the input
    private void checkRange(final int offset, final int size) {
        final int available = this.bytes.length - this.base;
        // The test subtracts instead of adding so that it cannot overflow. With 100 bytes
        // available, offset 90 and size 20, the check is 20 > 10, so it fails, and offset + size
        // is never computed.
        if (offset < 0 || size < 0 || offset > available || size > available - offset) {
            throw new ElfException().withCode(0);
        }
    }
    
    // Ensures that a table of count entries of entrySize bytes at the given offset lies within the input
    private void checkTable(final int offset, final int count, final int entrySize) {
        final int available = this.bytes.length - this.base;
        // Dividing the remaining length by entrySize avoids overflow in count * entrySize. With
        // 1000 bytes available, offset 200 and entrySize 64, up to 12 entries pass. A count of 0
        // passes for any offset.
        if (count < 0 || (count > 0 && (offset < 0 || offset > available || count > (available - offset) / entrySize))) {
            throw new ElfException().withCode(0);
        }
    }
    
    /**
     * Builds a node from a section's type, with array as its name. Some types get their bytes
     * copied here. Types 2, 11, 4, 9 and 17 are decoded later by their visit methods, and type 8
     * has no file bytes. Unknown types are treated like type 1.
     */
    private BaseNode createNode(final SectionHeader sectionHeader, final byte[] array) {
        switch (sectionHeader.type) {
            case 1: {
                final byte[] data = this.readBytes(sectionHeader);
                return new DataNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, sectionHeader.entrySize, data);
            }
            case 2:
            case 11: {
                return new HeaderNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign);
            }
            case 3: {
                return new StringNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, this.readBytes(sectionHeader));
            }
            case 4:
            case 9: {
                return new LinkNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign);
            }
            case 5:
            case 1879048182: {
                return new HashSection(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, this.readBytes(sectionHeader));
            }
            case 6: {
                return new DynamicSection(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, this.readBytes(sectionHeader));
            }
            case 8: {
                return new NoBitsSection(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign);
            }
            case 17: {
                return new ExtraNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign);
            }
            case 1879048190: {
                return new VersionNeedSection(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, sectionHeader.info, this.readBytes(sectionHeader));
            }
            case 1879048191: {
                return new VersionSymbolSection(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, this.readBytes(sectionHeader));
            }
            default: {
                final byte[] data = this.readBytes(sectionHeader);
                return new DataNode(array, sectionHeader.type, sectionHeader.flags, sectionHeader.address, sectionHeader.size, sectionHeader.addrAlign, sectionHeader.entrySize, data);
            }
        }
    }
    
    /**
     * Returns the node for a raw section index, or null when the index normalizes to 0. For
     * example, index 3 gives root.children[2].
     */
    private BaseNode nodeAt(int normalizeIndex) {
        final ElfImage root = this.root;
        assert root != null;
        normalizeIndex = this.normalizeIndex(normalizeIndex);
        if (normalizeIndex == 0) {
            return null;
        }
        return root.children[normalizeIndex - 1];
    }
    
    // Maps a raw section index to a usable one; 0 and reserved indices (0xFFxx) yield 0
    private int normalizeIndex(int n) {
        if (n == 0 || (n & 0xFF00) == 0xFF00) {
            return 0;
        }
        // This only applies in extended mode, where values above 65535 drop by 256. For example,
        // 65536 becomes 65280, and 70000 becomes 69744.
        if (this.extendedIndices && n > 65535) {
            n -= 256;
        }
        return n;
    }
    
    /**
     * Decodes a relocation section. Its info field names the section being relocated, and its link
     * field names the symbol table whose symbols the entries refer to.
     */
    @Override
    public final void visit(final LinkNode relocationSection) {
        final SectionHeader currentSection = this.currentSection();
        this.attachExtra(relocationSection, currentSection);
        int n = this.base + currentSection.offset;
        DataNode target;
        try {
            // A target that is not a DataNode fails with code 6.
            target = (DataNode)this.nodeAt(currentSection.info);
        }
        catch (ClassCastException ex) {
            throw new ElfException().withCode(6);
        }
        // A missing target is accepted only when the file type is 2 or 3. Any other type fails
        // with code 13.
        if (target == null) {
            final ElfHeader fileHeader = this.header;
            assert fileHeader != null;
            if (fileHeader.type != 2 && fileHeader.type != 3) {
                throw new ElfException().withCode(13);
            }
        }
        else {
            relocationSection.extra2 = target;
        }
        final HeaderNode header = (HeaderNode)relocationSection.getLinkedSection();
        relocationSection.header = header;
        // The symbol table is visited first, under its own index, so that symbolAt can resolve the
        // entries below.
        if (header != null) {
            this.parseNode(header, currentSection.link);
        }
        this.checkRange(currentSection.offset, currentSection.size);
        // A zero entry size would divide by zero. The entry count is size / entrySize, so a size
        // of 48 with an entrySize of 24 gives 2 entries.
        if (currentSection.entrySize <= 0) {
            throw new ElfException().withCode(0);
        }
        final int n2 = currentSection.size / currentSection.entrySize;
        final Reference[] children = relocationSection.children = new Reference[n2];
        // Entries are read one after another from n with fixed field widths: the offset, the info
        // word, and for type 4 an addend.
        for (int i = -1; ++i < n2; ) {
            int offset;
            if (this.is64) {
                offset = checkedInt(this.longAt(n), 108);
                n += 8;
            }
            else {
                offset = this.intAt(n);
                n += 4;
            }
            int symbolIndex;
            int type;
            if (this.is64) {
                final long longAt = this.longAt(n);
                n += 8;
                // The Reference helpers split the info word into a symbol index and a relocation
                // type.
                symbolIndex = Reference.highWord(longAt);
                type = Reference.lowWord(longAt);
            }
            else {
                final int intAt = this.intAt(n);
                n += 4;
                symbolIndex = Reference.highByte(intAt);
                type = Reference.lowByte(intAt);
            }
            Symbol symbol;
            // Symbol index 0 means the entry refers to no symbol.
            if (symbolIndex == 0) {
                symbol = null;
            }
            else {
                assert header != null;
                symbol = header.symbolAt(symbolIndex);
            }
            Reference relocation;
            if (currentSection.type == 9) {
                relocation = new Reference(offset, symbol, type);
            }
            else {
                if (currentSection.type != 4) {
                    throw new AssertionError();
                }
                long addend;
                if (this.is64) {
                    addend = this.longAt(n);
                    n += 8;
                }
                else {
                    // A 32-bit addend is sign-extended. For example, 0xFFFFFFF0 becomes -16.
                    addend = this.intAt(n);
                    n += 4;
                }
                relocation = new AddendReference(offset, symbol, type, addend);
            }
            children[i] = relocation;
        }
    }
    
    /**
     * Returns a byte as an unsigned value from 0 to 255.
     */
    private int byteAt(final int i) {
        assert this.bytes != null;
        return this.bytes[i] & 0xFF;
    }
    
    /**
     * Multi-byte reads go through ElfHeader with the byte order that parse chose.
     */
    private int shortAt(final int n) {
        assert this.bytes != null;
        return ElfHeader.readShort(this.bytes, n, this.littleEndian);
    }
    
    private int intAt(final int n) {
        assert this.bytes != null;
        return ElfHeader.readInt(this.bytes, n, this.littleEndian);
    }
    
    private long longAt(final int n) {
        assert this.bytes != null;
        return ElfHeader.readLong(this.bytes, n, this.littleEndian);
    }
    
    /**
     * Decodes a group section. Its link names a symbol table, its info names the signature symbol
     * in that table, and its content lists member section indices.
     */
    @Override
    public final void visit(final ExtraNode groupSection) {
        final SectionHeader currentSection = this.currentSection();
        this.attachExtra(groupSection, currentSection);
        final HeaderNode symbolTable = (HeaderNode)groupSection.getLinkedSection();
        groupSection.symbolTable = symbolTable;
        assert symbolTable != null;
        // The symbol table is visited before symbolAt is used, so that its symbols exist.
        this.parseNode(symbolTable, currentSection.link);
        groupSection.signature = symbolTable.symbolAt(currentSection.info);
        final byte[] readBytes = this.readBytes(currentSection);
        int n = 0;
        // The group must start with the COMDAT flag
        if (ElfHeader.readInt(readBytes, 0, this.littleEndian) != 1) {
            throw new ElfException().withCode(8);
        }
        // Members follow a 4-byte flag word, one 4-byte index each. A 16-byte section therefore
        // has 3 members.
        final int n2 = 4;
        final int n3 = (readBytes.length - n2) / 4;
        final BaseNode[] array = groupSection.members = new BaseNode[n3];
        for (int i = -1; ++i < n3; n += 4) {
            final BaseNode nodeAt = this.nodeAt(ElfHeader.readInt(readBytes, n2 + n, this.littleEndian));
            array[i] = nodeAt;
            assert nodeAt != null;
            // A section that belongs to two groups fails with code 7.
            if (nodeAt.extra != null) {
                throw new ElfException().withCode(7);
            }
            nodeAt.extra = groupSection;
        }
    }
    
    /**
     * Decodes a symbol table, resolving names through its linked string table and each symbol's
     * section index.
     */
    @Override
    public final void visit(final HeaderNode symbolTable) {
        final SectionHeader currentSection = this.currentSection();
        this.attachExtra(symbolTable, currentSection);
        // A symbol table can be reached through a relocation or group link and again by the main
        // loop. Once its symbols are set, it is not decoded again.
        if (symbolTable.symbols != null) {
            return;
        }
        final StringNode stringTable = (StringNode)symbolTable.getLinkedSection();
        assert stringTable != null;
        symbolTable.strings = stringTable;
        // The string table is visited under its own index before any name is looked up.
        this.parseNode(stringTable, currentSection.link);
        int n = this.base + currentSection.offset;
        this.checkRange(currentSection.offset, currentSection.size);
        if (currentSection.entrySize <= 0) {
            throw new ElfException().withCode(0);
        }
        final int n2 = currentSection.size / currentSection.entrySize;
        final Symbol[] symbols = symbolTable.symbols = new Symbol[n2];
        for (int i = -1; ++i < n2; ) {
            final int nameIndex = this.intAt(n);
            n += 4;
            int info;
            int other;
            int shNdx;
            int value;
            int size;
            // In the 64-bit layout info, other and the section index come before value and size,
            // while the 32-bit layout puts value and size first. In both layouts extended mode
            // widens the section index to 4 bytes.
            if (this.is64) {
                info = this.byteAt(n);
                ++n;
                other = this.byteAt(n);
                ++n;
                if (this.extendedIndices) {
                    shNdx = this.intAt(n);
                    n += 4;
                }
                else {
                    shNdx = this.shortAt(n);
                    n += 2;
                }
                // The 64-bit value and size must fit in an int, with codes 109 and 110 when they
                // don't.
                value = checkedInt(this.longAt(n), 109);
                n += 8;
                size = checkedInt(this.longAt(n), 110);
                n += 8;
            }
            else {
                value = this.intAt(n);
                n += 4;
                size = this.intAt(n);
                n += 4;
                info = this.byteAt(n);
                ++n;
                other = this.byteAt(n);
                ++n;
                if (this.extendedIndices) {
                    shNdx = this.intAt(n);
                    n += 4;
                }
                else {
                    shNdx = this.shortAt(n);
                    n += 2;
                }
            }
            final byte[] name = stringTable.stringAt(this.input, nameIndex);
            // An index that resolves to a node links the symbol to that node. An index of 0 or a
            // reserved index keeps the raw number instead.
            final BaseNode linked = this.nodeAt(shNdx);
            symbols[i] = (linked == null) ? new Symbol(name, value, size, info, other, shNdx) : new Symbol(name, value, size, info, other, linked);
        }
    }
    
    /**
     * attachExtra runs first so that next is set before the linked section is fetched and cast.
     * The dynamic and version sections below follow the same order.
     */
    @Override
    public final void visit(final HashSection symbolSection) {
        this.attachExtra(symbolSection, this.currentSection());
        symbolSection.symbolTable = (HeaderNode)symbolSection.getLinkedSection();
    }
    
    /**
     * Stores in next the node that the header's link field names, or null when the link normalizes
     * to 0.
     */
    private void attachExtra(final BaseNode linkedElement, final SectionHeader sectionHeader) {
        linkedElement.next = this.nodeAt(sectionHeader.link);
    }
    
    @Override
    public final void visit(final DynamicSection dynamicElement) {
        this.attachExtra(dynamicElement, this.currentSection());
        dynamicElement.strings = (StringNode)dynamicElement.getLinkedSection();
    }
    
    @Override
    public final void visit(final VersionSymbolSection symbolSection) {
        this.attachExtra(symbolSection, this.currentSection());
        symbolSection.symbolTable = (HeaderNode)symbolSection.getLinkedSection();
    }
    
    @Override
    public final void visit(final VersionNeedSection versionNeedElement) {
        this.attachExtra(versionNeedElement, this.currentSection());
        versionNeedElement.strings = (StringNode)versionNeedElement.getLinkedSection();
    }
    
    /**
     * Raw segments have no section header, so there is nothing to resolve.
     */
    @Override
    public final void visit(final RawSegment segment) {
    }
    
    /**
     * Plain data, string and NOBITS sections only record their link.
     */
    @Override
    public final void visit(final DataNode progBitsElement) {
        this.attachExtra(progBitsElement, this.currentSection());
    }
    
    @Override
    public final void visit(final StringNode stringTableElement) {
        this.attachExtra(stringTableElement, this.currentSection());
    }
    
    @Override
    public final void visit(final NoBitsSection noBitsElement) {
        this.attachExtra(noBitsElement, this.currentSection());
    }
    
    /**
     * parse and parseNode only dispatch section nodes. The image, segment, symbol and relocation
     * visits throw if they are ever reached.
     */
    @Override
    public final void visit(final ElfImage image) {
        throw new RuntimeException();
    }
    
    @Override
    public final void visit(final NodeEntry segment) {
        throw new RuntimeException();
    }
    
    @Override
    public final void visit(final Symbol symbol) {
        throw new RuntimeException();
    }
    
    @Override
    public final void visit(final Reference relocation) {
        throw new RuntimeException();
    }
    
    @Override
    public final void visit(final AddendReference relocation) {
        throw new RuntimeException();
    }
}
