/*
 * Read-only view of a symbol table entry. getSection gives the resolved section, and
 * getSectionIndex gives the raw index, which Printer shows when no section was resolved.
 */
package galriren;

/**
 * A symbol of a symbol table.
 */
public interface SymbolInfo {

    int getType();

    int getBinding();

    int getSize();

    int getOther();

    byte[] getName();

    NodeInfo getSection();

    int getSectionIndex();

    Address getValue();

    String getNameAsString();

    void accept(Visitor visitor);
}
