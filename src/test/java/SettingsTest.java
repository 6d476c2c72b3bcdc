import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sound on/off and the volume are saved in "Settings" and read at the next start. */
public class SettingsTest {
   @Test
   public void musicOffAndVolumeAreKeptAcrossAStart() throws Exception {
      GameScreen screen = Game.start();
      Game.waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);
      Game.press(Game.FIRE);
      Game.waitForScreen(3);
      // On screen 3, LEFT then FIRE turns sound off, as the asserts below expect.
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      Game.waitForMainMenu();
      assertNotEquals(Player.STARTED, GameScreen.musicPlayer.getState());
      GameScreen.soundVolume = 7;

      // The emulator closes the MIDlet; the next start reads the settings.
      MIDletBridge.getMIDletAccess(Main.currentMidlet).destroyApp(true);
      // Overwriting the statics first means the asserts can pass only if loadSettings restores
      // them from the store.
      GameScreen.soundEnabled = true;
      GameScreen.soundVolume = 1;
      GameScreen.loadSettings();
      assertFalse(GameScreen.soundEnabled);
      assertEquals(7, GameScreen.soundVolume);
   }
}
