package galriren;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The order in which ElfWriter lays out sections.
 */
public final class AddressOrdering {

    private AddressOrdering() {
    }

    /**
     * Returns the SectionOrders, stably sorted: each PT_LOAD group as one unit at its segment's
     * address with its sections in the segment's order, other SHF_ALLOC sections at their own
     * address, then all other sections in model order.
     */
    public static OrderedElement[] sort(SectionOrder[] sections, SegmentOrder[] segments) {
        ArrayList<OrderedElement> units = new ArrayList<OrderedElement>();
        ArrayList<OrderedElement> others = new ArrayList<OrderedElement>();
        for (SegmentOrder segment : segments) {
            if (segment.isGroup()) {
                units.add(segment);
            }
        }
        for (SectionOrder section : sections) {
            if (section.group == null) {
                ((section.section.getFlags() & 2) != 0 ? units : others).add(section); // SHF_ALLOC
            }
        }
        units.sort(Comparator.comparing(OrderedElement::getAddress, (a, b) -> Long.compareUnsigned(a.longValue(), b.longValue())));
        ArrayList<OrderedElement> result = new ArrayList<OrderedElement>();
        for (OrderedElement unit : units) {
            if (unit instanceof SegmentOrder) {
                for (SectionOrder section : ((SegmentOrder) unit).sections) {
                    if (section.group == unit) {
                        result.add(section);
                    }
                }
            }
            else {
                result.add(unit);
            }
        }
        result.addAll(others);
        return result.toArray(new OrderedElement[result.size()]);
    }
}
