package com.fenreren.elf.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs an Ant build file that declares the six tasks with taskdef, as a user's build does.
 */
final class AntBuild {

  /** What the tools printed. */
  final String output;

  /** The build's failure, or null when it passed. */
  final BuildException failure;

  private AntBuild (String output, BuildException failure) {
    this.output = output;
    this.failure = failure;
  }

  /**
   * Writes build.xml in dir, with the given task elements as its one target, and runs it there.
   * The tasks take their paths as given, so a build names them as ${basedir}/name.
   */
  static AntBuild run (File dir, String tasks) throws IOException {
    String[][] defs = { { "elf32to64", "AArch64ELF32ToELF64Task" }, { "addsection", "AddSectionTask" },
        { "createarchive", "CreateArchiveTask" }, { "objcopy", "ObjcopyTask" },
        { "fwstrip", "FirmwareStripperTask" }, { "updatesection", "UpdateSectionTask" } };
    StringBuilder xml = new StringBuilder ("<project name=\"test\" default=\"run\" basedir=\".\">\n");
    for (String[] def : defs) {
      xml.append ("<taskdef name=\"").append (def[0]).append ("\" classname=\"com.fenreren.elf.utils.")
          .append (def[1]).append ("\"/>\n");
    }
    xml.append ("<target name=\"run\">\n").append (tasks).append ("\n</target>\n</project>\n");
    File buildFile = new File (dir, "build.xml");
    Files.write (buildFile.toPath (), xml.toString ().getBytes (StandardCharsets.UTF_8));

    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream ();
    System.setOut (new PrintStream (captured, true, "UTF-8"));
    BuildException failure = null;
    try {
      Project project = new Project ();
      project.init ();
      // Surefire sets the system property basedir; the build's own folder takes its place.
      project.setUserProperty ("basedir", dir.getAbsolutePath ());
      ProjectHelper.configureProject (project, buildFile);
      project.executeTarget ("run");
    } catch (BuildException e) {
      failure = e;
    } finally {
      System.setOut (out);
    }
    String output = captured.toString ("UTF-8");
    out.print (output);
    return new AntBuild (output, failure);
  }

  /**
   * Copies a test resource into dir.
   */
  static File resource (File dir, String name) throws IOException {
    File file = new File (dir, name);
    Files.copy (AntBuild.class.getResourceAsStream ("/" + name), file.toPath ());
    return file;
  }
}
