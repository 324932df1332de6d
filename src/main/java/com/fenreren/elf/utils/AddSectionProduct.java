package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;

import galriren.Address;
import galriren.CharConverter;
import galriren.DataSection;
import galriren.DefaultCharConverter;
import galriren.ElfException;
import galriren.ElfFile;
import galriren.ElfReader;
import galriren.GalriRen;
import galriren.ElfWriter;
import galriren.Section;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class AddSectionProduct extends Product {

	@Override
	protected final ProductOptions createOptions() {
		return new AddSectionOptions();
	}

	/**
	 * Appends the contents of sectionFile as a new section named sectionName, then writes the ELF
	 * to outputDir/outputName.
	 */
	@Override
	public final void run() {
		AddSectionOptions options = (AddSectionOptions) super.options;
		CharConverter headerStrings = new DefaultCharConverter();
		ElfReader elfRead = new ElfReader(headerStrings);

		// 1. Read the ELF from file
		String pathname = this.requireOption(options.file, "file");
		String fileToAdd = this.requireOption(options.sectionFile, "sectionFile");
		String sectionName = this.requireOption(options.sectionName, "sectionName");

		if (this.errors.hasErrors()) {
			return;
		}
		File fElfIn32 = new File(pathname);
		ElfFile elf = GalriRen.readElf(elfRead, fElfIn32);
		if (this.errors.hasErrors()) {
			return;
		}

		// A null result means the section file could not be read.
		byte[] data = GalriRen.readFile(fileToAdd);
		if (data == null) {
			this.errors.reportAt(null, null, new ElfException()
					.cannotRead(fileToAdd));
			return;
		}

		// Add the new section
		java.util.ArrayList<Section> children = new ArrayList<Section>();
		for (Section child : elf.children) {
			children.add(child);
		}

		// The name is encoded with the same converter the writer uses. The size equals the data
		// length, so an empty file gives a zero-size section. An existing section of the same name
		// is not checked for.
		children.add(new DataSection((byte[]) headerStrings.decodeChars(sectionName.toCharArray()),
				1, 0, new Address(0),
				data.length, options.sectionAlignment, 0,
				data));
		elf.children = children.toArray(new Section[children.size()]);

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
		boolean success = GalriRen.writeFile(result, outputPath);
		if (success) {
			String msg = "Successfully generated " + outputFile;
			this.logInfo(1, msg, false);
		} else {
			this.errors.report(new ElfException().cannotWrite(outputPath));
		}
	}

	/**
	 * Reports a missing option but still returns the value, null included, so callers must check
	 * errors.
	 */
	private String requireOption(String file, String name) {
		if (file == null) {
			this.errors.reportAt(null, null, new ElfException()
					.missingOption(name));
		}
		return file;
	}
}
