package com.fenreren.elf.utils;

import com.fenreren.product.ProductOptions;

/**
 * Set of options needed for the {@link SectionInserter}.
 */
public class SectionInserterOptions extends ProductOptions {

  /**
   * ELF file to operate on.
   */
  public String file;

  /**
   * Name of the requested input file.
   */
  public String sectionFile;

  /**
   * Name of the input section into which 'sectionFile' is inserted.
   */
  public String sectionName;

  /**
   * Name of the symbol at which 'sectionFile' is inserted.
   */
  public String symbolName;

  /**
   * The directory where the output is placed. Default is 'user.dir'.
   */
  public String outputDirectory = System.getProperty ("user.dir");

  /**
   * Name of the output file.
   */
  public String outputFileName = "executable";

}
