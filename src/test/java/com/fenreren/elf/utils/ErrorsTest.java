/*
 * Checks how tasks report errors against expected errors, both through whole Ant runs made with
 * AntBuild.run in a temporary folder and by calling ErrorTaskContainer directly. objcopyExpecting
 * writes expected.txt and runs objcopy without executableFile, so each such run reports the same
 * elf,4 error, and the file's contents decide whether the build passes. The table test builds an
 * ErrorCollector and a set of ErrorDescriptions for each case. assertMatch turns a returned or
 * thrown outputError into a pass or a fail.
 */
package com.fenreren.elf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenreren.product.error.ErrorCollector;
import com.fenreren.product.error.ErrorDescription;
import com.fenreren.product.error.ErrorTaskContainer;

import galriren.ElfException;
import galriren.ErrorMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Errors, messages and expected errors, the same in every task.
 */
public class ErrorsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder ();

  /** An objcopy run without executableFile reports elf,4,missing option executableFile. */
  private AntBuild objcopyExpecting (String expected) throws Exception {
    // Every call in one test uses the same root, so a second call overwrites expected.txt.
    File dir = folder.getRoot ();
    Files.write (new File (dir, "expected.txt").toPath (), expected.getBytes (StandardCharsets.UTF_8));
    return AntBuild.run (dir, "<objcopy expectedErrorsFilename='${basedir}/expected.txt'/>");
  }

  @Test
  public void expectedErrorsFileDecidesTheBuild () throws Exception {
    // The comment line and the blank line are skipped. The third field only has to occur in the
    // message, as executableFile does in "missing option executableFile".
    AntBuild build = objcopyExpecting ("# objcopy without input\n\nelf,4,executableFile\n");
    assertNull (build.failure);
    // An expected error is still printed; it just does not fail the build.
    assertTrue (build.output.contains ("ERROR: elf,4,missing option executableFile"));

    // Kind 9 does not match the reported kind 4, so both are listed: the real error as unexpected
    // and the listed one as missing.
    String message = objcopyExpecting ("elf,9,executableFile\n").failure.getMessage ();
    assertTrue (message, message.contains ("unexpected error: elf,4,missing option executableFile"));
    assertTrue (message, message.contains ("missing error: elf,9,executableFile"));

    File dir = folder.getRoot ();
    // The same expectation can be given inline as a nested errorDescription, using matchMessage in
    // place of the file's third field.
    build = AntBuild.run (dir, "<objcopy><errorTaskContainer>"
        + "<errorDescription category='elf' kind='4' matchMessage='missing option'/>"
        + "</errorTaskContainer></objcopy>");
    assertNull (build.failure);
  }

  @Test
  public void malformedExpectedErrorsFileNamesItsLine () throws Exception {
    String message = objcopyExpecting ("# comment\nelf,4\n").failure.getMessage ();
    assertTrue (message, message.endsWith ("expected.txt at line 2: expected 3 fields but found 2"));
    message = objcopyExpecting ("\nelf,four,executableFile\n").failure.getMessage ();
    assertTrue (message, message.endsWith ("expected.txt at line 2: kind is not an integer (four)"));
  }

  /**
   * outputError returns when the errors match and throws BuildException when they do not. Each
   * branch asserts the opposite outcome fails, and the exception message is shown when a match was
   * expected.
   */
  private static void assertMatch (boolean expected, ErrorTaskContainer container, ErrorCollector errors) {
    try {
      container.outputError (errors);
      assertTrue ("matched", expected);
    } catch (BuildException e) {
      assertFalse (e.getMessage (), expected);
    }
  }

  private static ErrorDescription description (String category, int kind, String match) {
    ErrorDescription description = new ErrorDescription ();
    description.setCategory (category);
    description.setKind (kind);
    description.setMatchMessage (match);
    return description;
  }

  /**
   * Each code becomes one ElfException reported with that code. A warning, if asked for, is
   * reported after them as a separate ErrorMessage.
   */
  private static ErrorCollector errors (boolean warning, int... codes) {
    ErrorCollector errors = new ErrorCollector ();
    for (int code : codes) {
      errors.report (new ElfException ().withCode (code));
    }
    if (warning) {
      ErrorMessage message = new ErrorMessage ();
      message.warning = true;
      errors.report (message);
    }
    return errors;
  }

  @Test
  public void eachErrorMatchesOneDescriptionOfSameCategoryKindAndText () {
    // Row 2 differs from row 1 only in keeping warnings, so the undescribed warning breaks the
    // match. Rows 3 to 5 differ in category, kind or text. Rows 6 and 7 show that one description
    // covers only one error. Row 8 matches because nothing is reported and nothing is expected.
    Object[][] cases = {
        // omit warnings, errors reported, descriptions, match
        { true, errors (true, 1), new ErrorDescription[] { description ("elf", 1, "section-name") }, true },
        { false, errors (true, 1), new ErrorDescription[] { description ("elf", 1, "section-name") }, false },
        { true, errors (false, 1), new ErrorDescription[] { description ("writer", 1, "") }, false },
        { true, errors (false, 1), new ErrorDescription[] { description ("elf", 0, "") }, false },
        { true, errors (false, 1), new ErrorDescription[] { description ("elf", 1, "symbol") }, false },
        { true, errors (false, 1, 1), new ErrorDescription[] { description ("elf", 1, "") }, false },
        { true, errors (false, 1), new ErrorDescription[] { description ("elf", 1, ""), description ("elf", 1, "") }, false },
        { true, errors (false), new ErrorDescription[0], true } };
    for (Object[] c : cases) {
      ErrorTaskContainer container = new ErrorTaskContainer ();
      container.setOmitWarnings ((Boolean) c[0]);
      for (ErrorDescription description : (ErrorDescription[]) c[2]) {
        container.addConfiguredErrorDescription (description);
      }
      assertMatch ((Boolean) c[3], container, (ErrorCollector) c[1]);
    }
  }

  @Test
  public void verboseLevelShowsInfoAndAThrowableIsAnUnexpectedError () throws Exception {
    File dir = folder.getRoot ();
    AntBuild.resource (dir, "aarch64-ilp32.o");
    String task = "<elf32to64 file='${basedir}/aarch64-ilp32.o' outputDir='${basedir}/out' verboseLevel='%d'/>";
    // verboseLevel 0 prints no INFO lines, and level 12 prints the success message.
    assertFalse (AntBuild.run (dir, String.format (task, 0)).output.contains ("INFO:"));
    assertTrue (AntBuild.run (dir, String.format (task, 12)).output.contains ("INFO: Successfully generated"));

    // Only the ELF identification: reading the header runs past the end of the file.
    Files.write (new File (dir, "short.o").toPath (), new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    AntBuild build = AntBuild.run (dir, "<elf32to64 file='${basedir}/short.o' outputDir='${basedir}/out2'/>");
    // The failure message stays generic; the underlying throwable appears in the log as a
    // product,-1 unexpected error.
    assertEquals ("Terminated with errors", build.failure.getMessage ());
    assertTrue (build.output, build.output.contains ("ERROR: product,-1,unexpected error"));
  }
}
