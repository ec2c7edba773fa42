public interface TextPainter
{
    int getHeight();
    
    int measureWidth(String string);
    
    /**
     * Measures length characters starting at index offset.
     */
    int measureRange(String str, int offset, int length);
    
    void drawString(String str, int x, int y);
    
    /**
     * Draws length characters from offset at x, y, clipped to the current clip rect.
     */
    void drawSubstring(String str, int offset, int length, int x, int y);
}
