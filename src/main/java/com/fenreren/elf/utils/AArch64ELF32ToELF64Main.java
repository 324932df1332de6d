/*
 * Command-line entry point that passes all arguments to AArch64ELF32ToELF64Product.start.
 */
package com.fenreren.elf.utils;

public class AArch64ELF32ToELF64Main {
	public static void main(String [] args) {
		new AArch64ELF32ToELF64Product().start(args);
	}
}
