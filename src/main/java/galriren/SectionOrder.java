package galriren;

/**
 * A section in ElfWriter's order, and the load segment group it goes with.
 */
public final class SectionOrder implements OrderedElement {

    public final BaseNode section;

    public SegmentOrder group;

    public SectionOrder(BaseNode section) {
        this.section = section;
    }

    @Override
    public final Address getAddress() {
        return section.getAddress();
    }
}
