/*
 * Checks that the menu starts on item 0, that LEFT wraps to selection -1 whose label is the fifth
 * entry, and that one RIGHT step then FIRE opens screen 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** LEFT/RIGHT slide the main menu items with their labels; FIRE opens the item shown. */
public class MainMenuTest {
   @Test
   public void slidesToAnItemAndOpensIt() {
      GameScreen screen = Game.startInMenu();
      assertEquals(0, GameScreen.getMenuSelection(screen));

      Game.press(Game.LEFT);
      Game.waitUntil(() -> GameScreen.getMenuSelection(screen) == -1);
      // Labels are compared as codes encoded through the game's own charset.
      assertArrayEquals(Game.encode("Exit"), GameScreen.getMenuLabels(screen)[4]);

      Game.press(Game.RIGHT);
      Game.waitUntil(() -> GameScreen.getMenuSelection(screen) == 0);
      Game.choose(1);
      assertArrayEquals(Game.encode("Options"), GameScreen.getMenuLabels(screen)[1]);
      Game.waitForScreen(6);
   }
}
