/*
 * MIDlet entry point that drives the shared GameCanvas. The constructor creates the canvas once
 * and marks the display unset. The first startApp binds the display, shows the canvas and starts
 * it, and the lifecycle calls forward resume, pause and stop to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {

    public MainApp() {
        if (GameCanvas.canvas == null) {
            GameCanvas.canvas = new GameCanvas();
            GameCanvas.display = null;
        }
    }

    public void startApp() {
        if (GameCanvas.display == null) {
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GameCanvas.canvas);
            GameCanvas.start(this, 110, 110);
        }
        GameCanvas.canvas.showNotify();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }

    public void pauseApp() {
        GameCanvas.canvas.hideNotify();
    }
}
