/*
 * Checks, once loading reaches 100 percent, the frames built from the scenario: each frame's
 * action letter, its layer count, and that texts, headIds and targets have lengths matching that
 * count, plus a few single values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** loadScenario's layer, head and target counts per action. */
public class ScenarioTest {
   /** Checks the frame's action and counts. */
   private static void assertCounts(int id, char action, int layers, int targets) {
      // headIds holds two entries per layer, so frame 5 with 4 layers needs 8, and index 7 is its
      // last.
      SceneFrame frame = Game.frame(id);
      assertEquals(action, frame.action);
      assertEquals(layers, frame.layerCount);
      assertEquals(layers, frame.texts.length);
      assertEquals(layers * 2, frame.headIds.length);
      assertEquals(targets, frame.targets.length);
   }


   @Test
   public void countsPerAction() {
      GameScreen screen = Game.start();
      Game.waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);

      assertCounts(0, 'I', 1, 1);
      // The 'I' frame has no replies, and its single layer's head pair is -1 and -2.
      assertNull(Game.frame(0).replies);
      assertEquals(-1, Game.frame(0).headIds[0]);
      assertEquals(-2, Game.frame(0).headIds[1]);
      assertCounts(1, 'D', 2, 2);
      assertEquals(8, Game.frame(1).targets[1]);
      assertCounts(2, 'J', 3, 4);
      assertCounts(3, 'C', 2, 3);
      assertCounts(4, 'V', 2, 2);
      assertCounts(5, 'A', 4, 5);
      assertEquals(0, Game.frame(5).headIds[7]);
      assertEquals(7, Game.frame(5).targets[4]);
      // Frame 6 is not checked here; the list as a whole must hold 9 frames.
      assertCounts(7, 'E', 1, 1);
      assertEquals(9, GameScreen.getFrames(screen).size());
   }
}
