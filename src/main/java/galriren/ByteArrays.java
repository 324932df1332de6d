package galriren;

/**
 * Searches in byte arrays.
 */
public final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * @return the first index from from on where target starts and ends before to, or -1.
     */
    public static int indexOf(byte[] source, byte[] target, int from, int to) {
        for (int i = from; i + target.length <= to; i++) {
            if (regionMatches(source, i, target)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean startsWith(byte[] source, byte[] prefix) {
        return prefix.length <= source.length && regionMatches(source, 0, prefix);
    }

    private static boolean regionMatches(byte[] source, int offset, byte[] target) {
        for (int j = 0; j < target.length; j++) {
            if (source[offset + j] != target[j]) {
                return false;
            }
        }
        return true;
    }
}
