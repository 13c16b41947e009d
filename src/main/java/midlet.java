import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {

    private Display display;
    private GameCore gamecore;

    /**
     * The first start has no current screen and creates the game; a later start after pause only
     * resumes when the game is still showing.
     */
    public void startApp() {
        Displayable d;
        this.display = Display.getDisplay(this);
        if ((d = this.display.getCurrent()) == null) {
            this.gamecore = new GameCore(this);
            this.display.setCurrent(this.gamecore);
            this.gamecore.start();
            return;
        }
        if(d==this.gamecore){
            this.gamecore.resume();
        }
    }

    public void pauseApp() {
        if (this.gamecore != null) {
            this.gamecore.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (this.gamecore != null) {
            this.gamecore.saveConfig();
        }
        // The platform must be told the MIDlet is finished even when no game was created.
        this.notifyDestroyed();
    }

}
