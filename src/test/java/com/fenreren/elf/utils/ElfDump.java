/*
 * Reads an ELF file into an ElfImage and renders that image as one text block, so a test can
 * compare two images with a single assertEquals. describe starts with one line for the kind and
 * entry point, then one line per segment entry and one per child section. Each section line
 * carries extra detail only for its node type: data bytes for DataNode, symbols for HeaderNode and
 * references for LinkNode.
 */
package com.fenreren.elf.utils;

import java.io.File;
import java.util.Arrays;

import galriren.AddendReference;
import galriren.BaseEntry;
import galriren.BaseNode;
import galriren.DataNode;
import galriren.ElfImage;
import galriren.ElfReader;
import galriren.ElfTools;
import galriren.HashByteInterner;
import galriren.HeaderNode;
import galriren.LinkNode;
import galriren.Reference;
import galriren.StringNode;
import galriren.Symbol;

/**
 * Reads an ELF file back and describes what a tool must keep: segments, sections with their
 * contents (string tables, which the writer rebuilds, without size), symbols and relocations.
 */
final class ElfDump {

  static ElfImage read (File file) {
    // Each call builds a new reader and interner rather than reusing one.
    return ElfTools.readElf (new ElfReader (new HashByteInterner ()), file);
  }

  static String describe (ElfImage elf) {
    // Every later line starts with '\n', so the result has no trailing newline.
    StringBuilder b = new StringBuilder ().append (elf.kind).append (' ').append (elf.getEntry ());
    for (BaseEntry e : elf.entries) {
      b.append ("\nsegment ").append (e.getType ()).append (' ').append (e.owner).append (' ').append (e.getFileSize ())
          .append (' ').append (e.getMemorySize ()).append (' ').append (e.getFlags ());
    }
    for (BaseNode s : elf.children) {
      // The section name comes from the node's data bytes, decoded with the platform default
      // charset.
      b.append ('\n').append (new String (s.data)).append (' ').append (s.offset).append (' ').append (s.size)
          .append (' ').append (s.scope).append (' ').append (s.flags);
      // Alignment is printed for every node except StringNode instances.
      if (!(s instanceof StringNode)) b.append (' ').append (s.align);
      // Arrays.toString prints the bytes as, for example, "[7, 1, 2, 3]", so a single changed byte
      // in a section shows up in the compared text.
      if (s instanceof DataNode) b.append (' ').append (Arrays.toString (((DataNode) s).data2));
      if (s instanceof HeaderNode) {
        for (Symbol y : ((HeaderNode) s).symbols) {
          b.append ("\n  ").append (new String (y.data)).append (' ').append (y.getValue ()).append (' ').append (y.getSize ())
              .append (' ').append (y.getType ()).append (' ').append (y.getBinding ()).append (' ').append (y.getOther ())
              .append (' ').append (y.parent == null ? "#" + y.alignment : new String (y.parent.data));
        }
      }
      if (s instanceof LinkNode) {
        for (Reference r : ((LinkNode) s).children) {
          // Each reference prints its index, its length, its symbol's name or "-" when it has
          // none, and an addend only when it is an AddendReference.
          b.append ("\n  ").append (r.index).append (' ').append (r.length).append (' ')
              .append (r.getSymbol () == null ? "-" : new String (r.getSymbol ().getName ()))
              .append (r instanceof AddendReference ? " " + ((AddendReference) r).getAddend () : "");
        }
      }
    }
    return b.toString ();
  }
}
