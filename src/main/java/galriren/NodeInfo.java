package galriren;

/**
 * A section.
 */
public interface NodeInfo {

    byte[] getName();

    int getType();

    int getFlags();

    Address getAddress();

    int getSize();

    int getAlignment();

    /**
     * Offset inside the load segment that holds the section.
     */
    int getOffset();

    NodeInfo getLinkedSection();

    void accept(Visitor visitor);
}
