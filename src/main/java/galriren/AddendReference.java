/*
 * A relocation reference that also carries a 64-bit addend, which it exposes through getAddend and
 * adds to the hash and equality inherited from Reference.
 */
package galriren;

public final class AddendReference extends Reference implements AddendReferenceInfo {

    private long value;

    public AddendReference(int index,
                      Symbol data,
                      int length,
                      long value) {
        super(index, data, length);
        this.value = value;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final long getAddend() {
        return value;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves, the same mix
        // Long.hashCode uses; e.g. value 0x100000001 gives 1 ^ 1 in the low word, so 0.
        result = result * 31 + (int) (value ^ (value >>> 32));
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        boolean result = super.equals(obj);
        if (!result) {
            return false;
        }

        // super.equals only proves obj is a Reference, so this check keeps a plain Reference from
        // matching an AddendReference.
        result = obj instanceof AddendReference;
        if (!result) {
            return false;
        }

        AddendReference cmp = (AddendReference) obj;

        result = value == cmp.value;
        if (!result) {
            return false;
        }

        return true;
    }

}
