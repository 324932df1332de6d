/*
 * Ant wrapper for the converter: newProduct supplies the product, and each attribute setter writes
 * directly into the options object fetched through the product, so the cast in getOptions must
 * hold.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

public class AArch64ELF32ToELF64Task extends ProductTask {

	@Override
	protected Product newProduct() {
		return new AArch64ELF32ToELF64Product();
	}

	@Override
	public AArch64ELF32ToELF64Options getOptions() {
		return (AArch64ELF32ToELF64Options) getProduct().getOptions();
	}

	public void setFile(String file) {
		getOptions().file = file;
	}
	
	public void setOutputDir(String str) {
		getOptions().outputDir = str;
	}

	public void setOutputName(String str) {
		getOptions().outputName = str;
	}
}
