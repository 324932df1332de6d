/*
 * Supplies the message patterns of the writer category. getPattern turns an error code into a text
 * whose {0} and {1} slots take the arguments, and returns null for any code it does not know.
 * outOfRange fills in the code and arguments for the range case.
 */
package galriren;

import com.fenreren.product.error.ProductException;

/**
 * Messages of ElfWriter; its codes are not those of ElfException.
 */
public class ErrorMessage extends ProductException {

    @Override
    public String getCategory() {
        return "writer";
    }

    @Override
    protected String getPattern(int code) {
        switch (code) {
        case -3:
            return "dynamic section in an ELF64 file";
        case -2:
            return "hash section in an ELF64 file";
        case -1:
            return "version symbol section in an ELF64 file";
        case 0:
            return "global absolute symbol {0} has value 0";
        case 1:
            return "symbol name {0} is not in its string table";
        case 2:
            return "{1} is out of range {0}";
        default:
            return null;
        }
    }

    /**
     * Sets code 2 so getPattern picks the range pattern. range becomes argument 0 and value
     * argument 1, so the text names the value first and then the range.
     */
    public final ErrorMessage outOfRange(String range, int value) {
        this.code = 2;
        this.arguments = new String[] { range, String.valueOf(value) };
        return this;
    }
}
