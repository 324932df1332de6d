/*
 * Read-only view of a relocation: its type, the offset it patches and its symbol.
 */
package galriren;

/**
 * A relocation.
 */
public interface ReferenceInfo {

    int getType();

    int getOffset();

    SymbolInfo getSymbol();

    void accept(Visitor visitor);
}
