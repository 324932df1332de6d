package galriren;

/**
 * A segment that covers sections.
 */
public interface NodeEntryInfo extends EntryInfo {

    NodeInfo[] getSections();
}
