/*
 * Creates one GameCanvas on the first startApp call, passes it this MIDlet, and forwards pause
 * requests to it.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    private GameCanvas controller = null;

    protected void startApp() {
        // startApp runs again after each resume, so this check keeps the existing canvas instead
        // of starting another.
        if(controller == null){
            controller = new GameCanvas();
            controller.start(this);
        }
    }

    protected void pauseApp() {
       if(controller != null)
            controller.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {

    }

}
