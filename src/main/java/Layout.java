/**
 * Grid geometry packed into one jagged array. Row 0 holds the column and row counts, row 1 the
 * origin plus the totals that computeOffsets derives, and rows 2 and 3 the sizes given to setCell.
 * Rows 4 and 5 hold running offsets. computeOffsets must run after the sizes are set and before
 * readRect, which gives x, y, width and height for a column in the first row.
 */
public final class Layout {

  private int[][] table;

  public Layout() {
  }

  public Layout(int cols, int rows) {
    table = new int[6][];
    table[0] = new int[]{cols, rows};
    table[1] = new int[4];
    table[2] = new int[cols];
    table[3] = new int[rows];
    table[4] = new int[cols];
    table[5] = new int[rows];
  }

  public final void computeOffsets() {
    for (int dim = 0; dim < 2; dim++) {
      int count = table[0][dim];
      table[dim + 4][0] = 0;
      for (int i = 1; i < count; i++) {
        table[dim + 4][i] = table[dim + 4][i - 1] + table[dim + 2][i - 1];
      }
      table[1][dim + 2] = table[dim + 4][count - 1] + table[dim + 2][count - 1];
    }
  }

  public final void setCell(int dim, int idx, int val) {
    table[dim + 2][idx] = val;
  }

  public final void setOrigin(int x, int y) {
    table[1][0] = x;
    table[1][1] = y;
  }

  public final void readRect(int[] out, int cell) {
    out[0] = table[1][0] + table[4][cell];
    out[1] = table[1][1] + table[5][0];
    out[2] = table[2][cell];
    out[3] = table[3][0];
  }

}
