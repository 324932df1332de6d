/*
 * Ant attributes file, sectionFile, sectionName, symbolName, outputDir and outputName are copied
 * into the options of a SectionInserter product. Every setter goes through getOptions, so its cast
 * must hold. The outputDir and outputName attributes land in fields named outputDirectory and
 * outputFileName, whose names differ from the attribute names.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

/**
 * Ant task that updates a section of an ELF file.
 */
public class UpdateSectionTask extends ProductTask {

	@Override
	protected Product newProduct() {
		return new SectionInserter();
	}

	/**
	 * This cast relies on SectionInserter creating SectionInserterOptions.
	 */
	@Override
	public SectionInserterOptions getOptions() {
		return (SectionInserterOptions) getProduct().getOptions();
	}

	public void setFile(String file) {
		getOptions().file = file;
	}

	public void setSectionFile(String file) {
		getOptions().sectionFile = file;
	}

	public void setSectionName(String name) {
		getOptions().sectionName = name;
	}

	public void setSymbolName(String name) {
		getOptions().symbolName = name;
	}

	public void setOutputDir(String str) {
		getOptions().outputDirectory = str;
	}

	public void setOutputName(String str) {
		getOptions().outputFileName = str;
	}
}
