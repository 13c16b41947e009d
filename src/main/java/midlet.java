/*
 * Drives the MIDlet lifecycle: the first startApp creates the GameCore canvas, shows it and starts
 * it; later startApp calls resume it if it is still shown. pauseApp pauses it, and destroyApp
 * saves its config before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {

    private Display display;
    private GameCore gameCore;

    public void startApp() {
        Displayable d;
        this.display = Display.getDisplay(this);
        // A null current screen means a first start; otherwise the app is coming back from a
        // pause.
        if ((d = this.display.getCurrent()) == null) {
            this.gameCore = new GameCore(this);
            this.display.setCurrent(this.gameCore);
            this.gameCore.start();
            return;
        }
        if(d==this.gameCore){
            this.gameCore.resume();
        }
    }

    public void pauseApp() {
        if (this.gameCore != null) {
            this.gameCore.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (this.gameCore != null) {
            this.gameCore.saveConfig();
        }
        this.notifyDestroyed();
    }

}
