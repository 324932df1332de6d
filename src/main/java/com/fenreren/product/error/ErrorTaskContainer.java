package com.fenreren.product.error;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Expected errors of a task: the build passes only when the reported errors are exactly those
 * described.
 */
public class ErrorTaskContainer {

  private final List<ErrorDescription> descriptions = new ArrayList<ErrorDescription> ();

  private boolean omitWarnings;

  public void setOmitWarnings (boolean omitWarnings) {
    this.omitWarnings = omitWarnings;
  }

  public void addConfiguredErrorDescription (ErrorDescription description) {
    this.descriptions.add (description);
  }

  /**
   * Prints the errors, then matches each one with one expected description.
   *
   * @throws BuildException naming the unexpected errors and the missing descriptions.
   */
  public void outputError (ErrorCollector errors) {
    List<ProductException> reported = new ArrayList<ProductException> ();
    for (ProductException error : errors.getEntries ()) {
      if (!(this.omitWarnings && error.warning)) {
        reported.add (error);
      }
    }
    errors.printTo (System.out);
    List<ErrorDescription> missing = new ArrayList<ErrorDescription> (this.descriptions);
    StringBuilder message = new StringBuilder ();
    for (ProductException error : reported) {
      ErrorDescription found = null;
      for (ErrorDescription description : missing) {
        if (description.matches (error)) {
          found = description;
          break;
        }
      }
      if (found == null) {
        message.append ("\nunexpected error: ").append (error.getMessage ());
      } else {
        missing.remove (found);
      }
    }
    for (ErrorDescription description : missing) {
      message.append ("\nmissing error: ").append (description);
    }
    if (message.length () > 0) {
      throw new BuildException ("Errors differ from the expected ones:" + message);
    }
  }
}
