package com.fenreren.product;

import com.fenreren.product.error.ErrorCollector;
import com.fenreren.product.error.ProductError;
import com.fenreren.product.error.ProductException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class represents a tool that can be executed or used from within an ANT task.
 */
public abstract class Product {

  /**
   * Options of the product.
   */
  protected ProductOptions options;
  
  /**
   * Set of error reported by the tool.
   */
  protected ErrorCollector errors;

  /**
   * Cache the description of the product.
   */
  private String cachedDescription;

  /**
   * Creates a new product.
   */
  public Product () {
    super ();
    // createOptions runs inside this constructor, before subclass fields are initialised, so
    // overrides must not depend on them.
    this.options = createOptions ();
    this.errors = new ErrorCollector ();
    new ProductSetup (1);
  }

  /**
   * Starts process.
   */
  public final void start (String[] args) {
	// when the sanity check or the special mode is requested, run without the try/catch block
	boolean isSanity = false;
    // The raw arguments are scanned before parsing; either flag removes the catch-all so a
    // throwable reaches the JVM with its stack trace.
    int i = args.length;
    while (--i >= 0) {
    	if (args[i].equals("-sanityCheck") || args[i].equals("-istSpecialMode")) {
    		isSanity = true;
    		break;
    	}
    }
	boolean error = false;
	if (isSanity) {
	    // the jvm terminates and reports an error
		error = runWith(args);
	} else {
	    try {
	    	error = runWith(args);
	    } catch (Throwable e) {
	      // Otherwise any throwable becomes one generic message and exit code -1.
	      System.out.println (new ProductError ().withCode (-1).getText ());
	      System.exit (-1);
	    }
	}
    // The process exits with 1 only on errors; success returns without calling System.exit.
    if (error) {
      System.exit (1);
    }
  }

  /**
   * Creates empty options for the product.
   *
   * @return a new instance of options.
   */
  protected abstract ProductOptions createOptions ();

  /**
   * Executes the task.
   */
  public abstract void run ();

  private boolean runWith (String[] args) {
    ErrorCollector errors = this.errors;
    try {
      boolean parsed = this.options.parseArguments (args);
      // false means help was requested: usage is printed and the run counts as failed, so start
      // exits with 1.
      if (!parsed) {
        printHelp ();
        return true;
      }
    } catch (ProductException e) {
      errors.report (null, null, e);
    }
    // The result of printTo is used as the error flag; option errors print the usage and skip run.
    if (errors.printTo (System.out)) {
      printHelp ();
      return true;
    }
    try {
      run ();
    } catch (ProductException e) {
      errors.report (null, null, e);
    }

    return errors.printTo (System.out);
  }

  private void printHelp () {
    System.out.print (getDescription ());
    System.out.println (" - " + getCopyright ());
    this.options.printUsage(System.out);
  }

  /**
   * Builds the long description of the product, that with version number.
   * @return a human-readable description of this product.
   */
  public String getDescription () {
    String name;
    String version;
    // The description is built once and cached; the resource is looked up next to the concrete
    // subclass.
    if (this.cachedDescription != null)
      return this.cachedDescription;
    InputStream ih = this.getClass ().getResourceAsStream ("product.properties");
    name = version = null;
    if (ih != null) {
      Properties properties = new Properties ();
      try (ih) {
        // A load failure is ignored and missing keys fall back to the "Unknown" defaults below.
        properties.load (ih);
      } catch (IOException e) {
        // swallow
      }
      name = (String) properties.get ("product.printable.name");
      version = (String) properties.get ("product.version");
    }
    if (name == null) {
      name = "Unknown product";
    }
    if (version == null) {
      version = "Unknown version";
    }
    this.cachedDescription = name + " - " + version;
    return this.cachedDescription;
  }

  /**
   * Returns the copyright string.
   * @return the nice and short copyright string.
   */
  private String getCopyright () {
    int startYear = getStartYear ();
    int endYear = getEndYear ();
    // With 2004 and 2014 this gives "2004-2014"; equal years print a single year.
    return "(c) Example Systems - " + startYear + ((endYear != startYear) ? ("-" + endYear)
                                                               : "");
  }

  /**
   * Gets the first year of the product.
   * @return the first year of the product.
   */
  public int getStartYear () {
    return 2004;
  }

  /**
   * Gets the last year of the product.
   * @return the last year of the product.
   */
  public int getEndYear () {
    return 2014;
  }

  /**
   * Called each time something is written to let this product enable or disable messages at the given level.
   * @param level level of this message.
   * @return <code>true</code> if this message must be logged, <code>false</code> otherwise.
   */
  private boolean isLevelEnabled (int level, boolean abort) {
    // A message at level 1 appears from -verbose upward; level 0 always appears unless abort is
    // set.
    if (abort) return false;
    if (level > this.options.verboseLevel) return false;
    return true;
  }

  /**
   * Logs an info message.
   * @param level level of this info.
   * @param message message to log.
   * @param abort this message terminates the job.
   */
  public final void logInfo (final int level, final String message, final boolean abort) {
    if (isLevelEnabled (level, false)) {
      System.out.println ("INFO: " + message);
    }
  }

  /**
   * Gets the error collector of this task.
   * @return this product's errors.
   */
  public final ErrorCollector getErrors () {
    return this.errors;
  }

  /**
   * @return this product's options.
   */
  public ProductOptions getOptions () {
    return this.options;
  }
}
