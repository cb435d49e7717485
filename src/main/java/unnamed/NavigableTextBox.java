/*
 * Text box screen that takes whichever screen is current at construction as its parent; show,
 * redisplay and showAlert each set it as Berg.currentScreen before handing it to AlertHelper for
 * display.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import ui.AlertHelper;

/*
 * Text box screen that remembers the screen shown before it as its parent
 */
public class NavigableTextBox extends TextBox implements Navigable
{
    /**
     * Stays -1 until show assigns one.
     */
    private int tag = -1;
    private Navigable parent = null;

    public NavigableTextBox(String title, String content, int maxLength) {
        super(title, content, maxLength, 0);
        // Because the parent is captured here, build this box while the screen to return to is
        // still current.
        parent = Berg.currentScreen;
    }

    @Override public int getTag() { return tag; }
    @Override public Navigable getParent() { return parent; }

    public void show(int tag, CommandListener listener) {
        this.tag = tag;
        setCommandListener(listener);
        Berg.currentScreen = this;
        AlertHelper.setCurrent(Display.getDisplay(Berg.instance), this);
    }

    @Override
    public void redisplay() {
        Berg.currentScreen = this;
        AlertHelper.setCurrent(Display.getDisplay(Berg.instance), this);
    }

    @Override
    public void showAlert(Alert alert) {
        Berg.currentScreen = this;
        AlertHelper.setCurrent(Display.getDisplay(Berg.instance), this);
        // The box is made current first, then the alert is shown with this box as the screen to
        // follow it.
        MainController.pauseBriefly();
        AlertHelper.setCurrent(Display.getDisplay(Berg.instance), alert, this);
    }
}
