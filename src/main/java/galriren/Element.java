package galriren;

import java.util.Arrays;

/**
 * Base of every part of the ELF model: visited by a Visitor, copied as a shallow clone.
 */
public abstract class Element implements Cloneable {

    public abstract void accept(Visitor visitor);

    /**
     * A shallow clone of this element.
     */
    public Element copy() {
        try {
            return (Element) super.clone();
        }
        catch (final CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean isEqual(Object o1, Object o2) {
        return o1 == o2 || o1 != null && o1.equals(o2);
    }

    public static boolean isEqual(byte[] a1, byte[] a2) {
        return Arrays.equals(a1, a2);
    }

    public static boolean isEqual(Object[] a1, Object[] a2) {
        return Arrays.equals(a1, a2);
    }
}
