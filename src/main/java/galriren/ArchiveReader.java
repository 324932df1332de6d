package galriren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.fenreren.product.error.ErrorCollector;

/**
 * Reads a System V / GNU ar archive: the "/" symbol index, the "//" long-name table and the
 * members. Member and symbol names are interned through the context.
 */
public class ArchiveReader {

    private static final byte[] MAGIC = { '!', '<', 'a', 'r', 'c', 'h', '>', '\n' };

    private static final int HEADER_SIZE = 60;

    private final ByteInterner context;

    private final ErrorCollector errors;

    public ArchiveReader(ByteInterner context, ErrorCollector errors) {
        super();
        this.context = context;
        this.errors = errors;
    }

    /**
     * Returns null when data is not an archive, and also, after reporting an error, when the
     * archive is malformed.
     */
    public final Archive read(String path, byte[] data) {
        if (!isArchive(data)) {
            return null;
        }

        ArrayList<ArchiveMember> members = new ArrayList<ArchiveMember>();
        // Header offset of each member, as the symbol index refers to members.
        HashMap<Integer, ArchiveMember> byOffset = new HashMap<Integer, ArchiveMember>();
        int indexStart = -1;
        int indexEnd = -1;
        int namesStart = -1;
        int namesEnd = -1;
        int pos = MAGIC.length;
        while (pos < data.length) {
            if (data.length - pos < HEADER_SIZE) {
                return malformed();
            }
            long size = parseDecimal(data, pos + 48, 10);
            int start = pos + HEADER_SIZE;
            if (size > data.length - start) {
                return malformed();
            }
            int end = start + (int) size;
            int nameEnd = trimSpaces(data, pos, pos + 16);
            int nameLength = nameEnd - pos;
            if (nameLength == 1 && data[pos] == '/') {
                indexStart = start;
                indexEnd = end;
            } else if (nameLength == 2 && data[pos] == '/' && data[pos + 1] == '/') {
                namesStart = start;
                namesEnd = end;
            } else {
                byte[] name;
                if (nameLength > 1 && data[pos] == '/' && isDigits(data, pos + 1, nameEnd)) {
                    long offset = parseDecimal(data, pos + 1, nameLength - 1);
                    if (namesStart < 0 || offset >= namesEnd - namesStart) {
                        return malformed();
                    }
                    name = longName(data, namesStart + (int) offset, namesEnd);
                } else {
                    name = stripSlash(data, pos, nameEnd);
                }
                ArchiveMember member = new ArchiveMember(name, Arrays.copyOfRange(data, start, end));
                members.add(member);
                byOffset.put(pos, member);
            }
            // Members start at even offsets; odd sizes are followed by a '\n'.
            pos = end + (end & 1);
        }

        ArchiveSymbol[] symbols = new ArchiveSymbol[0];
        if (indexStart >= 0) {
            symbols = readIndex(data, indexStart, indexEnd, byOffset);
            if (symbols == null) {
                return malformed();
            }
        }
        return new Archive(path, symbols, members.toArray(new ArchiveMember[members.size()]));
    }

    private static boolean isArchive(byte[] data) {
        if (data.length < MAGIC.length) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (data[i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }

    private Archive malformed() {
        errors.report(new ElfException().withCode(0));
        return null;
    }

    /**
     * Big-endian count, count big-endian member-header offsets, then the NUL-terminated names.
     * Returns null when the index runs past its end or names an offset that holds no member.
     */
    private ArchiveSymbol[] readIndex(byte[] data, int start, int end, HashMap<Integer, ArchiveMember> byOffset) {
        if (end - start < 4) {
            return null;
        }
        long count = readInt(data, start);
        if (count > (end - start - 4) / 4) {
            return null;
        }
        ArchiveSymbol[] symbols = new ArchiveSymbol[(int) count];
        int namePos = start + 4 + 4 * (int) count;
        for (int i = 0; i < symbols.length; i++) {
            long offset = readInt(data, start + 4 + 4 * i);
            ArchiveMember member = offset > Integer.MAX_VALUE ? null : byOffset.get((int) offset);
            int nameEnd = namePos;
            while (nameEnd < end && data[nameEnd] != '\0') {
                nameEnd++;
            }
            if (member == null || nameEnd == end) {
                return null;
            }
            symbols[i] = new ArchiveSymbol(intern(data, namePos, nameEnd), member);
            namePos = nameEnd + 1;
        }
        return symbols;
    }

    /**
     * A long-name table entry runs up to "/\n" or the end of the table.
     */
    private byte[] longName(byte[] data, int start, int end) {
        int nameEnd = start;
        while (nameEnd < end && data[nameEnd] != '\n') {
            nameEnd++;
        }
        return stripSlash(data, start, nameEnd);
    }

    private byte[] stripSlash(byte[] data, int start, int end) {
        if (end > start && data[end - 1] == '/') {
            end--;
        }
        return intern(data, start, end);
    }

    private byte[] intern(byte[] data, int start, int end) {
        return (byte[]) context.decodeBytes(Arrays.copyOfRange(data, start, end));
    }

    private static long readInt(byte[] data, int pos) {
        return ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                | (data[pos + 3] & 0xff);
    }

    /**
     * Leading decimal digits of the field; the space padding after them is ignored.
     */
    private static long parseDecimal(byte[] data, int pos, int length) {
        long value = 0;
        for (int i = pos; i < pos + length && data[i] >= '0' && data[i] <= '9'; i++) {
            value = value * 10 + (data[i] - '0');
        }
        return value;
    }

    private static boolean isDigits(byte[] data, int start, int end) {
        for (int i = start; i < end; i++) {
            if (data[i] < '0' || data[i] > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the end of the field without its trailing spaces.
     */
    private static int trimSpaces(byte[] data, int start, int end) {
        while (end > start && data[end - 1] == ' ') {
            end--;
        }
        return end;
    }
}
