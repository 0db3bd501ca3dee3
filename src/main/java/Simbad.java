import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the game canvas in full-screen mode, shows it and starts the
 * game thread.
 */
public class Simbad extends MIDlet {

  protected void startApp() {
    if (cGame.instance == null) {
      cGame game = new cGame(this);
      game.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
