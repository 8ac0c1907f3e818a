import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EggsAndSoldierMIDlet extends MIDlet {

    private GameView view;

    protected final void startApp() {
        // The view is created only once. A later startApp after pauseApp reuses it, so the game
        // state survives.
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            view.start();
        } else {
            // back from a pause: the view asks for the right soft key to go on
            Display.getDisplay(this).setCurrent(view);
        }
    }

    protected final void pauseApp() {
        if (view != null) {
            // A pause that comes before the first start has no view to tell.
            view.hideNotify();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
