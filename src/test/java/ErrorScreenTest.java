import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A missing constant shows its message on the error screen; a key ends the MIDlet. */
public class ErrorScreenTest {
   @Test
   public void missingConstantShowsTheErrorAndAKeyEnds() {
      GameScreen screen = Game.start();
      // Taken away while the splash shows, before loadLayout reads it.
      screen.textTable.remove("MENU_FIELD_HEIGHT");

      Game.waitUntil(() -> GameScreen.getScreenState() == 99);
      assertEquals("Can't read MENU_FIELD_HEIGHT", Game.get("errorMessage"));
      // Loading stops at the error, so the bar never fills.
      assertTrue(GameScreen.getLoadPercent(screen) < 100);

      Game.press(Game.FIRE);
      // A key ends the MIDlet, so the bridge no longer holds it.
      Game.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Main.currentMidlet);
   }
}
