/*
 * Plays into the story, opens the in-game menu with the soft key, and checks by identity which
 * page is shown after Continue and after leaving through the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The soft key opens the in-game menu; Continue resumes; Go to main menu leaves the story. */
public class InGameMenuTest {
   @Test
   public void continueResumesAndMainMenuLeaves() {
      GameScreen screen = Game.startInMenu();
      Game.choose(0);
      Game.waitForScreen(10);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Object page = Game.page();
      assertSame(Game.frame(1).texts[0], page);

      Game.press(Game.MENU);
      Game.waitForScreen(3);
      assertEquals(2, GameScreen.getMenuMode(screen));
      Game.press(Game.FIRE);
      Game.waitForScreen(10);
      assertSame(page, Game.page());

      Game.press(Game.MENU);
      Game.waitForScreen(3);
      // LEFT from the first item reaches selection -1, which FIRE then opens.
      Game.press(Game.LEFT);
      Game.waitUntil(() -> GameScreen.getMenuSelection(screen) == -1);
      Game.press(Game.FIRE);
      Game.waitForMainMenu();
      Game.choose(0);
      Game.waitForScreen(10);
      // A fresh start shows frame 0's first text again.
      assertSame(Game.frame(0).texts[0], Game.page());
   }
}
