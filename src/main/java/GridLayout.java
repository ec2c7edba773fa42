/**
 * Arranges children into a grid with a fixed column count, filled row by row. addChild recomputes
 * the row count and grows the cell-size arrays. pack measures every child, keeps the widest extent
 * per column and the tallest per row with the gap included, and then sizes and places each child
 * inside its cell. handleKey lets the selected child act first and otherwise moves the selection
 * across the grid by arrow direction.
 */
public final class GridLayout extends SelectionGroup {

    /**
     * Index 0 is the column count, set to 1 by both constructors, and index 1 is the row count.
     */
    private int[] counts;
    // Cached row/column sizes for the last layout pass.
    private int[][] cellSizes;
    /**
     * Per axis, forces every column to the widest child or every row to the tallest.
     */
    public boolean[] axisLocked;
    private int gap;

    public GridLayout() {
        counts = new int[2];
        cellSizes = new int[2][4];
        axisLocked = new boolean[2];
        counts[0] = 1;
    }

    public GridLayout(int gap) {
        counts = new int[2];
        cellSizes = new int[2][4];
        axisLocked = new boolean[2];
        counts[0] = 1;
        this.gap = gap;
    }

    public final void addChild(Component child) {
        super.addChild(child);
        // Rows are the child count divided by columns, rounded up: 7 children in 3 columns give 6
        // / 3 + 1 = 3 rows.
        counts[1] = ((children.size - 1) / counts[0]) + 1;
        // Keeps the cell arrays larger than columns times rows. Growing them discards the old
        // sizes, which pack rebuilds from zero anyway.
        while (MathUtil.product(counts[0], counts[1]) >= cellSizes[0].length)
            cellSizes = new int[2][cellSizes[0].length << 1];
    }

    public final void pack() {
        bounds[2] = 0;
        bounds[3] = 0;
        // Reset per-row and per-column extents before measuring children.
        ArrayUtils.fillRange(cellSizes[0], 0, counts[0], 0);
        ArrayUtils.fillRange(cellSizes[1], 0, counts[1], 0);
        // First pass: measure each child.
        // Second pass: assign sizes/positions based on grid columns.
        for (int l = 0; l < 2; l++) {
            int col = 0;
            int row = 0;
            int x = 0;
            int y = 0;
            Component child;
            for (int i = 0; (child = getChild(i)) != null; i++) {
                if (l == 0) {
                    child.pack();
                    if (child.getTouchMargin() > touchMargin)
                        touchMargin = child.getTouchMargin();
                    // Each extent carries the full gap, which the placing pass splits half before
                    // and half after the child.
                    if (cellSizes[0][col] < child.bounds[2] + gap) {
                        // Optional axis lock keeps equal-width or equal-height cells.
                        if (axisLocked[0])
                            ArrayUtils.fillRange(cellSizes[0], 0, counts[0], child.bounds[2] + gap);
                        else
                            cellSizes[0][col] = child.bounds[2] + gap;
                    }
                    if (cellSizes[1][row] < child.bounds[3] + gap) {
                        if (axisLocked[1])
                            ArrayUtils.fillRange(cellSizes[1], 0, counts[1], child.bounds[3] + gap);
                        else
                            cellSizes[1][row] = child.bounds[3] + gap;
                    }
                } else {
                    child.setSize(cellSizes[0][col] - gap, cellSizes[1][row] - gap);
                    child.bounds[0] = x + gap / 2;
                    child.bounds[1] = y + gap / 2;
                }
                // Advance to the next cell position.
                x += cellSizes[0][col];
                col++;
                if (col >= counts[0]) {
                    x = 0;
                    y += cellSizes[1][row];
                    col = 0;
                    row++;
                }
            }
        }
        // Final bounds are the sum of column and row extents.
        bounds[2] = ArrayUtils.sum(cellSizes[0], 0, counts[0]);
        bounds[3] = ArrayUtils.sum(cellSizes[1], 0, counts[1]);
    }

    public final int handleKey(int event, int key) {
        Component child;
        if ((child = getCurrent()) != null) {
            final int preferred;
            if ((preferred = child.handleKey(event, key)) != 0) return preferred;
        }
        if (Keys.isActionKey(event)) {
            final int dx = Keys.leftRightDirection(key);
            final int dy = Keys.upDownDirection(key);
            if (dx != 0 || dy != 0) {
                // With nothing selected, any arrow selects the first child.
                if (selected < 0) setCurrent(0);
                else {
                    // Column and row are each limited to the grid, then the index is limited to
                    // the last child: with 3 columns and 7 children, moving down from index 5
                    // (column 2, row 1) gives 2 + 2 * 3 = 8, which is then held against
                    // children.size - 1 = 6.
                    final int next =
                            (MathUtil.clampIndex((MathUtil.clampIndex(selected % counts[0] + dx, counts[0] - 1)) + (MathUtil.clampIndex(selected / counts[0] + dy,
                                    counts[1] - 1)) * counts[0], children.size - 1));
                    setCurrent(next);
                }
                // Returns 1 when navigation used the key, and 0 when neither the child nor
                // navigation did.
                return 1;
            }
        }
        return 0;
    }
}
