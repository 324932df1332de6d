package com.fenreren.product;

import java.io.PrintStream;

/**
 * Command line options of the product.
 */
public abstract class ProductOptions {
  
  /**
   * Verbose level.
   */
  public int verboseLevel;

  /**
   * Sanity check.
   */
  public boolean sanityCheck;

  /**
   * Parses the command line and fills the options.
   * @param args the command line arguments.
   * @return {@code true} if parsing was successful and {@code false} if help was requested.
   */
  public boolean parseArguments (String[] args) {
    // Flags apply in order and a later verbose flag overrides an earlier one: "-verbose
    // -verboseee" gives 3. A help flag stops at once, keeping flags already read. Unknown
    // arguments are ignored.
    for (String arg : args) {
      if (isHelpFlag (arg)) { return false; }
      // The number of e's after "-verbos" sets the level, from 1 up to 9.
      if (arg.equals ("-verbose")) {
        this.verboseLevel = 1;
        continue;
      } else if (arg.equals ("-verbosee")) {
          this.verboseLevel = 2;
          continue;
      } else if (arg.equals ("-verboseee")) {
          this.verboseLevel = 3;
          continue;
      } else if (arg.equals ("-verboseeee")) {
          this.verboseLevel = 4;
          continue;
      } else if (arg.equals ("-verboseeeee")) {
          this.verboseLevel = 5;
          continue;
      } else if (arg.equals ("-verboseeeeee")) {
          this.verboseLevel = 6;
          continue;
      } else if (arg.equals ("-verboseeeeeee")) {
          this.verboseLevel = 7;
          continue;
      } else if (arg.equals ("-verboseeeeeeee")) {
          this.verboseLevel = 8;
          continue;
      } else if (arg.equals ("-verboseeeeeeeee")) {
          this.verboseLevel = 9;
          continue;
      } else if (arg.equals ("-sanityCheck")) {
    	this.sanityCheck = true;
        continue;
      } else if (isHelpFlag (arg)) {
          this.printUsage (System.out);
      }
    }
    
    return true;
  }
  
  /**
   * Print the usage of the application when it fails or help is requested.
   * @param out the output stream on which to write the usage help.
   * Usually this is {@code System.out}.
   */
  public void printUsage (PrintStream out) {
      out.print ("-verbose[e....e]\n" +
                 "\textra messages are printed out to the console " +
                 "(add extra e to get more messages)\n");
  }

  /**
   * Tells whether the argument requests help.
   * @param arg a command line argument.
   * @return {@code true} for {@code -h} or {@code -help}.
   */
  private static boolean isHelpFlag (String arg) {
    // Matching is exact and case-sensitive, so "-H" or "--help" is not a help request.
    if (!arg.equals ("-h") && !arg.equals ("-help")) {
      return false;
    }
    return true;
  }

}
