/*
 * Waits for the music started from the main menu, covers the game screen with a plain Form, and
 * checks that the player leaves and regains the STARTED state.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The music pauses while the game is hidden and resumes when it is shown. */
public class MusicPauseTest {
   @Test
   public void hidingPausesAndShowingResumes() {
      GameScreen screen = Game.startInMenu();
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() == Player.STARTED);

      Display display = Display.getDisplay(Main.currentMidlet);
      display.setCurrent(new Form("Call"));
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() != Player.STARTED);
      display.setCurrent(screen);
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() == Player.STARTED);
      // Showing the screen again keeps it on the main menu.
      assertEquals(3, GameScreen.getScreenState());
   }
}
