package galriren;

/**
 * An ar archive: its members in file order and its symbol index. Every index symbol refers to
 * one of the members.
 */
public class Archive {

    private final String name;

    private final ArchiveSymbol[] symbols;

    private final ArchiveMember[] members;

    public Archive(String name, ArchiveSymbol[] symbols, ArchiveMember[] members) {
        super();
        this.name = name;
        this.symbols = symbols;
        this.members = members;
    }

    public final String getName() {
        return name;
    }

    public final ArchiveSymbol[] getSymbols() {
        return symbols;
    }

    public final ArchiveMember[] getMembers() {
        return members;
    }
}
