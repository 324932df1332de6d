/*
 * Models a hash section's content together with the symbol table it indexes. That table is a
 * public field the constructor leaves null. accept routes the section to the visitor's hash
 * overload.
 */
package galriren;

/**
 * Symbol hash section (SHT_HASH or SHT_GNU_HASH).
 */
public class HashSection extends ContentNode {

    public HeaderNode symbolTable;

    public HashSection(byte[] data, int offset, int size, Address scope, int align, int flags, byte[] content) {
        super(data, offset, size, scope, align, flags, content);
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
