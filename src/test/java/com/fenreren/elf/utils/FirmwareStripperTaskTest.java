/*
 * Runs the fwstrip Ant task on a copy of fwstrip-exec in a fresh temporary folder and reads the
 * result back with ElfDump.read. layout reduces an output image to its section names and symbols
 * for comparison, and it asserts that every named symbol is absolute. table picks the section
 * whose bytes each test checks. The tests cover the default output, extensible firmware output, a
 * symbol prefix, and inputs that must be rejected without writing executable.out.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.*;

import galriren.BaseNode;
import galriren.DataNode;
import galriren.ElfImage;
import galriren.ElfTools;
import galriren.HeaderNode;
import galriren.Symbol;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * fwstrip-exec: gcc -static -nostdlib -Os -Wl,-z,noseparate-code (x86-64) of a source with
 * ON_reset, pON_boot, _java_counter, p_java_flag, helper_value, other_table, .debug.soar
 * "SOARDATA" and two word tables in .rodata: _java_kernel_addresses_table_start/_end around
 * 11223344 55667788 99aabbcc, then p_java_kernel_addresses_table_start/_end around deadbeef
 * cafef00d. fwstrip-rel.o: a one-instruction object made with as.
 */
public class FirmwareStripperTaskTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder ();

  private File strip (String attributes) throws Exception {
    // A new folder per call keeps each run's output apart from the others.
    File dir = tmp.newFolder ();
    AntBuild.resource (dir, "fwstrip-exec");
    AntBuild build = AntBuild.run (dir, "<fwstrip executableFile=\"fwstrip-exec\" outputDir=\".\" " + attributes + "/>");
    // The build log is passed as the message, so a failed run shows its output.
    assertNull (build.output, build.failure);
    return dir;
  }

  /** Section names, then each symbol as name=value, all of them absolute. */
  private static String layout (ElfImage elf) {
    StringBuilder text = new StringBuilder ();
    for (BaseNode section : elf.children) {
      text.append (new String (section.getName ())).append (' ');
    }
    // Names are each followed by a space, so the text reads "... .symtab |", and then " =0x0" for
    // the null symbol, whose name is empty.
    text.append ('|');
    for (Symbol symbol : ElfTools.find (elf, HeaderNode.class)[0].getSymbols ()) {
      text.append (' ').append (symbol.getNameAsString ()).append ('=').append (symbol.getValue ());
      // In ELF, 0xfff1 is the absolute section index (SHN_ABS). The empty-named null symbol must
      // have index 0.
      assertEquals (symbol.getNameAsString ().isEmpty () ? 0 : 0xfff1, symbol.getSectionIndex ());
    }
    return text.toString ();
  }

  private static DataNode table (ElfImage elf) {
    // This is the second DataNode in section order: the kernel-address table in stripped output,
    // and .text in extensible output.
    return ElfTools.find (elf, DataNode.class)[1];
  }

  @Test
  public void keepsTableDebugSectionAndJavaSymbols () throws Exception {
    ElfImage elf = ElfDump.read (new File (strip (""), "executable.out"));
    // Only these four symbols survive, at their input addresses; helper_value, other_table and the
    // p-prefixed symbols are dropped.
    assertEquals (".debug.soar .shstrtab .java_kernel_addresses .strtab .symtab | =0x0"
        + " _java_counter=0x401190 _java_kernel_addresses_table_start=0x400170 ON_reset=0x400144"
        + " _java_kernel_addresses_table_end=0x40017c", layout (elf));
    assertEquals ("SOARDATA", new String (ElfTools.find (elf, DataNode.class)[0].getData ()));
    assertEquals ("0x400170", table (elf).getAddress ().toString ());
    // The three table words, 11223344 55667788 99aabbcc, in little-endian order: 12 bytes from
    // 0x400170 up to the end symbol at 0x40017c.
    assertArrayEquals (new byte[] { 0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55, (byte) 0xcc,
        (byte) 0xbb, (byte) 0xaa, (byte) 0x99 }, table (elf).getData ());
    // Stripped output keeps no segments.
    assertEquals (0, elf.entries.length);
  }

  @Test
  public void extensibleFirmwareKeepsAllocatedSectionsAndLoadSegments () throws Exception {
    File dir = strip ("outputName=\"fw\" outputFileExtension=\"elf\" generateExtensibleFirmware=\"true\"");
    ElfImage elf = ElfDump.read (new File (dir, "fw.elf"));
    assertEquals (".note.gnu.build-id .text .rodata .data .debug.soar .shstrtab .strtab .symtab | =0x0"
        + " _java_counter=0x401190 _java_kernel_addresses_table_start=0x400170 ON_reset=0x400144"
        + " _java_kernel_addresses_table_end=0x40017c", layout (elf));
    assertEquals (2, elf.entries.length);
    for (int i = 0; i < 2; i++) {
      // Type 1 is PT_LOAD. The segments start at 0x400000 and 0x401188.
      assertEquals (1, elf.entries[i].getType ());
      assertEquals (i == 0 ? 0x400000 : 0x401188, elf.entries[i].getVirtualAddress ().intValue ());
    }
    byte[] original = java.nio.file.Files.readAllBytes (new File (dir, "fwstrip-exec").toPath ());
    // The bytes are unchanged from the input at file offsets 0x144 to 0x16d.
    assertArrayEquals (Arrays.copyOfRange (original, 0x144, 0x16d), table (elf).getData ()); // .text
  }

  @Test
  public void prefixKeepsOnlyPrefixedSymbols () throws Exception {
    ElfImage elf = ElfDump.read (new File (strip ("symbolPrefix=\"p\""), "executable.out"));
    // With prefix "p", only p-prefixed symbols are kept, and the table follows them to the p table
    // at 0x40017c.
    assertEquals (".debug.soar .shstrtab .java_kernel_addresses .strtab .symtab | =0x0"
        + " p_java_kernel_addresses_table_end=0x400184 p_java_flag=0x401188 pON_boot=0x40014d"
        + " p_java_kernel_addresses_table_start=0x40017c", layout (elf));
    assertEquals ("0x40017c", table (elf).getAddress ().toString ());
    // The words deadbeef and cafef00d in little-endian order, 8 bytes from 0x40017c to 0x400184.
    assertArrayEquals (new byte[] { (byte) 0xef, (byte) 0xbe, (byte) 0xad, (byte) 0xde, 0x0d, (byte) 0xf0,
        (byte) 0xfe, (byte) 0xca }, table (elf).getData ());
  }

  @Test
  public void reportsMissingDirectoryAndRelocatableInputs () throws Exception {
    File dir = tmp.newFolder ();
    AntBuild.resource (dir, "fwstrip-rel.o");
    new File (dir, "folder").mkdir ();
    // A missing path and a directory fail the same file check. The relocatable object is reported
    // as elf,16 with its absolute path.
    String[][] cases = { { "missing", "unexpected error: Executable is not a valid file" },
        { "folder", "unexpected error: Executable is not a valid file" },
        { "fwstrip-rel.o", "unexpected error: elf,16," + new File (dir, "fwstrip-rel.o").getAbsolutePath () + " is not an executable" } };
    for (String[] c : cases) {
      AntBuild build = AntBuild.run (dir, "<fwstrip executableFile=\"" + c[0] + "\" outputDir=\".\"/>");
      assertNotNull (build.failure);
      assertTrue (build.output, build.output.contains ("ERROR: product,-1," + c[1]));
      // No case may leave an output file behind.
      assertFalse (new File (dir, "executable.out").exists ());
    }
  }
}
