package galriren;

/**
 * Symbol table section (SHT_SYMTAB or SHT_DYNSYM): its symbols and the string table of their
 * names.
 */
public class HeaderNode extends BaseNode implements HeaderNodeInfo {

    public Symbol[] symbols;

    public StringNode strings;

    public HeaderNode(byte[] data, int offset, int size, Address scope, int align, int flags) {
        super(data, offset, size, scope, align, flags);
    }

    public final Symbol symbolAt(int index) {
        return symbols[index];
    }

    @Override
    public final Symbol[] getSymbols() {
        return symbols;
    }

    @Override
    public final StringNode getStringTable() {
        return strings;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
