/*
 * Maps codes in the "elf" category to message patterns, which ProductException.getText fills in
 * through MessageFormat. Each named factory method sets the code and arguments together and
 * returns this, so a caller writes new ElfException().cannotRead(path) and then throws or reports
 * it. Code 0 is used directly through withCode by the archive reader and ElfTools.check.
 */
package galriren;

import com.fenreren.product.error.ProductException;

/**
 * Errors of reading and handling ELF files and archives.
 */
public class ElfException extends ProductException {

    @Override
    public String getCategory() {
        return "elf";
    }

    @Override
    protected String getPattern(int code) {
        // Codes 100 through 112 all share one text, so only the code tells them apart.
        if (code >= 100 && code <= 112) {
            return "a 64-bit value does not fit in 32 bits";
        }
        switch (code) {
        case 0:
            return "malformed ELF file";
        case 1:
            return "no section-name table";
        case 2:
            return "cannot read {0}";
        case 3:
            return "cannot write {0}";
        case 4:
            return "missing option {0}";
        case 5:
            return "{0} is not an ELF file";
        case 6:
            return "relocation target is not a data section";
        case 7:
            return "a section is in two groups";
        case 8:
            return "group is not COMDAT";
        case 9:
            return "section {0} not found";
        case 10:
            return "symbol {0} has no section";
        case 11:
            return "symbol {0} not found";
        case 12:
            return "{0} is neither an ELF file nor an archive";
        case 13:
            return "{0} is already ELF64";
        case 14:
            return "{0} is not an AArch64 file";
        case 15:
            return "unsupported ELF32 relocation type {0}";
        case 16:
            return "{0} is not an executable";
        case 17:
            // {0} is the name, {1} the expected type and {2} the found type. invalidSectionType
            // passes them in that order, so name .x, expected 6 and type 3 give "section .x: type
            // 3, expected 6".
            return "section {0}: type {2}, expected {1}";
        case 18:
            return "section {0}: {1} bytes left, {2} needed";
        default:
            // For any other code, getText falls back to "error <code>".
            return null;
        }
    }

    /**
     * This replaces the arguments array, whereas withCode keeps whatever arguments are already
     * set.
     */
    private ElfException with(int code, String... arguments) {
        this.code = code;
        this.arguments = arguments;
        return this;
    }

    public final ElfException cannotRead(String path) {
        return with(2, path);
    }

    public final ElfException cannotWrite(String path) {
        return with(3, path);
    }

    public final ElfException missingOption(String name) {
        return with(4, name);
    }

    public final ElfException notExecutable(String path) {
        return with(16, path);
    }

    /**
     * new String(byte[]) decodes the name with the platform default charset.
     */
    public final ElfException invalidSectionType(byte[] name, int expected, int type) {
        return with(17, new String(name), String.valueOf(expected), String.valueOf(type));
    }

    public final ElfException sectionTooSmall(byte[] name, int remaining, int needed) {
        return with(18, new String(name), String.valueOf(remaining), String.valueOf(needed));
    }
}
