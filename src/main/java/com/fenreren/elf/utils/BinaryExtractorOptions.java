/*
 * Settings for the binary extractor; maxGap is the byte distance below which neighbouring loadable
 * segments share one file.
 */
package com.fenreren.elf.utils;

public class BinaryExtractorOptions
extends com.fenreren.product.ProductOptions {
    public String inputPath;
    public String sectionName;
    public String outputDir = System.getProperty("user.dir");
    public String baseName = "executable";
    public String extension = ".bin";
    public int maxGap = 256;
}
