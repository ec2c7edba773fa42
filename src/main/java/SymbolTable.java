public final class SymbolTable
{
    private static IntTable table;
    
    public static final int countOf(final int n) {
        return SymbolTable.table.getRangeLength(n, 0);
    }
    
    public static final int valueAt(final int n, final int n2) {
        final int n3;
        // A negative absolute index gives -1. An index past the end of the range is not checked.
        if ((n3 = SymbolTable.table.getRangeStart(n, 0) + n2) < 0) {
            return -1;
        }
        return SymbolTable.table.data[n3];
    }
    
    public static final int typeOf(final int n) {
        // Gives 0 when field 1 has no entries.
        return (SymbolTable.table.getRangeLength(n, 1) == 0) ? 0 : SymbolTable.table.getValue(n, 1);
    }
    
    /**
     * Gives -1 when the range for n2 is empty.
     */
    public static final int fieldValue(final int n, final int n2) {
        return (SymbolTable.table.getRangeLength(n, n2) > 0) ? SymbolTable.table.getValue(n, n2) : -1;
    }
    
    public static final int entryAt(final int n, final int n2) {
        return SymbolTable.table.data[SymbolTable.table.getRangeStart(n, 8) + n2];
    }
    
    static {
        SymbolTable.table = new IntTable();
    }
}
