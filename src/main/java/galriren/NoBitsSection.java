/*
 * Models a section that has a memory size but no file bytes. It adds no state to BaseNode and only
 * routes itself to the visitor's NOBITS overload.
 */
package galriren;

/**
 * Section without contents in the file (SHT_NOBITS).
 */
public class NoBitsSection extends BaseNode {

    public NoBitsSection(byte[] data, int offset, int size, Address scope, int align, int flags) {
        super(data, offset, size, scope, align, flags);
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
