package com.fenreren.product;

import com.fenreren.product.error.ErrorCollector;
import com.fenreren.product.error.ErrorDescription;
import com.fenreren.product.error.ErrorTaskContainer;
import com.fenreren.product.error.ProductError;
import com.fenreren.product.error.ProductException;

import galriren.CharArrays;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Just like {@link Product} but as an Ant Task.
 */
public abstract class ProductTask extends Task {

  /**
   * The core product
   */
  protected Product product = newProduct ();

  /** Container for the error output */
  private ErrorTaskContainer errorContainer;

  /**
   * Get the options of the product.
   *
   * @return the options of the product.
   */
  public ProductOptions getOptions () {
    return product.getOptions ();
  }
  
  /**
   * Set the verbose level.
   * @param level the verbose level between {@code 0} and {@code 9}.
   */
  public void setVerboseLevel(int level) {
      // Out-of-range levels are clamped, not rejected: 12 becomes 9 and -1 becomes 0.
      if (level < 0)
          level = 0;
      else if (level > 9)
          level = 9;
      getOptions().verboseLevel = level;
  }
  
  /**
   * Turns on/off the execution of the "sanity checks" like unchecked exceptions, ...
   * @param sanity <code>true</code> to check that the execution terminates normally.
   * <code>false</code> otherwise.
   */
  public void setSanityCheck(boolean sanity) {
      getOptions().sanityCheck = sanity;
  }

  /**
   * Every throwable from run is turned into a collected error, so outputError always runs and
   * decides whether the build stops.
   */
  public void execute () {
    ErrorCollector errors = product.getErrors ();

    try {
      product.run ();
    } catch (ProductException e) {
      errors.report (null, null, e);
    } catch (OutOfMemoryError e) {
      // Stack traces are printed only with sanityCheck; the reported error stays the same either
      // way.
      if (getOptions ().sanityCheck) e.printStackTrace ();
      ProductError error = new ProductError ();
      error.code = 2;
      error.arguments = new String[0];
      errors.report (null, null, error);
    } catch (StackOverflowError e) {
      if (getOptions ().sanityCheck) e.printStackTrace ();
      ProductError error = new ProductError ();
      error.code = 3;
      error.arguments = new String[0];
      errors.report (null, null, error);
    } catch (Throwable e) {
      if (getOptions ().sanityCheck) e.printStackTrace ();
      errors.report (null, null, new ProductError ().withCode (-1));
    }

    outputError ();
  }

  public void outputError () {
    ErrorCollector errors = this.product.getErrors ();
    // Without a container, errors go to standard output and any error fails the Ant build;
    // mustStop is read before printing.
    if (this.errorContainer == null) {
      boolean mustStop = errors.hasErrors ();
      errors.printTo (System.out); // ANT mode
      if (mustStop) {
        throw new BuildException ("Terminated with errors");
      }
    } else {
      // With a container, that container decides what to do with the errors and no BuildException
      // is thrown here.
      this.errorContainer.outputError (errors);
    }
  }

  /**
   * Let the subclasses create the product they want to manage.
   *
   * @return the product.
   */
  protected abstract Product newProduct ();

  public void addConfiguredErrorTaskContainer (ErrorTaskContainer errors) {
    this.errorContainer = errors;
  }

  public void setExpectedErrorsFilename(String filename) {
    // A blank name keeps the current error container unchanged.
    filename = filename.trim();
    if (filename.isEmpty()) {
      return;
    }
    ErrorTaskContainer newErrorContainer = new ErrorTaskContainer();
    // Warnings are omitted, so only errors are compared with the expected list.
    newErrorContainer.setOmitWarnings(true);
    try (FileInputStream is = new FileInputStream(filename)) {
      BufferedReader reader = new BufferedReader(new InputStreamReader (is, "UTF-8"));
      String line;
      int lineNumber = 0;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        ++lineNumber;
        // Blank lines and lines starting with # are skipped, but lineNumber counts every line so
        // messages point at the real file line.
        if (!line.isEmpty() && !line.startsWith("#")) {
          ErrorDescription errorDescription = this.parseErrorDescription(filename, lineNumber, line);
          newErrorContainer.addConfiguredErrorDescription(errorDescription);
        }
      }
    } catch (IOException e) {
      throw new BuildException ("Could not read expected errors filename " + filename);
    }
    // The container is replaced only after the whole file is parsed; a read or parse failure
    // leaves the previous one in place.
    this.addConfiguredErrorTaskContainer(newErrorContainer);
  }

  /**
   * @param line A line of a file that describes the expected errors.
   * {@code line} is not {@code null} and does not start nor end
   * with spaces.
   * @return A parsed error description
   * @throws BuildException when {@code line} cannot be parsed.
   */
  private ErrorDescription parseErrorDescription(String filename, int lineNumber, String line) {
    // Line format is category,kind,match message; any other field count is rejected.
    char[][] fields = CharArrays.split(line.toCharArray(), ',');
    final int expectedFields = 3;
    int actualFields = fields.length;
    if (actualFields != expectedFields) {
      throw this.newErrorDescriptionLineError(filename, lineNumber,
              "expected " + expectedFields + " fields but found " + actualFields);
    }
    ErrorDescription errorDescription = new ErrorDescription();
    errorDescription.setCategory(new String(fields[0]));
    String kindString = new String(fields[1]);
    int kind;
    try {
      // The kind must parse as an integer, for example "3"; text such as "x" is rejected with the
      // file name and line.
      kind = Integer.valueOf(kindString);
    } catch (NumberFormatException e) {
      throw this.newErrorDescriptionLineError(filename, lineNumber,
              "kind is not an integer (" + kindString + ")");
    }
    errorDescription.setKind(kind);
    errorDescription.setMatchMessage(new String(fields[2]));
    return errorDescription;
  }

  private BuildException newErrorDescriptionLineError(String filename, int lineNumber, String actualMessage) {
    throw new BuildException("Could not read expected errors filename " + filename
            + " at line " + lineNumber + ": " + actualMessage);
  }

  public Product getProduct () {
    return this.product;
  }
}
