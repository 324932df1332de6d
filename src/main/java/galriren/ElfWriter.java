/*
 * Serializes an in-memory ELF image to a stream in two passes over the same visitor methods. The
 * layout pass, with layoutPass set, advances the position cursor through allocate and records a
 * SectionHeader or ProgramHeader for each section and segment. These records live in the
 * SectionLayout and SegmentLayout arrays, indexed by the rank and mark values this class assigns.
 * The write pass then emits the ELF header, program headers, sections in address order, segment
 * contents and the section table. Before each piece it pads with zeros up to the offset recorded
 * for it, in the image's byte order and word size. Name offsets for sections and symbols are found
 * beforehand, either in the existing string tables or by rebuilding non-allocated string tables
 * when buffering is on. I/O failures travel as ElfWriteException and leave write as the original
 * IOException.
 */
package galriren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import com.fenreren.product.error.ErrorCollector;

/**
 * Writes an ELF file model to an output stream.
 */
public class ElfWriter //
                         implements Visitor {

    /**
     * Supplies the name of the section name string table; findByName compares against that exact
     * array.
     */
    private final ByteInterner                     context;

    /**
     * Receives range errors, missing-name errors and warnings; reporting does not stop the write,
     * and out-of-range values are still emitted.
     */
    private final ErrorCollector errorReporter;

    /**
     * Bytes actually passed to the output during the write pass; padUntil pads from this count,
     * and at the end it must equal position.
     */
    private int                     bytesWritten;

    /**
     * Only allocate moves it, so it changes only while the layout pass assigns offsets.
     */
    private int                     position;          // Next free offset in the layout of the output
                                                        // file.

    private boolean                 is64Bit;

    /**
     * Selects the byte order used by every multi-byte write helper.
     */
    private boolean                 littleEndian;

    /**
     * True while offsets are being assigned; the visitors then record headers and reserve space
     * instead of writing bytes.
     */
    private boolean                 layoutPass;

    private ElfImage                 elfModel;

    private OutputStream            output;

    /**
     * Bit 1, set by suppressWarnings, turns off the symbol warning in visit(Symbol).
     */
    private int                     flags;

    /**
     * Bit 1 puts the section table right after the program headers, bit 2 rebuilds non-allocated
     * string tables, bit 4 selects the wider header, symbol and section index encoding;
     * setBuffered toggles bit 2.
     */
    private int                     layoutFlags;
    
    /**
     * Indexed by BaseNode.rank, which visit(ElfImage) assigns; each holds the section's name
     * offset and, after layout, its header.
     */
    private SectionLayout[]               sectionLayouts;

    /**
     * Indexed by BaseEntry.mark, which allocateSegmentLayouts assigns.
     */
    private SegmentLayout[]               segmentLayouts;

    /**
     * Indexed by Symbol.link, which layoutSymbols assigns.
     */
    private ArrayList               entryList;         // SymbolLayout

    /**
     * Header made by the latest writeSectionHeader call in the layout pass; the calling visit
     * method then fills its size, link, info and entry size, so writeSectionHeader must run first.
     */
    private SectionHeader                currentHeader;

    /**
     * Offset in the file of the program headers.
     */
    private int                     programHeaderOffset;

    public ElfWriter(final ByteInterner context, final ErrorCollector errorReporter) {
        super();
        this.context = context;
        this.errorReporter = errorReporter;
    }

    /**
     * Toggles bit 2 of layoutFlags; it affects string tables without SHF_ALLOC on the next write.
     */
    public final void setBuffered(final boolean buffered) {
        if (buffered) {
            layoutFlags |= 2;
        }
        else {
            layoutFlags &= ~2;
        }
    }

    /**
     * Sets bit 1 of flags whatever mask is passed, turning off the zero-valued global symbol
     * warning for later writes; no method here clears it.
     */
    public final void suppressWarnings(int mask) {
        flags |= 1;
    }

    private boolean isSectionTableFirst() {
        return (layoutFlags & 1) != 0;
    }

    private boolean isBuffered() {
        return (layoutFlags & 2) != 0;
    }

    private boolean hasExtendedSectionIndices() {
        return (layoutFlags & 4) != 0;
    }

    /**
     * The input must be an ElfImage. An I/O failure escapes as the original IOException; otherwise
     * the result is always true.
     */
    public final boolean write(final ImageInfo input, final OutputStream out) throws IOException {
        // Per-call state is reset so one writer can serve several writes; offsets are measured
        // from the start of out.
        this.output = out;
        this.position = 0;
        this.bytesWritten = 0;

        // Data encoding 1 means little-endian and class 2 means 64-bit; any other value gives
        // big-endian or 32-bit output.
        littleEndian = input.getDataEncoding() == 1;
        is64Bit = input.getElfClass() == 2;

        // Any ImageInfo that is not an ElfImage fails this cast with ClassCastException.
        final ElfImage file = (ElfImage) input;
        elfModel = file;

        final int nSections = file.children.length;
        final int nSegments = file.entries.length;
        // Sized from the image so rank and mark values, which run from 0 to count minus 1, index
        // them directly.
        sectionLayouts = new SectionLayout[nSections];
        segmentLayouts = new SegmentLayout[nSegments];
        entryList = new ArrayList(); // SymbolLayout

        // The visitor methods cannot throw IOException, so writeBytes and writeByte wrap it in
        // ElfWriteException and this catch restores it.
        try {
            visit(file);
        }
        catch (final ElfWriteException failure) {
            // Rethrow the underlying failure.
            throw failure.unwrap();
        }

        // References are dropped only after success; after a failure they remain until the next
        // call resets them.
        this.output = null;
        elfModel = null;

        sectionLayouts = null;
        segmentLayouts = null;
        entryList = null;
        this.currentHeader = null;

        return true;
    }

    /**
     * Gives every symbol of every HeaderNode a SymbolLayout holding its name offset in the
     * linked string table and its index in its own table. This must run before the layout pass,
     * because relocations and group sections read these layouts.
     */
    private void layoutSymbols() {
        final ElfImage file = elfModel;
        assert file != null;

        // Each collected HeaderNode is handled in turn, and all their SymbolLayouts share
        // entryList, so Symbol.link is unique across tables.
        final ArrayList symbolTables = new ArrayList(1);
        ElfTools.collect(file, HeaderNode.class, symbolTables);
        final int count = symbolTables.size();
        for (int i = 0; i < count; i++) {

            final HeaderNode symbolTable = (HeaderNode) symbolTables.get(i);
            final StringNode stringTable = symbolTable.getStringTable();

            // A buffered string table is rebuilt from scratch so that it holds only this table's
            // symbol names.
            final boolean buffered = shouldBuffer(stringTable);
            ByteArrayOutputStream buffer = null;
            if (buffered) {
                buffer = new ByteArrayOutputStream();
                beginBufferedSection(stringTable, buffer);
            }

            final Symbol[] symbols = symbolTable.symbols;
            int n = symbols.length;
            // Symbols are walked from last to first, so in a rebuilt table the last name sits at
            // offset 1, after the leading zero; with names a then b, b gets offset 1 and a gets
            // offset 3.
            while (--n >= 0) {

                final Symbol sym = symbols[n];

                final ArrayList entryList = this.entryList;
                assert entryList != null;

                // link is the position of the new SymbolLayout in entryList, which getSymbolLayout
                // reads later.
                sym.link = entryList.size();
                final SymbolLayout entry = new SymbolLayout();
                entryList.add(entry);

                int index;
                if (buffered) {
                    assert buffer != null;
                    // Appends the name and a zero byte; identical names are stored once per
                    // symbol, not shared.
                    index = appendTerminated(buffer, sym.data);
                }
                else {
                    // Unbuffered tables are searched for an existing zero-terminated copy; a miss
                    // reports error code 1 with the symbol name and falls back to offset 0.
                    index = findString(stringTable, sym.data);
                    if (index == -1) {
                        final ErrorMessage message = new ErrorMessage();
                        message.code = 1;
                        message.arguments = new String[] { new String(sym.getNameAsString().toCharArray()) };
                        errorReporter.report(message);
                        index = 0;
                    }
                }

                entry.nameIndex = index;
                // Position within the symbol's own table, which relocation entries and group
                // headers store.
                entry.symbolIndex = n;
            }

            if (buffered) {
                assert buffer != null;
                endBufferedSection(stringTable, buffer);
            }
        }
    }

    /**
     * Numbers each segment by its array position through mark and gives it an empty SegmentLayout;
     * getSegmentLayout depends on these marks.
     */
    private void allocateSegmentLayouts() {
        final ElfImage file = elfModel;
        assert file != null;

        final BaseEntry[] segments = file.entries;
        for (int i = 0, n = segments.length; i < n; i++) {
            final BaseEntry segment = segments[i];
            segment.mark = i;

            assert segmentLayouts[segment.mark] == null;
            final SegmentLayout layout = new SegmentLayout();
            segmentLayouts[segment.mark] = layout;
        }
    }

    /**
     * True only when buffering is on and the section lacks SHF_ALLOC; allocatable string tables
     * are always matched against their existing bytes.
     */
    private boolean shouldBuffer(final StringNode section) {
        return isBuffered() && (section.getFlags() & 2) == 0; // SHF_ALLOC
    }

    /**
     * Assigns ranks and section name offsets, lays out symbols and segment records, fills the ELF
     * header fields, then runs the layout pass and the write pass; write calls it with the image
     * it stored in elfModel.
     */
    @Override
    public final void visit(final ElfImage input) {
        final ElfImage model = elfModel;
        assert model != null;

        final BaseNode[] sections = model.children;

        // Identify the section name table, if any.
        StringNode stringTable = null;

        // findByName compares name arrays by identity, so only a section whose name array is this
        // interned one is found; with no match every section name offset is 0 and the header's
        // name table index keeps its default.
        final StringNode nameTable = (StringNode) findByName(model, SectionNames.stringTableName(context));

        {
            // The name table is rebuilt from the section names only when buffering is on and the
            // table is not allocatable.
            final boolean buffered = nameTable != null && shouldBuffer(nameTable);
            ByteArrayOutputStream buffer = null;
            if (buffered) {
                buffer = new ByteArrayOutputStream();
                beginBufferedSection(nameTable, buffer);
            }

            // The rank equals the array index, so the reverse walk only decides the order names
            // are appended to a rebuilt table: the last section's name lands at offset 1.
            for (int i = sections.length; --i >= 0;) {

                final BaseNode section = sections[i];
                section.rank = i;

                assert sectionLayouts[section.rank] == null;
                final SectionLayout sectionLayout = new SectionLayout();
                sectionLayouts[section.rank] = sectionLayout;

                int sectionIndex;
                if (buffered) {
                    assert buffer != null;
                    sectionIndex = appendTerminated(buffer, section.data);
                }
                else {
                    sectionIndex = nameTable == null ? 0 : findString(nameTable, section.data);
                }

                sectionLayout.nameIndex = sectionIndex;
            }

            if (buffered) {
                assert buffer != null;
                endBufferedSection(nameTable, buffer);
            }
            stringTable = nameTable;
        }

        // Segment layouts must exist before any segment is visited in the layout pass below.
        layoutSymbols();
        allocateSegmentLayouts();

        final BaseNode[] nodes = input.children;
        final BaseEntry[] segments = input.entries;

        // The ELF header is 64 or 52 bytes; the extended form widens the section count and name
        // index from 2 to 4 bytes each, so a 64-bit extended header takes 68.
        int ehdr_size = this.is64Bit ? 64 : 52;
        if (hasExtendedSectionIndices()) {
            ehdr_size += 4;
        }

        final ElfHeader fileLayout = new ElfHeader();
        fileLayout.identClass = input.getElfClass();
        fileLayout.identData = input.getDataEncoding();
        fileLayout.identVersion = input.getVersion();
        fileLayout.osAbi = input.getOsAbi();
        fileLayout.abiVersion = input.getAbiVersion();
        fileLayout.type = input.getType();
        fileLayout.machine = input.getMachine();
        fileLayout.version = input.getVersion();
        fileLayout.entry = input.getEntry();
        fileLayout.flags = input.getFlags();
        fileLayout.headerSize = ehdr_size;
        // Each program header is 56 bytes in 64-bit files and 32 in 32-bit files, as
        // writeProgramHeaders emits them.
        final int phdr_size = this.is64Bit ? 56 : 32;
        fileLayout.programHeaderEntrySize = phdr_size;
        if (nodes.length > 0) {
            fileLayout.sectionHeaderEntrySize = getSectionHeaderSize();
            // One more than the section count because writeSectionHeaders writes a null header
            // first; with no sections the entry size and count stay 0.
            fileLayout.sectionHeaderCount = nodes.length + 1;

            if (stringTable != null) {
                // computeSectionIndex adds 1 for the null header.
                fileLayout.sectionNameIndex = computeSectionIndex(stringTable);
            }
        }

        // ==================================================================
        this.layoutPass = true;

        // The ELF header takes offset 0, and the program headers follow it directly with no
        // alignment.
        allocate(ehdr_size);

        if (segments.length != 0) {
            // Returns the offset of the first program header, such as 64 in a 64-bit file.
            this.programHeaderOffset = allocate(phdr_size * segments.length);
            fileLayout.programHeaderCount = segments.length;
        }
        else {
            this.programHeaderOffset = 0;
        }
        fileLayout.programHeaderOffset = this.programHeaderOffset;

        int sectionHeaderOffset;
        if (isSectionTableFirst()) {

            sectionHeaderOffset = reserveSectionTable(nodes);
        }
        else {
            sectionHeaderOffset = 0;
        }

        // Sections come in address order; a section inside a NodeEntry segment triggers layout of
        // the whole segment, so the segment's later members already have headers when reached and
        // are skipped.
        final BaseNode[] sectionsOrderedByMemoryAddress = sortSections(nodes, segments);
        for (int i = 0; i < sectionsOrderedByMemoryAddress.length; i++) {
            final BaseNode section = sectionsOrderedByMemoryAddress[i];

            if (getSectionLayout(section).header != null) {
                // A section that is already laid out must have been placed through its segment,
                // which ElfTools.check enforces.
                ElfTools.check(section.entry != null);
                continue;
            }

            final BaseEntry segment = section.entry;
            if (segment != null) {
                if (segment instanceof NodeEntry) {
                    final NodeInfo[] ss = ((NodeEntry) segment).getSections();
                    // Offset of the segment's first section as stored in the model; the cursor
                    // moves forward to it, never back.
                    final int data_start = ss[0].getOffset();

                    if (this.position < data_start) {
                        skipBytes(data_start - this.position);
                    }

                    // segment.position is used as the segment alignment; 0 and 1 need no padding
                    // and negative values fail.
                    final int aln = segment.position;
                    if (aln < 0) {
                        throw new AssertionError();
                    }

                    if (!(aln == 0 || aln == 1)) {
                        // Pads until (position - size2) is congruent to owner modulo aln. Example:
                        // aln 16, owner 0x1004 (aln2 4), first section address 0x1008 (size2 4),
                        // position 50: modulo2 is 46 % 16 = 14, so 16 - 14 + 4 = 6 bytes are
                        // skipped, giving 56, and (56 - 4) % 16 = 4.
                        final int aln2 = segment.owner.modulo(aln).intValue();

                        // Is vaddr congruent to aln_2?

                        final int size2 = ss[0].getAddress().intValue() - segment.owner.intValue();
                        final int modulo2 = (this.position - size2) % aln;

                        skipBytes(aln2 >= modulo2 ? aln2 - modulo2 : aln - modulo2 + aln2);
                    }

                    // Start of the segment's data; each member is placed relative to it.
                    final int sec_offset = this.position;

                    final BaseNode[] segmentSections = ((NodeEntry) segment).nodes;
                    for (int index2 = 0, n2 = segmentSections.length; index2 < n2; index2++) {
                        final BaseNode current = segmentSections[index2];
                        // Each member goes at sec_offset plus its model offset minus data_start;
                        // skipBytes asserts the gap is non-negative, so members must come in
                        // ascending offset order without overlapping.
                        final int offset = current.index - data_start;

                        skipBytes(offset - (this.position - sec_offset));
                        current.accept(this);
                    }
                    continue;
                }
                // Only NodeEntry segments may own sections; any other kind fails here.
                throw new AssertionError();
            }

            // Free sections are aligned to lcm(2, alignment): 2 when the alignment is 0 or 1, the
            // alignment itself when even, and twice it when odd, so 3 gives 6.
            int sectionAlignment = 2;
            final int sectionTypeAlignment = section.getAlignment();
            if (sectionTypeAlignment > 0) {
                sectionAlignment = lcm(sectionAlignment, sectionTypeAlignment);
            }

            alignTo(sectionAlignment);

            section.accept(this);
        }

        // Now lay out the segments.
        for (int i = 0, n = segments.length; i < n; i++) {
            // Segments are laid out after all sections so a NodeEntry can read its first section's
            // header; RawSegment content is reserved at the current end.
            segments[i].accept(this);
        }

        if (!isSectionTableFirst()) {
            // By default the section table goes after all other content, aligned to 2.
            sectionHeaderOffset = reserveSectionTable(nodes);
        }

        if (nodes.length > 0) {
            fileLayout.sectionHeaderOffset = sectionHeaderOffset;
        }

        this.layoutPass = false;
        // ==================================================================

        writeHeader(fileLayout, hasExtendedSectionIndices());

        if (segments.length > 0) {
            // The program header offset equals the ELF header size, so here padUntil adds nothing;
            // it only moves output forward when a recorded offset lies ahead.
            padUntil(programHeaderOffset);
            writeProgramHeaders(segments);
        }

        if (isSectionTableFirst()) {
            padUntil(sectionHeaderOffset);
            writeSectionHeaders(nodes);
        }

        // Write out regular sections first.
        for (int i = 0, n = sectionsOrderedByMemoryAddress.length; i < n; i++) {
            // Each section pads up to its recorded offset before writing, so offsets must rise
            // along this order or padUntil's assertion fails.
            sectionsOrderedByMemoryAddress[i].accept(this);
        }

        // Now write out the segments.
        if (segments.length > 0) {
            for (int i = 0, n = segments.length; i < n; i++) {
                // Only RawSegment writes bytes here; a NodeEntry writes nothing because its
                // sections were already written.
                segments[i].accept(this);
            }
        }

        if (!isSectionTableFirst()) {
            padUntil(sectionHeaderOffset);
            writeSectionHeaders(nodes);
        }

        // Both passes must agree on the file size.
        assert bytesWritten == position;
    }

    /**
     * Emits the 16-byte identification block and then the remaining fields, matching headerSize:
     * 16+2+2+4+8+8+8+4+6×2 = 64 bytes in 64-bit form, 52 in 32-bit form, and 4 more when extended.
     */
    private void writeHeader(final ElfHeader header, final boolean extended) {
        // Magic number; 'X' instead of 'E' marks extended section indices.
        writeByte(127);
        if (extended) {
            writeByte(88);
        }
        else {
            writeByte(69);
        }
        writeByte(76);
        writeByte(70);
        writeByte(header.identClass);
        writeByte(header.identData);
        writeByte(header.identVersion);
        writeByte(header.osAbi);
        writeByte(header.abiVersion);
        // Zero-fills the rest of the identification block up to byte 16.
        padUntil(16);
        writeShort(header.type);
        writeShort(header.machine);
        writeInt(header.version);
        if (is64Bit) {
            writeAddress(header.entry);
            // In 64-bit form the offsets are zero-extended to 8 bytes and entry is written as a
            // full 8-byte address.
            writeUnsignedInt(header.programHeaderOffset);
            writeUnsignedInt(header.sectionHeaderOffset);
        }
        else {
            writeWord(header.entry);
            writeInt(header.programHeaderOffset);
            writeInt(header.sectionHeaderOffset);
        }
        writeInt(header.flags);
        writeShort(header.headerSize);
        writeShort(header.programHeaderEntrySize);
        writeShort(header.programHeaderCount);
        writeShort(header.sectionHeaderEntrySize);
        final int count = header.sectionHeaderCount;
        final int stringTableIndex = header.sectionNameIndex;
        // Extended form writes count and name index as 4-byte values; otherwise values above 16
        // bits are reported by writeShort.
        if (extended) {
            writeInt(count);
            writeInt(stringTableIndex);
        }
        else {
            writeShort(count);
            writeShort(stringTableIndex);
        }
    }

    /**
     * Record size written by writeSectionHeaderRecord: ten 4-byte fields in 32-bit form, and
     * 4+4+8+8+8+8+4+4+8+8 = 64 bytes in 64-bit form.
     */
    private int getSectionHeaderSize() {
        return this.is64Bit ? 64 : 40;
    }

    /**
     * One record per segment in array order from the headers built in layout; flags follows type
     * in 64-bit form but comes just before alignment in 32-bit form.
     */
    private void writeProgramHeaders(final BaseEntry[] segments) {
        for (int i = 0, n = segments.length; i < n; i++) {
            final SegmentLayout layout = getSegmentLayout(segments[i]);
            final ProgramHeader entry = layout.header;
            assert entry != null;

            writeInt(entry.type);
            if (this.is64Bit) {
                writeInt(entry.flags);
                writeUnsignedInt(entry.offset);
                writeAddress(entry.virtualAddress);
                writeAddress(entry.physicalAddress);
                writeUnsignedInt(entry.fileSize);
                writeUnsignedInt(entry.memorySize);
                writeUnsignedInt(entry.alignment);
            }
            else {
                writeInt(entry.offset);
                writeWord(entry.virtualAddress);
                writeWord(entry.physicalAddress);
                writeInt(entry.fileSize);
                writeInt(entry.memorySize);
                writeInt(entry.flags);
                writeInt(entry.alignment);
            }
        }
    }

    private void writeSectionHeaders(final BaseNode[] nodes) {
        // Null section header.
        final SectionHeader header = new SectionHeader();
        header.address = new Address(0);
        writeSectionHeaderRecord(header);

        for (int i = 0, n = nodes.length; i < n; i++) {
            final SectionLayout layout = getSectionLayout(nodes[i]);

            final SectionHeader layoutHeader = layout.header;
            assert layoutHeader != null;

            writeSectionHeaderRecord(layoutHeader);
        }
    }

    /**
     * Wraps each section in a SectionOrder indexed by rank, and each NodeEntry in a SegmentOrder
     * listing its sections, linking them to it when isGroup holds. AddressOrdering.sort then
     * orders them. The first nodes.length results are cast back to SectionOrder, so the sorted
     * array must begin with those section entries.
     */
    private static BaseNode[] sortSections(final BaseNode[] nodes, final BaseEntry[] segments) {
        final SectionOrder[] layouts = new SectionOrder[nodes.length];
        final ArrayList layoutList = new ArrayList();
        for (int i = 0, n = nodes.length; i < n; i++) {
            final BaseNode node = nodes[i];
            final SectionOrder layout = new SectionOrder(node);
            layouts[node.rank] = layout;
            layoutList.add(layout);
        }

        final SectionOrder[] sections = (SectionOrder[]) layoutList.toArray(new SectionOrder[layoutList.size()]);

        final ArrayList segmentList = new ArrayList();
        for (int i = 0, n = segments.length; i < n; i++) {
            final BaseEntry segment = segments[i];
            if (segment instanceof NodeEntry) {
                final NodeEntry pseg = (NodeEntry) segment;
                final ArrayList segmentSections = new ArrayList();

                final SegmentOrder info = new SegmentOrder(pseg);
                segmentList.add(info);

                final BaseNode[] segmentNodes = pseg.nodes;
                for (int index = 0, n2 = segmentNodes.length; index < n2; index++) {
                    final BaseNode sectionNode = segmentNodes[index];
                    final SectionOrder layout = layouts[sectionNode.rank];
                    assert layout != null;
                    segmentSections.add(layout);

                    if (info.isGroup()) {
                        layout.group = info;
                    }
                }

                info.sections = (SectionOrder[]) segmentSections.toArray(new SectionOrder[segmentSections.size()]);
            }
        }

        final SegmentOrder[] segmentArray = (SegmentOrder[]) segmentList.toArray(new SegmentOrder[segmentList.size()]);

        final OrderedElement[] sortedLayouts = AddressOrdering.sort(sections, segmentArray);

        final BaseNode[] sortedNodes = new BaseNode[nodes.length];
        for (int i = sortedNodes.length; --i >= 0;) {
            sortedNodes[i] = ((SectionOrder) sortedLayouts[i]).section;
        }
        return sortedNodes;
    }

    /**
     * Aligns to 2 and reserves room for the null header plus one per section; 5 sections in 64-bit
     * form take 6 × 64 = 384 bytes.
     */
    private int reserveSectionTable(final NodeInfo[] children) {
        alignTo(2); // Section table is 16-bit aligned.
        return this.allocate(getSectionHeaderSize() * (children.length + 1));
    }

    /**
     * A missing section maps to index 0, the null header.
     */
    private int getSectionIndex(final NodeInfo section) {
        return section == null ? 0 : computeSectionIndex(section);
    }

    /**
     * Maps a section to its header table index, rank plus 1. At 0xFF00 and above, the extended
     * form adds 256 (0xFF00 becomes 0x10000); otherwise the value is reported out of range and
     * returned unchanged.
     */
    private int computeSectionIndex(final NodeInfo section) {
        final int index = ((BaseNode) section).rank + 1;
        if (index >= 0xFF00) { // SHN_LORESERVE
            if (hasExtendedSectionIndices()) {
                return index + 256;
            }
            errorReporter.report(new ErrorMessage().outOfRange("Section index range [0,0xFF00[", index));
        }
        return index;
    }

    /**
     * In layout, creates the section's header at the current cursor and leaves it in
     * currentHeader; it copies the node's offset, size, scope and flags into the header's type,
     * flags, address and alignment. In the write pass it only pads output up to the recorded
     * offset. The assertion allows one layout per section.
     */
    private void writeSectionHeader(final BaseNode input) {
        if (layoutPass) {
            final SectionHeader header = this.currentHeader = new SectionHeader();

            header.nameIndex = getSectionLayout(input).nameIndex;
            header.type = input.offset;
            header.flags = input.size;
            header.address = input.scope;

            header.offset = position;
            header.addrAlign = input.flags;

            assert getSectionLayout(input).header == null;
            getSectionLayout(input).header = header;
        }
        else {
            final SectionHeader header = getSectionLayout(input).header;

            assert header != null;
            padUntil(header.offset);
        }
    }

    /**
     * Least common multiple of 2 and {@code alignment}; the first argument is not used.
     */
    private static int lcm(final int value, final int alignment) {
        int divisor = 1;
        int remaining = 2;
        // Traced: alignment 1 returns 2; 0 or a negative value returns twice that value; an even
        // alignment sets remaining to 1 and is returned as is; an odd one such as 3 loops again,
        // divisor reaches 3 and 6 is returned.
        while (remaining != 1) {
            if (alignment == 1) {
                return 2;
            }
            if (++divisor > 2 || 2 > alignment) {
                return 2 * alignment;
            }
            if (alignment % 2 == 0) {
                remaining = 1;
            }
        }
        return alignment;
    }

    /**
     * Moves the cursor to the next multiple of modulo: position 13 with modulo 4 skips 3 bytes,
     * while position 12 skips none.
     */
    private void alignTo(final int modulo) {
        final int index = position % modulo;
        if (index != 0) {
            skipBytes(modulo - index);
        }
    }

    /**
     * Reserves a gap without writing; it becomes zero bytes when padUntil later reaches the next
     * recorded offset.
     */
    private void skipBytes(final int length) {
        assert length >= 0;
        allocate(length);
    }

    /**
     * Field order is the same in both classes; flags, address, offset, size, alignment and entry
     * size widen to 8 bytes in 64-bit form.
     */
    private void writeSectionHeaderRecord(final SectionHeader header) {
        writeInt(header.nameIndex);
        writeInt(header.type);
        if (is64Bit) {
            writeUnsignedInt(header.flags);
            writeAddress(header.address);
            writeUnsignedInt(header.offset);
            writeUnsignedInt(header.size);
        }
        else {
            writeInt(header.flags);
            writeWord(header.address);
            writeInt(header.offset);
            writeInt(header.size);
        }
        writeInt(header.link);
        writeInt(header.info);

        if (is64Bit) {
            writeUnsignedInt(header.addrAlign);
            writeUnsignedInt(header.entrySize);
        }
        else {
            writeInt(header.addrAlign);
            writeInt(header.entrySize);
        }
    }

    /**
     * Layout reserves getSize bytes but the write pass emits getData, so the two must agree for
     * the final size check.
     */
    @Override
    public final void visit(final StringNode section) {
        writeSectionHeader(section);

        if (layoutPass) {
            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }
    }

    /**
     * Records size and link but reserves no file space and writes nothing; its header offset is
     * simply the cursor at that moment.
     */
    @Override
    public final void visit(final NoBitsSection section) {
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.link = getSectionIndex(section.getLinkedSection());
            currentHeader.size = section.getSize();
        }
    }

    /**
     * The link is the linked section's index, or 0 when there is none.
     */
    @Override
    public final void visit(final DataNode section) {
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.link = getSectionIndex(section.getLinkedSection());
            currentHeader.entrySize = section.getEntrySize();

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }
    }

    /**
     * Layout reserves fileSize bytes at the cursor as the segment's offset; the write pass pads to
     * that offset and writes content, whose length must equal the file size.
     */
    @Override
    public final void visit(final RawSegment segment) {
        if (layoutPass) {
            final ProgramHeader entry = new ProgramHeader();
            entry.type = segment.getType();
            entry.virtualAddress = segment.getVirtualAddress();
            entry.physicalAddress = segment.getPhysicalAddress();
            entry.fileSize = segment.getFileSize();
            entry.offset = allocate(entry.fileSize);
            entry.memorySize = segment.getMemorySize();
            entry.flags = segment.getFlags();
            entry.alignment = segment.getAlignment();

            assert getSegmentLayout(segment).header == null;
            getSegmentLayout(segment).header = entry;
        }
        else {
            final ProgramHeader entry = getSegmentLayout(segment).header;

            assert entry != null;
            padUntil(entry.offset);
            writeBytes(segment.content);
        }
    }

    /**
     * Only builds a program header in layout. Its offset is derived: PT_PHDR points at the program
     * header table and an empty segment gets 0. Otherwise the first section's offset is moved back
     * by how far its address lies past vaddr, when that address is inside the segment's memory
     * range. Example: vaddr 0x1000 and a first section at address 0x1040, offset 0x240 give 0x200.
     */
    @Override
    public final void visit(final NodeEntry segment) {
        final BaseNode[] nodes = segment.nodes;

        if (layoutPass) {
            final ProgramHeader entry = new ProgramHeader();
            entry.type = segment.getType();
            final Address vaddr = segment.getVirtualAddress();
            int offset;
            if (segment.getType() == 6) { // PT_PHDR
                final int file_offset = programHeaderOffset;
                offset = file_offset;
            }
            else if (nodes.length == 0) {
                offset = 0;
            }
            else {
                final SectionHeader sheader = sectionLayouts[nodes[0].rank].header;

                assert sheader != null;
                final Address sec_address = sheader.address;
                final int sec_offset = sheader.offset;
                if (sec_address.isAtLeast(vaddr) && sec_address.isBelow(vaddr.plus(segment.getMemorySize()))) {
                    offset = sec_offset - sec_address.subtract(vaddr).intValue();
                }
                else {
                    offset = sec_offset;
                }
            }
            if (offset < 0) {
                throw new AssertionError();
            }
            entry.offset = offset;
            entry.virtualAddress = vaddr;

            entry.physicalAddress = segment.getPhysicalAddress();
            entry.fileSize = segment.getFileSize();
            entry.memorySize = segment.getMemorySize();
            entry.flags = segment.getFlags();
            entry.alignment = segment.getAlignment();

            assert getSegmentLayout(segment).header == null;
            getSegmentLayout(segment).header = entry;
        }
    }

    /**
     * Entries take 16 or 24 bytes, 2 more when extended, matching visit(Symbol): 4+4+4+1+1+2 and
     * 4+1+1+2+8+8. The size is also stored in symbolTable.align, and the write pass emits the
     * symbols in array order.
     */
    @Override
    public final void visit(final HeaderNode symbolTable) {
        writeSectionHeader(symbolTable);

        final Symbol[] symbols = symbolTable.getSymbols();
        if (layoutPass) {
            final int count = symbols.length;
            int symbolEntrySize = this.is64Bit ? 24 : 16;
            if (hasExtendedSectionIndices()) {
                symbolEntrySize += 2;
            }
            final int symbolTableSize = count * symbolEntrySize;

            currentHeader.entrySize = symbolEntrySize;
            currentHeader.size = symbolTableSize;

            symbolTable.align = symbolTableSize;
            allocate(symbolTableSize);

            currentHeader.link = computeSectionIndex(symbolTable.getStringTable());
            // Index of the first non-local symbol.
            int i = -1;
            // Counts leading symbols with binding 0: bindings 0, 0, 1, 0 give 2, and a table that
            // is all local gives the symbol count.
            while (++i < count && symbols[i].getBinding() == 0) {}
            currentHeader.info = i;
        }
        else {
            for (int i = 0, n = symbols.length; i < n; i++) {
                symbols[i].accept(this);
            }
        }
    }

    /**
     * In 64-bit form it reports error -3, yet the section is still written with 8-byte entries.
     */
    @Override
    public final void visit(final DynamicSection section) {
        if (this.is64Bit) {
            errorReporter.report(new ErrorMessage().withCode(-3));
        }
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.entrySize = 8;
            currentHeader.link = computeSectionIndex(section.getLinkedSection());

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }
    }

    /**
     * Info comes from the section and link from its linked section; computeSectionIndex reads rank
     * directly, so the linked section must not be null.
     */
    @Override
    public final void visit(final VersionNeedSection section) {
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.info = section.getInfo();
            currentHeader.link = computeSectionIndex(section.getLinkedSection());

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }
    }

    /**
     * In 64-bit form it reports error -2, yet the section is still written with 4-byte entries.
     */
    @Override
    public final void visit(final HashSection section) {
        if (this.is64Bit) {
            errorReporter.report(new ErrorMessage().withCode(-2));
        }
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.entrySize = 4;
            currentHeader.link = computeSectionIndex(section.getLinkedSection());

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }

    }

    /**
     * In 64-bit form it reports error -1, yet the section is still written with 2-byte entries.
     */
    @Override
    public final void visit(final VersionSymbolSection section) {
        if (this.is64Bit) {
            errorReporter.report(new ErrorMessage().withCode(-1));
        }
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.entrySize = 2;
            currentHeader.link = computeSectionIndex(section.getLinkedSection());

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeBytes(section.getData());
        }

    }

    /**
     * Writes one symbol entry. Unless flags bit 1 is set, a warning with code 0 is reported for a
     * symbol with binding 1, no section, section index 0xFFF1, value 0 and a non-empty name.
     */
    @Override
    public final void visit(final Symbol entry) {
        final boolean check = (flags & 1) == 0;
        if (check && entry.getBinding() == 1) {
            if (entry.getSection() == null && entry.getSectionIndex() == 0xFFF1 && entry.getValue().intValue() == 0
                    && entry.getName().length > 0) {
                final ErrorMessage message = new ErrorMessage();
                message.warning = true;
                message.code = 0;
                message.arguments = new String[] { new String(entry.getNameAsString().toCharArray()) };
                errorReporter.report(message);
            }
        }

        final int size = entry.getSize();
        final Address value = entry.getValue();
        final NodeInfo section = entry.getSection();
        // Binding goes in the high nibble and type in the low one: binding 1 with type 2 gives
        // 0x12.
        final int info = ((entry.getBinding() & 0xF) << 4) | (entry.getType() & 0xF);
        final int other = entry.getOther();

        // A linked section takes precedence over the stored raw index.
        final int shndx = section == null ? entry.getSectionIndex() : computeSectionIndex(section);

        writeInt(getSymbolLayout(entry).nameIndex);
        // 64-bit entries put info, other and the index before value and size; 32-bit entries put
        // them after.
        if (is64Bit) {
            writeByte(info);
            writeByte(other);

            if (hasExtendedSectionIndices()) {
                writeInt(shndx);
            }
            else {
                writeShort(shndx);
            }

            writeAddress(value);
            writeUnsignedInt(size);
        }
        else {
            writeWord(value);
            writeInt(size);

            writeByte(info);
            writeByte(other);

            if (hasExtendedSectionIndices()) {
                writeInt(shndx);
            }
            else {
                writeShort(shndx);
            }
        }
    }

    /**
     * Entries take 12 or 24 bytes for type 4 and 8 or 16 otherwise, matching visit(Reference) plus
     * the addend from visit(AddendReference). Link is the symbol table index (default 0 when
     * absent) and info the target section index.
     */
    @Override
    public final void visit(final LinkNode section) {
        writeSectionHeader(section);

        final ReferenceInfo[] entries = section.getRelocations();
        if (layoutPass) {
            final int count = entries.length;

            final int entrySize;

            if (is64Bit) {
                entrySize = section.getType() == 4 ? 24 : 16; // SHT_RELA
            }
            else {
                entrySize = section.getType() == 4 ? 12 : 8;
            }

            currentHeader.entrySize = entrySize;

            final int size = count * entrySize;
            currentHeader.size = size;

            section.align = size;
            allocate(size);

            final HeaderNodeInfo symbolTable = section.getSymbolTable();
            if (symbolTable != null) {
                currentHeader.link = computeSectionIndex(symbolTable);
            }

            final NodeInfo targetSection = section.getTargetSection();
            currentHeader.info = targetSection == null ? 0 : computeSectionIndex(targetSection);
        }
        else {
            for (int i = 0, n = entries.length; i < n; i++) {
                entries[i].accept(this);
            }
        }
    }

    @Override
    public final void visit(final Reference entry) {
        final SymbolInfo symbol = entry.getSymbol();
        // Uses the symbol's position within its own table; no symbol gives 0.
        final int symbolIndex = symbol == null ? 0 : getSymbolLayout(symbol).symbolIndex;
        final int info = entry.getType();

        // 64-bit info holds the symbol index in the high 32 bits and type in the low 32; 32-bit
        // info shifts the index left 8 and ORs in type, so symbol 3 with type 1 gives 0x301.
        if (is64Bit) {
            writeUnsignedInt(entry.getOffset());
            writeLong((((long) symbolIndex << 32) & 0xFFFFFFFF00000000L) | (info & 0xFFFFFFFFL));
        }
        else {
            writeInt(entry.getOffset());
            writeInt(((symbolIndex << 8) & 0xFFFFFF00) | info);
        }
    }

    @Override
    public final void visit(final AddendReference entry) {
        // Offset and info go first, then the addend as 8 bytes, or cut to 4 bytes in 32-bit form.
        visit((Reference) entry);
        final long addend = entry.getAddend();
        if (is64Bit) {
            writeLong(addend);
        }
        else {
            writeInt((int) addend);
        }
    }

    /**
     * Link is the symbol table index and info the signature symbol's index in it. The write pass
     * emits the flag word 1 and then one 4-byte index per member, so getSize must equal 4 ×
     * (members + 1), such as 12 for two members.
     */
    @Override
    public final void visit(final ExtraNode section) {
        writeSectionHeader(section);

        if (layoutPass) {
            currentHeader.link = computeSectionIndex(section.getSymbolTable());
            currentHeader.info = getSymbolLayout(section.getSignature()).symbolIndex;

            currentHeader.entrySize = 4;

            final int size = section.getSize();
            currentHeader.size = size;
            allocate(size);
        }
        else {
            writeInt(1); // Currently defined values: GRP_COMDAT = 1

            final NodeInfo[] comdats = section.getMembers();
            for (int i = 0, n = comdats.length; i < n; i++) {
                writeInt(computeSectionIndex(comdats[i]));
            }
        }
    }

    // Helper Methods
    // ====================================================================

    private static NodeInfo findByName(final ImageInfo file, final byte[] name) {
        // Scans in order and returns the first section whose name array is the same object as
        // name; equal contents in a different array do not match.
        final NodeInfo[] children = file.getSections();
        for (int i = 0, n = children.length; i < n; i++) {
            final NodeInfo child = children[i];
            if (child.getName() == name) {
                return child;
            }
        }
        return null;
    }

    /**
     * Clears the node's data3 and sets align to -1 before names are added; the leading zero byte
     * makes offset 0 the empty name.
     */
    private static void beginBufferedSection(final StringNode stringTable, final ByteArrayOutputStream buffer) {
        stringTable.data3 = null;
        stringTable.align = -1;
        buffer.write(0); // Entry 0 is the empty string.
    }

    /**
     * Stores the finished bytes in data3 and their count in align.
     */
    private static void endBufferedSection(final StringNode stringTable, final ByteArrayOutputStream buffer) {
        final byte[] data = buffer.toByteArray();
        stringTable.data3 = data;
        stringTable.align = data.length;
    }

    /**
     * Looks up by Symbol.link from layoutSymbols, so the SymbolInfo must be a Symbol from a
     * collected table.
     */
    private SymbolLayout getSymbolLayout(final SymbolInfo entry) {
        final ArrayList entryList = this.entryList;
        assert entryList != null;

        final SymbolLayout layout = (SymbolLayout) entryList.get(((Symbol) entry).link);
        assert layout != null;

        return layout;
    }

    private SectionLayout getSectionLayout(final BaseNode section) {
        final SectionLayout layout = sectionLayouts[section.rank];
        assert layout != null;

        return layout;
    }

    private SegmentLayout getSegmentLayout(final BaseEntry segment) {
        final SegmentLayout layout = segmentLayouts[segment.mark];
        assert layout != null;

        return layout;
    }

    /**
     * Returns the first offset where name occurs followed by a zero byte, so tail matches count.
     * In bytes 0 f o o 0 b a r f o o 0, foo is found at 1; bar at 5 is followed by f, so the
     * search resumes at 6 and ends with -1. A match running to the last byte with no terminator
     * after it is rejected.
     */
    private static int findString(final StringNode section, final byte[] name) {
        final byte[] names = section.getData();
        final int length = names.length;
        int fromIndex = 0;
        int index;
        while ((index = ByteArrays.indexOf(names, name, fromIndex, length)) != -1) {
            final int terminator = index + name.length;
            if ((terminator < length) && (names[terminator] == 0)) {
                return index;
            }
            fromIndex = index + 1;
        }
        return -1;
    }

    /**
     * Returns the offset where the name starts, then appends it and a zero byte;
     * ByteArrayOutputStream does not fail here, so an IOException becomes an AssertionError.
     */
    private static int appendTerminated(final ByteArrayOutputStream buffer, final byte[] bytes) {
        final int offset = buffer.size();
        try {
            buffer.write(bytes);
        }
        catch (final IOException io) {
            throw new AssertionError(io);
        }
        buffer.write(0);
        return offset;
    }

    /**
     * Every byte written is counted so padUntil and the final size check see it.
     */
    private void writeBytes(final byte[] data) {
        try {
            output.write(data);
        }
        catch (final IOException io) {
            throw new ElfWriteException(io);
        }
        bytesWritten += data.length;
    }

    /**
     * Values outside 0 to 255 are reported but still written, and OutputStream.write keeps only
     * the low 8 bits.
     */
    private void writeByte(int value) {
        if ((value & 0xFF) != value) {
            errorReporter.report(new ErrorMessage().outOfRange("U1", value));
        }
        try {
            output.write(value);
        }
        catch (final IOException io) {
            throw new ElfWriteException(io);
        }
        bytesWritten++;
    }

    /**
     * Values above 16 bits are reported, then the low two bytes go out in file byte order: 0x1234
     * is written as 34 12 when little-endian.
     */
    private void writeShort(int value) {
        if ((value & 0xFFFF) != value) {
            errorReporter.report(new ErrorMessage().outOfRange("U2", value));
        }
        if (littleEndian) {
            writeByte(value & 0xFF);
            writeByte((value >>> 8) & 0xFF);
        }
        else {
            writeByte((value >>> 8) & 0xFF);
            writeByte(value & 0xFF);
        }
    }

    /**
     * No range check is needed, since the value shifted right by 24 always fits a byte.
     */
    private void writeInt(int value) {
        if (littleEndian) {
            writeByte(value & 0xFF);
            writeByte((value >>> 8) & 0xFF);
            writeByte((value >>> 16) & 0xFF);
            writeByte(value >>> 24);
        }
        else {
            writeByte(value >>> 24);
            writeByte((value >>> 16) & 0xFF);
            writeByte((value >>> 8) & 0xFF);
            writeByte(value & 0xFF);
        }
    }

    /**
     * Zero-extends to 8 bytes, so -1 is written as 0x00000000FFFFFFFF rather than all ones.
     */
    private void writeUnsignedInt(final int value) {
        writeLong(value & 0xFFFFFFFFL);
    }

    private void writeLong(long value) {
        if (littleEndian) {
            writeByte((int) value & 0xFF);
            writeByte((int) (value >>> 8) & 0xFF);
            writeByte((int) (value >>> 16) & 0xFF);
            writeByte((int) (value >>> 24) & 0xFF);
            writeByte((int) (value >>> 32) & 0xFF);
            writeByte((int) (value >>> 40) & 0xFF);
            writeByte((int) (value >>> 48) & 0xFF);
            writeByte((int) (value >>> 56) & 0xFF);
        }
        else {
            writeByte((int) (value >>> 56) & 0xFF);
            writeByte((int) (value >>> 48) & 0xFF);
            writeByte((int) (value >>> 40) & 0xFF);
            writeByte((int) (value >>> 32) & 0xFF);
            writeByte((int) (value >>> 24) & 0xFF);
            writeByte((int) (value >>> 16) & 0xFF);
            writeByte((int) (value >>> 8) & 0xFF);
            writeByte((int) value & 0xFF);
        }
    }

    /**
     * Addresses take all 8 bytes in 64-bit form, while writeWord keeps the low 32 bits for 32-bit
     * form.
     */
    private void writeAddress(final Address value) {
        writeLong(value.longValue());
    }

    private void writeWord(final Address value) {
        writeInt(value.intValue());
    }

    /**
     * Emits zeros until bytesWritten reaches the target; a target behind the current count trips
     * the assertion.
     */
    private void padUntil(final int position) {
        final int size = position - bytesWritten;
        assert size >= 0;

        for (int i = 0; i < size; i++) {
            writeByte(0);
        }
    }

    /**
     * Returns the cursor before advancing it, which is the start of the reserved range.
     */
    private int allocate(final int size) {
        final int n = position;
        position += size;
        return n;
    }


    /**
     * Name offset and header of a section in the file being written.
     */
    private static final class SectionLayout {

        /**
         * Offset of the section's name in the section name table, or 0 when there is no such
         * table.
         */
        int nameIndex;

        /**
         * Null until writeSectionHeader runs for this section in the layout pass.
         */
        SectionHeader header;
    }

    /**
     * Program header of a segment in the file being written.
     */
    private static final class SegmentLayout {

        /**
         * Null until this segment is visited in the layout pass.
         */
        ProgramHeader header;
    }

    /**
     * Name offset of a symbol and its index in its symbol table.
     */
    private static final class SymbolLayout {

        /**
         * Offset of the symbol's name in its linked string table, 0 when the name was not found.
         */
        int nameIndex;

        /**
         * Position within the symbol's own table, not within entryList.
         */
        int symbolIndex;
    }
}
