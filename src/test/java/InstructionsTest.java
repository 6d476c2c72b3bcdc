/*
 * Opens the third main-menu item and checks the scroll position after each key: UP at the top
 * stays at 0, and each DOWN or UP moves one line, before FIRE returns to screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The help text in its banner, scrolled with UP/DOWN; FIRE goes back. */
public class InstructionsTest {
   @Test
   public void showsAndScrollsTheHelp() {
      Game.startInMenu();
      Game.choose(2);
      Game.waitForScreen(5);
      assertSame(Game.get("helpLines"), Game.get("currentLines"));

      Game.press(Game.UP);
      assertEquals(0, Game.get("linesScroll"));
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      assertEquals(2, Game.get("linesScroll"));
      Game.press(Game.UP);
      assertEquals(1, Game.get("linesScroll"));

      Game.press(Game.FIRE);
      Game.waitForScreen(3);
   }
}
