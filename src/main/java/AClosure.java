import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Worker thread of the game screen: splash and loading, banner transitions,
 * the scenario's animation, waits, the options' highlight, music and exit.
 */
public final class AClosure extends Thread {
   /** The newest banner transition: only its loop runs. */
   private static volatile AClosure currentTransition = null;

   /** The brightest highlight of the options. */
   private static final int HIGHLIGHT_MAX = 0xf0f0f0;

   private GameScreen screen;
   private int mode, value;


   /**
    * Creates a worker.
    * @param screen the game screen
    * @param mode 1 splash and loading, 6 scenario animation, 9 options highlight,
    *        10 music start, 11 music stop, 99 exit
    */
   public AClosure(GameScreen screen, int mode) {
      this(screen, mode, 0);
   }


   /**
    * Creates a worker with a value.
    * @param mode 4 banner transition to screen value, 8 wait for value ms
    */
   public AClosure(GameScreen screen, int mode, int value) {
      this.screen = screen;
      this.mode = mode;
      this.value = value;
   }


   /**
    * Runs the mode.
    */
   public void run() {
      try {
         switch (mode) {
            case 1:
               loadGame();
               break;
            case 4:
               changeScreen();
               break;
            case 6:
               animateScenario();
               break;
            case 8:
               sleep(value);
               // Cleared only after the full delay. An interrupt leaves the flag as it was.
               GameScreen.waitingForTask = false;
               break;
            case 9:
               pulseHighlight();
               break;
            case 10:
            case 11:
               playMusic(mode == 10);
               break;
            case 99:
               Main.currentMidlet.destroyApp(true);
               break;
            default:
         }
      } catch (InterruptedException ex) {
         // Stop.
      }
   }


   /**
    * Shows the splash, loads the game while the title shows the loading bar,
    * then blinks the "press" prompt until the player leaves the title.
    */
   private void loadGame() throws InterruptedException {
      GameScreen.setSplashImage(screen, loadImage("/splash.png"));
      screen.repaint();
      sleep(GameScreen.getAnimationDelay());

      final int steps = 9;
      // A load failure moves the state to 99. Loading then stops, so the percent stays below 100.
      for (int step = 0; (step < steps) && (GameScreen.getScreenState() != 99); step++) {
         switch (step) {
            case 0:
               GameScreen.setArrowImage(screen, loadImage("/arrows.png"));
               break;
            case 1:
               screen.loadLayout();
               GameScreen.setTransitionImage(screen, loadImage("/title.png"));
               GameScreen.setLoadDone(screen, true);
               break;
            case 2:
               GameScreen.setMenuItemImage(screen, loadImage("/icons.png"));
               break;
            case 3:
               GameScreen.setSmallItemImage(screen, loadImage("/icons_small.png"));
               break;
            case 4:
               GameScreen.setHeadsImage(screen, loadImage("/heads.png"));
               break;
            case 5:
               GameScreen.setBackgroundImage(screen, loadImage("/background.png"));
               break;
            case 6:
               GameScreen.setOverlayImage(screen, loadImage("/overlay.png"));
               break;
            case 7:
               screen.loadScenario();
               break;
            default:
               // Needs the frames that loadScenario read in step 7: one progress entry per frame.
               GameScreen.setFrameProgress(screen, new int[GameScreen.getFrames(screen).size()]);
               screen.loadMusic();
         }
         // With 9 steps, step 0 gives 11 and step 8 gives 100. Integer division reaches 100 only
         // on the last step.
         GameScreen.setLoadPercent(screen, (step + 1) * 100 / steps);
         screen.repaint();
      }

      // Toggles the prompt every 500 ms for as long as the title stays.
      while ((GameScreen.getScreenState() == 1) && !GameScreen.introDone && !GameScreen.quitting) {
         GameScreen.showPressPrompt = !GameScreen.showPressPrompt;
         screen.repaint();
         sleep(500);
      }
   }


   /**
    * Loads an image; a failure goes to the error screen.
    * @return the image, or null
    */
   private Image loadImage(String name) {
      try {
         return Image.createImage(name);
      } catch (IOException ex) {
         GameScreen.reportError(screen, "Can't load " + name);
         // After the error is reported, null is returned so the loading step can still finish.
         return null;
      }
   }


   /**
    * Closes the open banner, switches to the screen and opens its banner,
    * then keeps the screen going while it stays.
    */
   private void changeScreen() throws InterruptedException {
      // Taking this slot makes any older transition's final loop end, so only the newest
      // transition animates the screen.
      currentTransition = this;
      // Keys stay locked until the new banner is fully open. The lock is cleared only after the
      // opening loop.
      GameScreen.keyLocked = true;

      while (GameScreen.subtractCurrentFullHeight(screen, GameScreen.getMenuAnimClosingSpeed()) > 0) {
         repaintAndWait();
      }
      // The last closing step can go below zero. The opening loop starts from exactly 0.
      GameScreen.setCurrentFullHeight(screen, 0);
      // The new state is set only after the old banner has closed.
      GameScreen.setScreenState(value);

      // Screens not listed here open with height 0, so the opening loop is skipped.
      int height = 0;
      switch (value) {
         case 3:
            setUpMenu();
            height = GameScreen.getMenuFieldHeight();
            break;
         case 5:
            height = GameScreen.helpFieldHeight;
            break;
         case 6:
            height = GameScreen.getOptionsMenuHalfHeight();
            break;
         case 89:
            height = GameScreen.getFinishFieldHeight();
            break;
         default:
      }
      // The step halves each frame down to the minimum. With speed 32 and minimum 4, the steps are
      // 32, 16, 8, 4, 4, and so on. The last step is clipped so the height lands on the target
      // exactly.
      for (int speed = GameScreen.getMenuAnimOpeningSpeed(); GameScreen.getCurrentFullHeight(screen) < height;
            speed = Math.max(speed / 2, GameScreen.getMenuAnimOpeningMinSpeed())) {
         GameScreen.addCurrentFullHeight(screen, Math.min(speed, height - GameScreen.getCurrentFullHeight(screen)));
         repaintAndWait();
      }
      GameScreen.keyLocked = false;

      // Runs until a newer transition takes over, the game quits, or the state leaves this screen.
      while ((currentTransition == this) && !GameScreen.quitting && (GameScreen.getScreenState() == value)) {
         if (value == 3) {
            slideMenu();
         }
         if ((value == 3) || (value == 5) || (value == 6)) {
            moveArrows();
         }
         repaintAndWait();
      }
   }


   /**
    * Sets the menu up from the items that the screen chose.
    */
   private void setUpMenu() {
      int[][] items = GameScreen.getMenuItems(screen);
      GameScreen.setMenuActions(screen, items);
      GameScreen.setMenuOffsets(screen, GameScreen.getMenuItemIcons(screen));

      // The label width is 128 minus, on each side, the icon gap, the arrow travel and half the
      // arrow image. For gap 4, travel 6 and a 16-wide arrow: 128 - 2 * 18 = 92.
      int width = 128 - 2 * (GameScreen.getMenuIconGap() + GameScreen.getMenuArrowMovementSize()
            + GameScreen.getArrowImage(screen).getWidth() / 2);
      int[][] labels = new int[items.length][];
      int[][] subLabels = new int[items.length][];
      for (int i = 0; i < items.length; i++) {
         int[][] lines = GameScreen.getLargeBoldFont(screen).wrap(items[i], width,
               GameScreen.getSpaceCode(screen), GameScreen.getLineBreakCode(screen));
         labels[i] = lines[0];
         // Only the first two wrapped lines are used. A one-line label gets a null sub-label.
         subLabels[i] = (lines.length > 1) ? lines[1] : null;
      }
      GameScreen.setMenuLabels(screen, labels);
      GameScreen.setMenuSubLabels(screen, subLabels);

      int selection = GameScreen.getMenuPreselection(screen);
      // A negative preselection means none, so selection and scroll stay. Resetting it to -1
      // applies a preselection only once.
      if (selection >= 0) {
         GameScreen.setMenuSelection(screen, selection);
         GameScreen.setMenuTargetSelection(screen, selection);
         GameScreen.setScrollOffset(screen, 0);
         GameScreen.setMenuPreselection(screen, -1);
      }
      // Set last: the tests wait on transitionMode to know the menu is ready.
      GameScreen.setTransitionMode(screen, GameScreen.getMenuMode(screen));
   }


   /**
    * Slides the menu one step toward the target item.
    */
   private void slideMenu() {
      int direction = GameScreen.getMenuTargetSelection(screen) - GameScreen.getMenuSelection(screen);
      if (direction == 0) {
         return;
      }
      // One item per slide, however far the target is.
      direction = (direction > 0) ? 1 : -1;

      int itemWidth = GameScreen.getMenuIconsWidth() + GameScreen.getMenuSpacing(screen);
      // Each frame adds a slideSteps-th of an item width, rounded down. Width 40 with 6 steps
      // moves 6 per frame, so it takes 7 frames to pass 40.
      int offset = GameScreen.addScrollOffset(screen, direction * itemWidth / GameScreen.getMenuSlideSteps());
      if (Math.abs(offset) >= itemWidth) {
         GameScreen.addMenuSelection(screen, direction);
         GameScreen.setScrollOffset(screen, 0);
      }
   }


   /**
    * Moves the menu arrows back and forth.
    */
   private void moveArrows() {
      int x = GameScreen.addArrowMoveX(screen, GameScreen.getMenuArrowDirection(screen) * GameScreen.getMenuArrowMovementStep());
      // Bounces between 0 and the movement size, clamped at both ends.
      if (x <= 0) {
         GameScreen.setArrowMoveX(screen, 0);
         GameScreen.setMenuArrowDirection(screen, 1);
      } else if (x >= GameScreen.getMenuArrowMovementSize()) {
         GameScreen.setArrowMoveX(screen, GameScreen.getMenuArrowMovementSize());
         GameScreen.setMenuArrowDirection(screen, -1);
      }
   }


   /**
    * Moves the choice arrows, pulses the choice color and moves the arcade bars
    * while the scenario screen stays.
    */
   private void animateScenario() throws InterruptedException {
      // This worker can start before state 10 is set. Without the wait, its loop would end at
      // once.
      waitForScreen(10);
      // Local, so each run starts swinging toward +size.
      int barDirection = 1;
      while (!GameScreen.quitting && (GameScreen.getScreenState() == 10)) {
         int offset = GameScreen.addArrowOffset(screen, GameScreen.getArrowSpeed(screen));
         if ((offset <= 0) || (offset >= GameScreen.getMaxDistance())) {
            GameScreen.setArrowSpeed(screen, -GameScreen.getArrowSpeed(screen));
         }

         int color = GameScreen.getChoiceColor(screen) + GameScreen.getChoiceColorStep(screen);
         // Reverses before the step is applied, so the color stays between colorLightBlue and
         // colorWhite, compared as whole ints.
         if ((color > GameScreen.colorWhite) || (color < GameScreen.colorLightBlue)) {
            GameScreen.setChoiceColorStep(screen, -GameScreen.getChoiceColorStep(screen));
         }
         GameScreen.addChoiceColor(screen, GameScreen.getChoiceColorStep(screen));

         int phase = GameScreen.getPhase(screen);
         // Bars move only in phases 2 and 3, and only while isDrawingBars is false.
         if (((phase == 2) || (phase == 3)) && !GameScreen.isDrawingBars(screen)) {
            int size = GameScreen.getArcadeArrowMovementSize();
            int bar = GameScreen.getPendingOffset(screen) + barDirection * GameScreen.getArcadeArrowMovementStep();
            // Clamped to plus or minus size and reversed, so the bar rests exactly on size and on
            // -size.
            if ((bar >= size) || (bar <= -size)) {
               bar = (bar > 0) ? size : -size;
               barDirection = -barDirection;
            }
            GameScreen.setPendingOffset(screen, bar);
         }

         screen.repaint();
         sleep(GameScreen.getArcadeArrowMovementSpeed());
      }
   }


   /**
    * Pulses the highlight of the options while the options screen stays.
    */
   private void pulseHighlight() throws InterruptedException {
      waitForScreen(6);
      while (!GameScreen.quitting && (GameScreen.getScreenState() == 6)) {
         int color = GameScreen.addHighlightColor(screen, GameScreen.getHighlightStep(screen));
         // Bounces between colorDark and HIGHLIGHT_MAX, compared as whole RGB ints.
         if ((color >= HIGHLIGHT_MAX) || (color <= screen.colorDark)) {
            GameScreen.setHighlightStep(screen, -GameScreen.getHighlightStep(screen));
         }
         screen.repaint();
         sleep(GameScreen.getMenuAnimBaseInterval());
      }
   }


   /**
    * Starts the music at the set volume, or stops it.
    */
   private static void playMusic(boolean start) {
      // Without a player, both start and stop do nothing.
      if (GameScreen.musicPlayer == null) {
         return;
      }
      try {
         if (start) {
            VolumeControl volume = (VolumeControl)GameScreen.musicPlayer.getControl("VolumeControl");
            if (volume != null) {
               // soundVolume 0 to 10 maps to level 0 to 100. VolumeControl clips anything outside
               // that range.
               volume.setLevel(GameScreen.soundVolume * 10);
            }
            GameScreen.musicPlayer.start();
         } else {
            GameScreen.musicPlayer.stop();
         }
      } catch (MediaException ex) {
         // A media failure is only printed, and the game goes on.
         ex.printStackTrace();
      }
   }


   /**
    * Waits until the screen is up.
    */
   private static void waitForScreen(int state) throws InterruptedException {
      while (!GameScreen.quitting && (GameScreen.getScreenState() != state)) {
         sleep(GameScreen.getMenuAnimBaseInterval());
      }
   }


   /**
    * Repaints the screen and waits one animation step.
    */
   private void repaintAndWait() throws InterruptedException {
      screen.repaint();
      sleep(GameScreen.getMenuAnimBaseInterval());
   }
}
