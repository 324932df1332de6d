package galriren;

/**
 * A segment in ElfWriter's order with its sections; a PT_LOAD segment keeps them as one group.
 */
public final class SegmentOrder implements OrderedElement {

    private final NodeEntry segment;

    public SectionOrder[] sections;

    public SegmentOrder(NodeEntry segment) {
        this.segment = segment;
    }

    public final boolean isGroup() {
        return segment.getType() == 1; // PT_LOAD
    }

    @Override
    public final Address getAddress() {
        return segment.getVirtualAddress();
    }
}
