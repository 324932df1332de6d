package galriren;

/**
 * Version needs section (SHT_GNU_verneed); info is its sh_info, the number of entries.
 */
public class VersionNeedSection extends ContentNode {

    public StringNode strings;

    private int info;

    public VersionNeedSection(byte[] data, int offset, int size, Address scope, int align, int flags, int info, byte[] content) {
        super(data, offset, size, scope, align, flags, content);
        this.info = info;
    }

    public final int getInfo() {
        return info;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
