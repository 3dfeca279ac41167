import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the game canvas and ends the application.
 */
public final class StackItMidlet extends MIDlet {

    /**
     * Set in the constructor, so quitApp and anything polling for startup can reach the MIDlet.
     */
    public static StackItMidlet instance;

    private StackItCanvas canvas = null;

    public StackItMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause. The canvas is made only once, so resuming keeps the
        // game.
        if (canvas == null) {
            canvas = new StackItCanvas();
            // MicroEmulator runs showNotify before it records the current screen, so a first screen goes ahead of the canvas.
            Display.getDisplay(this).setCurrent(new Form(""));
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopMusic();
        }
    }

    public static void quitApp() {
        // notifyDestroyed does not call destroyApp, so the music is stopped here first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
