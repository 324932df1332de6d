/*
 * Tests the addsection Ant task on a relocatable object and on a static executable. A successful
 * run must append the new section at the end, and the rest of the file must still match the
 * input's ElfDump description. Failing runs must report every error and must create no output
 * folder.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import galriren.DataNode;
import galriren.ElfImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inputs (shared with UpdateSectionTaskTest), from a C file with int seed = 5, a zero-filled
 * char table[8] in .data, int counter in .bss and a _start that exits with seed + table[0]:
 * data-table.o (gcc -Os -fno-toplevel-reorder -fno-asynchronous-unwind-tables -c) and data-table
 * (the same with -static -nostdlib; its build-id note keeps the first PT_LOAD holding a section).
 */
public class AddSectionTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  @Test
  public void addsSectionAndKeepsTheRest () throws Exception {
    File dir = folder.getRoot ();
    byte[] blob = "HELLO-SECTION!".getBytes ("US-ASCII");
    Files.write (new File (dir, "blob.bin").toPath (), blob);
    // Each case gives the input, any extra task attributes, and the value expected in the added
    // node's flags field: 4 with sectionAlignment='4', and 1 without it.
    String[][] cases = { { "data-table.o", "sectionAlignment='4'", "4" }, { "data-table", "", "1" } };
    for (String[] c : cases) {
      File in = AntBuild.resource (dir, c[0]);
      AntBuild build = AntBuild.run (dir, "<addsection file='${basedir}/" + c[0] + "' sectionFile='${basedir}/blob.bin'"
          + " sectionName='.blob' " + c[1] + " outputDir='${basedir}/out' outputName='" + c[0] + "'/>");
      assertNull (build.failure);
      ElfImage out = ElfDump.read (new File (dir, "out/" + c[0]));
      DataNode added = (DataNode) out.children[out.children.length - 1];
      // Here the node's data field gives the name and data2 the content. One string compares the
      // name, offset and flags together.
      assertEquals (".blob 1 " + c[2], new String (added.data) + " " + added.offset + " " + added.flags);
      assertArrayEquals (blob, added.data2);
      // With the added section removed from the model, the description must equal the input's, so
      // no other section moved or changed.
      out.children = Arrays.copyOf (out.children, out.children.length - 1);
      assertEquals (ElfDump.describe (ElfDump.read (in)), ElfDump.describe (out));
    }
  }

  @Test
  public void reportsErrorsAndWritesNothing () throws Exception {
    File dir = folder.getRoot ();
    AntBuild.resource (dir, "data-table");
    // The first case leaves out all three required options and expects one error for each. The
    // second names a section file that does not exist.
    String[][] cases = {
        { "", "elf,4,missing option file", "elf,4,missing option sectionFile", "elf,4,missing option sectionName" },
        { "file='${basedir}/data-table' sectionFile='${basedir}/none.bin' sectionName='.blob'", "elf,2,cannot read" } };
    for (String[] c : cases) {
      AntBuild build = AntBuild.run (dir, "<addsection " + c[0] + " outputDir='${basedir}/out'/>");
      assertNotNull (build.failure);
      for (int i = 1; i < c.length; i++) {
        assertTrue (c[i], build.output.contains ("ERROR: " + c[i]));
      }
      assertFalse (new File (dir, "out").exists ());
    }
  }
}
