package galriren;

/**
 * A symbol table section.
 */
public interface HeaderNodeInfo extends NodeInfo {

    SymbolInfo[] getSymbols();

    StringNodeInfo getStringTable();
}
