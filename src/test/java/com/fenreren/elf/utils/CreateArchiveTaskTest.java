/*
 * Tests the createarchive Ant task by parsing the written archives independently. read walks the
 * ar format member by member, keeps the long-name table and the symbol index, and maps index
 * offsets back to member names. That lets the tests compare member contents and see which member
 * each indexed symbol points to. Further cases feed an object whose section count is stored in
 * section 0, and a folder that holds bad inputs.
 */
package com.fenreren.elf.utils;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inputs made with gcc -c -Os -fcommon: ar_one.o (one), ar_long_object_name.o (counter, two) and
 * ar_mix.a, made by ar, holding ar_three.o (three) and ar_four_long_name.o (common commonval,
 * local helper, hp, four, undefined undefined_ext).
 */
public class CreateArchiveTaskTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  /**
   * Parses an archive's own bytes: fills members (name to content) and returns its index
   * (symbol to member name).
   */
  private static Map<String, String> read (File file, Map<String, byte[]> members) throws Exception {
    byte[] a = Files.readAllBytes (file.toPath ());
    assertEquals ("!<arch>\n", new String (a, 0, 8, US_ASCII));
    Map<Integer, String> at = new HashMap<Integer, String> ();
    String longNames = "";
    byte[] index = new byte[4];
    // Members start after the 8-byte magic. Each has a 60-byte header with the name in bytes 0 to
    // 15 and the size, as decimal text, in bytes 48 to 57.
    for (int pos = 8; pos < a.length; ) {
      String name = new String (a, pos, 16, US_ASCII).trim ();
      int size = Integer.parseInt (new String (a, pos + 48, 10, US_ASCII).trim ());
      byte[] body = Arrays.copyOfRange (a, pos + 60, pos + 60 + size);
      // '/' is the symbol index and '//' the long-name table. Neither is kept as a member, and
      // neither gets an entry in at.
      if (name.equals ("/")) {
        index = body;
      } else if (name.equals ("//")) {
        longNames = new String (body, US_ASCII);
      } else {
        // A name /N is an offset N into the long-name table, where the name runs up to '/\n'; for
        // example, /18 reads from position 18. A short name ends in '/', which is cut off.
        int o = name.startsWith ("/") ? Integer.parseInt (name.substring (1)) : -1;
        name = o < 0 ? name.substring (0, name.length () - 1) : longNames.substring (o, longNames.indexOf ("/\n", o));
        members.put (name, body);
        // Members are keyed by the file position of their header, because that is the value the
        // symbol index stores.
        at.put (pos, name);
      }
      // Bodies are padded to an even length, so a size of 5 advances 60 + 5 + 1 = 66 bytes.
      pos += 60 + size + (size & 1);
    }
    // The index is read big-endian, ByteBuffer's default: a count, then that many member offsets,
    // then that many NUL-terminated names in the same order. With no '/' member, the 4 zero bytes
    // give a count of 0.
    ByteBuffer b = ByteBuffer.wrap (index);
    int count = b.getInt ();
    Map<String, String> symbols = new TreeMap<String, String> ();
    // p starts after the count and the offsets; with 3 symbols that is 4 + 12 = 16.
    for (int i = 0, p = 4 + 4 * count; i < count; i++) {
      int end = p;
      while (index[end] != 0) end++;
      // Each name is paired with the next offset read from b, which advances one int per name.
      symbols.put (new String (index, p, end - p, US_ASCII), at.get (b.getInt ()));
      p = end + 1;
    }
    return symbols;
  }

  @Test
  public void archivesObjectsAndArchiveMembersThroughTheTask () throws Exception {
    File dir = folder.getRoot ();
    File in = folder.newFolder ("in");
    File one = AntBuild.resource (in, "ar_one.o");
    File longName = AntBuild.resource (in, "ar_long_object_name.o");
    AntBuild.resource (in, "ar_mix.a");
    // Two tasks run in one build: the default archive.a from everything in the in folder, and
    // libone.lib from ar_one.o alone, named through outputName and suffix.
    AntBuild build = AntBuild.run (dir, "<createarchive outputDir=\"" + dir + "\"><fileset dir=\"in\"/></createarchive>\n"
        + "<createarchive outputDir=\"" + dir + "\" outputName=\"libone\" suffix=\".lib\">"
        + "<fileset dir=\"in\" includes=\"ar_one.o\"/></createarchive>");
    assertNull (build.failure);

    Map<String, byte[]> members = new HashMap<String, byte[]> ();
    Map<String, String> index = read (new File (dir, "archive.a"), members);
    // The members of ar_mix.a become members in their own right, and ar_mix.a does not appear as
    // one.
    assertEquals ("[ar_four_long_name.o, ar_long_object_name.o, ar_one.o, ar_three.o]",
        new TreeMap<String, byte[]> (members).keySet ().toString ());
    assertArrayEquals (Files.readAllBytes (one.toPath ()), members.get ("ar_one.o"));
    assertArrayEquals (Files.readAllBytes (longName.toPath ()), members.get ("ar_long_object_name.o"));
    // Functions and objects of allocated sections and common symbols; not the locals (helper), nor
    // the undefined, file or section symbols.
    assertEquals ("{commonval=ar_four_long_name.o, counter=ar_long_object_name.o, four=ar_four_long_name.o,"
        + " hp=ar_four_long_name.o, one=ar_one.o, three=ar_three.o,"
        + " two=ar_long_object_name.o}", index.toString ());

    members.clear ();
    // The second archive holds and indexes only ar_one.o.
    assertEquals ("{one=ar_one.o}", read (new File (dir, "libone.lib"), members).toString ());
    assertEquals ("[ar_one.o]", members.keySet ().toString ());
  }

  @Test
  public void readsAnObjectWithItsSectionCountAndNameTableIndexInSectionZero () throws Exception {
    // As in an object of 0xff00 sections or more: e_shnum 0 and e_shstrndx 0xffff, their values
    // in section 0's sh_size and sh_link.
    File dir = folder.getRoot ();
    File one = AntBuild.resource (folder.newFolder ("in"), "ar_one.o");
    ByteBuffer elf = ByteBuffer.wrap (Files.readAllBytes (one.toPath ())).order (LITTLE_ENDIAN);
    // In an ELF64 header, e_shoff is the 8-byte value at 0x28, e_shnum is at 0x3c and e_shstrndx
    // is at 0x3e.
    int shoff = (int) elf.getLong (0x28);
    // Copies the section count into section 0's sh_size, at +0x20, and the name-table index into
    // its sh_link, at +0x28.
    elf.putLong (shoff + 0x20, elf.getShort (0x3c)).putInt (shoff + 0x28, elf.getShort (0x3e));
    // Then sets e_shnum to 0 and e_shstrndx to 0xffff, so the reader has to take both values from
    // section 0.
    elf.putShort (0x3c, (short) 0).putShort (0x3e, (short) -1);
    Files.write (one.toPath (), elf.array ());
    AntBuild build = AntBuild.run (dir, "<createarchive outputDir=\"" + dir + "\"><fileset dir=\"in\"/></createarchive>");
    // The build output is the assertion message, so a failure shows the log.
    assertNull (build.output, build.failure);
    assertEquals ("{one=ar_one.o}", read (new File (dir, "archive.a"), new HashMap<String, byte[]> ()).toString ());
  }

  @Test
  public void reportsBadInputsAndWritesNothing () throws Exception {
    File dir = folder.getRoot ();
    File in = folder.newFolder ("in");
    AntBuild.resource (in, "ar_one.o");
    Files.write (new File (in, "notes.txt").toPath (), "not an object\n".getBytes (US_ASCII));
    // A symbolic link to a file that does not exist gives the unreadable case, and notes.txt gives
    // the not-an-object case; one build must report both.
    Files.createSymbolicLink (new File (in, "gone.o").toPath (), new File (dir, "missing.o").toPath ());
    AntBuild build = AntBuild.run (dir, "<createarchive outputDir=\"" + dir + "\"><fileset dir=\"in\"/></createarchive>");
    assertNotNull (build.failure);
    assertTrue (build.output, build.output.contains ("ERROR: elf,12," + new File (in, "notes.txt")
        + " is neither an ELF file nor an archive"));
    assertTrue (build.output, build.output.contains ("ERROR: elf,2,cannot read " + new File (in, "gone.o")));
    // The valid ar_one.o does not save the build: no archive is written at all.
    assertFalse (new File (dir, "archive.a").exists ());
  }
}
