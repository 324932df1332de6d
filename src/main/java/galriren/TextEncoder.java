/*
 * Static UTF-8 encoding of a char array; the class cannot be instantiated.
 */
package galriren;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text as UTF-8.
 */
public final class TextEncoder {

    private TextEncoder() {
    }

    /**
     * Chars that cannot be encoded, such as unpaired surrogates, are replaced rather than
     * rejected, as String.getBytes does.
     */
    public static byte[] encode(char[] chars) {
        return new String(chars).getBytes(StandardCharsets.UTF_8);
    }
}
