/*
 * Holds the stripper's settings behind getters and setters: an input file with no default, an
 * output directory defaulting to the working directory, and a base name and extension that give
 * executable.out by default. It also holds the installed-features switch, off by default, and a
 * symbol prefix that starts empty.
 */
package com.fenreren.elf.utils;

import java.io.File;

public class ElfStripperOptions
extends com.fenreren.product.ProductOptions {
    private File inputFile;
    private File outputDir = new File(System.getProperty("user.dir"));
    private String baseName = "executable";
    private String extension = ".out";
    private boolean installedFeatures = false;
    private String symbolPrefix = "";

    public final File getInputFile() {
        return this.inputFile;
    }

    public final File getOutputDir() {
        return this.outputDir;
    }

    public final String getBaseName() {
        return this.baseName;
    }

    public final String getExtension() {
        return this.extension;
    }

    public final boolean isInstalledFeatures() {
        return this.installedFeatures;
    }

    public final String getSymbolPrefix() {
        return this.symbolPrefix;
    }

    public final void setInputFile(File file) {
        this.inputFile = file;
    }

    public final void setOutputDir(File dir) {
        this.outputDir = dir;
    }

    public final void setBaseName(String fileName) {
        this.baseName = fileName;
    }

    /**
     * Adds a leading dot when it is missing, so "bin" and ".bin" both give ".bin"; a null argument
     * throws.
     */
    public final void setExtension(String ext) {
        this.extension = ext.startsWith(".") ? ext : "." + ext;
    }

    public final void setInstalledFeatures(boolean bool) {
        this.installedFeatures = bool;
    }

    /**
     * The prefix is read when run decodes the names, so it has to be set before run.
     */
    public final void setSymbolPrefix(String prefix) {
        this.symbolPrefix = prefix;
    }
}
