/*
 * Slides three items right to reach screen 5, then checks by identity that the about lines are the
 * ones shown.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The about text; FIRE goes back. */
public class AboutTest {
   @Test
   public void showsTheAboutText() {
      Game.startInMenu();
      Game.choose(3);
      Game.waitForScreen(5);
      assertSame(Game.get("aboutLines"), Game.get("currentLines"));

      Game.press(Game.FIRE);
      Game.waitForScreen(3);
   }
}
