/*
 * Contract for mapping a byte range, a char array or a whole byte array to a result object;
 * HashByteInterner returns interned byte arrays.
 */
package galriren;

public interface Interner {

    Object decodeRange(byte[] buffer, int startIndex, int endIndex);

    Object decodeChars(char[] value);

    Object decodeBytes(byte[] value);

}
