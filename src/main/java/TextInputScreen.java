/*
 * Shows a MIDP TextBox for text entry and returns the result through the event queue. show copies
 * text into the box and switches the display to it once, until a command arrives. commandAction
 * switches back to the game canvas. On okCommand it stores the entered string and queues event 96,
 * and any other command queues 97. display, textBox and the commands must be set before use.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen implements CommandListener {
    public static Display display;
    public static Command okCommand;
    public static Command cancelCommand;
    public static TextBox textBox;
    public static String text;
    private static boolean shown;

    /**
     * Input is limited to 16 characters.
     */
    public static void limitSize() {
        textBox.setMaxSize(16);
    }

    public static void setInputMode(int mode) {
        // Mode 1 masks the input.
        textBox.setConstraints(mode == 1 ? TextField.PASSWORD : TextField.ANY);
    }

    /**
     * Returns false without changing anything while the box is already shown.
     */
    public static boolean show() {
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
            display.setCurrent(Hub.canvas.getCanvas());
            shown = false;
        }
        int event;
        if (cmd == okCommand) {
            text = textBox.getString();
            event = 96;
        } else {
            event = 97;
        }
        EventQueue.queueEvent(event);
    }
}
