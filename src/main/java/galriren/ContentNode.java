package galriren;

/**
 * Section whose contents are kept as read: hash, dynamic and version sections.
 */
public abstract class ContentNode extends BaseNode {

    public byte[] content;

    public ContentNode(byte[] data, int offset, int size, Address scope, int align, int flags, byte[] content) {
        super(data, offset, size, scope, align, flags);
        this.content = content;
    }

    public final byte[] getData() {
        return content;
    }
}
