package galriren;

/**
 * Entry of an archive's symbol index: a symbol name and the member that defines it.
 */
public class ArchiveSymbol {

    private final byte[] name;

    private final ArchiveMember member;

    public ArchiveSymbol(byte[] name, ArchiveMember member) {
        super();
        this.name = name;
        this.member = member;
    }

    public final byte[] getName() {
        return name;
    }

    public final ArchiveMember getMember() {
        return member;
    }
}
