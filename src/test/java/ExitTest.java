import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu saves the settings and ends the MIDlet. */
public class ExitTest {
   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      Game.startInMenu();
      Game.press(Game.LEFT);
      // Selection -1, before the first item, is Exit.
      Game.waitUntil(() -> GameScreen.getMenuSelection(Game.screen) == -1);
      Game.press(Game.FIRE);

      Game.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Main.currentMidlet);
      // Opening without create throws if nothing was saved.
      RecordStore.openRecordStore("Settings", false).closeRecordStore();
   }
}
