/*
 * Models the symbol version section, tied through a public field to the symbol table whose entries
 * it parallels. That field starts null. accept routes the section to the visitor's versym
 * overload.
 */
package galriren;

/**
 * Symbol version section (SHT_GNU_versym).
 */
public class VersionSymbolSection extends ContentNode {

    public HeaderNode symbolTable;

    public VersionSymbolSection(byte[] data, int offset, int size, Address scope, int align, int flags, byte[] content) {
        super(data, offset, size, scope, align, flags, content);
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
