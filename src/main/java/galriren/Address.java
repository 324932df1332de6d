/*
 * Wraps a 64-bit value that is treated as unsigned. Each comparison uses unsigned order, so
 * 0xffffffffffffffff is above 0x1, and plus and subtract wrap around. Instances never change; each
 * operation returns a new Address.
 */
package galriren;

/**
 * An unsigned address. 32-bit values are masked by the caller: new Address(value & 0xFFFFFFFFL).
 */
public final class Address {

    private final long value;

    public Address(long value) {
        this.value = value;
    }

    public final Address plus(long n) {
        return new Address(value + n);
    }

    public final Address subtract(Address other) {
        return new Address(value - other.value);
    }

    /**
     * The int divisor is widened with its sign. For example, modulo(16) of 0x8004 gives 0x4.
     */
    public final Address modulo(int n) {
        return new Address(Long.remainderUnsigned(value, n));
    }

    public final boolean isZero() {
        return value == 0;
    }

    public final boolean isAtLeast(Address other) {
        return Long.compareUnsigned(value, other.value) >= 0;
    }

    public final boolean isAtMost(Address other) {
        return Long.compareUnsigned(value, other.value) <= 0;
    }

    public final boolean isBelow(Address other) {
        return Long.compareUnsigned(value, other.value) < 0;
    }

    public final boolean sameAs(Address other) {
        return value == other.value;
    }

    /**
     * Keeps only the low 32 bits, so 0x100000004 gives 4.
     */
    public final int intValue() {
        return (int) value;
    }

    public final long longValue() {
        return value;
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Address && ((Address) obj).value == value;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(value);
    }

    /**
     * Lower-case hexadecimal with 0x, as used in file names. Example: 0x8000.
     */
    @Override
    public final String toString() {
        // Long.toHexString prints the value as unsigned, so -1 shows as 0xffffffffffffffff.
        return "0x" + Long.toHexString(value);
    }
}
