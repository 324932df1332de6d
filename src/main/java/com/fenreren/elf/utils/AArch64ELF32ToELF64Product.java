/*
 * Converts an AArch64 ELF32 object file to ELF64 form in three stages: read the file named by the
 * options into an ElfImage, patch that image in memory, then serialize it to a byte buffer and
 * save it as outputDir/outputName. Reading stops early if the file option is missing, if the error
 * list holds errors after reading, or if either header check fails, and each of these cases is
 * reported through the inherited error list. Patching marks the image as 64-bit and renumbers
 * every relocation entry whose type is below 0x100. For one type it also edits the target
 * section's bytes. A type with no mapping stops the run by throwing.
 */
package com.fenreren.elf.utils;

import com.fenreren.product.Product;
import com.fenreren.product.ProductOptions;

import galriren.DataNode;
import galriren.HashByteInterner;
import galriren.ElfException;
import galriren.ElfImage;
import galriren.ElfHeader;
import galriren.ElfReader;
import galriren.ElfTools;
import galriren.ElfWriter;
import galriren.Reference;
import galriren.LinkNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class AArch64ELF32ToELF64Product extends Product {

	@Override
	protected final ProductOptions createOptions() {
		return new AArch64ELF32ToELF64Options();
	}

	@Override
	public final void run() {
		// The cast holds because createOptions returns this options class.
		AArch64ELF32ToELF64Options options = (AArch64ELF32ToELF64Options) super.options;
		// One interner instance is shared by the reader here and the writer created later.
		HashByteInterner headerStrings = new HashByteInterner();
		ElfReader elfRead = new ElfReader(headerStrings);

		// 1. Read the ELF32 from file
		String pathname = options.file;
		if (pathname == null) {
			this.errors.report(null, null, new ElfException().missingOption("file"));
		}

		// Checks the error list instead of returning at the report above, so any error reported
		// earlier also stops the run.
		if (this.errors.hasErrors()) {
			return;
		}
		File fElfIn32 = new File(pathname);
		ElfImage elf = ElfTools.readElf(elfRead, fElfIn32);
		if (this.errors.hasErrors()) {
			return;
		}

		// Already a 64-bit file
		if (elf.start == 2) {
			ElfException error = new ElfException();
			error.code = 13;
			error.arguments = new String[] { fElfIn32.getAbsolutePath() };
			this.errors.report(error);
			return;
		}

		// Not an AArch64 file
		if (elf.size != 183) {
			ElfException error = new ElfException();
			error.code = 14;
			error.arguments = new String[] { fElfIn32.getAbsolutePath() };
			this.errors.report(error);
			return;
		}

		// Rewrite e_ident field
		elf.start = 2;
		// le sets the byte order of the in-place patch for type 27: when it is true, the low byte
		// goes at the lowest offset.
		boolean le = (elf.end == 1);

		// Remap ELF32 relocation types (below 0x100) to their ELF64 AArch64 numbers
		ArrayList<LinkNode> relocList = new ArrayList<LinkNode>();
		// Gathers every LinkNode in the image; each holds relocation entries as children and, in
		// extra2, the section whose bytes the type 27 patch edits.
		ElfTools.collect(elf, LinkNode.class, relocList);
		for (LinkNode rel : relocList) {
			DataNode targetSection = rel.extra2;
			for (Reference entry : rel.children) {
				// The entry's length field carries the relocation type, and its index field is the
				// byte offset into the target section's data2.
				int type = entry.length;
				// Types of 0x100 and above are kept as they are, so entries that are already
				// remapped pass through unchanged.
				if (type < 0x100) {
					// Each listed type maps to one fixed value; 24, 28 and every value from 30 to
					// 0xff have no case and fall through to default.
					switch (type) {
					case 1:
						type = 0x102;
						break;

					case 2:
						type = 0x103;
						break;

					case 3:
						type = 0x105;
						break;

					case 4:
						type = 0x106;
						break;

					case 5:
						type = 0x107;
						break;

					case 6:
						type = 0x108;
						break;

					case 7:
						type = 0x109;
						break;

					case 8:
						type = 0x10e;
						break;

					case 9:
						type = 0x111;
						break;

					case 10:
						type = 0x112;
						break;

					case 11:
						type = 0x113;
						break;

					case 12:
						type = 0x115;
						break;

					case 13:
						type = 0x116;
						break;

					case 14:
						type = 0x11c;
						break;

					case 15:
						type = 0x11d;
						break;

					case 16:
						type = 0x11e;
						break;

					case 17:
						type = 0x12b;
						break;

					case 18:
						type = 0x117;
						break;

					case 19:
						type = 0x118;
						break;

					case 20:
						type = 0x11a;
						break;

					case 21:
						type = 0x11b;
						break;

					case 22:
						type = 0x11f;
						break;

					case 23:
						type = 0x120;
						break;

					case 25:
						type = 0x135;
						break;

					case 26:
						type = 0x137;
						break;

					case 27:
						{
							// Set the two top bits of the value at the relocated place
							int cur = ElfHeader.readInt(targetSection.data2,
									entry.index, le);
							// For example, 0x00001234 becomes 0xC0001234; bits that are already
							// set stay set.
							cur |= 0xc000_0000;
							byte[] bytes = targetSection.data2;
							int offset = entry.index;
							// The 4 bytes are written back in the order they were read, so in the
							// little-endian case 0xC0001234 is stored as 34 12 00 C0.
							if (le) {
								bytes[offset++] = (byte) cur;
								bytes[offset++] = (byte) (cur >>> 8);
								bytes[offset++] = (byte) (cur >>> 16);
								bytes[offset] = (byte) (cur >>> 24);
							} else {
								bytes[offset++] = (byte) (cur >>> 24);
								bytes[offset++] = (byte) (cur >>> 16);
								bytes[offset++] = (byte) (cur >>> 8);
								bytes[offset] = (byte) cur;
							}
							type = 0x138;
						}
						break;

					case 29:
						type = 0x13a;
						break;

					default:
						{
							// Thrown rather than added to the error list, so run ends without an
							// output file; the argument is the unmapped type number.
							ElfException error = new ElfException();
							error.code = 15;
							error.arguments = new String[] { String.valueOf(entry.length) };
							throw error;
						}
					}

					// Reached only from a case that set type, because default throws.
					entry.length = type;
				}
			}

			String msg = "Successfully converted '" + fElfIn32 + "'.";
			this.logInfo(1, msg, false);
		}

		// 2. Rewrite ELF with ELF64 support
		ElfWriter elfWrite = new ElfWriter(headerStrings, super.getErrors());
		elfWrite.setBuffered(false);

		// Suppress the writer's warning number 1
		elfWrite.suppressWarnings(1);

		// First write to a buffer
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				(int) fElfIn32.length());

		try {
			elfWrite.write(elf, baos);
		} catch (IOException e) {
			// The target is an in-memory stream, so an IOException is not expected and is turned
			// into an AssertionError.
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
			// A failed write is reported, not thrown, so run returns normally in either case.
			this.errors.report(new ElfException().cannotWrite(outputPath));
		}
	}

	@Override
	public final int getStartYear() {
		return 2023;
	}

	@Override
	public final int getEndYear() {
		return 2023;
	}

	@Override
	public final String getDescription() {
		return "AArch64ELF32ToELF64 Converter";
	}
}
