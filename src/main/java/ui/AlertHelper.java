package ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Berg;

/*
 * Display helper: puts screens and alerts on the display, starts the MIDlet's
 * navigation and ends the MIDlet
 */
public class AlertHelper
{
    public static MIDlet midlet = null;
    public static AlertHelper navigator = new AlertHelper();

    // Runs each time the host starts the MIDlet: login choice, provisioned login or main menu
    public void start() {
        ((Berg) midlet).connect();
    }

    // Called from destroyApp: the screens are released from the display
    public static void dispose(int reason) {
        Display.getDisplay(midlet).setCurrent(null);
    }

    // Ends the MIDlet after destroyApp has run
    public static void exit(int reason) {
        midlet.notifyDestroyed();
    }

    public static void showOn(Display display, Displayable screen) {
        display.setCurrent(screen);
    }

    public static void setCurrent(Display display, Displayable screen) {
        display.setCurrent(screen);
    }

    public static void setCurrent(Display display, Alert alert, Displayable next) {
        showAlert(display, alert, next);
    }

    public static void showAlertOn(Display display, Alert alert, Displayable next) {
        showAlert(display, alert, next);
    }

    // The alert returns to the screen that is current now
    public static void showAlert(Display display, Alert alert) {
        display.setCurrent(alert);
    }

    // Screens reach the display through its event queue, so the alert is queued behind them
    public static void showAlert(final Display display, final Alert alert, final Displayable next) {
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }
}
