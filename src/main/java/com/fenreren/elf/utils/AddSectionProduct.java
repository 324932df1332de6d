/*
 * Appends one section, holding the bytes of a given file, to an ELF image and writes the result to
 * outputDir/outputName. run checks the three required options, reads the ELF and the section file,
 * and rebuilds the image's child array with a new DataNode at the end. It then serializes the
 * image to a buffer and saves it.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;

import galriren.Address;
import galriren.ByteInterner;
import galriren.DataNode;
import galriren.HashByteInterner;
import galriren.ElfException;
import galriren.ElfImage;
import galriren.ElfReader;
import galriren.ElfTools;
import galriren.ElfWriter;
import galriren.BaseNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class AddSectionProduct extends Product {

	@Override
	protected final ProductOptions createOptions() {
		return new AddSectionOptions();
	}

	@Override
	public final void run() {
		AddSectionOptions options = (AddSectionOptions) super.options;
		ByteInterner headerStrings = new HashByteInterner();
		ElfReader elfRead = new ElfReader(headerStrings);

		// 1. Read the ELF from file
		String pathname = this.requireOption(options.file, "file");
		String fileToAdd = this.requireOption(options.sectionFile, "sectionFile");
		String sectionName = this.requireOption(options.sectionName, "sectionName");

		if (this.errors.hasErrors()) {
			return;
		}
		File fElfIn32 = new File(pathname);
		ElfImage elf = ElfTools.readElf(elfRead, fElfIn32);
		if (this.errors.hasErrors()) {
			return;
		}

		byte[] data = ElfTools.readFile(fileToAdd);
		// A null result means the section file could not be read; nothing has been written yet.
		if (data == null) {
			this.errors.report(null, null, new ElfException()
					.cannotRead(fileToAdd));
			return;
		}

		// Add the new section
		ArrayList<BaseNode> children = new ArrayList<BaseNode>();
		// Children are copied into a list because the image holds a fixed array; the new node goes
		// after all existing children.
		for (BaseNode child : elf.children) {
			children.add(child);
		}

		// The name is turned into bytes through the interner shared with the reader and writer;
		// the node gets size data.length, the configured alignment, address 0 and the file bytes
		// as contents.
		children.add(new DataNode((byte[]) headerStrings.decodeChars(sectionName.toCharArray()),
				1, 0, new Address(0),
				data.length, options.sectionAlignment, 0,
				data));
		elf.children = children.toArray(new BaseNode[children.size()]);

		// 2. Rewrite ELF
		ElfWriter elfWrite = new ElfWriter(headerStrings, super.getErrors());
		elfWrite.setBuffered(true);

		// Suppress the writer's warning number 1
		elfWrite.suppressWarnings(1);

		// First write to a buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				(int) fElfIn32.length());

		try {
			elfWrite.write(elf, baos);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		byte[] result = baos.toByteArray();

		// 3. Save to new file
		File outputFile = new File(options.outputDir);
		outputFile.mkdirs();
		outputFile = new File(outputFile, options.outputName);

		String outputPath = outputFile.getAbsolutePath();
		boolean success = ElfTools.writeFile(result, outputPath);
		if (success) {
			String msg = "Successfully generated " + outputFile;
			this.logInfo(1, msg, false);
		} else {
			this.errors.report(new ElfException().cannotWrite(outputPath));
		}
	}

	/**
	 * Reports a missing option but still returns null, so each missing option is reported and the
	 * caller checks the error list once after all three.
	 */
	private String requireOption(String file, String name) {
		if (file == null) {
			this.errors.report(null, null, new ElfException()
					.missingOption(name));
		}
		return file;
	}
}
