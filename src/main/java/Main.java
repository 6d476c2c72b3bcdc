import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone loads: starts the game screen.
 */
public final class Main extends MIDlet {
   /** The running MIDlet, which the game ends through. */
   public static Main currentMidlet = null;

   /** The game screen, made at the first start. */
   private GameScreen screen = null;


   /**
    * Reads the settings, sets up the game screen and starts the splash.
    * A later call (a resume after pauseApp) creates nothing again.
    */
   protected void startApp() {
      if (screen != null) {
         return;
      }
      currentMidlet = this;

      GameScreen.loadSettings();
      screen = new GameScreen();
      screen.textTable = screen.loadTextTable();

      Display.getDisplay(this).setCurrent(screen);
      screen.startAnimation();
   }


   /**
    * Nothing to do on pause: the screen pauses the music when hidden.
    */
   protected void pauseApp() {
   }


   /**
    * Saves the settings and ends the MIDlet.
    * @param unconditional ignored, the MIDlet always ends
    */
   public void destroyApp(boolean unconditional) {
      GameScreen.saveSettings();
      notifyDestroyed();
   }
}
