/*
 * Ant task for adding a section: newProduct creates AddSectionProduct, and each setter stores one
 * attribute in its options, fetched through getOptions on every call. The product checks file,
 * sectionFile and sectionName only when it runs; an unset alignment stays 1.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

public class AddSectionTask extends ProductTask {

	@Override
	protected Product newProduct() {
		return new AddSectionProduct();
	}

	@Override
	public AddSectionOptions getOptions() {
		return (AddSectionOptions) getProduct().getOptions();
	}

	public void setFile(String file) {
		getOptions().file = file;
	}
	
	public void setSectionFile(String file) {
		getOptions().sectionFile = file;
	}
	
	public void setSectionName(String sectionName) {
		getOptions().sectionName = sectionName;
	}

	public void setSectionAlignment(int sectionAlignment) {
		getOptions().sectionAlignment = sectionAlignment;
	}
	
	public void setOutputDir(String str) {
		getOptions().outputDir = str;
	}

	public void setOutputName(String str) {
		getOptions().outputName = str;
	}
}
