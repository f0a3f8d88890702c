import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build step: packs every file of a folder into resource.1, resource.2 ... as ResourceStore reads
 * them: per file, UTF name, char offset (from the file start), char length records, then "*EOF*",
 * then the entries back to back in table order. Offsets and lengths stay under 64 KiB per file.
 * Usage: java tools/Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles(File::isFile);
        Arrays.sort(files);
        new File(args[1]).mkdirs();
        int packNo = 1;
        List<File> group = new ArrayList<>();
        for (File f : files) {
            group.add(f);
            if (!fits(group)) {
                group.remove(group.size() - 1);
                if (group.isEmpty()) throw new IOException(f + " is 64 KiB or more");
                write(group, new File(args[1], "resource." + packNo++));
                group.clear();
                group.add(f);
            }
        }
        if (!group.isEmpty()) write(group, new File(args[1], "resource." + packNo++));
        for (File old = new File(args[1], "resource." + packNo); old.delete(); old = new File(args[1], "resource." + ++packNo)) { }
        if (files.length >= 200) throw new IOException("ResourceStore holds at most 199 entries");
    }

    private static int headerSize(List<File> group) throws IOException {
        int size = 2 + 5; // *EOF*
        for (File f : group) size += 2 + f.getName().getBytes("UTF-8").length + 4;
        return size;
    }

    private static boolean fits(List<File> group) throws IOException {
        long offset = headerSize(group);
        for (File f : group) {
            if (offset > 0xFFFF || f.length() > 0xFFFF) return false;
            offset += f.length();
        }
        return true;
    }

    private static void write(List<File> group, File out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int offset = headerSize(group);
        for (File f : group) {
            data.writeUTF(f.getName());
            data.writeChar(offset);
            data.writeChar((int) f.length());
            offset += f.length();
        }
        data.writeUTF("*EOF*");
        for (File f : group) data.write(Files.readAllBytes(f.toPath()));
        try (FileOutputStream o = new FileOutputStream(out)) { bytes.writeTo(o); }
    }
}
