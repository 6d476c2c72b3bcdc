import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in headless MicroEmulator, and plays it
 * with the keys of MicroEmulator's device.
 */
final class Game {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -7;

   static GameScreen screen;


   /** Starts Main and waits for the title's "press" prompt. */
   static GameScreen start() {
      // The system class loader lets the tests see the game's static fields. The in-memory record
      // store starts each run without saved settings.
      Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Main"});
      // The screen is set later, so this waits for it.
      waitUntil(() -> Display.getDisplay(Main.currentMidlet).getCurrent() != null);
      screen = (GameScreen)Display.getDisplay(Main.currentMidlet).getCurrent();
      return screen;
   }


   /** Starts the game, takes the preselected music choice and waits for the main menu. */
   static GameScreen startInMenu() {
      start();
      waitUntil(() -> GameScreen.getLoadPercent(screen) == 100);
      // The first FIRE leaves the title for the music menu. The second takes its preselected
      // choice.
      press(FIRE);
      waitForScreen(3);
      press(FIRE);
      waitForMainMenu();
      return screen;
   }


   /** Waits until the main menu is set up and open. */
   static void waitForMainMenu() {
      // transitionMode becomes 1 at the end of the main menu's setup. The state wait then covers
      // the banner opening.
      waitUntil(() -> get("transitionMode").equals(1));
      waitForScreen(3);
   }


   /** Slides the menu right to the item and opens it. */
   static void choose(int item) {
      for (int i = 0; i < item; i++) {
         press(RIGHT);
         waitUntil(() -> GameScreen.getMenuSelection(screen) == GameScreen.getMenuTargetSelection(screen));
      }
      press(FIRE);
   }


   /** Presses the key once the screen takes keys. */
   static void press(int keyCode) {
      // A key pressed during a transition or input lock would be lost.
      waitUntil(() -> !GameScreen.keyLocked && !(Boolean)get("inputLocked"));
      screen.keyPressed(keyCode);
   }


   /** Waits until the screen is up and its banner open. */
   static void waitForScreen(int state) {
      // keyLocked clears only once the banner is fully open.
      waitUntil(() -> (GameScreen.getScreenState() == state) && !GameScreen.keyLocked);
   }


   /** Waits up to ten seconds for the condition. */
   static void waitUntil(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 10000;
      // Polls every 5 ms for up to 10 s. An interrupt stops the wait, but the final assert still
      // checks.
      while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
         try {
            Thread.sleep(5);
         } catch (InterruptedException ex) {
            break;
         }
      }
      assertTrue("timed out", condition.getAsBoolean());
   }


   /** Gets the scenario frame. */
   static SceneFrame frame(int id) {
      return (SceneFrame)GameScreen.getFrames(screen).elementAt(id);
   }


   /** Gets the story page on screen, or null. */
   static int[][] page() {
      int[][][] pages = (int[][][])get("currentPages");
      return (pages == null) ? null : pages[(Integer)get("subIndex")];
   }


   /** Encodes the text as the game does. */
   static int[] encode(String text) {
      return ((CharsetTable)get("charset")).encode(text);
   }


   /** Reads a field of the screen. */
   static Object get(String name) {
      try {
         Field field = GameScreen.class.getDeclaredField(name);
         field.setAccessible(true);
         // Reads private fields. For a static field the screen argument is ignored.
         return field.get(screen);
      } catch (ReflectiveOperationException ex) {
         throw new AssertionError(ex);
      }
   }
}
