/*
 * Tests the AArch64 ELF32-to-ELF64 converter through its Ant task and through its command-line
 * main. Each test copies the resource object into a temporary folder and runs the converter there,
 * either with AntBuild or in a child JVM. It then reads the result back with ElfDump to check the
 * class, the machine, the section names, the relocation types and the .data bytes. Bad inputs are
 * made by patching bytes of the resource, and each must be reported while no output folder
 * appears.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galriren.DataNode;
import galriren.ElfImage;
import galriren.ElfTools;
import galriren.LinkNode;
import galriren.Reference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The converter on an ELF32 AArch64 (ILP32) object made with as -mabi=ilp32: relocations of
 * types 21, 11, 12 in .rela.text and 1, 27 in .rela.data, and 0x1234 at .data + 8, the type 27
 * place.
 */
public class AArch64ELF32ToELF64Test {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  /**
   * Lists the length field of each relocation, in section order and then relocation order. The
   * whole list is compared as one string, so both the count and the order matter.
   */
  private static List<Integer> types (ElfImage elf) {
    List<Integer> types = new ArrayList<Integer> ();
    for (LinkNode section : ElfTools.find (elf, LinkNode.class)) {
      for (Reference relocation : section.children) {
        types.add (relocation.length);
      }
    }
    return types;
  }

  /**
   * Returns the first data section named .data, and fails the test if there is none.
   */
  private static DataNode data (ElfImage elf) {
    for (DataNode section : ElfTools.find (elf, DataNode.class)) {
      if (new String (section.getName ()).equals (".data")) {
        return section;
      }
    }
    throw new AssertionError ("no .data");
  }

  @Test
  public void convertsThroughTheTask () throws Exception {
    File dir = folder.getRoot ();
    File input = AntBuild.resource (dir, "aarch64-ilp32.o");
    // The task reads the copy in dir and writes out/a64.o there. build.failure stays null only
    // when the build passed.
    AntBuild build = AntBuild.run (dir, "<elf32to64 file='${basedir}/aarch64-ilp32.o' outputDir='${basedir}/out' outputName='a64.o'/>");
    assertNull (build.failure);

    ElfImage in = ElfDump.read (input);
    ElfImage out = ElfDump.read (new File (dir, "out/a64.o"));
    assertEquals (2, out.getElfClass ());
    assertEquals (183, out.getMachine ());
    // Conversion must keep the section count and the name at every section index.
    assertEquals (in.children.length, out.children.length);
    for (int i = 0; i < in.children.length; i++) {
      assertArrayEquals (in.children[i].getName (), out.children[i].getName ());
    }
    // Five relocations in all, compared as the list's text, so the order across both relocation
    // sections is checked too.
    assertEquals ("[283, 275, 277, 258, 312]", types (out).toString ());
    byte[] before = data (in).getData ();
    byte[] after = data (out).getData ();
    // Only the type 27 place changes: its two top bits are set.
    assertEquals ((byte) 0xC0, after[11]);
    // Byte 11 is the last byte of the word at .data + 8. Copying the old value back lets the
    // whole-array check prove that nothing else in .data changed.
    after[11] = before[11];
    assertArrayEquals (before, after);
  }

  @Test
  public void reportsInputsItCannotConvert () throws Exception {
    File dir = folder.getRoot ();
    byte[] elf32 = Files.readAllBytes (AntBuild.resource (dir, "aarch64-ilp32.o").toPath ());
    AntBuild.run (dir, "<elf32to64 file='${basedir}/aarch64-ilp32.o' outputDir='${basedir}' outputName='elf64.o'/>");

    byte[] x86 = elf32.clone ();
    // Offset 18 is the low byte of e_machine; 62 is EM_X86_64, so this copy names another machine.
    x86[18] = 62;
    Files.write (new File (dir, "x86.o").toPath (), x86);
    // The type of the first relocation of .rela.text, 21, becomes 24, which has no mapping.
    byte[] type24 = elf32.clone ();
    // The bytes 21, 6, 0, 0 are an ELF32 r_info read little-endian: type 21 in the low byte and
    // symbol index 6 above it. Overwriting only that low byte changes the type and nothing else.
    int at = indexOf (type24, new byte[] { 0x15, 6, 0, 0 });
    type24[at] = 24;
    Files.write (new File (dir, "type24.o").toPath (), type24);

    // Each case pairs task attributes with the ERROR text the log must contain. The cases are: the
    // ELF64 output written just above, the x86 copy, the type 24 copy, no file at all, and the
    // generated build.xml, which is not ELF.
    String[][] cases = { { "file='${basedir}/elf64.o'", "elf,13," }, { "file='${basedir}/x86.o'", "elf,14," },
        { "file='${basedir}/type24.o'", "elf,15,unsupported ELF32 relocation type 24" }, { "", "elf,4,missing option file" },
        { "file='${basedir}/build.xml'", "elf,5," } };
    for (String[] c : cases) {
      AntBuild build = AntBuild.run (dir, "<elf32to64 " + c[0] + " outputDir='${basedir}/out'/>");
      // Every failing case ends the build with this same message, so each case is told apart only
      // by its ERROR line.
      assertEquals ("Terminated with errors", build.failure.getMessage ());
      assertTrue (build.output, build.output.contains ("ERROR: " + c[1]));
      // After any failing case the out folder must not exist, so a failed conversion leaves
      // nothing behind.
      assertFalse (new File (dir, "out").exists ());
    }
  }

  /**
   * Returns the first index at which target's four bytes begin.
   */
  private static int indexOf (byte[] bytes, byte[] target) {
    for (int i = 0;; i++) {
      if (bytes[i] == target[0] && bytes[i + 1] == target[1] && bytes[i + 2] == target[2] && bytes[i + 3] == target[3]) {
        return i;
      }
    }
  }

  /**
   * Starts AArch64ELF32ToELF64Main in a child JVM that uses the same java.home and class path and
   * works in dir. Its stderr is merged into stdout, so output sees both streams.
   */
  private static Process main (File dir, String... args) throws Exception {
    List<String> command = new ArrayList<String> ();
    command.add (new File (System.getProperty ("java.home"), "bin/java").getPath ());
    command.add ("-cp");
    command.add (System.getProperty ("java.class.path"));
    command.add (AArch64ELF32ToELF64Main.class.getName ());
    for (String arg : args) {
      command.add (arg);
    }
    return new ProcessBuilder (command).directory (dir).redirectErrorStream (true).start ();
  }

  /**
   * readAllBytes blocks until the child closes its stream. Calling it before waitFor keeps a full
   * pipe from stalling the child.
   */
  private static String output (Process process) throws Exception {
    return new String (process.getInputStream ().readAllBytes ());
  }

  @Test
  public void commandLineConvertsInPlaceAndExitsWithItsStatus () throws Exception {
    File dir = folder.getRoot ();
    File file = AntBuild.resource (dir, "aarch64-ilp32.o");
    // No arguments, two files and -h each exit with status 1. Only -h, the one-argument case,
    // prints no usage line.
    for (String[] args : new String[][] { {}, { "a.o", "b.o" }, { "-h" } }) {
      Process process = main (dir, args);
      String text = output (process);
      assertEquals (text, 1, process.waitFor ());
      assertTrue (text, text.contains ("Usage: AArch64ELF32ToELF64Main") == (args.length != 1));
    }
    // With a single file, the conversion rewrites that copy in dir in place and exits with 0.
    Process process = main (dir, "aarch64-ilp32.o");
    output (process);
    assertEquals (0, process.waitFor ());
    assertEquals (2, ElfDump.read (file).getElfClass ());
    // Converting the ELF64 result again is an error.
    process = main (dir, "aarch64-ilp32.o");
    assertTrue (output (process).contains ("ERROR: elf,13,"));
    assertEquals (1, process.waitFor ());
  }
}
