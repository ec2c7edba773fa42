import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Builds the game's resources from the readable text sources in src/main/res (run by the build in
 * the generate-resources phase: {@code java src/build/ResourceBuilder.java <res dir> <out dir>}).
 * It writes, at the root of the output directory, the files ResourceLoader reads:
 * <ul>
 * <li>/b1 from index.txt: the group index, six ints a row (b t i s f x).</li>
 * <li>/t&lt;group&gt; from strings.txt plus the level maps: writeUTF records of the group's ids.</li>
 * <li>/i&lt;id&gt; from images.txt: blank placeholder PNGs of the listed sizes.</li>
 * <li>/f&lt;id&gt; from fonts.txt: system-font descriptors {1, style bits, colour, edge colour}.</li>
 * <li>/x&lt;id&gt; from tables.txt, sites.txt (x17 and its lists), levels.txt (x14, x15, x16,
 * x18 and the map strings) and worldmaps.txt (varint tile maps).</li>
 * </ul>
 * Int resources are an int32 byte count followed by big-endian int32 values. Each source file
 * says its own format in its header comment. '#' starts a comment, except inside the maps of
 * levels.txt (where it is a wall) and in strings.txt, where only a line starting with '#' is one.
 * The builder stops with a message when the data breaks a rule the game's loaders rely on.
 */
public class ResourceBuilder {
    private static Path res;
    private static Path out;
    /**
     * Filled by readStrings and by Levels with the map texts before writeStrings reads it; the
     * TreeMap keeps ids sorted.
     */
    private static final Map<Integer, String> strings = new TreeMap<>();
    private static final Map<Integer, int[]> tables = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        res = Path.of(args[0]);
        out = Path.of(args[1]);
        Files.createDirectories(out);
        // The order matters: Levels adds its map texts to the strings read first and reads x12
        // from the tables, and readSites takes list ids after those of tables.txt and Levels.
        // readWorldMaps checks its ids against every table, since its maps never enter the table
        // map, and writeStrings must follow Levels to include the map texts.
        readStrings();
        readTables();
        new Levels().build();
        readSites();
        readWorldMaps();
        int[] index = ints(lines("index.txt"));
        writeInts("b1", index);
        writeStrings(index);
        writeFonts();
        writeImages();
        for (Map.Entry<Integer, int[]> e : tables.entrySet()) {
            writeInts("x" + e.getKey(), e.getValue());
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw fail(...)" and the
     * compiler sees the branch end.
     */
    static RuntimeException fail(String msg) {
        return new IllegalStateException("ResourceBuilder: " + msg);
    }

    /** The lines of a source file with comments and blank lines removed. */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        boolean inMap = false;
        for (String line : Files.readAllLines(res.resolve(name), StandardCharsets.UTF_8)) {
            // Map rows (between "map" and "end" in levels.txt) keep their '#' walls.
            if (!inMap) {
                int hash = line.indexOf('#');
                if (hash >= 0) line = line.substring(0, hash);
                // This is tested after the comment is cut, so "map # note" still opens a map; the
                // "map" and "end" lines themselves are kept.
                inMap = name.equals("levels.txt") && line.trim().equals("map");
            } else if (line.trim().equals("end")) {
                inMap = false;
            }
            // Trailing space is dropped but leading space is kept, so callers trim.
            if (!line.isBlank()) result.add(line.stripTrailing());
        }
        return result;
    }

    static int parseInt(String s) {
        s = s.trim();
        // Hex goes through long and is then cast, so 0xFFFFFFFF gives -1 and 0xFF000000 gives
        // -16777216, which Integer.parseInt would reject.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int[] ints(List<String> lines) {
        List<Integer> values = new ArrayList<>();
        for (String line : lines) {
            // Words split on spaces and commas, so "1,2, 3" gives three values; no lines give an
            // empty array.
            for (String word : line.trim().split("[\\s,]+")) values.add(parseInt(word));
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    static void putTable(int id, int[] values) {
        if (tables.put(id, values) != null) throw fail("table x" + id + " defined twice");
    }

    static void putString(int id, String text) {
        if (id < 0 || id >= 592) throw fail("string id " + id + " outside 0..591");
        if (strings.put(id, text) != null) throw fail("string " + id + " defined twice");
    }

    static void writeInts(String name, int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The prefix counts bytes, not values: three ints give a prefix of 12 and a 16-byte file.
        data.writeInt(values.length * 4);
        for (int v : values) data.writeInt(v);
        Files.write(out.resolve(name), bytes.toByteArray());
    }

    // strings.txt: "id text", one string a line; "\n" is a newline and "\\" a backslash.
    static void readStrings() throws IOException {
        for (String line : Files.readAllLines(res.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int space = line.indexOf(' ');
            // Ids are plain decimal here, unlike parseInt elsewhere; a line holding only an id
            // gives an empty string.
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // Only the first space separates; any further leading spaces belong to the text.
            String raw = space < 0 ? "" : line.substring(space + 1);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                // Any other escaped character stands for itself ("\t" gives "t"), and a lone
                // backslash at the end is kept.
                if (c == '\\' && i + 1 < raw.length()) {
                    char n = raw.charAt(++i);
                    text.append(n == 'n' ? '\n' : n);
                } else {
                    text.append(c);
                }
            }
            putString(id, text.toString());
        }
    }

    /** One /t file per group of the index: the group's string ids in order, missing ones empty. */
    static void writeStrings(int[] index) throws IOException {
        // Column 1 of a row is the first string id of its group and the next row's column 1 ends
        // it, so the last row only closes the one before and gets no file.
        int rows = index.length / 6;
        for (int id : strings.keySet()) {
            // Every string, map texts included, must lie below the last row's column 1.
            if (id >= index[(rows - 1) * 6 + 1]) throw fail("string " + id + " lies past the index");
        }
        // E.g. column 1 values 0, 40, 40, 100 give t0 with ids 0..39, no t1, and t2 with ids
        // 40..99.
        for (int g = 0; g + 1 < rows; g++) {
            int first = index[g * 6 + 1];
            int end = index[(g + 1) * 6 + 1];
            if (end < first) throw fail("index column 1 decreases at row " + (g + 1));
            if (end == first) continue;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // writeUTF writes a two-byte length and modified UTF-8; absent ids still take an empty
            // record, so record k is always string first + k.
            for (int id = first; id < end; id++) data.writeUTF(strings.getOrDefault(id, ""));
            Files.write(out.resolve("t" + g), bytes.toByteArray());
        }
    }

    // fonts.txt: "id face style size [colour [shadow|outline colour]]", e.g. "3 proportional bold
    // large 203a5a"; style may join words with '+'. Without a colour the font draws in the current
    // colour ({1, style, -1, -1}); with one it is {1, style | edge pattern, colour, edge colour}.
    static void writeFonts() throws IOException {
        // Face, style and size bits share one int; "system", "plain" and "medium" add nothing.
        Map<String, Integer> bits = Map.of("system", 0, "monospace", 32, "proportional", 64,
                "plain", 0, "bold", 1, "italic", 2, "underlined", 4,
                "small", 8, "medium", 0, "large", 16);
        for (String line : lines("fonts.txt")) {
            String[] w = line.trim().split("\\s+");
            int style = 0;
            // Words 1 to 3 are face, style and size, each possibly several "+"-joined words;
            // "proportional bold large" gives 64|1|16 = 81.
            for (int i = 1; i < 4; i++) {
                for (String part : w[i].split("\\+")) {
                    Integer b = bits.get(part);
                    if (b == null) throw fail("unknown font word " + part);
                    style |= b;
                }
            }
            int colour = w.length > 4 ? Integer.parseInt(w[4], 16) : -1;
            int edge = -1;
            // Edge kind and edge colour count only as a pair. "shadow" adds 0x100, so the example
            // plus "shadow 000000" gives style 337; any other kind word adds no bit but its colour
            // is still stored.
            if (w.length > 6) {
                style |= w[5].equals("shadow") ? 0x100 : w[5].equals("outline") ? 0x200 : 0;
                edge = Integer.parseInt(w[6], 16);
            }
            writeInts("f" + Integer.parseInt(w[0]), new int[] {1, style, colour, edge});
        }
    }

    // images.txt: "first[-last] WxH colour [cells N]"; colour is RRGGBB or "none" (transparent).
    // A later line overrides an earlier one; "default" gives every id 1..230 its start value.
    static void writeImages() throws IOException {
        // Index 0 stays unused so ids 1..230 index directly; an id that no line covers stays null
        // and the build stops at w[1] below.
        String[][] spec = new String[231][];
        for (String line : lines("images.txt")) {
            String[] w = line.trim().split("\\s+");
            int first, last;
            if (w[0].equals("default")) {
                first = 1;
                last = 230;
            } else {
                String[] range = w[0].split("-");
                first = Integer.parseInt(range[0]);
                // A single number is a range of one: "7" gives 7..7.
                last = Integer.parseInt(range[range.length - 1]);
            }
            if (first < 1 || last > 230 || first > last) throw fail("bad image range " + w[0]);
            for (int id = first; id <= last; id++) spec[id] = w;
        }
        for (int id = 1; id <= 230; id++) {
            String[] w = spec[id];
            String[] size = w[1].split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            if (width < 1 || height < 1) throw fail("image " + id + " needs a size of at least 1x1");
            // A new ARGB image starts fully transparent, so "none" needs no drawing.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            if (!w[2].equals("none")) {
                int rgb = Integer.parseInt(w[2], 16);
                // Only the exact words "cells N" after the colour turn on tile shading; N of 0
                // draws as if there were no cells.
                int cell = w.length > 4 && w[3].equals("cells") ? Integer.parseInt(w[4]) : 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = rgb;
                        if (cell > 0) {
                            // Each tile of a sheet gets its own shade so that maps show their
                            // tiles, with a faint line at the tile edge.
                            int n = (y / cell) * (width / cell) + x / cell;
                            c = shade(rgb, 1.0 - 0.11 * n);
                            // The top row and left column of each tile are darkened to 0.92 of the
                            // tile's shade.
                            if (x % cell == 0 || y % cell == 0) c = shade(c, 0.92);
                        } else if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                            c = shade(rgb, 0.6);
                        }
                        // Alpha is forced to full, as shade returns only the 24 RGB bits.
                        image.setRGB(x, y, 0xFF000000 | c);
                    }
                }
            }
            ImageIO.write(image, "png", out.resolve("i" + id).toFile());
        }
    }

    /**
     * Scales each channel by f and clamps it to 0..255; 0x203a5a at 0.5 gives 0x101d2d (32, 58, 90
     * become 16, 29, 45).
     */
    static int shade(int rgb, double f) {
        int r = (int) Math.max(0, Math.min(255, ((rgb >> 16) & 255) * f));
        int g = (int) Math.max(0, Math.min(255, ((rgb >> 8) & 255) * f));
        int b = (int) Math.max(0, Math.min(255, (rgb & 255) * f));
        return r << 16 | g << 8 | b;
    }

    // tables.txt: "x<id>" starts a table; the ints that follow (decimal or 0x hex, on any number
    // of lines) are its values.
    static void readTables() throws IOException {
        Integer id = null;
        List<String> body = new ArrayList<>();
        List<String> all = new ArrayList<>(lines("tables.txt"));
        // The sentinel header flushes the last table; its id -1 is never stored.
        all.add("x-1");
        for (String line : all) {
            String t = line.trim();
            // Any line starting with "x" opens a table, so value lines must not; values may also
            // follow the id on the header line.
            if (t.startsWith("x")) {
                String[] w = t.split("\\s+", 2);
                if (id != null) putTable(id, ints(body));
                id = Integer.parseInt(w[0].substring(1));
                // This also drops any lines read before the first header.
                body.clear();
                if (w.length > 1) body.add(w[1]);
            } else {
                body.add(t);
            }
        }
    }

    // sites.txt: "lists from x<id>" once, then one row a site (41 rows, 0..40 in order):
    // "x y name desc unlock ranks rewards levels"; ranks, rewards and levels are three
    // comma-separated values each and become small lists shared between equal rows. The level
    // list is stored as level id - 11, as SiteTable adds 11 back.
    static void readSites() throws IOException {
        List<String> rows = lines("sites.txt");
        // Word 2 of the first row, minus its "x", is the id of the first new list table; each
        // distinct list takes the next id.
        int nextList = Integer.parseInt(rows.get(0).trim().split("\\s+")[2].substring(1));
        Map<String, Integer> lists = new HashMap<>();
        List<Integer> x17 = new ArrayList<>();
        for (String row : rows.subList(1, rows.size())) {
            String[] w = row.trim().split("\\s+");
            // Slots hold 1 x, 2 y, 3 name, 4 unlock, 5..7 list ids and 11 desc; slots 0 and 8..10
            // stay 0.
            int[] record = new int[12];
            record[1] = parseInt(w[0]);
            record[2] = parseInt(w[1]);
            record[3] = parseInt(w[2]);
            record[11] = parseInt(w[3]);
            record[4] = parseInt(w[4]);
            int[] slots = {5, 6, 7};
            for (int k = 0; k < 3; k++) {
                // One word holds the whole list, split on commas: "12,13,14".
                int[] values = ints(List.of(w[5 + k]));
                if (values.length != 3) throw fail("site lists need three values: " + row);
                if (k == 2) {
                    for (int i = 0; i < 3; i++) {
                        if (values[i] < 12 || values[i] > 131) throw fail("site level " + values[i]);
                        // Level 12 is stored as 1 and level 131 as 120.
                        values[i] -= 11;
                    }
                }
                // The key is taken after the shift and shared by all three kinds, so equal lists
                // reuse one table even across ranks, rewards and levels.
                String key = Arrays.toString(values);
                Integer listId = lists.get(key);
                if (listId == null) {
                    listId = nextList++;
                    lists.put(key, listId);
                    // A list id that meets an id from tables.txt or Levels stops the build here.
                    putTable(listId, values);
                }
                record[slots[k]] = listId;
            }
            for (int v : record) x17.add(v);
        }
        // 41 rows of 12 ints make 492 values.
        if (x17.size() != 41 * 12) throw fail("sites.txt needs 41 rows");
        putTable(17, x17.stream().mapToInt(Integer::intValue).toArray());
    }

    // worldmaps.txt: "map <x id> image <image id> tile <px> perrow <n>", then one line of tile
    // characters a row (0-9, then a-z for 10-35), then "end".
    static void readWorldMaps() throws IOException {
        List<String> rows = lines("worldmaps.txt");
        Set<Integer> done = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] w = rows.get(i).trim().split("\\s+");
            // Every block must begin with its map line; words 1, 3, 5 and 7 hold the values.
            if (!w[0].equals("map")) throw fail("worldmaps.txt: expected map, got " + rows.get(i));
            int id = Integer.parseInt(w[1].substring(1));
            int image = Integer.parseInt(w[3]);
            int tile = Integer.parseInt(w[5]);
            int perRow = Integer.parseInt(w[7]);
            List<String> grid = new ArrayList<>();
            while (!rows.get(++i).trim().equals("end")) grid.add(rows.get(i).trim());
            // The first row sets the width that every row must match.
            int width = grid.get(0).length();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Header: image id, pixel width, pixel height, tile size, columns, rows, tiles per
            // row; 20 columns and 15 rows of 16 px give 320 and 240.
            for (int v : new int[] {image, width * tile, grid.size() * tile, tile, width, grid.size(), perRow}) {
                varint(bytes, v);
            }
            for (String line : grid) {
                if (line.length() != width) throw fail("world map x" + id + " has rows of unequal width");
                // Base 36 reads upper case too; any other character gives -1, which varint
                // rejects.
                for (char c : line.toCharArray()) varint(bytes, Character.digit(c, 36));
            }
            byte[] data = bytes.toByteArray();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // Unlike writeInts, the prefix is the byte length of the varint data.
            new DataOutputStream(file).writeInt(data.length);
            file.write(data);
            // The check comes here, after every putTable, because world maps never enter tables;
            // done catches a repeat within this file.
            if (tables.containsKey(id) || !done.add(id)) throw fail("table x" + id + " defined twice");
            Files.write(out.resolve("x" + id), file.toByteArray());
        }
    }

    /** Big-endian base-128: every byte but the last has its high bit set. */
    static void varint(ByteArrayOutputStream bytes, int v) {
        if (v < 0) throw fail("negative varint " + v);
        // Five 7-bit groups cover 32 bits (shifts 28, 21, 14, 7, 0) and leading empty groups are
        // skipped, so 0 is one zero byte and 300 is 0x82 0x2C.
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) bytes.write(0x80 | ((v >>> shift) & 127));
        bytes.write(v & 127);
    }

    /**
     * levels.txt: areas (a map drawn in text, its route nodes and links, and its wave sets) and
     * the 132 level rows. See the file's header for the syntax.
     */
    static class Levels {
        final List<Integer> pool = new ArrayList<>();      // x18
        final List<Integer> areaPairs = new ArrayList<>(); // x15
        final List<Integer> waveRoots = new ArrayList<>(); // x14
        final Map<String, Area> areas = new LinkedHashMap<>();
        final Map<Integer, int[]> levels = new TreeMap<>();

        static class Area {
            String name;
            int index;
            List<String> map = new ArrayList<>();
            List<Character> nodeNames = new ArrayList<>();
            Map<Character, Integer> kinds = new HashMap<>();
            Map<Character, int[]> nodeAt = new HashMap<>();
            Map<Character, Character> next = new LinkedHashMap<>();
            Map<String, Integer> waveSets = new LinkedHashMap<>();
            int towers, workers;
        }

        /** Adds a record {key: values...} with keys in ascending order; returns its root. */
        int record(TreeMap<Integer, int[]> fields) {
            // Layout: field count, keys, cumulative end offsets, then all values; {2:[5], 8:[3,4]}
            // gives 2, 2, 8, 1, 3, 5, 3, 4. The root is the pool index of the count.
            int root = pool.size();
            pool.add(fields.size());
            pool.addAll(fields.keySet());
            int end = 0;
            for (int[] v : fields.values()) pool.add(end += v.length);
            for (int[] v : fields.values()) for (int x : v) pool.add(x);
            return root;
        }

        /**
         * A list is a record with the single key 0 holding the child roots.
         */
        int list(List<Integer> children) {
            TreeMap<Integer, int[]> f = new TreeMap<>();
            f.put(0, children.stream().mapToInt(Integer::intValue).toArray());
            return record(f);
        }

        void build() throws IOException {
            List<String> rows = lines("levels.txt");
            // Stays -1 until a "maps from string <id>" line; each area's links line then takes the
            // next id.
            int mapString = -1;
            Area area = null;
            List<Integer> waveChildren = null;
            String waveName = null;
            for (int i = 0; i < rows.size(); i++) {
                String line = rows.get(i).trim();
                String[] w = line.split("\\s+");
                switch (w[0]) {
                    case "maps":   // maps from string <id>
                        mapString = Integer.parseInt(w[3]);
                        break;
                    case "area":
                        // A new area or level ends any open wave set, so a set belongs to the area
                        // above it.
                        closeWaves(area, waveName, waveChildren);
                        waveName = null;
                        area = new Area();
                        area.name = w[1];
                        // Areas are numbered in file order, and level rows store this number.
                        area.index = areas.size();
                        if (areas.put(area.name, area) != null) throw fail("area " + w[1] + " twice");
                        break;
                    case "map":
                        while (!rows.get(++i).trim().equals("end")) area.map.add(rows.get(i).trim());
                        break;
                    case "nodes":  // nodes a=source b=way c=dest
                        for (int k = 1; k < w.length; k++) {
                            char name = w[k].charAt(0);
                            String kind = w[k].substring(2);
                            area.nodeNames.add(name);
                            // -9 marks an unknown kind so the check below can name the word.
                            area.kinds.put(name, kind.equals("source") ? 0 : kind.equals("way") ? 1 : kind.equals("dest") ? 2 : -9);
                            if (area.kinds.get(name) == -9) throw fail("unknown node kind " + w[k]);
                        }
                        break;
                    case "links":  // links a>b b>c
                        for (int k = 1; k < w.length; k++) {
                            // Words look like "a>b", using characters 0 and 2; a node gets at most
                            // one outgoing link.
                            char from = w[k].charAt(0), to = w[k].charAt(2);
                            if (area.next.put(from, to) != null) throw fail(area.name + ": node " + from + " has two links");
                        }
                        // The links line completes the area, so its map and nodes must come before
                        // it.
                        finishArea(area, mapString++);
                        break;
                    case "waves":
                        closeWaves(area, waveName, waveChildren);
                        waveName = w[1];
                        waveChildren = new ArrayList<>();
                        break;
                    case "wave":   // wave delay type count from to interval
                        waveChildren.add(wave(area, w));
                        break;
                    case "level":  // level id area waves lives workers difficulty group
                        closeWaves(area, waveName, waveChildren);
                        waveName = null;
                        Area a = areas.get(w[2]);
                        if (a == null || !a.waveSets.containsKey(w[3])) throw fail("level " + w[1] + ": unknown area or waves");
                        // Slots 3, 4 and 9..11 stay 0; slots 7 and 8 are difficulty and group,
                        // which CameraSite matches on.
                        int[] row = new int[12];
                        row[0] = parseInt(w[1]);
                        row[1] = a.index;
                        // The wave set number is its position in x14, not a pool root.
                        row[2] = a.waveSets.get(w[3]);
                        row[5] = parseInt(w[4]);
                        row[6] = parseInt(w[5]);
                        row[7] = parseInt(w[6]);
                        row[8] = parseInt(w[7]);
                        if (row[5] < 1) throw fail("level " + row[0] + " needs lives");
                        if (levels.put(row[0], row) != null) throw fail("level " + row[0] + " twice");
                        break;
                    default:
                        throw fail("levels.txt: cannot read " + line);
                }
            }
            closeWaves(area, waveName, waveChildren);
            List<Integer> x16 = new ArrayList<>();
            // Every id 0..131 must be present, and row id sits at offset id * 12 of x16; ids above
            // 131 are never written.
            for (int id = 0; id < 132; id++) {
                int[] row = levels.get(id);
                if (row == null) throw fail("level " + id + " is missing");
                for (int v : row) x16.add(v);
            }
            // Tables are written only now, after every record has entered the pool.
            putTable(14, waveRoots.stream().mapToInt(Integer::intValue).toArray());
            putTable(15, areaPairs.stream().mapToInt(Integer::intValue).toArray());
            putTable(16, x16.stream().mapToInt(Integer::intValue).toArray());
            putTable(18, pool.stream().mapToInt(Integer::intValue).toArray());
        }

        void closeWaves(Area area, String name, List<Integer> children) {
            if (name == null) return;
            if (children.isEmpty()) throw fail(area.name + "/" + name + " has no wave");
            // The set's number is its position in x14, which holds the pool root of its list of
            // wave records.
            area.waveSets.put(name, waveRoots.size());
            waveRoots.add(list(children));
        }

        /** Checks the map and routes, then stores the map string and the path-rule list. */
        void finishArea(Area area, int stringId) {
            int width = area.map.get(0).length();
            StringBuilder text = new StringBuilder();
            for (int r = 0; r < area.map.size(); r++) {
                String row = area.map.get(r);
                if (row.length() != width) throw fail(area.name + ": map rows differ in width");
                for (int c = 0; c < width; c++) {
                    char ch = row.charAt(c);
                    // Node letters are checked first, so a node named '1' or 'P' counts as a node.
                    if (area.kinds.containsKey(ch)) {
                        if (area.nodeAt.put(ch, new int[] {c, r}) != null) throw fail(area.name + ": node " + ch + " twice");
                        // Sources and destinations need one cell of margin on every side; way
                        // nodes may touch the edge.
                        if (area.kinds.get(ch) != 1 && (c < 1 || r < 1 || c > width - 2 || r > area.map.size() - 2)) {
                            throw fail(area.name + ": node " + ch + " too close to the edge");
                        }
                        // Node letters become '.' in the stored text, leaving only '#', '.',
                        // '1'-'4' and 'P'.
                        ch = '.';
                    } else if (ch >= '1' && ch <= '4') {
                        area.towers++;
                    } else if (ch == 'P') {
                        area.workers++;
                    } else if (ch != '#' && ch != '.') {
                        throw fail(area.name + ": unknown map character " + ch);
                    }
                    text.append(ch);
                }
                // Every row, the last included, ends with a newline.
                text.append('\n');
            }
            // Ground enemies keep the step signs of a link's ends, so a link must run straight or
            // at 45 degrees, and an enemy walking into a tower destroys it, so no link may cross
            // a tower's footprint (character = top left, size = column 11 of x12).
            Set<String> towerCells = new HashSet<>();
            for (int r = 0; r < area.map.size(); r++) {
                for (int c = 0; c < width; c++) {
                    char ch = area.map.get(r).charAt(c);
                    if (ch < '1' || ch > '4') continue;
                    // Table x12 has 14 ints a row, one row per tower character, so '2' reads index
                    // 25.
                    int size = tables.get(12)[(ch - '1') * 14 + 11];
                    if (c + size > width || r + size > area.map.size()) throw fail(area.name + ": tower at " + c + "," + r + " leaves the map");
                    for (int dy = 0; dy < size; dy++) {
                        for (int dx = 0; dx < size; dx++) {
                            // The other footprint cells must be '.' in the raw map, so a node
                            // letter there also fails.
                            if ((dx > 0 || dy > 0) && area.map.get(r + dy).charAt(c + dx) != '.') {
                                throw fail(area.name + ": something lies inside the tower at " + c + "," + r);
                            }
                            if (!towerCells.add((c + dx) + "," + (r + dy))) throw fail(area.name + ": towers overlap at " + c + "," + r);
                        }
                    }
                }
            }
            for (Map.Entry<Character, Character> link : area.next.entrySet()) {
                int[] a = area.nodeAt.get(link.getKey()), b = area.nodeAt.get(link.getValue());
                if (a == null || b == null) throw fail(area.name + ": link between nodes not on the map");
                int dx = Integer.signum(b[0] - a[0]), dy = Integer.signum(b[1] - a[1]);
                // A link needs equal x, equal y, or equal distance on both axes; the walk below
                // steps one cell at a time, both ends included.
                if (a[0] != b[0] && a[1] != b[1] && Math.abs(b[0] - a[0]) != Math.abs(b[1] - a[1])) {
                    throw fail(area.name + ": link " + link.getKey() + ">" + link.getValue() + " is neither straight nor diagonal");
                }
                for (int x = a[0], y = a[1]; ; x += dx, y += dy) {
                    if (towerCells.contains(x + "," + y)) throw fail(area.name + ": link " + link.getKey() + ">" + link.getValue() + " crosses a tower");
                    if (x == b[0] && y == b[1]) break;
                }
            }
            List<Integer> rules = new ArrayList<>();
            // Node records come first, in nodes-line order; that index is the node number that
            // links and waves refer to.
            for (char n : area.nodeNames) {
                int[] at = area.nodeAt.get(n);
                if (at == null) throw fail(area.name + ": node " + n + " not on the map");
                TreeMap<Integer, int[]> f = new TreeMap<>();
                // Key 1 gives the record kind: 1 for a node (8 position, 9 number, 10 kind) and 2
                // for a link (5 from, 6 to).
                f.put(1, new int[] {1});
                f.put(8, at);
                f.put(9, new int[] {area.nodeNames.indexOf(n)});
                f.put(10, new int[] {area.kinds.get(n)});
                rules.add(record(f));
            }
            for (Map.Entry<Character, Character> link : area.next.entrySet()) {
                if (!area.kinds.containsKey(link.getKey()) || !area.kinds.containsKey(link.getValue())) {
                    throw fail(area.name + ": link to an unknown node");
                }
                if (area.kinds.get(link.getKey()) == 2) throw fail(area.name + ": a destination has a link");
                TreeMap<Integer, int[]> f = new TreeMap<>();
                f.put(1, new int[] {2});
                f.put(5, new int[] {area.nodeNames.indexOf(link.getKey())});
                f.put(6, new int[] {area.nodeNames.indexOf(link.getValue())});
                rules.add(record(f));
            }
            // The map text shares the string ids, and their checks, with strings.txt.
            putString(stringId, text.toString());
            // x15 holds one pair per area: the map string id and the root of its rule list.
            areaPairs.add(stringId);
            areaPairs.add(list(rules));
        }

        int wave(Area area, String[] w) {
            char from = w[4].charAt(0), to = w[5].charAt(0);
            if (area.kinds.getOrDefault(from, -1) != 0 || area.kinds.getOrDefault(to, -1) != 2) {
                throw fail(area.name + ": a wave runs from a source to a destination: " + String.join(" ", w));
            }
            // The route is the chain of links from the source; it must end at the destination.
            char at = from;
            // More steps than there are nodes means the chain loops.
            for (int steps = 0; area.next.containsKey(at); steps++) {
                if (steps > area.nodeNames.size()) throw fail(area.name + ": links form a loop");
                at = area.next.get(at);
            }
            if (at != to || from == to) throw fail(area.name + ": " + to + " is not reached from " + from);
            int type = parseInt(w[2]);
            // Type must be 0..5, and count and interval at least 1; the delay is not checked.
            if (type < 0 || type > 5 || parseInt(w[3]) < 1 || parseInt(w[6]) < 1) throw fail("bad wave " + String.join(" ", w));
            TreeMap<Integer, int[]> f = new TreeMap<>();
            // Keys 2..7 hold delay, type, count, source number, destination number and interval.
            f.put(2, new int[] {parseInt(w[1])});
            f.put(3, new int[] {type});
            f.put(4, new int[] {parseInt(w[3])});
            f.put(5, new int[] {area.nodeNames.indexOf(from)});
            f.put(6, new int[] {area.nodeNames.indexOf(to)});
            f.put(7, new int[] {parseInt(w[6])});
            return record(f);
        }
    }
}
