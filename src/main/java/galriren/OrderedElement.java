package galriren;

/**
 * A unit that ElfWriter orders by address: a section or a load segment.
 */
public interface OrderedElement {

    Address getAddress();
}
