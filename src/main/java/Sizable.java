/**
 * A contract for anything with a width and height that can be moved to a point.
 */
public interface Sizable
{
    int getWidth();
    
    int getHeight();
    
    void setPosition(int x, int y);
}
