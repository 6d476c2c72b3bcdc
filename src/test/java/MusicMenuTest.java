import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** A key opens the music menu with the saved setting preselected; "on" starts the music. */
public class MusicMenuTest {
   @Test
   public void savedSettingIsPreselectedAndOnStartsTheMusic() {
      GameScreen screen = Game.start();
      Game.waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);
      // Any key leaves the title. The music menu, mode 3, opens.
      Game.press(Game.UP);
      Game.waitForScreen(3);
      assertEquals(3, GameScreen.getMenuMode(screen));
      // No saved settings yet: sound is on by default, so "Music on" is shown.
      assertEquals(1, GameScreen.getMenuSelection(screen));
      assertArrayEquals(Game.encode("Music on"), GameScreen.getMenuLabels(screen)[1]);

      Game.press(Game.FIRE);
      // Taking "Music on" starts the player.
      Game.waitUntil(() -> GameScreen.musicPlayer.getState() == Player.STARTED);
      Game.waitForMainMenu();
   }
}
