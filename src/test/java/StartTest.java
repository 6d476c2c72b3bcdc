import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Main starts the splash, the title's loading bar fills, then the prompt blinks. */
public class StartTest {
   @Test
   public void splashThenLoadingThenBlinkingPrompt() {
      GameScreen screen = Game.start();
      // State 1 holds from the start through the blinking prompt.
      assertEquals(1, GameScreen.getScreenState());
      assertEquals(0, GameScreen.getLoadPercent(screen));

      // The title's loading bar shows only once its text is loaded.
      Game.waitUntil(() -> (Boolean)Game.get("loadDone"));
      assertNotNull(Game.get("loadingText"));

      Game.waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);
      Game.waitUntil(() -> GameScreen.showPressPrompt);
      // Seeing the prompt appear and then vanish shows it blinks rather than staying on.
      Game.waitUntil(() -> !GameScreen.showPressPrompt);
      assertEquals(1, GameScreen.getScreenState());
   }
}
