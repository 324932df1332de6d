package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

/**
 * This task calls the objcopy product
 */
public class ObjcopyTask extends ProductTask {

	@Override
	protected Product newProduct() {
		return new BinaryExtractor();
	}

	@Override
	public BinaryExtractorOptions getOptions() {
		return (BinaryExtractorOptions) getProduct().getOptions();
	}

	public void setExecutableFile(String str) {
		getOptions().inputPath = str;
	}

	public void setOutputDir(String str) {
		getOptions().outputDir = str;
	}

	/**
	 * The outputName and suffix attributes fill baseName and extension.
	 */
	public void setOutputName(String str) {
		getOptions().baseName = str;
	}

	public void setSuffix(String str) {
		getOptions().extension = str;
	}

	/**
	 * The Ant attribute maxPaddingMergeSegments is stored as the option maxGap.
	 */
	public void setMaxPaddingMergeSegments(int val) {
		getOptions().maxGap = val;
	}

	/**
	 * The Ant attribute sectionName selects the data sections to write, by name.
	 */
	public void setSectionName(String str) {
		getOptions().sectionName = str;
	}
}
