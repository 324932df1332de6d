/*
 * Holds an SHT_DYNAMIC section's raw contents and a separately assigned StringNode; accept
 * dispatches to the Visitor overload for DynamicSection.
 */
package galriren;

/**
 * Dynamic linking section (SHT_DYNAMIC).
 */
public class DynamicSection extends ContentNode {

    public StringNode strings;

    public DynamicSection(byte[] data, int offset, int size, Address scope, int align, int flags, byte[] content) {
        super(data, offset, size, scope, align, flags, content);
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
