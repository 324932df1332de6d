/*
 * Builds one archive from a list of input paths. Each path holding an ELF image becomes a single
 * member named after its file, and each path the archive reader accepts contributes all of its
 * members. run hands every member to collectExports, which appends the member and its exported
 * symbols to two lists that run owns. Only if no error was reported does run write those lists as
 * one archive to outputDir/baseName+extension. The same interner instance is passed to the archive
 * reader, to each ELF reader and to the writer.
 */
package com.fenreren.elf.utils;

import galriren.Archive;
import galriren.ArchiveMember;
import galriren.ArchiveReader;
import galriren.ArchiveSymbol;
import galriren.ArchiveWriter;
import galriren.HashByteInterner;
import galriren.ElfException;
import galriren.ElfImage;
import galriren.ElfReader;
import galriren.NodeInfo;
import galriren.Symbol;
import galriren.ElfTools;
import galriren.ByteInterner;
import galriren.HeaderNode;

import java.io.File;
import java.util.ArrayList;

public class ArchiveGenerator
extends com.fenreren.product.Product {
    /**
     * One interner shared by every reader and writer this class creates, so names decoded in one
     * step are handled by the same instance in the others.
     */
    private final ByteInterner context = new HashByteInterner();

    @Override
    protected final com.fenreren.product.ProductOptions createOptions() {
        return new ArchiveGeneratorOptions();
    }

    public final ArchiveGeneratorOptions getGeneratorOptions() {
        return (ArchiveGeneratorOptions)this.options;
    }

    @Override
    public final void run() {
        ArchiveGeneratorOptions options = (ArchiveGeneratorOptions)this.options;
        ArchiveReader elfArchiveReader = new ArchiveReader(this.context, this.errors);
        ArrayList exports = new ArrayList();
        ArrayList archives = new ArrayList();
        byte[] data;
        String file;
        // Paths are handled in the order given; a failure on one path is reported and the loop
        // moves on, so errors from all paths are collected before the check below.
        for (String string : options.paths) {
            file = string;
            data = ElfTools.readFile(file);
            if (data == null) {
                this.errors.report(null, null, new ElfException().cannotRead(file));
                continue;
            }
            // The ELF check comes before the archive reader; the member name is the last path
            // component, e.g. /tmp/x/a.o gives a.o.
            if (ElfReader.isElf(data, 0, data.length)) {
                byte[] fileName = (byte[])this.context.decodeChars(new File(file).getName().toCharArray());
                this.collectExports(archives, exports, new ArchiveMember(fileName, data));
                continue;
            }
            // A null result means the data was accepted as neither format, and the path is
            // reported as the error's only argument.
            Archive archive = elfArchiveReader.read(file, data);
            if (archive != null) {
                for (ArchiveMember elfUnit : archive.getMembers()) {
                    this.collectExports(archives, exports, elfUnit);
                }
                continue;
            }
            ElfException error = new ElfException();
            error.code = 12;
            error.arguments = new String[]{file};
            this.errors.report(null, null, error);
        }
        // Any error reported so far, from this loop or from the archive reader that shares
        // this.errors, ends the run before an output file is written.
        if (this.errors.hasErrors()) {
            return;
        }
        ArchiveWriter writer = new ArchiveWriter(this.context);
        // Symbols and members go into the archive in the order they were collected, and each
        // symbol refers back to the member object it came from.
        data = writer.write(new Archive("", (ArchiveSymbol[])exports.toArray(new ArchiveSymbol[exports.size()]), (ArchiveMember[])archives.toArray(new ArchiveMember[archives.size()])));
        // With the default options this is archive.a in the working directory.
        File destination = new File(options.outputDir, String.valueOf(options.baseName) + options.extension);
        if (ElfTools.writeFile(data, destination.getAbsolutePath())) {
            this.logInfo(1, "Successfully generated " + destination, false);
        } else {
            this.errors.report(new ElfException().cannotWrite(destination.getAbsolutePath()));
        }
    }

    /**
     * Appends the member whatever its symbols are, then parses its content and adds one
     * ArchiveSymbol for each qualifying symbol in every symbol table found in the parsed tree.
     * Names are not de-duplicated, so the same name exported by two members is added twice.
     */
    private void collectExports(ArrayList<ArchiveMember> archives, ArrayList<ArchiveSymbol> exports, ArchiveMember elfUnit) {
        archives.add(elfUnit);
        ElfReader reader = new ElfReader(this.context);
        // The member's byte name becomes a String in the platform charset; it is used only as the
        // file name given to the parser.
        ElfImage root = reader.parse(new String(elfUnit.getFileName()), elfUnit.getContent());
        ArrayList<HeaderNode> symtabs = new ArrayList<HeaderNode>();
        ElfTools.collect(root, HeaderNode.class, symtabs);
        for (HeaderNode symbolTable : symtabs) {
            for (Symbol s : symbolTable.getSymbols()) {
                if (s.getBinding() == 0) continue; // a local symbol is not exported
                int t = s.getType();
                NodeInfo section = s.getSection();
                // exported: object or function in an allocated section, or a common symbol
                if (section == null || (section.getFlags() & 2) == 0 || t != 1 && t != 2) {
                    if (s.getSectionIndex() != 65522) continue;
                }
                exports.add(new ArchiveSymbol(s.getName(), elfUnit));
            }
        }
    }

    @Override
    public final com.fenreren.product.ProductOptions getOptions() {
        return (ArchiveGeneratorOptions)this.options;
    }
}
