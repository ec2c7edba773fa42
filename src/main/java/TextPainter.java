public interface TextPainter
{
    int getHeight();
    
    int measureWidth(String string);
    
    /**
     * Measures n2 characters starting at index n.
     */
    int measureRange(String str, int n, int n2);
    
    void drawString(String str, int n, int n2);
    
    /**
     * Draws n2 characters from n at n3, n4, clipped to the current clip rect.
     */
    void drawStringWrapped(String str, int n, int n2, int n3, int n4);
}
