/*
 * Loads game resources from classpath paths made of a slash, a one-letter type code and a number.
 * init must run first: it makes the string cache and reads the block index table. Each six-int row
 * of that table gives a block's first id for each resource kind, so the same entry in the next row
 * is that block's end. Strings are loaded a whole block at a time on first request, and images and
 * fonts go through Gfx. Int tables and byte blobs are read after a length header, and openReader
 * reuses one shared StreamByteReader.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    /**
     * Indexed by the type passed to buildPath. For example, buildPath(2, 7) gives "/i7" and
     * buildPath(5, 1) gives "/x1".
     */
    private static final char[] typeCodes = "btisfx".toCharArray();
    private static String[] strings;
    private static int[] index;
    private static StreamByteReader reader;

    public static boolean isKnownType(int type) {
        if (type == 2 || type == 3 || type == 1 || type == 4) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPresent(int type, int id) {
        switch (type) {
            case 1:
                if (strings[id] != null) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (Gfx.getImage(id) != null) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                return Gfx.hasFont(id);
            default:
                // Type 3 and unknown types count as present, since nothing is cached for them
                // here.
                return true;
        }
    }

    public static void prepare(int type, int id) {
        switch (type) {
            case 1:
                if (strings[id] == null) {
                    // A missing string loads the whole block that holds it, not just this id.
                    loadStrings(findBlock(id));
                }
                break;
            case 2:
                InputStream stream;
                if ((stream = openStream(2, id)) != null) {
                    Gfx.loadImage(id, stream);
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                // Case 4 falls into the default's break.
                Gfx.loadFont(id);
            default:
                break;
        }
    }

    public static void release(int type, int id) {
        switch (type) {
            case 1:
                strings[id] = null;
                return;
            case 2:
                Gfx.clearImage(id);
                return;
            case 3:
                return;
            case 4:
                Gfx.unloadFont(id);
            default:
                break;
        }
    }

    /**
     * Steps through the ids of one kind within a block. A current of 0 starts at the block's first
     * id, skipping id 0 because 0 means none. Later calls add one, and the method returns 0 once
     * the next block's start is reached. For example, with first 0 and limit 3: 0 gives 1, 1 gives
     * 2, and 2 gives 0.
     */
    public static int nextIndex(int block, int slot, int current) {
        int base = block * 6;
        int first = index[base + slot];
        int limit = index[base + slot + 6];

        if (current == 0) {
            current = first;
            if (first == 0) {
                current++;
            }
        } else {
            current++;
        }
        if (current >= limit) {
            return 0;
        }
        return current;
    }

    public static String getString(int id) {
        String value;
        if ((value = strings[id]) == null) {
            loadStrings(findBlock(id));
            value = strings[id];
        }
        return value;
    }

    public static byte[] readBytes(int id) {
        DataInputStream stream = new DataInputStream(openStream(0, id));
        try {
            // The blob starts with its byte count as an int. Any read error gives null.
            byte[] bytes = new byte[stream.readInt()];
            stream.readFully(bytes);
            stream.close();
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    public static int[] readInts(int id) {
        return readIntResource(buildPath(5, id));
    }

    public static int[] readIntResource(String path) {
        InputStream resourceAsStream;
        if ((resourceAsStream = ResourceLoader.class.getResourceAsStream(path)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int count;
            // The header is a length in bytes, so shifting right by 2 gives the int count: a
            // header of 40 gives 10 ints.
            int[] values = new int[count = stream.readInt() >> 2];
            for (int i = 0; i < count; i++) {
                values[i] = stream.readInt();
            }
            stream.close();
            return values;
        } catch (IOException e) {
            return null;
        }
    }

    public static ByteSource openReader(int id) {
        String path = buildPath(5, id);
        try {
            if (false) {
                throw (IOException) null;
            }
            StreamByteReader rd = reader;
            rd.stream = rd.getClass().getResourceAsStream(path);
            // The first four bytes are a big-endian limit. Because the reader is shared, opening a
            // new one replaces the stream of any earlier one.
            rd.limit = rd.read() << 24 | rd.read() << 16 | rd.read() << 8 | rd.read();
            rd.consumed = 0;
        } catch (IOException e) {
            return null;
        }
        return reader;
    }

    public static void init() {
        // There are 592 string slots, indexed directly by string id.
        strings = new String[592];
        StringBuffer buffer = new StringBuffer();

        // block index table at "/b1"
        buffer.append('/');
        buffer.append(typeCodes[0]);
        buffer.append(1);

        index = readIntResource(buffer.toString());
        reader = new StreamByteReader();
    }

    private static void loadStrings(int block) {
        try {
            DataInputStream stream = new DataInputStream(openStream(1, block));
            // Column 1 of each row holds string ids, and the same column in the next row bounds
            // this block.
            int slot = block * 6 + 1;
            int i = index[slot];
            int end = index[slot + 6];

            while (i < end) {
                strings[i++] = stream.readUTF();
            }
            stream.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public static InputStream openStream(int type, int id) {
        String path = buildPath(type, id);
        return ResourceLoader.class.getResourceAsStream(path);
    }

    public static String buildPath(int type, int id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append('/');
        buffer.append(typeCodes[type]);

        buffer.append(id);
        return buffer.toString();
    }

    private static int findBlock(int id) {
        int block;
        // Walks forward until the next block's first string id is above id. For example, with
        // blocks starting at 0, 100 and 250, id 120 gives block 1.
        for (block = 0; id >= index[block * 6 + 1 + 6]; block++) {
        }
        return block;
    }
}
