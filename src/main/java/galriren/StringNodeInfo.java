package galriren;

/**
 * A string table section.
 */
public interface StringNodeInfo extends NodeInfo {

    byte[] getData();
}
