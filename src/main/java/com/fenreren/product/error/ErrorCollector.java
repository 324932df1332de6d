package com.fenreren.product.error;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and warnings of a run until they are printed.
 */
public class ErrorCollector {

  private final List<ProductException> entries = new ArrayList<ProductException> ();

  /**
   * Records an error; source and location are not kept.
   */
  public void report (Object source, Object location, ProductException error) {
    report (error);
  }

  public void report (ProductException error) {
    this.entries.add (error);
  }

  /**
   * @return whether an error, not a warning, is held.
   */
  public boolean hasErrors () {
    for (ProductException entry : this.entries) {
      if (!entry.warning) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints and clears what is held.
   *
   * @return whether errors were among it.
   */
  public boolean printTo (PrintStream out) {
    boolean errors = hasErrors ();
    for (ProductException entry : this.entries) {
      out.println ((entry.warning ? "WARNING: " : "ERROR: ") + entry.getMessage ());
    }
    this.entries.clear ();
    return errors;
  }

  public List<ProductException> getEntries () {
    return this.entries;
  }
}
