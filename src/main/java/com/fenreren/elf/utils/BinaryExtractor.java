/*
 * Extracts raw bytes from an executable ELF image into flat binary files. run checks that an input
 * path was given and that the parsed image is of kind 2. With a section name, it writes every data
 * section of that name. Without one, it walks the program headers and writes the file bytes of
 * type-1 segments, merging neighbours closer than maxGap bytes. collectSectionBytes rebuilds each
 * segment's bytes from its sections, and writeOutputFile names each output after the start address
 * of its segment.
 */
package com.fenreren.elf.utils;

import galriren.Address;
import galriren.BaseEntry;
import galriren.DataNode;
import galriren.HashByteInterner;
import galriren.ElfException;
import galriren.ElfImage;
import galriren.ElfReader;
import galriren.NodeInfo;
import galriren.ElfTools;
import galriren.NodeEntry;
import galriren.NoBitsSection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class BinaryExtractor
extends com.fenreren.product.Product {
    @Override
    protected final com.fenreren.product.ProductOptions createOptions() {
        return new BinaryExtractorOptions();
    }

    @Override
    public final void run() {
        HashByteInterner ops = new HashByteInterner();
        ElfReader reader = new ElfReader(ops);
        BinaryExtractorOptions options = (BinaryExtractorOptions)this.options;
        String executablePath = options.inputPath;
        // A missing path is only reported here; the hasErrors check that follows is what stops the
        // run.
        if (executablePath == null) {
            this.errors.report(null, null, new ElfException().missingOption("executableFile"));
        }
        if (this.errors.hasErrors()) {
            return;
        }
        ElfImage elf = ElfTools.readElf(reader, new File(executablePath));
        if (this.errors.hasErrors()) {
            return;
        }
        if (elf.kind != 2) {
            this.errors.report(null, null, new ElfException().notExecutable(executablePath));
            return;
        }
        if (this.errors.hasErrors()) {
            return;
        }
        String sectionName = options.sectionName;
        // Without a section name, the loadable contents are dumped by address; with a name, only
        // the matching sections are written.
        if (sectionName == null) {
            this.writeSegments(options, elf);
        } else {
            this.writeSections(sectionName, elf);
        }
    }

    /**
     * Every data section whose name matches is written to the same path, baseName+extension with
     * no address part. If no section matches, nothing is written and no error is reported.
     */
    private void writeSections(String wantedName, ElfImage elf) {
        DataNode[] dataSections = ElfTools.find(elf, DataNode.class);
        int n = dataSections.length;
        for (int i = 0; i < n; ++i) {
            DataNode section = dataSections[i];
            if (!new String(section.getName()).equals(wantedName)) continue;
            byte[] data = section.getData();
            this.writeOutputFile(null, data);
        }
    }

    /**
     * E.g. segment A at 0x1000 with 0x100 file bytes, then B at 0x1180 with 0x40: the gap is
     * 0x1180-0x1100 = 0x80 = 128 < 256, so one buffer of 0x100+0x80+0x40 bytes is built, with
     * zeros in between. A later segment is measured from B's end. When a gap is at least maxGap,
     * the buffer is written at the address of the run's first segment and a new run begins.
     */
    private void writeSegments(BinaryExtractorOptions options, ElfImage elf) {
        byte[] sectionData = null;
        BaseEntry segment = null;
        BaseEntry firstSegment = null;
        // loadable segments closer than maxGap are merged into one output, the gap filled with zeros
        for (BaseEntry entry : elf.entries) {
            BaseEntry section = entry;
            // Only type-1 entries with a positive file size take part; a segment that occupies
            // memory but no file bytes contributes nothing.
            if (section.getType() != 1 || section.getFileSize() <= 0) continue;
            byte[] secData = this.collectSectionBytes((NodeEntry)section);
            ElfTools.check(section.getFileSize() == secData.length);
            if (firstSegment == null) {
                firstSegment = section;
                segment = section;
                sectionData = secData;
                continue;
            }
            // The gap is measured from the end of the previous segment's file bytes, not its
            // memory size; the check requires segments in ascending, non-overlapping order.
            long gap = section.getVirtualAddress().subtract(segment.getVirtualAddress().plus(segment.getFileSize())).longValue();
            ElfTools.check(gap >= 0L);
            if (gap < options.maxGap) {
                // gap is below maxGap, an int, so the cast keeps its value.
                int gapSize = (int)gap;
                byte[] merged = new byte[sectionData.length + gapSize + secData.length];
                System.arraycopy(sectionData, 0, merged, 0, sectionData.length);
                System.arraycopy(secData, 0, merged, sectionData.length + gapSize, secData.length);
                sectionData = merged;
                segment = section;
                continue;
            }
            this.writeOutputFile(firstSegment.getVirtualAddress(), sectionData);
            segment = section;
            firstSegment = section;
            sectionData = secData;
        }
        // Writes the last run; when no segment qualified, firstSegment is still null and no file
        // is produced.
        if (firstSegment != null) {
            this.writeOutputFile(firstSegment.getVirtualAddress(), sectionData);
        }
    }

    /**
     * Places each data section's bytes at its getOffset position in the buffer, padding with zeros
     * up to it. E.g. a section at offset 16 after 10 buffered bytes gets 6 zero bytes first.
     * NoBits sections add nothing, and other non-data sections are reported and skipped. The
     * caller checks the resulting length against the segment's file size.
     */
    private byte[] collectSectionBytes(NodeEntry segment) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        NodeInfo[] sections = segment.getSections();
        int n = sections.length;
        for (int i = 0; i < n; ++i) {
            NodeInfo node = sections[i];
            if (node instanceof NoBitsSection) continue;
            if (!(node instanceof DataNode)) {
                this.errors.report(null, null, new ElfException().invalidSectionType(node.getName(), 1, node.getType()));
                continue;
            }
            DataNode dataSection = (DataNode)node;
            int missing = node.getOffset() - buffer.size();
            ElfTools.check(missing >= 0);
            try {
                buffer.write(new byte[missing]);
                buffer.write(dataSection.getData());
            }
            catch (IOException ioe) {
                // not thrown by an in-memory stream
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Creates the output directory if needed. The name is baseName, then "_" and the address text
     * when an address is given, then the extension.
     */
    private void writeOutputFile(Address address, byte[] data) {
        File output = new File(((BinaryExtractorOptions)this.options).outputDir);
        output.mkdirs();
        String extension = ((BinaryExtractorOptions)this.options).extension;
        File out2 = new File(output, ((BinaryExtractorOptions)this.options).baseName + (address == null ? "" : "_" + address.toString()) + extension);
        if (ElfTools.writeFile(data, out2.getAbsolutePath())) {
            this.logInfo(1, "Successfully generated " + out2, false);
        } else {
            this.errors.report(new ElfException().cannotWrite(out2.getAbsolutePath()));
        }
    }
}
