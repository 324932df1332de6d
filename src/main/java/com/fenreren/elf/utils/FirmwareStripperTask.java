/*
 * Ant task that configures an ElfStripper product: each setter forwards one attribute to a setter
 * on the stripper's options, which getOptions casts to ElfStripperOptions. The
 * generateExtensibleFirmware attribute is passed to setInstalledFeatures, and the file-typed
 * attributes are handed over as File objects, not strings.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductTask;

import java.io.File;

public class FirmwareStripperTask extends ProductTask {

	@Override
	protected Product newProduct() {
		return new ElfStripper();
	}

	/**
	 * This cast relies on ElfStripper creating ElfStripperOptions.
	 */
	@Override
	public ElfStripperOptions getOptions() {
		return (ElfStripperOptions) getProduct().getOptions();
	}

	public void setExecutableFile(File file) {
		getOptions().setInputFile(file);
	}

	public void setOutputDir(File file) {
		getOptions().setOutputDir(file);
	}

	/**
	 * The output name is handed to setBaseName on the options.
	 */
	public void setOutputName(String str) {
		getOptions().setBaseName(str);
	}

	public void setOutputFileExtension(String str) {
		getOptions().setExtension(str);
	}

	public void setGenerateExtensibleFirmware(boolean value) {
		getOptions().setInstalledFeatures(value);
	}

	public void setSymbolPrefix(String prefix) {
		getOptions().setSymbolPrefix(prefix);
	}
}
