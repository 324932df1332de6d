/*
 * A relocation entry that keeps its offset in index, its type in length and a Symbol, exposes them
 * through ReferenceInfo getters, and bases equality and hashing on those three fields. The static
 * helpers split packed integers into parts.
 */
package galriren;

public class Reference extends Element implements ReferenceInfo {

    private Symbol data;

    public int index;

    public int length;

    public Reference(int index, Symbol data, int length) {
        super();
        this.data = data;
        this.index = index;
        this.length = length;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns every bit above the low 8, not only one byte; e.g. 0x1234 gives 0x12 and 0x12345
     * gives 0x123.
     */
    public static int highByte(int reg) {
        return reg >>> 8;
    }

    /**
     * Keeps the low 8 bits; e.g. 0x1234 gives 0x34.
     */
    public static int lowByte(int reg) {
        return reg & 0xff;
    }

    /**
     * Unsigned shift so the upper half comes back without sign extension; e.g. 0xFFFFFFFF00000001L
     * gives -1 as an int, and lowWord of it gives 1.
     */
    public static int highWord(long reg) {
        return (int) (reg >>> 32);
    }

    public static int lowWord(long reg) {
        return (int) reg;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = result * 31 + length;
        result = result * 31 + index;
        result = result * 31 + (data == null ? 0 : data.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = obj instanceof Reference;
        if (!result) {
            return false;
        }

        Reference cmp = (Reference) obj;
        result = length == cmp.length &&
                index == cmp.index &&
                isEqual(data, cmp.data);
        return result;
    }

    @Override
    public final int getType() {
        return length;
    }

    @Override
    public final int getOffset() {
        return index;
    }

    @Override
    public final SymbolInfo getSymbol() {
        return data;
    }
}
