/*
 * Read-only view of a relocation section: its relocations, the section they patch and their symbol
 * table.
 */
package galriren;

/**
 * A relocation section.
 */
public interface LinkNodeInfo extends NodeInfo {

    ReferenceInfo[] getRelocations();

    NodeInfo getTargetSection();

    HeaderNodeInfo getSymbolTable();
}
