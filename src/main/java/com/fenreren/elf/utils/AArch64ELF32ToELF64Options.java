package com.fenreren.elf.utils;

import com.fenreren.product.ProductOptions;

import java.io.File;
import java.io.PrintStream;

/**
 * Options for the converter. With command-line use, output directory and name come from the input
 * path.
 */
public class AArch64ELF32ToELF64Options extends ProductOptions {

	/**
	 * ELF32 AArch64 object file to convert.
	 */
	public String file;

	/** Directory where the output ELF file is saved */
	public String outputDir = System.getProperty("user.dir");

	/** Name of the output ELF file */
	public String outputName = "executable";

	@Override
	public final boolean parseArguments(String[] args) {
		// Exactly one argument, the input path, is accepted; any other count fails parsing.
		if (args.length != 1) {
			return false;
		}
		final File f = new File(args[0]);
		file = f.getAbsolutePath();
		// Output goes to the input's own directory under its own name, so the converted file
		// replaces the input.
		outputDir = f.getAbsoluteFile().getParent();
		outputName = f.getName();
		return true;
	}

	@Override
	public final void printUsage(final PrintStream out) {
		out.print("Usage: AArch64ELF32ToELF64Main [filename]\n");
		out.print("\tfilename: ELF32 AArch64 object file to convert (overridden)\n");
	}
}
