/*
 * Models a group section. On top of the base section data it holds the symbol table that contains
 * the group's signature symbol, that signature, and the member sections. All three are public
 * fields that the constructor leaves unset, and the getters read them back. accept routes the
 * section to the visitor's group overload.
 */
package galriren;

/**
 * Group section (SHT_GROUP): its signature symbol and its member sections.
 */
public class ExtraNode extends BaseNode {

    public HeaderNode symbolTable;

    public Symbol signature;

    public BaseNode[] members;

    public ExtraNode(byte[] data, int offset, int size, Address scope, int align, int flags) {
        super(data, offset, size, scope, align, flags);
    }

    public final HeaderNode getSymbolTable() {
        return symbolTable;
    }

    public final Symbol getSignature() {
        return signature;
    }

    public final BaseNode[] getMembers() {
        return members;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
