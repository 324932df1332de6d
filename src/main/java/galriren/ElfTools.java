package galriren;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading and writing of files, and look-ups of sections by class.
 */
public final class ElfTools {

    private ElfTools() {
    }

    /**
     * @throws ElfException cannotRead when the file cannot be read.
     */
    public static ElfImage readElf(ElfReader reader, File file) {
        String path = file.getAbsolutePath();
        byte[] bytes = readFile(path);
        if (bytes == null) {
            throw new ElfException().cannotRead(path);
        }
        return reader.parse(path, bytes);
    }

    /**
     * @return the contents of the file, or null when it cannot be read.
     */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return false when the file cannot be written.
     */
    public static boolean writeFile(byte[] data, String path) {
        try {
            Files.write(Paths.get(path), data);
            return true;
        }
        catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Adds the sections of the given class to list, in order.
     */
    public static <T> void collect(ElfImage elf, Class<T> type, List<? super T> list) {
        for (BaseNode section : elf.children) {
            if (type.isInstance(section)) {
                list.add(type.cast(section));
            }
        }
    }

    /**
     * @return the sections of the given class, in order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] find(ElfImage elf, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        collect(elf, type, list);
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    /**
     * @throws ElfException code 0 when the condition is false.
     */
    public static void check(boolean condition) {
        if (!condition) {
            throw new ElfException().withCode(0);
        }
    }
}
