/**
 * Formats resource strings by replacing %0U, %1U and so on with the given values. Instances also
 * group the waves of one route node for LevelIntro.
 */
public final class TextTemplate
{
    public static String format(final int resId, final String[] values) {
        final StringBuffer sb = new StringBuffer(ResourceLoader.getString(resId));
        for (int i = 0; i < values.length; ++i) {
            ErrorReporter.replaceAll(sb, "%" + i + "U", values[i]);
        }
        return sb.toString();
    }
    
    RouteNode owner;
    ObjectVector parts;
    /**
     * Stays -1 until the first wave is shown, so slot 0 always counts as new.
     */
    int selectedIndex;
    
    TextTemplate(final RouteNode owner) {
        this.owner = owner;
        this.parts = new ObjectVector();
        this.selectedIndex = -1;
    }
    
    public TextTemplate() {
    }
}
