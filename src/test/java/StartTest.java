import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: Main starts the splash, the title's loading bar fills, then the prompt blinks. */
public class StartTest {
   @Test
   public void splashThenLoadingThenBlinkingPrompt() {
      GameScreen screen = Game.start();
      assertEquals(1, GameScreen.getScreenState());
      assertEquals(0, GameScreen.getLoadPercent(screen));

      Game.waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);
      Game.waitUntil(() -> GameScreen.showPressPrompt);
      Game.waitUntil(() -> !GameScreen.showPressPrompt);
      assertEquals(1, GameScreen.getScreenState());
   }
}
