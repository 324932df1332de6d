package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;
import com.fenreren.product.error.ProductException;

import galriren.ElfTools;
import galriren.ElfReader;
import galriren.ElfException;
import galriren.HashByteInterner;
import galriren.ElfImage;
import galriren.DataNode;
import galriren.BaseNode;
import galriren.Symbol;
import galriren.HeaderNode;
import galriren.ElfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * This tool modifies the content of an ELF file in order to insert a .section into a section/nobits of that file.
 * The section content is read from another file provided as input by the user.
 */
public final class SectionInserter extends Product {

  @Override
  protected final ProductOptions createOptions () {
    return new SectionInserterOptions ();
  }

  @Override
  public final void run () {
    // The cast holds because the constructor fills options from createOptions, which returns a
    // SectionInserterOptions.
    final SectionInserterOptions options = (SectionInserterOptions) this.options;
    try {
      final HashByteInterner session = new HashByteInterner ();
      final ElfReader reader = new ElfReader (session);
      // Both required options are checked before returning, so a run missing both reports two
      // errors; requireValue only records the error and hands back the value.
      String elfFileName = requireValue (options.file, "file");
      String sectionFileName = requireValue (options.sectionFile, "sectionFile");
      if (this.errors.hasErrors ()) {
        return;
      }

      // Read the ELF file.
      final File elfFile = new File (elfFileName);
      final ElfImage elfDefinition = ElfTools.readElf (reader, elfFile);
      if (this.errors.hasErrors ()) {
        return;
      }

      // Read the section file.
      byte[] sectionContent = ElfTools.readFile (sectionFileName);
      // A null result from readFile is taken as a read failure.
      if (sectionContent == null) {
        this.errors.report (null, null, new ElfException ().cannotRead (sectionFileName));
        return;
      }

      // Find out where to insert the new section.
      String sectionTarget = options.sectionName;
      String symbolTarget = options.symbolName;
      // sectionName takes precedence; symbolName is consulted only when sectionName is null.
      if (sectionTarget != null) {
        // Insert the section at the start of a given section.
        BaseNode [] sections = elfDefinition.children;
        boolean found = false;
        for (int i = 0, n = sections.length; i < n; ++i) {
          // Names are built from the node bytes with the platform default charset; only the first
          // matching section receives the content.
          String name = new String (sections[i].data);
          if (name.equals (sectionTarget)) {
            BaseNode target = sections[i];
            writeSection (sectionContent, target, 0);
            found = true;
            break;
          }
        }

        // fail, section name not found
        if (!found) {
          ElfException error = new ElfException ();
          error.code = 9;
          error.arguments = new String[] {sectionTarget};
          throw error;
        }
      } else {
        // Insert the section at the start of a given symbol.
        if (symbolTarget == null) {
          throw new ElfException ().missingOption ("sectionName or symbolName");
        } else {
          // The labelled block lets a match skip the not-found error below; exhausting every table
          // without a match falls through to it.
          symbolSearch: {
            HeaderNode [] symbolTables = ElfTools.find (elfDefinition, HeaderNode.class);
            for (HeaderNode symbolTable : symbolTables) {
              for (Symbol symbol : symbolTable.symbols) {
                // Null entries in a symbol table are skipped.
                if ((symbol != null) && (new String (symbol.data).equals (symbolTarget))) {
                  BaseNode target = symbol.parent;
                  if (target == null) {
                    ElfException error = new ElfException ();
                    error.code = 10;
                    error.arguments = new String[] {symbolTarget};
                    throw error;
                  }

                  // For kind 2 files, the symbol value is made relative to the address of its section.
                  int addressOffset =
                      (elfDefinition.kind == 2) ? (symbol.index - target.scope.intValue ())
                                                : symbol.index;
                  writeSection (sectionContent, target, addressOffset);
                  break symbolSearch;
                }
              }
            }
            ElfException error = new ElfException ();
            error.code = 11;
            error.arguments = new String[] {symbolTarget};
            throw error;
          }
        }
      }

      // Write out the new ELF file.
      ElfWriter writer = new ElfWriter (session, this.getErrors ());
      writer.setBuffered (true);
      writer.suppressWarnings (1);

      // The input length is only an initial capacity; the stream grows if the output is larger.
      ByteArrayOutputStream bFileOut = new ByteArrayOutputStream ((int) elfFile.length ());
      try {
        writer.write (elfDefinition, bFileOut);
      } catch (IOException e) {
        // Writing to an in-memory stream is not expected to fail, so an IOException is treated as
        // an internal error.
        throw new AssertionError (e);
      }

      byte[] elf = bFileOut.toByteArray ();

      // Write the content to 'output'.
      File outputDirectory = new File (options.outputDirectory);
      // The mkdirs result is not checked; an unusable directory surfaces as the writeFile failure
      // below.
      outputDirectory.mkdirs ();
      File outputFile = new File (outputDirectory, options.outputFileName);
      if (!ElfTools.writeFile (elf, outputFile.getAbsolutePath ())) {
        this.errors.report (new ElfException ().cannotWrite (outputFile.getAbsolutePath ()));
      } else {
        logInfo (1, "Successfully generated " + outputFile, false);
      }

    } catch (ProductException e) {
      this.errors.report (null, null, e);
    }
  }

  /**
   * Update the content of a section.
   *
   * @param sectionContent content of the target section.
   * @param target the target container node.
   * @param offset the offset at which the section content is inserted in the target container node.
   */
  private static void writeSection (byte[] sectionContent, BaseNode target, int offset) {
    // Only data sections are accepted as targets.
    if (!(target instanceof DataNode)) {
      throw new ElfException ().invalidSectionType (target.data, 1, target.offset);
    }
    DataNode section = (DataNode) target;
    // Example: a 256-byte section with offset 16 leaves 240 bytes, so 241 bytes of content are
    // refused. An offset past the end gives a negative remainder and is refused the same way.
    int remaining = section.data2.length - offset;
    if (remaining < sectionContent.length) {
      throw new ElfException ().sectionTooSmall (target.data, remaining, sectionContent.length);
    }
    System.arraycopy (sectionContent, 0, section.data2, offset, sectionContent.length);
  }

  /**
   * Returns the value even when null, so callers must check the collected errors before using it.
   */
  private String requireValue (String value, String name) {
    if (value == null) {
      this.errors.report (null, null, new ElfException ().missingOption (name));
    }
    return value;
  }

  @Override
  public final ProductOptions getOptions () {
    return (SectionInserterOptions) super.getOptions ();
  }
}
