import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * A modal text entry screen. Its result is reported as event 96 (OK) or 97 (cancel).
 */
public final class TextInputScreen implements CommandListener {
    public static Display display;
    public static Command okCommand;
    public static Command cancelCommand;
    public static TextBox textBox;
    public static String text;
    private static boolean shown;

    public static void limitSize() {
        textBox.setMaxSize(16);
    }

    public static void setInputMode(int m) {
        // In MIDP, 65536 is TextField.PASSWORD, which masks the input.
        textBox.setConstraints(m == 1 ? 65536 : 0);
    }

    public static boolean show() {
        // The shown guard keeps a second show from resetting the text while the box is up.
        if (!shown) {
            textBox.setString(text);
            display.setCurrent(textBox);
            shown = true;
            return true;
        }
        return false;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (shown) {
            // The previous screen is restored before the event is queued, so handlers run with the
            // game screen current.
            display.setCurrent(Hub.canvas.getCanvas());
            shown = false;
        }
        int i;
        if (cmd == okCommand) {
            text = textBox.getString();
            i = 96;
        } else {
            i = 97;
        }
        EventQueue.queueEvent(i);
    }
}
