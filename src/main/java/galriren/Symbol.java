/*
 * A symbol-table entry: a name array, a value, a size, a packed type-and-binding field, an other
 * field, and either a section index or a section node. One public constructor takes a section node
 * and stores index -1; the other takes a section index and stores no node. The private constructor
 * asserts that exactly one of these holds. Equality compares the name by reference but hashes it
 * by content.
 */
package galriren;

import java.util.Arrays;

public class Symbol extends Element implements SymbolInfo {

    public byte[] data;

    public int index;

    private int offset;

    private int flags;

    private int size;

    public int alignment;

    public BaseNode parent;

    public int link = -1;

    public Symbol(byte[] data,
                      int index,
                      int offset,
                      int flags,
                      int size,
                      BaseNode parent) {
        this(data, index, offset, flags, size, -1, parent);
    }

    public Symbol(byte[] data,
                      int index,
                      int offset,
                      int flags,
                      int size,
                      int alignment) {
        this(data, index, offset, flags, size, alignment, null);
    }

    private Symbol(byte[] data,
                      int index,
                      int offset,
                      int flags,
                      int size,
                      int alignment,
                      BaseNode parent) {
        super();
        this.data = data;
        this.index = index;
        this.offset = offset;
        this.flags = flags;
        this.size = size;
        this.alignment = alignment;
        this.parent = parent;
        // XOR is true only when exactly one side holds: a node with section index -1, or no node
        // with an index other than -1; passing -1 to the index constructor therefore fails the
        // assertion.
        assert (parent == null) ^ (alignment == -1);
    }

    @Override
    public final int getType() {
        // Low four bits of the packed field; e.g. flags 0x12 gives type 2 and binding 1.
        return (flags & 0xf);
    }

    @Override
    public final int getBinding() {
        return ((flags >>> 0x4) & 0xf);
    }

    /**
     * getOther returns the field named size, and getSize returns the field named offset.
     */
    @Override
    public final int getOther() {
        return size;
    }

    @Override
    public final int getSize() {
        return offset;
    }

    @Override
    public final byte[] getName() {
        return data;
    }

    @Override
    public final NodeInfo getSection() {
        return parent;
    }

    @Override
    public final int getSectionIndex() {
        return alignment;
    }

    /**
     * index is widened as unsigned, so an int of -1 becomes 0xFFFFFFFF rather than a negative
     * address.
     */
    @Override
    public final Address getValue() {
        // A new Address is built on every call.
        return new Address(index & 0xFFFFFFFFL);
    }

    /**
     * Builds a fresh Printer on each call, so the text reflects the current field values.
     */
    @Override
    public String toString() {
        Printer printer = new Printer();
        printer.print(this);
        return printer.toString();
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * The duplicate shares data and parent with the original; using the private constructor
     * re-runs its assertion.
     */
    private Symbol duplicate() {
        return new Symbol(data, index, offset, flags, size, alignment, parent);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = result * 31 + flags;
        result = result * 31 + Arrays.hashCode(data);
        result = result * 31 + size;
        result = result * 31 + alignment;
        result = result * 31 + offset;
        result = result * 31 + BaseNode.hashOf(parent);
        result = result * 31 + index;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = obj instanceof Symbol;
        if (!result) {
            return false;
        }

        Symbol cmp = (Symbol) obj;
        // Names are compared by identity, so equal but separate name arrays make symbols unequal;
        // names interned through HashByteInterner share one array per content and do compare
        // equal.
        result = flags == cmp.flags &&
                data == cmp.data &&
                size == cmp.size &&
                alignment == cmp.alignment &&
                offset == cmp.offset &&
                BaseNode.sameNode(parent, cmp.parent) &&
                index == cmp.index;

        return result;
    }

    /**
     * Decodes the whole name array with TextDecoder and wraps the result in a new String on each
     * call.
     */
    @Override
    public final String getNameAsString() {
        byte[] data = this.data;
        return new String(TextDecoder.decode(data, 0, data.length));
    }

    @Override
    public final Element copy() {
        return duplicate();
    }

    @Override
    public Object clone() {
        return duplicate();
    }
}
