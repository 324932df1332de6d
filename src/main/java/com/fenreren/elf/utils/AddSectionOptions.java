package com.fenreren.elf.utils;

import com.fenreren.product.ProductOptions;

/**
 * AddSectionProduct reports file, sectionFile and sectionName as missing when left null.
 * sectionAlignment defaults to 1.
 */
public class AddSectionOptions extends ProductOptions {

	/**
	 * ELF file to which the section is added.
	 */
	public String file;

	/**
	 * File containing section data.
	 */
	public String sectionFile;

	/** Directory where the output ELF file is saved */
	public String outputDir = System.getProperty("user.dir");

	/** Name of the output ELF file */
	public String outputName = "executable";

	/**
	 * Section name.
	 */
	public String sectionName;

	/**
	 * Alignment of section data.
	 */
	public int sectionAlignment = 1;
}
