package galriren;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

/**
 * Writes an archive in the System V / GNU ar format: the "/" symbol index when there are
 * symbols, the "//" long-name table when a member name is longer than 15 bytes, then the
 * members.
 */
public class ArchiveWriter {

    private static final byte[] MAGIC = { '!', '<', 'a', 'r', 'c', 'h', '>', '\n' };

    private static final int HEADER_SIZE = 60;

    /**
     * Longest name that fits in the 16-byte name field together with its trailing '/'.
     */
    private static final int MAX_SHORT_NAME = 15;

    private final ByteInterner context;

    public ArchiveWriter(ByteInterner context) {
        super();
        this.context = context;
    }

    public final byte[] write(Archive archive) {
        ArchiveSymbol[] symbols = archive.getSymbols();
        ArchiveMember[] members = archive.getMembers();

        // Long-name table, and each member's offset in it (-1 for a short name).
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        int[] nameOffsets = new int[members.length];
        for (int i = 0; i < members.length; i++) {
            byte[] name = members[i].getFileName();
            if (name.length > MAX_SHORT_NAME) {
                nameOffsets[i] = names.size();
                names.write(name, 0, name.length);
                names.write('/');
                names.write('\n');
            } else {
                nameOffsets[i] = -1;
            }
        }
        // As GNU ar does, the table itself is padded to even size with a '\n', because some
        // readers (readelf) do not skip a pad byte after it.
        if ((names.size() & 1) != 0) {
            names.write('\n');
        }

        int indexSize = 0;
        if (symbols.length > 0) {
            indexSize = 4 + 4 * symbols.length;
            for (ArchiveSymbol symbol : symbols) {
                indexSize += symbol.getName().length + 1;
            }
            indexSize += indexSize & 1;
        }

        // Layout: the header offset of every member, which the index refers to.
        int pos = MAGIC.length;
        if (symbols.length > 0) {
            pos += HEADER_SIZE + indexSize;
        }
        if (names.size() > 0) {
            pos += HEADER_SIZE + names.size();
        }
        IdentityHashMap<ArchiveMember, Integer> offsets = new IdentityHashMap<ArchiveMember, Integer>();
        for (ArchiveMember member : members) {
            offsets.put(member, pos);
            pos += HEADER_SIZE + padded(member.getContent().length);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(pos);
        out.write(MAGIC, 0, MAGIC.length);
        if (symbols.length > 0) {
            writeHeader(out, ascii("/"), "0", "0", "0", "0", indexSize);
            writeInt(out, symbols.length);
            for (ArchiveSymbol symbol : symbols) {
                writeInt(out, offsets.get(symbol.getMember()));
            }
            int written = 4 + 4 * symbols.length;
            for (ArchiveSymbol symbol : symbols) {
                byte[] name = symbol.getName();
                out.write(name, 0, name.length);
                out.write('\0');
                written += name.length + 1;
            }
            if (written < indexSize) {
                out.write('\0');
            }
        }
        if (names.size() > 0) {
            writeHeader(out, ascii("//"), "", "", "", "", names.size());
            writeContent(out, names.toByteArray());
        }
        for (int i = 0; i < members.length; i++) {
            byte[] name;
            if (nameOffsets[i] < 0) {
                byte[] fileName = members[i].getFileName();
                name = new byte[fileName.length + 1];
                System.arraycopy(fileName, 0, name, 0, fileName.length);
                name[fileName.length] = '/';
            } else {
                name = ascii("/" + nameOffsets[i]);
            }
            byte[] content = members[i].getContent();
            writeHeader(out, name, "0", "0", "0", "644", content.length);
            writeContent(out, content);
        }
        return out.toByteArray();
    }

    private static int padded(int size) {
        return size + (size & 1);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Name 16, date 12, uid 6, gid 6, mode 8 and size 10 bytes, each left-aligned and padded with
     * spaces, then "`\n".
     */
    private static void writeHeader(ByteArrayOutputStream out, byte[] name, String date, String uid, String gid,
            String mode, int size) {
        writeField(out, name, 16);
        writeField(out, ascii(date), 12);
        writeField(out, ascii(uid), 6);
        writeField(out, ascii(gid), 6);
        writeField(out, ascii(mode), 8);
        writeField(out, ascii(Integer.toString(size)), 10);
        out.write('`');
        out.write('\n');
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value, int width) {
        out.write(value, 0, value.length);
        for (int i = value.length; i < width; i++) {
            out.write(' ');
        }
    }

    /**
     * Content followed by a '\n' when its size is odd, so the next header starts at an even
     * offset.
     */
    private static void writeContent(ByteArrayOutputStream out, byte[] content) {
        out.write(content, 0, content.length);
        if ((content.length & 1) != 0) {
            out.write('\n');
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
