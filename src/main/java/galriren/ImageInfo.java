package galriren;

/**
 * An ELF file: its header values, sections and segments.
 */
public interface ImageInfo {

    int getType();

    int getMachine();

    int getVersion();

    Address getEntry();

    int getFlags();

    int getElfClass();

    int getDataEncoding();

    int getOsAbi();

    int getAbiVersion();

    NodeInfo[] getSections();

    EntryInfo[] getSegments();

    void accept(Visitor visitor);
}
