package com.fenreren.elf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galriren.BaseNode;
import galriren.DataNode;
import galriren.ElfImage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * objcopy-exec: a C file built with gcc -static -nostdlib -Os and a linker script into three
 * PT_LOADs free of the ELF headers: .rodata at 0x100e8; .text at 0x10137, 0x40 bytes after it;
 * .data, a 4-byte hole, .tbl and .bss at 0x11178, 0x1001 bytes after .text.
 */
public class ObjcopyTaskTest {

  private static final long BASE = 0x100e8;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs objcopy on objcopy-exec with the given attributes; returns its output folder. */
  private File extract(String attributes) throws IOException {
    File dir = tmp.newFolder();
    File out = new File(dir, "out");
    AntBuild build = AntBuild.run(dir, "<objcopy executableFile=\"" + AntBuild.resource(dir, "objcopy-exec")
        + "\" outputDir=\"" + out + "\" " + attributes + "/>");
    assertNull(build.failure);
    return out;
  }

  /**
   * Asserts that out holds just the named files of the given lengths, each the input's loadable
   * image from the address in its name: every section's bytes at (its address - that address),
   * zeros between.
   */
  private static void assertImages(File out, Object... namesAndLengths) throws IOException {
    ElfImage elf = ElfDump.read(new File(out.getParentFile(), "objcopy-exec"));
    byte[] image = new byte[0x109e];
    for (BaseNode section : elf.children) {
      if (section instanceof DataNode && (section.getFlags() & 2) != 0) {
        byte[] data = ((DataNode) section).getData();
        System.arraycopy(data, 0, image, (int) (section.getAddress().longValue() - BASE), data.length);
      }
    }
    String[] names = new String[namesAndLengths.length / 2];
    for (int i = 0; i < names.length; i++) {
      names[i] = (String) namesAndLengths[2 * i];
      int from = (int) (Long.decode(names[i].replaceAll(".*_|\\..*", "")) - BASE);
      byte[] expected = Arrays.copyOfRange(image, from, from + (Integer) namesAndLengths[2 * i + 1]);
      assertArrayEquals(names[i], expected, Files.readAllBytes(new File(out, names[i]).toPath()));
    }
    String[] files = out.list();
    Arrays.sort(files);
    assertArrayEquals(names, files);
  }

  @Test
  public void writesNearSegmentsToOneFileAndFarOnesToAnother() throws IOException {
    assertImages(extract("outputName=\"prog\" suffix=\".img\""), "prog_0x100e8.img", 0x8f, "prog_0x11178.img", 0xe);
  }

  @Test
  public void maxPaddingMergeSegmentsDecidesWhereFilesSplit() throws IOException {
    // a gap of exactly maxPaddingMergeSegments starts a new file
    assertImages(extract("maxPaddingMergeSegments=\"64\""), "executable_0x100e8.bin", 0xf,
        "executable_0x10137.bin", 0x40, "executable_0x11178.bin", 0xe);
    assertImages(extract("maxPaddingMergeSegments=\"4098\""), "executable_0x100e8.bin", 0x109e);
  }

  @Test
  public void sectionNameWritesThatSectionsBytes() throws IOException {
    File out = extract("outputName=\"tbl\" suffix=\".raw\" sectionName=\".tbl\"");
    assertArrayEquals(new String[] { "tbl.raw" }, out.list());
    assertArrayEquals(new byte[] { 0x34, 0x12, 0x78, 0x56, (byte) 0xbc, (byte) 0x9a },
        Files.readAllBytes(new File(out, "tbl.raw").toPath()));
  }

  @Test
  public void reportsASectionThatIsNotDataAndLeavesItsBytesOut() throws IOException {
    // objcopy-strtab-exec, made with as and ld -z noseparate-code: one PT_LOAD at 0x400000 from
    // the ELF header on, holding .text, .rodata (1 2 3 4) at 0x7a, an allocated string table
    // .names ("abc") and .zdata (5 6 7 8).
    File dir = tmp.newFolder();
    File out = new File(dir, "out");
    AntBuild build = AntBuild.run(dir, "<objcopy executableFile=\"" + AntBuild.resource(dir, "objcopy-strtab-exec")
        + "\" outputDir=\"" + out + "\"/>");
    assertNotNull(build.failure);
    assertTrue(build.output, build.output.contains("ERROR: elf,17,section .names: type 3, expected 1"));
    assertFalse(build.output, build.output.contains("unexpected error"));
    byte[] image = Files.readAllBytes(new File(out, "executable_0x400000.bin").toPath());
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8 }, Arrays.copyOfRange(image, 0x7a, 0x86));
  }

  @Test
  public void reportsMissingFileOptionAndRelocatableObjectWritingNothing() throws IOException {
    File dir = tmp.getRoot();
    File object = AntBuild.resource(dir, "aarch64-ilp32.o");
    File out = new File(dir, "out");
    AntBuild build = AntBuild.run(dir, "<objcopy outputDir=\"" + out + "\"/>");
    assertNotNull(build.failure);
    assertTrue(build.output, build.output.contains("ERROR: elf,4,missing option executableFile"));
    build = AntBuild.run(dir, "<objcopy executableFile=\"" + object + "\" outputDir=\"" + out + "\"/>");
    assertNotNull(build.failure);
    assertTrue(build.output, build.output.contains("ERROR: elf,16," + object + " is not an executable"));
    assertFalse(out.exists());
  }
}
