/*
 * Runs updatesection to write patch.bin into .data, either at the start of the section or at a
 * symbol, for both the object file and the linked executable. The expected image is the unmodified
 * input, read back with the patch copied into its .data bytes at the same offset. Both images are
 * compared as ElfDump.describe text, so any other difference fails the test. The second test
 * checks each error message and that no out folder is created.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import galriren.BaseNode;
import galriren.DataNode;
import galriren.ElfImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inputs as in AddSectionTaskTest: .data holds seed (4 bytes) and, at offset 8, table (8 zero
 * bytes); .bss holds counter; t.c is the file symbol, which has no section.
 */
public class UpdateSectionTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  @Test
  public void writesAtSectionStartOrSymbol () throws Exception {
    File dir = folder.getRoot ();
    byte[] patch = { 7, 1, 2, 3 };
    Files.write (new File (dir, "patch.bin").toPath (), patch);
    AntBuild.resource (dir, "data-table");
    AntBuild.resource (dir, "data-table.o");
    // The third field is the byte offset in .data where the patch must land: 0 at the section
    // start, and 8 at table.
    String[][] cases = { { "data-table.o", "sectionName='.data'", "0" }, { "data-table.o", "symbolName='table'", "8" },
        { "data-table", "symbolName='table'", "8" } };
    for (String[] c : cases) {
      AntBuild build = AntBuild.run (dir, "<updatesection file='${basedir}/" + c[0] + "' sectionFile='${basedir}/patch.bin' "
          + c[1] + " outputDir='${basedir}/out'/>");
      assertNull (build.failure);
      ElfImage want = ElfDump.read (new File (dir, c[0]));
      for (BaseNode s : want.children) {
        if (new String (s.data).equals (".data")) {
          // The cast assumes .data reads back as a DataNode.
          System.arraycopy (patch, 0, ((DataNode) s).data2, Integer.parseInt (c[2]), patch.length);
        }
      }
      assertEquals (ElfDump.describe (want), ElfDump.describe (ElfDump.read (new File (dir, "out/executable"))));
    }
  }

  @Test
  public void reportsEachErrorAndWritesNothing () throws Exception {
    File dir = folder.getRoot ();
    AntBuild.resource (dir, "data-table");
    // Nine bytes is one more than the 8 left from table to the end of .data.
    Files.write (new File (dir, "nine.bin").toPath (), new byte[9]);
    String f = "file='${basedir}/data-table' sectionFile='${basedir}/nine.bin' ";
    // Each row holds the attributes, then every message the run must print. The last row shows
    // that both missing options are reported together.
    String[][] cases = { { f + "sectionName='.nope'", "elf,9,section .nope not found" },
        { f + "symbolName='nope'", "elf,11,symbol nope not found" },
        { f + "symbolName='t.c'", "elf,10,symbol t.c has no section" },
        { f + "symbolName='table'", "elf,18,section .data: 8 bytes left, 9 needed" },
        { f + "sectionName='.bss'", "elf,17,section .bss: type 8, expected 1" },
        { f, "elf,4,missing option sectionName or symbolName" },
        { "", "elf,4,missing option file", "elf,4,missing option sectionFile" } };
    for (String[] c : cases) {
      AntBuild build = AntBuild.run (dir, "<updatesection " + c[0] + " outputDir='${basedir}/out'/>");
      assertNotNull (build.failure);
      for (int i = 1; i < c.length; i++) {
        assertTrue (c[i], build.output.contains ("ERROR: " + c[i]));
      }
      // No error case may create the output directory.
      assertFalse (new File (dir, "out").exists ());
    }
  }
}
