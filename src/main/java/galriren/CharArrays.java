package galriren;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splitting of char arrays.
 */
public final class CharArrays {

    private CharArrays() {
    }

    /**
     * Splits at every separator and keeps empty fields: "a,,b" gives "a", "" and "b".
     */
    public static char[][] split(char[] chars, char separator) {
        ArrayList<char[]> fields = new ArrayList<char[]>();
        int start = 0;
        for (int i = 0; i <= chars.length; i++) {
            if (i == chars.length || chars[i] == separator) {
                fields.add(Arrays.copyOfRange(chars, start, i));
                start = i + 1;
            }
        }
        return fields.toArray(new char[fields.size()][]);
    }
}
