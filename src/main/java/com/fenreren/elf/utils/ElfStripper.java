/*
 * Rewrites an ELF image of kind 2 or 3 into a reduced image holding only selected sections,
 * program headers and symbols, and writes it to outputDir/baseName+extension. run first decodes
 * the prefixed symbol names through the shared interner. isKept and findSymbol compare names with
 * ==, which matches only the identical array. run then filters sections and program headers, may
 * copy the kernel addresses table into a section of its own, appends an empty string table and a
 * new symbol table, and writes the image. Any exception is printed and reported as an unexpected
 * error.
 */
package com.fenreren.elf.utils;

import galriren.BaseEntry;
import galriren.ByteArrays;
import galriren.DataNode;
import galriren.HashByteInterner;
import galriren.ElfException;
import galriren.ElfImage;
import galriren.ElfReader;
import galriren.NodeInfo;
import galriren.Symbol;
import galriren.ElfTools;
import galriren.ElfWriter;
import galriren.Address;
import galriren.ByteInterner;
import galriren.BaseNode;
import galriren.SectionNames;
import galriren.StringNode;
import galriren.HeaderNode;
import galriren.UnexpectedError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ElfStripper
extends com.fenreren.product.Product {
    /**
     * The single interner for a run; every name compared with == must come from it.
     */
    private final ByteInterner context = new HashByteInterner();
    private SectionNames sectionNames;
    /**
     * Exact names that are kept; filled by readSymbolNames.
     */
    private List<byte[]> symbolNames;
    /**
     * Interned symbol prefix followed by _java; any symbol whose name starts with these bytes is
     * kept.
     */
    private byte[] useGcingoSymbol;
    /**
     * Interned symbol prefix followed by ON_; used as a second kept prefix.
     */
    private byte[] onSymbol;

    /**
     * Must run after the options are set, because every name carries the symbol prefix. With
     * installed features, six extra names are kept besides the two kernel addresses table names.
     * Also creates sectionNames from the same interner.
     */
    private void readSymbolNames() {
        ArrayList<byte[]> names = new ArrayList<byte[]>();
        if (((ElfStripperOptions)this.options).isInstalledFeatures()) {
            names.add(this.readSymbol("_java_installed_features_table_start"));
            names.add(this.readSymbol("_java_installed_features_table_end"));
            names.add(this.readSymbol("_java_installed_features_text_start"));
            names.add(this.readSymbol("_java_installed_features_text_size"));
            names.add(this.readSymbol("_java_installed_features_bss_start"));
            names.add(this.readSymbol("_java_installed_features_bss_size"));
        }
        names.add(this.readSymbol("_java_kernel_addresses_table_start"));
        names.add(this.readSymbol("_java_kernel_addresses_table_end"));
        this.symbolNames = names;
        this.sectionNames = new SectionNames(this.context);
    }

    @Override
    protected final com.fenreren.product.ProductOptions createOptions() {
        return new ElfStripperOptions();
    }

    @Override
    public final void run() {
        try {
            File inputFile = ((ElfStripperOptions)this.options).getInputFile();
            // A missing path or a directory fails here, and the exception goes to the catch below
            // like any other.
            if (!inputFile.exists() || !inputFile.isFile()) {
                throw new IllegalAccessException("Executable is not a valid file");
            }
            // Decoded before parsing and before readSymbolNames, so the prefixes are ready when
            // isKept runs.
            this.useGcingoSymbol = (byte[])this.context.decodeChars(this.prefixSymbol("_java").toCharArray());
            this.onSymbol = (byte[])this.context.decodeChars(this.prefixSymbol("ON_").toCharArray());
            this.readSymbolNames();
            ElfReader elfReader = new ElfReader(this.context);
            ElfImage elf = ElfTools.readElf(elfReader, inputFile);
            if (elf == null) {
                throw new IOException("Cannot load ELF file");
            }
            if (elf.kind != 2 && elf.kind != 3) {
                throw new ElfException().notExecutable(inputFile.getAbsolutePath());
            }
            // keeps the debug section, the named section and, for installed features, allocated sections
            List segments = new ArrayList();
            BaseNode[] sections = elf.children;
            int n = sections.length;
            for (int i = 0; i < n; ++i) {
                boolean keep = false;
                NodeInfo section = sections[i];
                if (new String(section.getName()).equals(".debug.soar")) {
                    keep = true;
                } else if (section.getName() == this.sectionNames.getKeptSectionName()) {
                    keep = true;
                } else if (((ElfStripperOptions)this.options).isInstalledFeatures()) {
                    // Without installed features, only the two named sections survive this loop.
                    keep = (section.getFlags() & 2) != 0;
                }
                if (!keep) continue;
                segments.add(section);
            }
            List entries = new ArrayList();
            BaseEntry[] programHeaders = elf.entries;
            int n3 = programHeaders.length;
            for (int i = 0; i < n3; ++i) {
                BaseEntry en = programHeaders[i];
                // Program headers are all dropped unless installed features is set, in which case
                // type-1 entries are kept.
                boolean keepEntry = ((ElfStripperOptions)this.options).isInstalledFeatures() && en.getType() == 1;
                if (!keepEntry) continue;
                entries.add(en);
            }
            if (!((ElfStripperOptions)this.options).isInstalledFeatures()) {
                Symbol startAddressesTableSymbol = this.findSymbol(elf, "_java_kernel_addresses_table_start");
                Symbol endAddressesTableSymbol = this.findSymbol(elf, "_java_kernel_addresses_table_end");
                // The table is copied only when both symbols exist and their values differ, so an
                // empty table adds no section.
                if (startAddressesTableSymbol != null && endAddressesTableSymbol != null && !startAddressesTableSymbol.getValue().sameAs(endAddressesTableSymbol.getValue())) {
                    // copies the kernel addresses table into a section of its own
                    DataNode startSymbol = (DataNode)startAddressesTableSymbol.getSection();
                    assert startSymbol != null && startSymbol == endAddressesTableSymbol.getSection();
                    byte[] data = startSymbol.getData();
                    // E.g. a section at 0x8000 with the symbols at 0x8040 and 0x8060 gives start
                    // 0x40, end 0x60, and 32 copied bytes; the new section takes the start
                    // symbol's address.
                    int start = startAddressesTableSymbol.getValue().subtract(startSymbol.getAddress()).intValue();
                    int end = endAddressesTableSymbol.getValue().subtract(startSymbol.getAddress()).intValue();
                    int size = end - start;
                    assert start >= 0;
                    assert end >= start && end <= start + size;
                    byte[] addressesData = new byte[size];
                    System.arraycopy(data, start, addressesData, 0, size);
                    segments.add(new DataNode(this.sectionNames.getAddressesTableSectionName(), 1, 2, startAddressesTableSymbol.getValue(), addressesData.length, 4, 0, addressesData));
                }
            }
            // An empty string table is added and attached to the new symbol table, so that table
            // points to a string section in the same image.
            StringNode emptySection = new StringNode(this.sectionNames.getStringTableSectionName(), 3, 0, new Address(0), 0, 1, new byte[0]);
            segments.add(emptySection);
            HeaderNode symtab = this.buildSymbolSection(elf);
            symtab.strings = emptySection;
            segments.add(symtab);
            // The image's lists are replaced only now, so every filter above reads the original
            // image.
            elf.entries = (BaseEntry[])entries.toArray(new BaseEntry[entries.size()]);
            elf.children = (BaseNode[])segments.toArray(new BaseNode[segments.size()]);
            this.writeOutput(elf, (ElfStripperOptions)this.options);
        }
        catch (Throwable t) {
            t.printStackTrace();
            this.errors.report(null, null, new UnexpectedError(t));
        }
    }

    /**
     * Returns the first symbol, across all symbol tables, whose name is the identical array for
     * the prefixed name, or null when none matches.
     */
    private Symbol findSymbol(ElfImage elf, String name) {
        byte[] fName = this.readSymbol(name);
        ArrayList<HeaderNode> syms = new ArrayList<HeaderNode>();
        ElfTools.collect(elf, HeaderNode.class, syms);
        for (HeaderNode tab : syms) {
            for (Symbol sym : tab.getSymbols()) {
                if (sym.getName() != fName) continue;
                return sym;
            }
        }
        return null;
    }

    private byte[] readSymbol(String symbol) {
        return (byte[])this.context.decodeChars(this.prefixSymbol(symbol).toCharArray());
    }

    /**
     * Keeps a name that starts with prefix+_java or prefix+ON_, or one of the exact names. E.g.
     * with an empty prefix, _java_main and ON_START are kept and main is not. The prefix tests
     * compare bytes, while the exact test compares references.
     */
    private boolean isKept(Symbol sym) {
        byte[] name = sym.getName();
        if (ByteArrays.startsWith(name, this.useGcingoSymbol)) {
            return true;
        }
        if (ByteArrays.startsWith(name, this.onSymbol)) {
            return true;
        }
        for (byte[] symbolName : this.symbolNames) {
            if (symbolName != name) continue;
            return true;
        }
        return false;
    }

    /**
     * Collects kept symbols from every symbol table, after a leading entry with an empty name and
     * zero fields. Kept symbols are the original objects, changed in place: each loses its parent
     * and gets alignment 65521.
     */
    private HeaderNode buildSymbolSection(ElfImage elf) {
        List ret = new ArrayList();
        // the first entry of a symbol table is the null symbol
        ret.add(new Symbol((byte[])this.context.decodeBytes(new byte[0]), 0, 0, 0, 0, 0));
        ArrayList<HeaderNode> syms = new ArrayList<HeaderNode>();
        ElfTools.collect(elf, HeaderNode.class, syms);
        for (HeaderNode tab : syms) {
            for (Symbol sym : tab.getSymbols()) {
                if (!this.isKept(sym)) continue;
                sym.parent = null;
                sym.alignment = 65521;
                ret.add(sym);
            }
        }
        HeaderNode symbolTab = new HeaderNode(this.sectionNames.getSymbolTableSectionName(), 2, 0, new Address(0), 0, 1);
        symbolTab.symbols = (Symbol[])ret.toArray(new Symbol[ret.size()]);
        return symbolTab;
    }

    /**
     * Serializes the whole image into memory before opening the file, so a failure inside the
     * writer creates no output file. An IOException from the in-memory stream is rethrown as
     * AssertionError, while a failure to open or write the file propagates to run.
     */
    private void writeOutput(ElfImage elf, ElfStripperOptions options) throws IOException {
        ElfWriter writer = new ElfWriter(this.context, this.getErrors());
        writer.setBuffered(true);
        writer.suppressWarnings(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(0x100000);
        try {
            writer.write(elf, bytes);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
        String outputFileName = options.getBaseName() + options.getExtension();
        try (FileOutputStream fos = new FileOutputStream(new File(options.getOutputDir(), outputFileName))) {
            fos.write(bytes.toByteArray());
        }
    }

    /**
     * Prepends the configured prefix, which is empty by default.
     */
    private String prefixSymbol(String name) {
        return ((ElfStripperOptions)this.options).getSymbolPrefix() + name;
    }

    @Override
    public final com.fenreren.product.ProductOptions getOptions() {
        return (ElfStripperOptions)this.options;
    }
}
