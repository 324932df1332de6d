package galriren;

/**
 * Segment that covers no section; its file bytes are kept as read.
 */
public final class RawSegment extends BaseEntry {

    public byte[] content;

    public RawSegment(ProgramHeader builder, byte[] content, boolean littleEndian) {
        super(builder);
        this.content = content;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
