package galriren;

/**
 * One file of an archive: its name without the trailing '/' and its bytes.
 */
public class ArchiveMember {

    private final byte[] fileName;

    private final byte[] content;

    public ArchiveMember(byte[] fileName, byte[] content) {
        super();
        this.fileName = fileName;
        this.content = content;
    }

    public final byte[] getFileName() {
        return fileName;
    }

    public final byte[] getContent() {
        return content;
    }
}
