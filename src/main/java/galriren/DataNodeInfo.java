package galriren;

/**
 * A section with contents and an entry size.
 */
public interface DataNodeInfo extends NodeInfo {

    byte[] getData();

    int getEntrySize();
}
