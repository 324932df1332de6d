/*
 * Static UTF-8 decoding of a byte range into chars; the class cannot be instantiated.
 */
package galriren;

import java.nio.charset.StandardCharsets;

/**
 * Decodes UTF-8 text.
 */
public final class TextDecoder {

    private TextDecoder() {
    }

    /**
     * from is inclusive and to is exclusive. Malformed byte sequences are replaced rather than
     * rejected, as String's UTF-8 decoding does.
     */
    public static char[] decode(byte[] bytes, int from, int to) {
        return new String(bytes, from, to - from, StandardCharsets.UTF_8).toCharArray();
    }
}
