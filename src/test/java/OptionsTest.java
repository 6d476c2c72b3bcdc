/*
 * Drives the running game with key presses from the menu into screen state 6 and back, checking
 * optionIndex, the shared soundEnabled flag and the music player's state after each step. The
 * waits poll until the game has reacted, since the player's state changes after the key is
 * handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** UP/DOWN move between OK and Sound, LEFT/RIGHT turn the sound, FIRE on OK goes back. */
public class OptionsTest {
   @Test
   public void turnsTheSoundOffAndOnAndGoesBack() {
      GameScreen screen = Game.startInMenu();
      // Music must be playing before options open, so the later waits show that LEFT stopped it
      // and RIGHT restarted it.
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() == Player.STARTED);
      Game.choose(1);
      Game.waitForScreen(6);
      assertEquals(0, Game.get("optionIndex"));

      Game.press(Game.UP);
      assertEquals(1, Game.get("optionIndex"));
      Game.press(Game.LEFT);
      assertFalse(GameScreen.soundEnabled);
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() != Player.STARTED);
      Game.press(Game.RIGHT);
      assertTrue(GameScreen.soundEnabled);
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() == Player.STARTED);

      // FIRE on index 1 keeps screen 6; only after DOWN returns to index 0 does FIRE lead back to
      // screen 3.
      Game.press(Game.FIRE);
      assertEquals(6, GameScreen.getScreenState());
      Game.press(Game.DOWN);
      assertEquals(0, Game.get("optionIndex"));
      Game.press(Game.FIRE);
      Game.waitForScreen(3);
      assertEquals(1, GameScreen.getMenuMode(screen));
   }
}
