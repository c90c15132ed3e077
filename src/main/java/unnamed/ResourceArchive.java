/*
 * Reads the index of a packed resource file once, then finds entries by name and opens a new
 * stream on the file, moved forward to the entry's offset. Offsets count from the start of the
 * file, index included. A failure while reading the index is logged, not thrown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The packed resource file: s32 count, count x (UTF name, s32 offset, s32 size), then the data.
 */
final class ResourceArchive {
    private final String path;
    private String[] names = new String[0];
    private int[] offsets;
    private int[] sizes;

    ResourceArchive(String path) {
        this.path = path;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            int count = in.readInt();
            names = new String[count];
            offsets = new int[count];
            sizes = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = in.readUTF();
                offsets[i] = in.readInt();
                sizes[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            DebugLog.addMessage("archive " + path + ": " + e.toString());
        }
    }

    /**
     * Searches the names in order and returns -1 when the name is absent, which sizeOf and
     * openEntry turn into an IOException.
     */
    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    int sizeOf(int id) throws IOException {
        if (id < 0) {
            throw new IOException("no entry");
        }
        return sizes[id];
    }

    DataInputStream openEntry(int id) throws IOException {
        if (id < 0) {
            throw new IOException("no entry");
        }
        // Each call opens its own stream on the whole file, so entries do not share a read
        // position.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        int skip = offsets[id];
        // A skip may move fewer bytes than asked, so this loops until the offset is reached; a
        // result of zero or less means the file ended too soon.
        while (skip > 0) {
            int n = (int) in.skip(skip);
            if (n <= 0) {
                throw new IOException("short archive");
            }
            skip -= n;
        }
        return in;
    }

    DataInputStream open(String name) throws IOException {
        return openEntry(indexOf(name));
    }
}
