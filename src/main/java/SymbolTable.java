/**
 * Static read-only accessors over one IntTable whose records hold numbered ranges of ints. Range 0
 * is a list read by index, range 1 holds a type, range 8 holds entries read by index, and
 * fieldValue reads one value from any range.
 */
public final class SymbolTable
{
    private static IntTable table;
    
    public static final int countOf(final int record) {
        return SymbolTable.table.getRangeLength(record, 0);
    }
    
    public static final int valueAt(final int record, final int index) {
        final int position;
        // Only a negative position maps to -1.
        if ((position = SymbolTable.table.getRangeStart(record, 0) + index) < 0) {
            return -1;
        }
        return SymbolTable.table.data[position];
    }
    
    public static final int typeOf(final int record) {
        // An empty type range gives type 0.
        return (SymbolTable.table.getRangeLength(record, 1) == 0) ? 0 : SymbolTable.table.getValue(record, 1);
    }
    
    /**
     * Gives -1 when the range for field is empty.
     */
    public static final int fieldValue(final int record, final int field) {
        return (SymbolTable.table.getRangeLength(record, field) > 0) ? SymbolTable.table.getValue(record, field) : -1;
    }
    
    public static final int entryAt(final int record, final int index) {
        // The index must lie within range 8.
        return SymbolTable.table.data[SymbolTable.table.getRangeStart(record, 8) + index];
    }
    
    static {
        SymbolTable.table = new IntTable();
    }
}
