import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Start plays the story from frame 000 through every action to the finish screen,
 * and back to the main menu.
 */
public class NewGameTest {
   /** Presses FIRE and checks the page that follows. */
   private static void next(int[][] expected) {
      Game.press(Game.FIRE);
      assertSame(expected, Game.page());
   }


   /** Shoots, stopping both bars at the offset. */
   private static void shoot(int offset) {
      assertEquals(2, GameScreen.getPhase(Game.screen));
      for (int bar = 0; bar < 2; bar++) {
         // Each FIRE stops one bar. The wait catches the swinging bar exactly at the offset.
         Game.waitUntil(() -> GameScreen.getPendingOffset(Game.screen) == offset);
         Game.press(Game.FIRE);
      }
      assertEquals(4, GameScreen.getPhase(Game.screen));
   }


   @Test
   public void playsTheStoryToTheEnd() {
      Game.startInMenu();
      Game.choose(0);
      Game.waitForScreen(10);
      // 000 'I': the info page, then the picture alone.
      assertSame(Game.frame(0).texts[0], Game.page());
      // A null page shows the picture without text.
      next(null);

      // 001 'D': the second choice goes to its target 008.
      next(Game.frame(1).texts[0]);
      Game.press(Game.RIGHT);
      assertSame(Game.frame(1).texts[1], Game.page());
      next(Game.frame(1).replies[1]);
      next(Game.frame(8).texts[0]);
      next(null);

      // 002 'J' follows the choice made in 001.
      next(Game.frame(2).texts[2]);
      next(Game.frame(2).replies[2]);

      // 003 'C', then 004 'V' twice: its text changes on the second visit.
      next(Game.frame(3).texts[0]);
      next(Game.frame(3).replies[0]);
      next(Game.frame(4).texts[0]);
      next(Game.frame(4).replies[0]);
      next(Game.frame(3).texts[0]);
      next(Game.frame(3).replies[0]);
      next(Game.frame(4).texts[1]);
      next(Game.frame(4).replies[1]);

      // 005 'A': choose, aim, miss, the miss page returns (999) for another shot.
      next(Game.frame(5).texts[0]);
      Game.press(Game.RIGHT);
      next(Game.frame(5).replies[1]);
      next(Game.frame(5).texts[2]);
      Game.press(Game.FIRE);
      // Stopping at the far end misses.
      shoot(GameScreen.getArcadeArrowMovementSize());
      assertSame(Game.frame(5).replies[2], Game.page());
      next(Game.frame(6).texts[0]);
      next(null);
      // Frame 6 leads back to frame 5's shooting text.
      next(Game.frame(5).texts[2]);

      // A hit follows the hit path to the end frame 007.
      Game.press(Game.FIRE);
      // Stopping in the middle hits.
      shoot(0);
      assertSame(Game.frame(5).replies[2], Game.page());
      next(Game.frame(5).texts[3]);
      next(Game.frame(5).replies[3]);
      next(Game.frame(7).texts[0]);

      Game.press(Game.FIRE);
      // State 89 is the finish screen.
      Game.waitForScreen(89);
      Game.press(Game.FIRE);
      Game.waitForMainMenu();
   }
}
