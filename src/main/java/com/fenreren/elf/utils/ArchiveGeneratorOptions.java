/*
 * Holds the archive generator's settings: an output directory (the working directory by default),
 * a base name and an extension, which together give archive.a by default, and the input paths
 * parsed from one separated string.
 */
package com.fenreren.elf.utils;

import java.io.File;
import java.util.ArrayList;

public class ArchiveGeneratorOptions
extends com.fenreren.product.ProductOptions {
    public String outputDir = System.getProperty("user.dir");
    public String baseName = "archive";
    public String extension = ".a";
    /**
     * Set by setPathList and read by the generator's run.
     */
    public String[] paths;

    /**
     * Splits on the platform path separator and drops empty entries, so on Unix "a.o::b.a:" gives
     * {a.o, b.a} and an empty string gives an empty array. A null argument throws, because indexOf
     * is called on it.
     */
    public final void setPathList(String csv) {
        char separator = File.pathSeparatorChar;
        String input = csv;
        int startOfEntry = 0;
        ArrayList<String> entries = new ArrayList<String>();
        while (true) {
            int index;
            if ((index = input.indexOf(separator, startOfEntry)) == -1) {
                String entry;
                if (startOfEntry < input.length() && (entry = input.substring(startOfEntry)).length() != 0) {
                    entries.add(entry);
                }
                String[] paths = new String[entries.size()];
                entries.toArray(paths);
                this.paths = paths;
                return;
            }
            String entry;
            if (startOfEntry <= index && (entry = input.substring(startOfEntry, index)).length() != 0) {
                entries.add(entry);
            }
            startOfEntry = index + 1;
        }
    }
}
