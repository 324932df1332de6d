package galriren;

/**
 * Names of the sections that the tools look for or create, interned in one ByteInterner.
 */
public final class SectionNames {

    private final ByteInterner context;

    public SectionNames(ByteInterner context) {
        this.context = context;
    }

    /**
     * The name that ElfReader gives the section-name table.
     */
    public static byte[] stringTableName(ByteInterner context) {
        return (byte[]) context.decodeChars(".shstrtab".toCharArray());
    }

    private byte[] name(String name) {
        return (byte[]) context.decodeChars(name.toCharArray());
    }

    public final byte[] getKeptSectionName() {
        return stringTableName(context);
    }

    public final byte[] getStringTableSectionName() {
        return name(".strtab");
    }

    public final byte[] getSymbolTableSectionName() {
        return name(".symtab");
    }

    public final byte[] getAddressesTableSectionName() {
        return name(".java_kernel_addresses");
    }
}
