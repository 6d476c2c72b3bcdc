/*
 * Runs the whole game on one 128x127 MIDP Canvas: a loading splash, sliding icon menus, an options
 * screen, scrolling help and about pages, a branching scenario read from a resource file with an
 * arcade aiming step, and finish and error screens. screenState picks which paint and key handler
 * pair runs. paint draws into an off-screen buffer and copies it out, and keyPressed takes at most
 * one key per painted frame. Screen switches, music and timed waits are requested by starting
 * AClosure workers with a mode number, and the static accessors at the end expose private state to
 * those worker threads. Constants come from the text table, so the result of loadTextTable must be
 * stored in textTable, and the arrow image set, before loadLayout runs; loadScenario must fill the
 * frames before a game starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game screen.
 */
public final class GameScreen extends Canvas implements CommandListener {
   /** Hardware softkey codes. */
   private static int softKey1Code, softKey2Code;
   /**
    * Both softkeys are attached as unlabeled ITEM commands; commandAction turns them back into key
    * presses with the configured softkey codes, so all input flows through keyPressed.
    */
   private Command softKey1Command = new Command("", Command.ITEM, 1);
   private Command softKey2Command = new Command("", Command.ITEM, 2);

   /** Colors. */
   private static int foregroundColor = 0xffffff, backgroundColor = 0x0;
   /**
    * Set once the player picks an entry in the music menu; hideNotify and showNotify only stop or
    * restart playback after that.
    */
   public static boolean musicStarted = false;

   /** Images. */
   private Image menuItemImage = null, headsImage = null, arrowImage = null, overlayImage = null, smallItemImage = null;
   private Image[] frameImages = new Image[] {};
   private Image backgroundImage = null;

   /** Current screen state. */
   private static int screenState = -1;

   /** Screens history stack. */
   private Stack screenStack = new Stack();

   /** Text and configuration constants. */
   public Hashtable textTable = new Hashtable();

   /** Scenario frames data. */
   private Vector frames = null;
   /**
    * Indexed by frame id. moveToFrame stores the layer index plus one when leaving a frame, and
    * arcade choices store the chosen index plus one, so zero means not yet left; 'J' and 'V'
    * frames read it to pick their starting layer or target.
    */
   private int[] frameProgress;

   /**
    * Raised by waitForTask, which spins until another thread clears it.
    */
   public static boolean waitingForTask = false;

   /** How much we wait for a task to complete (ms). */
   public static int maxDelay = 1000;

   /** Timers. */
   public static boolean showPressPrompt = false;

   /** State. */
   public static boolean introDone = false; // Intro is finished.
   public int pendingFrame = -1, pendingSubFrame = -1;

   /** Layout. */
   private BitmapFont currentFont;
   private BitmapFont smallBoldFont, largeBoldFont, smallFont;
   private CharsetTable charset;
   /**
    * Single-byte charset codes for space, line break and the bold line marker, set by the
    * constructor and passed to every wrap call.
    */
   private int boldMarkerCode, lineBreakCode, spaceCode;
   private int selectedIndex = -1;
   /**
    * Created on the first paint; every screen draws into it and paint then copies it to the
    * display in one call. Incremental bar painting in the scenario relies on it keeping the
    * previous frame's pixels.
    */
   private Image bufferImage = null; // For double buffering.
   private Graphics screenGraphics = null;
   /**
    * Set by keyPressed and cleared at the end of paint, so at most one key is handled per painted
    * frame.
    */
   private boolean inputLocked = false; // Ignores input until the next paint.

   /** Settings values. */
   public static int maxSoundVolume = 10;
   /**
    * The options screen keeps it within 1..maxSoundVolume, and the player level is set to ten
    * times this value.
    */
   public static int soundVolume = maxSoundVolume / 2;

   /** Options/cheats. */
   public static boolean arcadeMode = false;
   /**
    * Used as the target frame id when the arcade menu entry is chosen; reset to -1 by
    * resetScenario and by the default settings.
    */
   public static int lastMenuIndex = -1;

   /** Splash/loading. */
   private int loadPercent = 0;
   private boolean loadDone = false;
   private Image splashImage = null, transitionImage = null;
   private static int animationDelay = 1500;

   // Music.
   public static boolean soundEnabled = false;
   public static Player musicPlayer = null;

   // Layout.
   private static int[] loadingText;
   private static int[] pressText = null, pressSubText = null;
   private static int loadBarWidth, loadBarHeight;
   private static int menuFieldHeight;
   private static int menuBorderColor;
   private static int menuTextMargin;
   private static int menuIconsPosition;

   // Layout: Menu.
   private static int menuAnimBaseInterval, menuAnimOpeningSpeed, menuAnimClosingSpeed, menuAnimOpeningMinSpeed; // Animation settings.
   /**
    * paintMenu draws visibleMenuItems / 2 + 1 slots on each side of the centre, one more than fit,
    * so icons can slide in from the edges.
    */
   private static int visibleMenuItems = 5;
   private static int menuIconsWidth, menuIconsSmallWidth;
   private static int menuRowLimit = 6, menuSlideSteps = 4;
   private static int menuArrowMovementSize, menuArrowMovementStep; // For the menu arrows.
   private static int menuIconGap = 3;
   /**
    * Encoded label arrays. handleMenuKey recognises an action by comparing references with these
    * arrays, so menuActions must hold these same objects, not copies with equal content.
    */
   private static int[] mainStartText, instructionsText, aboutText, exitText, continueText, optionsText, gotoMainText,
         arcadeText, debugText, romantText, musicOnText, musicOffText;

   /** Menu data. */
   private int transitionMode;
   private int menuMode; // 1 means normal menu, 2 means in-game menu, 3 means 'music menu'.
   private Image prevImage = null, currentImage = null;
   /**
    * menuSelection is the item drawn in the centre and menuTargetSelection the one the player has
    * moved to; both may run past 0..n-1 and are folded back with wrapIndex wherever they index an
    * array.
    */
   private int menuSelection = 0, menuTargetSelection = 0, menuPreselection = -1;
   private int[][] menuLabels = null, menuActions = null, menuSubLabels = null;
   private int[] menuOffsets = null;
   private int[][] menuItems = null;
   private int[] menuItemIcons = null;
   /**
    * currentFullHeight is used as the banner's half height around y = 63; zero or less means the
    * banner is closed and paintBanner skips the screen content.
    */
   private int currentFullHeight = 0, currentHalfHeight = 0;
   public static boolean keyLocked = false, repeatBlocked = false, quitting = false;
   private int menuSpacing;
   /**
    * scrollOffset shifts the icon strip left in pixels during a slide; arrowMoveX moves the menu,
    * option and scroll arrows back and forth.
    */
   private int scrollOffset = 0;
   private int arrowMoveX = 0;
   private int menuArrowDirection;
   private static int[][] mainMenuLabels, arcadeMenuLabels, optionsMenuLabels, musicMenuLabels;
   private static int[] mainMenuIcons, arcadeMenuIcons, optionsMenuIcons, musicMenuIcons;
   private int optionIndex = 0;
   private static int optionsMenuHalfHeight;
   private static String musicLabel, soundLabel, okLabel, yesLabel, noLabel;
   private static String[] optionLabels;
   private int optionPadding;
   public int colorDark = 0x202020, colorMid = 0x101010;
   /**
    * highlightColor frames the selected option row; highlightStep is only read and written through
    * the accessors.
    */
   private int highlightColor = colorDark, highlightStep = colorMid;

   /** Help menu data. */
   public static int helpFieldHeight, helpTextWidth;
   private static int lineSpacing = 0;
   /**
    * Wrapped text as one int array of encoded characters per line; currentLines points at
    * helpLines or aboutLines while a text page is open.
    */
   private int[][] helpLines = null, aboutLines = null, currentLines = null;
   /**
    * linesScroll is the index of the first shown line, kept within 0..currentLines.length -
    * linesVisible by the key handler.
    */
   private int linesScroll = 0, linesVisible = 0;
   private int linePadding = 1;

   /** Finish screen. */
   private static int finishFieldHeight, finishMargin;
   private static int[] finishText;

   /** Scenario colors. */
   public static int colorWhite = 0xffffff;
   public static int colorLightBlue = 0xccccff;
   public static int colorLightRed = 0xffcccc;
   public static int colorDefaultText = 0xffffff;
   public static int colorNearBlack = 0x050500;

   /** Arcade layout. */
   private static int arrowPadding = 1;
   private static int arrowSpeedNormal = 50;
   private static int maxDistance = 500;
   private static int arcadeArrowOffsetX, arcadeArrowOffsetY;
   private static int arcadeArrowMovementSize, arcadeArrowMovementSpeed, arcadeArrowMovementStep;
   private static int winningAreaRadius;
   private int arrowOffset = 0, arrowSpeed;
   public static boolean needsReload = false;
   private int choiceColor, choiceColorStep;
   private boolean animating = false;
   private int pendingOffset = -5;
   private int offsetX = -5, offsetY = -5;

   /** Scenario state. */
   private SceneFrame currentFrame = null;
   private int previousFrameId = 0;
   private int layerMode = 0; // 1 shows the frame texts, 2 shows the replies.
   private int subIndex = 0;
   /**
    * Pages indexed [layer][line][packed codes]; always points at currentFrame.texts or
    * currentFrame.replies.
    */
   private int[][][] currentPages = null;
   private boolean inChoice = false;
   private boolean jumped = false;
   private boolean correctAnswer = false;
   private int lastImageId = -1;
   /**
    * Arcade step: 1 picking a choice, 5 showing the first result text, 2 horizontal bar moving, 3
    * vertical bar moving, 4 result reply shown, -1 none.
    */
   private int phase = -1;
   private int jumpTarget;
   /**
    * Index into currentFrame.targets that the next move takes instead of subIndex; it is positive
    * only after an arcade choice or on 'J' frames, and is reset to -1 once used.
    */
   private int savedIndex = -1;
   private int textHeight = 0;
   /**
    * Bar geometry: each offset unit moves a bar pixelStep pixels, and the bars are barWidth thick
    * and barHeight long.
    */
   private int pixelStep = 4, offsetBase = 0, borderSize = 1, barHeight = 6, barWidth = 2;
   /**
    * In the scenario, set after a full paint draws an arcade bar so that later paints of the same
    * phase only erase and redraw the bars.
    */
   public boolean visible = false;
   private int colorBg = 0xC2C2FC;
   private boolean drawingBars = false;
   private int barX1 = 0, barY1 = 0, barH1 = 0, barX2 = 0, barY2 = 0, barW2 = 0;
   /**
    * Arcade bars and the aiming overlay are drawn only while this is negative.
    */
   private int errorLine = -1;
   private String errorMessage = null;


   /**
    * Sets up the screen.
    */
   public GameScreen() {
      // Load font.
      try {
         // Fonts and the charset table must load before anything else; any failure leaves the
         // screen in the error state with no commands attached.
         smallFont = new BitmapFont("/ls_10.font");
         largeBoldFont = new BitmapFont("/ls_12_b.font");
         smallBoldFont = new BitmapFont("/ls_10_b.font");
         currentFont = smallFont;
         charset = new CharsetTable("/charset.txt.JUTF", true);

         // The literal holds space, backslash and asterisk; the shifts read codes[0] as packing
         // their codes one byte each, lowest first. So a backslash in any text, error messages
         // included, acts as a line break and a leading asterisk marks a bold line.
         int[] codes = charset.encode(" \\*");
         spaceCode = (codes[0] & 0xff);
         lineBreakCode = ((codes[0] >> 8) & 0xff);
         boldMarkerCode = ((codes[0] >> 16) & 0xff);
      } catch (Exception e) {
         // showError switches to state 99, and the return skips the command setup below.
         showError("Can't load vector fonts!\\" + e.getMessage());
         System.out.println("Can't load vector fonts!");
         return;
      }

      // Start in the loading state, which paint and keyPressed dispatch to paintLoading and
      // finishLoading.
      screenState = 1;

      /** Listen to user input. */
      addCommand(softKey1Command);
      addCommand(softKey2Command);
      setCommandListener(this);
   }


   /**
    * Invoked when softkey events fire.
    * @param c a Command object identifying the command. This is either
    *        one of the applications Commands that had been added previously
    *        to this Displayable or the implicit SELECT_COMMAND of
    *        Lists.
    * @param d the Displayable on which this event has occurred
    */
   public final void commandAction(Command c, Displayable d) {
      // Routing through keyPressed gives softkeys the same input lock and state dispatch as
      // hardware keys.
      if (c == softKey1Command) {
         keyPressed(softKey1Code);
      } else if (c == softKey2Command) {
         keyPressed(softKey2Code);
      }
   }


   /**
    * Loads menu layout data.
    */
   public final void loadLayout() {
      // Menu.
      menuFieldHeight = readIntConstant("MENU_FIELD_HEIGHT");
      menuBorderColor = readIntConstant("MENU_FIELD_BORDER_COLOR");
      menuTextMargin = readIntConstant("MENU_TEXT_MARGIN");
      menuIconsPosition = readIntConstant("MENU_ICONS_POSITION");
      menuAnimBaseInterval = readIntConstant("MENU_ANIMATION_BASE_INTERVAL");
      menuAnimOpeningSpeed = readIntConstant("MENU_ANIMATION_OPENING_SPEED");
      menuAnimClosingSpeed = readIntConstant("MENU_ANIMATION_CLOSING_SPEED");
      menuAnimOpeningMinSpeed = readIntConstant("MENU_ANIMATION_OPENING_MIN_SPEED");
      menuIconsWidth = readIntConstant("MENU_ICONS_WIDTH");
      menuIconsSmallWidth = readIntConstant("MENU_ICONS_SMALL_WIDTH");
      menuArrowMovementSize = readIntConstant("MENU_ARROW_MOVEMENT_SIZE");
      menuArrowMovementStep = readIntConstant("MENU_ARROW_MOVEMENT_STEP");

      // Labels are encoded once here; the arrays built from them double as action identities in
      // handleMenuKey.
      mainStartText = charset.encode(readStringConstant("TEXT_MENU_MAIN_START"));
      instructionsText = charset.encode(readStringConstant("TEXT_MENU_INSTRUCTIONS"));
      aboutText = charset.encode(readStringConstant("TEXT_MENU_ABOUT"));
      exitText = charset.encode(readStringConstant("TEXT_MENU_EXIT"));
      continueText = charset.encode(readStringConstant("TEXT_MENU_CONTINUE"));
      optionsText = charset.encode(readStringConstant("TEXT_MENU_OPTIONS"));
      gotoMainText = charset.encode(readStringConstant("TEXT_MENU_GOTO_MAIN"));
      arcadeText = charset.encode(readStringConstant("TEXT_MENU_ARCADE"));
      // These two labels are encoded from literals, not read from the table; handleMenuKey maps
      // them to fixed frame jumps.
      debugText = charset.encode("[debug]");
      romantText = charset.encode("romant");
      musicOnText = charset.encode(readStringConstant("TEXT_MUSIC_ON"));
      musicOffText = charset.encode(readStringConstant("TEXT_MUSIC_OFF"));

      // Icon numbers pair by position with the labels in the array above.
      mainMenuLabels = new int[][] {mainStartText, optionsText, instructionsText, aboutText, exitText};
      mainMenuIcons = new int[] {0, 3, 1, 2, 5};

      arcadeMenuLabels = new int[][] {arcadeText, mainStartText, optionsText, instructionsText, aboutText, exitText};
      arcadeMenuIcons = new int[] {6, 0, 3, 1, 2, 5};

      // Embedded menu.
      optionsMenuLabels = new int[][] {continueText, optionsText, instructionsText, aboutText, gotoMainText};
      optionsMenuIcons = new int[] {6, 3, 1, 2, 4};

      // Music sub-menu.
      musicMenuLabels = new int[][] {musicOffText, musicOnText}; // Starting at zero.
      // Order matters: enterMusicMenu preselects index 1 when sound is enabled, which is
      // musicOnText, and 0 otherwise.
      musicMenuIcons = new int[] {8, 7};

      // Options menu (screen).
      musicLabel = readStringConstant("OPTION_TEXT_MUSIC");
      // Result discarded; the read still switches to the error screen when the key is missing.
      readStringConstant("OPTION_TEXT_SOUND");
      soundLabel = readStringConstant("OPTION_TEXT_ENABLE_SOUND");
      okLabel = readStringConstant("OPTION_TEXT_OK");
      readStringConstant("OPTION_TEXT_OFF");
      yesLabel = readStringConstant("OPTION_TEXT_YES");
      noLabel = readStringConstant("OPTION_TEXT_NO");

      // paintOptions and handleOptionsKey compare entries with okLabel, soundLabel and musicLabel
      // by reference, so this array must hold those same String objects.
      optionLabels = new String[] {okLabel, soundLabel};
      optionPadding = 6;
      // Half the height of the options block: one row of font height plus padding per label, plus
      // padding above and below. With a 12-pixel font: (2 * 18 + 12) / 2 = 24.
      optionsMenuHalfHeight = ((optionLabels.length * (largeBoldFont.height + optionPadding) + optionPadding * 2)) / 2;

      // Help.
      helpFieldHeight = readIntConstant("HELP_FIELD_HEIGHT");
      helpTextWidth = readIntConstant("HELP_TEXT_WIDTH"); // In percents.
      // Wrap width is a percentage of the 128-pixel screen minus half the arrow sheet width, which
      // holds two arrows per row, so one arrow fits beside the text. With 90% and a 16-pixel
      // sheet: 115 - 8 = 107. arrowImage must be set before this call.
      helpLines = currentFont.wrap(charset.encode(readStringConstant("help.text")),
                                   128 * helpTextWidth / 100 /* 100% screen width */ - arrowImage.getWidth() / 2 /* free space for the arrow */,
                                   spaceCode, lineBreakCode);
      // HELP_FIELD_HEIGHT is a half height, so twice it over the line pitch gives the number of
      // whole lines; 40 with a 10-pixel font and no spacing gives 8.
      linesVisible = helpFieldHeight * 2 / (currentFont.height + lineSpacing);
      // Recomputes the half height to fit exactly those lines plus padding, rounded up, plus one:
      // for the 8 lines above ((80 + 2 + 1) / 2) + 1 = 42.
      helpFieldHeight = (((currentFont.height + lineSpacing) * linesVisible + linePadding * 2 + 1) / 2) + 1;

      // About.
      aboutLines = currentFont.wrap(charset.encode(readStringConstant("ABOUT_TEXT")),
                                    128 * helpTextWidth / 100 /* 100% screen width */ - arrowImage.getWidth() / 2 /* free space for the arrow */,
                                    spaceCode, lineBreakCode);

      // Read only so that a missing key is reported; the about page is drawn with helpFieldHeight.
      readIntConstant("ABOUT_FIELD_HEIGHT");

      /** Game. */
      arcadeArrowOffsetX = readIntConstant("ARCADE_ARROW_OFFSET_X");
      arcadeArrowOffsetY = readIntConstant("ARCADE_ARROW_OFFSET_Y");
      arcadeArrowMovementSize = readIntConstant("ARCADE_ARROW_MOVEMENT_SIZE");
      arcadeArrowMovementSpeed = readIntConstant("ARCADE_ARROW_MOVEMENT_SPEED");
      arcadeArrowMovementStep = readIntConstant("ARCADE_ARROW_MOVEMENT_STEP");
      winningAreaRadius = readIntConstant("WINNING_AREA_RADIUS");

      // The initial bar positions sit winningAreaRadius + 2 steps right of and below the aim
      // centre, outside the winning area; with a radius of 3 and the field defaults barX1 is 64 +
      // 1 + 20 = 85 plus the configured offset.
      barX1 = (64 + borderSize + arcadeArrowOffsetX) + offsetBase + (winningAreaRadius + 2) * pixelStep;
      barY2 = (63 + borderSize + arcadeArrowOffsetY) + offsetBase + (winningAreaRadius + 2) * pixelStep;

      // End of game (finish).
      finishFieldHeight = readIntConstant("FINISH_FIELD_HEIGHT");
      finishMargin = readIntConstant("FINISH_MARGIN");
      finishText = charset.encode(readStringConstant("FINISH_END_TEXT"));

      // Loading.
      loadingText = charset.encode(readStringConstant("LOGO_TEXT_LOADING"));
      // The prompt is wrapped to 121 pixels; only its first two lines are kept, the second in
      // pressSubText.
      int[][] lines = currentFont.wrap(charset.encode(readStringConstant("LOGO_TEXT_PRESS")), 121,
              spaceCode, lineBreakCode);
      pressText = lines[0];

      if (lines.length > 1) {
         pressSubText = lines[1];
      } else {
         // Read only so that a missing key is reported.
         readHexConstant("LOGO_BAR_COLOR");
      }

      loadBarWidth = readIntConstant("LOGO_BAR_WIDTH");
      loadBarHeight = readIntConstant("LOGO_BAR_HEIGHT");

      // General.
      readIntConstant("LOGO_BAR_POS");
      readIntConstant("LOGO_TEXT_POS");

      // Softkey codes are device specific and come from the configuration; getGameAction and
      // handleScenarioKey compare raw key codes against them.
      softKey1Code = readIntConstant("KEY_SOFTKEY1");
      softKey2Code = readIntConstant("KEY_SOFTKEY2");
      readIntConstant("KEY_SOFTKEY3");
   }


   /**
    * Paints the screen depending on the current state.
    * @param screen graphics object to draw to
    */
   public final void paint(Graphics screen) {
      // Init the canvas for double-buffering.
      if (bufferImage == null) {
         // Created once at 128x127; all layout in this class is computed for that size, with its
         // centre at (64, 63).
         bufferImage = Image.createImage(128, 127);
      }
      this.screenGraphics = screen;

      Graphics graphics = bufferImage.getGraphics();

      // Paint according to the current state.
      switch (screenState) {
         case 1: // Loading.
            paintLoading(graphics);
            break;
         case 3: // Menu.
            paintMenu(graphics);
            break;
         // About (4) and help (5) share one painter; currentLines decides which text is shown.
         case 4:
            paintTextPage(graphics);
            break;
         case 5:
            paintTextPage(graphics);
            break;
         case 6: // Options.
            paintOptions(graphics);
            break;
         case 10: // Scenario.
            paintScenario(graphics);
            break;
         case 89: // Finish.
            paintFinish(graphics);
            break;
         case 99: // Error.
            paintError(graphics);
            break;
         default:
            // unexpected state
      }

      // Draw the image to screen.
      screenGraphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Clearing the lock here is what lets the next keyPressed through.
      inputLocked = false;
   }


   /**
    * Processes key pressed (unbuffered) code.
    */
   public final void keyPressed(final int keyCode) {
      // keyLocked blocks input independently of painting; inputLocked is the per-frame lock set
      // just below.
      if (inputLocked || keyLocked) {
         return;
      }
      inputLocked = true;

      switch (screenState) {
         // During loading any key counts; finishLoading ignores it until the load is complete.
         case 1:
            finishLoading();
            break;
         case 3:
            handleMenuKey(keyCode);
            break;
         case 4:
            handleTextPageKey(keyCode);
            break;
         case 5:
            handleTextPageKey(keyCode);
            break;
         case 6:
            handleOptionsKey(keyCode);
            break;
         case 10:
            handleScenarioKey(keyCode);
            break;
         case 89:
            handleEndKey(keyCode);
            break;
         // In the error state any key leaves the application.
         case 99:
            exitApp();
            break;
         default:
            // unexpected state
      }
   }


   /**
    * Processes key autorepeat codes.
    * @param keyCode code of the key pressed
    */
   public final void keyRepeated(int keyCode) {
      // Do not repeat key presses if there is an animation in progress.
      if (repeatBlocked && (menuSelection != menuTargetSelection)) {
         // Dropping repeats while the strip is still sliding stops a held key from queuing extra
         // steps.
         return;
      }

      // Do not auto-repeat select actions.
      if (getGameAction(keyCode) == FIRE) {
         // A held select key must not trigger the same action again and again.
         return;
      }

      keyPressed(keyCode);
   }


   /**
    * Gets game key.
    * @param keyCode code of the key pressed
    * @return game key
    */
   public final int getGameAction(int keyCode) {
      // Softkeys map to fixed actions.
      if (keyCode == softKey2Code) {
         // The second softkey reports its own key code, which handleScenarioKey checks directly;
         // the first softkey always acts as FIRE.
         return softKey2Code;
      } else if (keyCode == softKey1Code) {
         return FIRE;
      }

      // Codes the platform does not map make super.getGameAction throw; they become 0, which
      // matches no case in the key handlers.
      int gameAction = 0;
      try {
         gameAction = super.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         // Do nothing.
      }
      return gameAction;
   }


   /**
    * Loads settings from the storage.
    */
   public static void loadSettings() {
      try {
         // Opened without creating it, so a missing store throws a RecordStoreException and the
         // defaults below apply. The record layout, a boolean then an int, must match
         // saveSettings.
         RecordStore recordStore = RecordStore.openRecordStore("Settings", false);
         byte data[] = recordStore.getRecord(1);
         ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(byteArrayInputStream);

         // Load settings.
         soundEnabled = dis.readBoolean();
         soundVolume = dis.readInt();

         dis.close();
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
         // Default settings.
         soundEnabled = true;
         // arcadeMode and lastMenuIndex are reset only on this path; a stored record does not
         // carry them.
         arcadeMode = false;
         lastMenuIndex = -1;
         soundVolume = maxSoundVolume / 2;
      } catch (IOException ex) {
         // A truncated record leaves whatever fields were read before the failure.
         ex.printStackTrace();
      }
   }


   /**
    * Saves prefs to storage.
    * In case of error no messages are shown to the user.
    */
   public static void saveSettings() {
      try {
         // Deleting and recreating the store makes the single addRecord below get record id 1, the
         // id loadSettings reads; a failing delete, as on the very first save, is only printed.
         try {
            // Remove the settings if they are already there.
            RecordStore.deleteRecordStore("Settings");
         } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
         }

         RecordStore recordStore = RecordStore.openRecordStore("Settings", true);
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dos=new DataOutputStream(byteArrayOutputStream);

         // Save settings.
         dos.writeBoolean(soundEnabled);
         dos.writeInt(soundVolume);

         // Flush before taking the bytes so nothing stays buffered in the DataOutputStream.
         dos.flush();
         recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0,byteArrayOutputStream.toByteArray().length);
         dos.close();

         recordStore.closeRecordStore();
      } catch (RecordStoreNotOpenException ex1) {
         ex1.printStackTrace();
      } catch (RecordStoreException ex2) {
         ex2.printStackTrace();
      } catch (IOException ex) {
         ex.printStackTrace();
      }
   }


   /**
    * Starts splash/logo animation.
    */
   public final void startAnimation() {
      new AClosure(this, 1).start();
   }


   /**
    * Loads text constants.
    */
   public final Hashtable loadTextTable() {
      // Builds and returns a fresh table without touching the textTable field, so the caller must
      // store the result there before loadLayout reads constants.
      Hashtable textTable = new Hashtable();
      String line = null;

      // Files are read in order, so a key repeated in a later file overrides the earlier value.
      String[] files = {"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};

      // Read constants.
      int separator = 0;
      for (int i = 0; i < files.length; i++) {
         try {
            // Each entry is one readUTF string with a two-byte length prefix. readUTF never
            // returns null, so the loop ends with the EOFException caught below.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(files[i]));
            while ((line = in.readUTF()) != null) {
               // Empty entries and entries without '=' are skipped; the key ends at the first '=',
               // so values may contain more of them.
               if ((line.length() > 0) && ((separator = line.indexOf('=')) >= 0)) {
                  textTable.put(line.substring(0, separator), line.substring(separator + 1));
               }
            }
            in.close();
         } catch (IOException ex) {
            // End of file or unreadable file: go on with the next one.
         }
      }
      return textTable;
   }


   /**
    * Reads integer constant from the table.
    * @param key name of the parameter
    */
   private int readIntConstant(Object key) {
      // A missing key hands null to parseInt, which throws NumberFormatException; either way the
      // result is 0 and the screen switches to the error state.
      int value = 0;
      try {
         value = Integer.parseInt((String)textTable.get(key));
      } catch (Exception ex) {
         showError("Can't read " + key);
      }
      return value;
   }


   /**
    * Reads hex constant from the table.
    * @param key name of the parameter
    */
   private int readHexConstant(Object key) {
      // Parsed as plain base-16 digits with no prefix; a failure returns 0 and shows the error
      // screen.
      int value = 0;
      try {
         value = Integer.parseInt((String)textTable.get(key), 16);
      } catch (Exception ex) {
         showError("Can't read " + key);
      }
      return value;
   }


   /**
    * Tries to read string constant from the table.
    * @param key constant key
    */
   private String readStringConstant(Object key) {
      String readValue = null;
      // On a missing key the error screen is shown and null is returned to the caller.
      if((readValue = (String) textTable.get(key)) == null) {
         showError("Can't read '" + key);
         return null;
      }
      return readValue;
   }


   /**
    * Loads scenario data from file.
    */
   public final void loadScenario() {
      InputStream is = null;
      // No leading slash: Class.getResourceAsStream resolves the name relative to this class's
      // package, which here is the default package.
      if ((is = getClass().getResourceAsStream("scenario.txt.JUTF")) == null) {
         showError("Scenario file missing!");
         return;
      }

      DataInputStream dis = new DataInputStream(is);
      // Frames are stored at their id, so the vector may hold null gaps between ids.
      frames = new Vector(100);
      String line = null;

      // read all scenes
      try {
         while (true) {
            // Each header is one readUTF entry followed by one entry per layer; empty entries
            // between frames are skipped.
            if ((line = dis.readUTF()).length() == 0) {
               // Skip empty lines.
               continue;
            }

            // Read header.
            int id = Integer.parseInt(line.substring(1, 4));
            // Header layout: a three-digit id at characters 1-3, the image id character at 5, the
            // action letter at 6 and the layer count digit at 8. A frame whose id is already
            // stored stops loading with an error.
            if ((frames.size() > id) && (frames.elementAt(id) != null)) {
               showError("Frame " + id + " already exists!");
               return;
            }

            // The image id is kept as a character code, and loadFrameImage later uses that
            // character as the image file name.
            int image = line.charAt(5);
            int action = line.charAt(6);
            int numLayers = line.charAt(8) - '0';
            // Target counts: 'A' gets 2n + 1 targets and n + 2 layers, 'C' gets n + 1 targets, 'J'
            // gets n + 2 targets and n + 1 layers; with n = 3 an 'A' frame has 7 targets and 5
            // layers.
            int numActions = numLayers;

            // Arcade frames: two more layers and 2n + 1 targets.
            if (action == 'A') {
               numActions = numActions * 2 + 1;
               numLayers += 2;
            } else if (action == 'C') {
               // One more target.
               numActions = numLayers + 1;
            } else if (action == 'J') {
               numActions += 1;
               numActions += 1;
               numLayers += 1;
            }

            // Parse it.
            SceneFrame frame = new SceneFrame(id, image, action, numLayers, numActions);
            // Two head letters per layer start at character 10: the first numLayers for the layer
            // texts, the rest for the replies. 'A' maps to 0, so a letter one below gives -1 and
            // two below gives -2, the values paintScenario tests.
            for (int i = 0; i < numLayers * 2; i++) {
                frame.headIds[i] = line.charAt(0x0A + i) - 'A';
            }
            for (int i = 0; i < numActions; i++) {
                // Targets follow the head letters after one more character, four characters each
                // with three digits parsed. With two layers the heads fill 10-13 and the targets
                // are read from 15-17, 19-21 and so on.
                frame.targets[i] = Integer.parseInt(line.substring(0x0b + numLayers * 2 + i * 4, 0x0e + numLayers * 2 + i * 4));
            }

            // Parse text.
            for (int i = 0; i < numLayers; i++) {
               // Read data for a frame.
               String data = dis.readUTF();

               // Info frames wrap the whole entry as layer text and set no reply.
               if (action == 'I') {
                  int maxTextWidth = 112;
                  if (frame.headIds[i] == -2) {
                     System.out.println("Found -2 at head ID (info).");
                     maxTextWidth = 102;
                  }
                  frame.texts[i] = smallFont.wrap(charset.encode(data), maxTextWidth, spaceCode, lineBreakCode);
                  continue;
               }

               int maxReplyWidth = 112;
               int maxTextWidth = 112;
               // Choice frames that show side arrows, the same cases paintScenario draws them for,
               // get a narrower text width: 128 - 16 - 12 = 100 with a 16-pixel arrow sheet.
               if ((numLayers > 1 && (action == 'D' || action == 'C' || action == 'J' || action == 'V')) ||
                     (numLayers > 3 && action == 'A')) {
                  maxTextWidth = 128 - arrowImage.getWidth() - 12;
               }
               // Head -2 layers are drawn without the text box, and both their texts are limited
               // to 102 pixels.
               if (frame.headIds[i] == -2) {
                  System.out.println("Found -2 at head ID.");
                  maxTextWidth = 102;
                  maxReplyWidth = 102;
               }

               // The part before the first '#' is the layer text and the rest its reply; an entry
               // without '#' throws StringIndexOutOfBoundsException, reported below with the
               // frame's header.
               int[] choiceText = charset.encode(data.substring(0, data.indexOf('#')));
               int[] replyText = charset.encode(data.substring(data.indexOf('#') + 1));
               frame.texts[i] = smallFont.wrap(choiceText, maxTextWidth, spaceCode, lineBreakCode);
               frame.replies[i] = smallFont.wrap(replyText, maxReplyWidth, spaceCode, lineBreakCode);
            }

            // Grow with null entries so setElementAt can place the frame at its id.
            if (frames.size() < id + 1) {
               frames.setSize(id + 1);
            }
            frames.setElementAt(frame, id);
         }
      } catch (EOFException ex) {
         // end of file
      } catch (NumberFormatException ex) {
         // Any other failure stops loading and shows the last header read; frames stored so far
         // stay in the vector.
         ex.printStackTrace();
         showError("Can't parse some numbers at\\" + line);
      } catch (StringIndexOutOfBoundsException ex) {
         ex.printStackTrace();
         showError("Can't parse header at\\" + line);
      } catch (IOException ex) {
         ex.printStackTrace();
         showError("Can't read frame at\\" + line);
      } catch (Exception ex) {
         ex.printStackTrace();
         showError("Unknown error.\\" + ex.getMessage());
      } finally {
         try {
            // Runs on every path, including the duplicate-id return inside the loop.
            dis.close();
         } catch (IOException ex1) {
            // ignore
         }
      }
   }


   /**
    * Starts thread, which plays background music.
    */
   public final void startMusicPlayback() {
      new AClosure(this, 10).start();
   }


   /**
    * Starts thread, which pauses the background music.
    */
   public final void stopMusicPlayback() {
      new AClosure(this, 11).start();
   }


   /**
    * Loads background music.
    */
   public final void loadMusic() {
      // Get the music.
      try {
         // The MIDI resource is realized up front and set to loop without end (-1), so a later
         // start plays continuously.
         musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
         if (musicPlayer != null) {
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
         } else {
            // Without a player, sound is switched off so notifications skip playback.
            soundEnabled = false;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         showError("Can't load music file!\\" + ex.getMessage());
         return;
      }
   }


   /**
    * Paints loading progress bar.
    */
   private void paintLoading(Graphics graphics) {
      System.gc();

      // Two stages: the splash until a title image is handed over and loading is flagged done,
      // then the title with either the progress bar or, at 100%, the prompt.
      if (loadDone && (transitionImage != null)) {
         // Title is loaded, draw it.
         graphics.drawImage(transitionImage, 64, 63, Graphics.VCENTER | Graphics.HCENTER);

         if (loadPercent >= 100) {
            // Show "Press any key" prompt.
            if (showPressPrompt) {
               // The prompt is drawn only on frames where showPressPrompt is set.
               graphics.setColor(foregroundColor);

               // A one-line prompt sits half a line up from the bottom; a two-line prompt puts its
               // second line on the bottom edge.
               if ((pressSubText == null) || (pressSubText.length == 0)) {
                  drawOutlinedText(graphics, pressText,
                           64, 127 - smallFont.height / 2 + 1,
                           Graphics.HCENTER | Graphics.BOTTOM, backgroundColor, currentFont);
                  return;
               }
               drawOutlinedText(graphics, pressText,
                        64, 127 - smallFont.height + 1,
                        Graphics.HCENTER | Graphics.BOTTOM, backgroundColor, currentFont);
               drawOutlinedText(graphics, pressSubText,
                        64, 128,
                        Graphics.HCENTER | Graphics.BOTTOM, backgroundColor, currentFont);
            }
            return;
         }

         // Show loading process.
         graphics.setColor(foregroundColor);
         // The label sits six bar heights above the bottom, with the bar frame drawn just under
         // it.
         drawOutlinedText(graphics, loadingText,
                  64, 127 - 6 * loadBarHeight,
                  Graphics.HCENTER | Graphics.BOTTOM, backgroundColor, currentFont);

         graphics.setColor(backgroundColor);
         // Two nested frames in the background and foreground colours, then the fill: loadPercent
         // * 2 * loadBarWidth / 100 pixels, so 50% with a 40-pixel half width fills 40 of 80.
         graphics.drawRect(64 - loadBarWidth - 1,
                           127 - 6 * loadBarHeight + 1,
                           2 * (loadBarWidth + 2) - 3, loadBarHeight + 1);
         graphics.setColor(foregroundColor);
         graphics.drawRect(64 - loadBarWidth - 2,
                           127 - 6 * loadBarHeight - 1 + 1,
                           2 * (loadBarWidth + 2) - 1, loadBarHeight + 3);
         graphics.fillRect(64 - loadBarWidth,
                           127 - 6 * loadBarHeight - 1 + 2 + 1,
                           loadPercent * 2 * loadBarWidth / 100, loadBarHeight);
      } else if (splashImage != null) {
         // Title is not loaded yet, show the splash.
         graphics.setColor(foregroundColor);
         // The splash sits centred on a screen filled with the foreground colour.
         graphics.fillRect(0, 0, 128, 127);
         graphics.drawImage(splashImage, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
      }
   }


   /**
    * Finishes splash and opens the music menu.
    */
   private void finishLoading() {
      // Reacts only once the load has reported both 100% and done; earlier key presses are
      // ignored.
      if ((loadPercent == 100) && (loadDone == true)) {
         introDone = true;

         // Blank the previous image.
         splashImage = null;
         // The title image becomes both banner backdrops; clearing transitionImage means a later
         // enterMenu loads /title.png itself.
         prevImage = transitionImage;
         currentImage = transitionImage;
         transitionImage = null;

         System.gc();

         // The first menu after loading is the music on/off choice.
         enterMusicMenu();
      }
   }


   /**
    * Create menu animation and load needed images.
    * @param reselect should menu item selection be changed
    */
   private void enterMenu(boolean reselect) {
      // Input stays locked while the menu is set up.
      inputLocked = true;

      // Move from title screen to menu.
      if (transitionImage != null) {
         currentImage = transitionImage;
         transitionImage = null;
      } else {
         // Move from game to menu.
         currentImage = null;
         // The old image is dropped before the title loads so both are not held at once.
         System.gc();

         try {
            // A failed load is only printed, leaving currentImage null; paintBanner then draws no
            // backdrop.
            currentImage = Image.createImage("/title.png");
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

      menuMode = 1;

      // Reinitialize the menu
      if (arcadeMode) {
         menuItems = arcadeMenuLabels;
         menuItemIcons = arcadeMenuIcons;
      } else {
         menuItems = mainMenuLabels;
         menuItemIcons = mainMenuIcons;
      }
      // Even gaps for five icons across 128 pixels: with 20-pixel icons (128 - 100) / 5 = 5.
      menuSpacing = (128 - menuIconsWidth * visibleMenuItems) / visibleMenuItems;
      if (reselect) {
         menuPreselection = 0;
      }

      // Starts an AClosure worker with arguments 4 and 3; 3 is the menu state that paint and
      // keyPressed dispatch on.
      new AClosure(this, 4, 3).start();

      inputLocked = false;
   }


   /**
    * Enter sub menu (in-game).
    * @param reselect should menu item selection be changed
    */
   private void enterSubMenu(boolean reselect) {
      // Remember the scenario state so the Continue entry can pop it and return there.
      screenStack.addElement(new Integer(screenState));

      if (reselect) {
         menuPreselection = 0;
      }
      menuMode = 2;
      menuItems = optionsMenuLabels;
      menuItemIcons = optionsMenuIcons;

      needsReload = true;

      new AClosure(this, 4, 3).start();
   }


   /**
    * Shows music submenu.
    */
   private void enterMusicMenu() {
      // Preselect the entry matching the current setting: 1 is musicOnText and 0 musicOffText.
      if (soundEnabled) {
         menuPreselection = 1;
      } else {
         menuPreselection = 0;
      }

      menuMode = 3;
      menuItems = musicMenuLabels;
      menuItemIcons = musicMenuIcons;
      // Spacing here is derived from the large icon image's height rather than menuIconsWidth.
      menuSpacing = (128 - menuItemImage.getHeight() * visibleMenuItems) / visibleMenuItems;

      new AClosure(this, 4, 3).start();
   }


   /**
    * Paints menu.
    */
   private void paintMenu(Graphics graphics) {
      // Nothing but the backdrop is drawn until the banner has opened.
      if (!paintBanner(graphics)) {
         return;
      }

      // left is the x of the centred large icon; top places the strip inside the banner, moved
      // down by MENU_ICONS_POSITION.
      int left = 64 - menuIconsWidth / 2;

      // Additional offset is needed to position the title area in the menu.
      int top = 63 - menuFieldHeight + menuIconsPosition;
      int offset = scrollOffset;

      // Paint scrollable menu.
      if (transitionMode != 3) {
          // Draws slots from -(5 / 2 + 1) = -3 to 3 around the selection, shifted left by
          // scrollOffset during a slide. Each slot shows item wrapIndex(relativeIndex +
          // menuSelection), so the strip repeats without end.
          for (int relativeIndex = -(visibleMenuItems / 2 + 1); relativeIndex <= (visibleMenuItems / 2 + 1); relativeIndex++) {
             int newX = left + relativeIndex * (menuIconsWidth + menuSpacing) - offset
                            + (menuIconsWidth - menuIconsSmallWidth) / 2;

             int newY = top + (menuItemImage.getHeight() - smallItemImage.getHeight()) / 2;

             int distanceToCenter = newX + menuIconsSmallWidth / 2;

             // A slot whose small-icon centre lies strictly within 6/10 of an icon width of x = 64
             // is drawn large; the column in the icon sheet comes from menuOffsets for that item.
             if ((distanceToCenter > 64 - 6 * menuIconsWidth / 10) &&
                 (distanceToCenter < 64 + 6 * menuIconsWidth / 10)) {
                drawClipped(graphics, menuItemImage,
                                 left + relativeIndex * (menuIconsWidth + menuSpacing) - offset,
                                    top, menuIconsWidth, menuItemImage.getHeight(),  menuOffsets[GameScreen.wrapIndex(relativeIndex + menuSelection, menuLabels.length)] * menuIconsWidth, 0);
             } else {
                drawClipped(graphics, smallItemImage,
                                 newX,
                                    newY, menuIconsSmallWidth, smallItemImage.getHeight(), menuOffsets[GameScreen.wrapIndex(relativeIndex + menuSelection, menuLabels.length)] * menuIconsSmallWidth, 0);
             }
          }
       } else {
          // Transition mode 3 shows only the selected icon, with no neighbours.
          drawClipped(graphics, menuItemImage,
                            left - offset,
                            top, menuIconsWidth, menuItemImage.getHeight(),  menuOffsets[GameScreen.wrapIndex(menuSelection, menuLabels.length)] * menuIconsWidth, 0);
       }

      // Menu text.
      int middle = 63 + menuFieldHeight - menuTextMargin;
      // The label follows menuTargetSelection, so the text changes as soon as a key is pressed
      // while the icons may still be sliding. A non-empty sub-label splits it into two lines
      // around the middle.
      if ((menuSubLabels[GameScreen.wrapIndex(menuTargetSelection, menuLabels.length)] != null)
              && (menuSubLabels[GameScreen.wrapIndex(menuTargetSelection, menuLabels.length)].length != 0)) {
         // Two lines of text.
         largeBoldFont.drawText(graphics, menuLabels[GameScreen.wrapIndex(menuTargetSelection, menuLabels.length)],
                 64, middle - largeBoldFont.height / 2,
                 Graphics.HCENTER | Graphics.BOTTOM);
         largeBoldFont.drawText(graphics, menuSubLabels[GameScreen.wrapIndex(menuTargetSelection, menuLabels.length)],
                 64, middle + largeBoldFont.height / 2,
                 Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         largeBoldFont.drawText(graphics, menuLabels[GameScreen.wrapIndex(menuTargetSelection, menuLabels.length)],
                 64, middle,
                 Graphics.HCENTER | Graphics.BOTTOM);
      }

      // Paint arrows.
      int arrowY = middle - (largeBoldFont.height / 2 + arrowImage.getHeight() / 4);
      // The left half of the arrow sheet is drawn at the left edge and its right half at the right
      // edge; both shift inward by arrowMoveX.
      drawClipped(graphics, arrowImage, menuIconGap + arrowMoveX, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
      drawClipped(graphics, arrowImage, 128 - menuIconGap - arrowMoveX - arrowImage.getWidth() / 2, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);

      paintBannerEdges(graphics);
   }


   /**
    * Paints menu banner.
    * @param graphics graphics object to draw to
    * @return false if no banner should be drawn
    *         (need to skip some part of animation)
    */
   private boolean paintBanner(Graphics graphics) {
      if (currentImage != null) {
         graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      // A closed banner skips all content; the backdrop above is still drawn.
      if (currentFullHeight <= 0) {
         return false;
      }

      graphics.setColor(menuBorderColor);
      // The stored value is used directly as the half height, so the band spans twice
      // currentFullHeight around y = 63.
      currentHalfHeight = currentFullHeight;

      int top = 63 - currentHalfHeight;
      int bottom = 63 + currentHalfHeight;

      // Clip to the band so the caller's content cannot spill outside it while the banner opens;
      // paintBannerEdges restores the full clip and must run after the content.
      graphics.setClip(0, top, getWidth(), 2 * currentHalfHeight);

      // Erase the space for menu.
      graphics.setColor(0xf69d71);
      graphics.fillRect(0, top, getWidth(), bottom);

      graphics.setColor(backgroundColor);
      return true;
   }


   /**
    * Restores the clip and paints the banner borders.
    */
   private void paintBannerEdges(Graphics graphics) {
      // Update clip.
      graphics.setClip(0, 0, getWidth(), getHeight());
      graphics.setColor(0x000000);
      int top = 63 - currentHalfHeight;
      int bottom = 63 + currentHalfHeight;

      // Paint the borders.
      graphics.drawLine(0, top, getWidth(), top);
      graphics.drawLine(0, bottom - 1, getWidth(), bottom - 1);
   }


   /**
    * Menu main keys handler.
    * @param keyCode code of the key pressed
    */
   private void handleMenuKey(int keyCode) {
      if (keyLocked) {
         return;
      }

      // Only one menu cursor can be used at once.
      if (Math.abs(menuSelection - menuTargetSelection) >= menuLabels.length) {
         // Ignore keys once the target is a full lap or more away from the drawn selection, so
         // held keys cannot pile up movement.
         return;
      }

      // Process game keys here.
      switch (getGameAction(keyCode)) {
         case LEFT:
            // In transition mode 3 the selection jumps at once; otherwise only the target moves
            // and menuSelection is left as it is, which is why FIRE below waits until the two
            // match.
            if (transitionMode == 3) {
               menuTargetSelection = --menuSelection;
            } else {
               menuTargetSelection--;
            }
            break;

         case RIGHT:
            if (transitionMode == 3) {
               menuTargetSelection = ++menuSelection;
            } else {
               menuTargetSelection++;
            }
            break;

         case FIRE:
            if (menuSelection == menuTargetSelection) {
               // Both indexes may have drifted beyond 0..n-1 while scrolling; they are folded back
               // into range before indexing menuActions.
               menuTargetSelection = menuSelection = GameScreen.wrapIndex(menuSelection, menuLabels.length); // Normalize index.

               // Actions are told apart by array identity with the encoded label fields, not by
               // content.
               if (menuActions[menuSelection] == mainStartText) {
                  // Start game.
                  resetScenario(true);
               } else if (menuActions[menuSelection] == arcadeText) {
                  // The arcade entry stores selectedIndex in jumpTarget and jumps to the frame in
                  // lastMenuIndex.
                  jumpTarget = selectedIndex;
                  jumpToFrame(lastMenuIndex);
               } else if (menuActions[menuSelection] == debugText) {
                  // Fixed frame ids for the two literal-label entries.
                  jumpToFrame(26);
               } else if (menuActions[menuSelection] == romantText) {
                  jumpToFrame(62);
               } else if (menuActions[menuSelection] == continueText) {
                  // Continue game.
                  new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
                  // Continue pops the state pushed by enterSubMenu and passes it to a mode-4
                  // worker, followed by a mode-6 worker.
                  new AClosure(this, 6).start();
               } else if (menuActions[menuSelection] == aboutText) {
                  openTextPage(4);
               } else if (menuActions[menuSelection] == instructionsText) {
                  openTextPage(5);
               } else if (menuActions[menuSelection] == optionsText) {
                  openOptions();
               } else if (menuActions[menuSelection] == gotoMainText) {
                  // Return to main menu.
                  needsReload = true;

                  currentFrame = null; // Discard scene data.
                  lastImageId = -1; // Reset scene ID.

                  // Clear every arcade step so the next game starts outside a choice.
                  inChoice = false;
                  layerMode = -1; // Do not show any windows in the scene.
                  phase = -1;
                  savedIndex = -1;
                  subIndex = 0;

                  arcadeMode = false;

                  enterMenu(true);
               } else if (menuActions[menuSelection] == exitText) {
                  // quitting is raised and the caller waits in waitForTask before the mode-99
                  // worker starts.
                  quitting = true;
                  waitForTask(50);

                  // Exit.
                  new AClosure(this, 99).start();
               } else if (menuActions[menuSelection] == musicOffText) {
                  soundEnabled = false;
                  // musicStarted lets hideNotify and showNotify manage playback from now on.
                  musicStarted = true;

                  enterMenu(true);
               } else if (menuActions[menuSelection] == musicOnText) {
                  // Start music playback.
                  soundEnabled = true;
                  musicStarted = true;
                  startMusicPlayback();

                  enterMenu(true);
               }
            }
            break;

         default:
      }
   }


   /**
    * Opens the options screen.
    */
   private void openOptions() {
      optionIndex = 0;

      // The current state is saved so the OK option can pop it and return.
      screenStack.push(new Integer(screenState));
      new AClosure(this, 4, 6).start();
      new AClosure(this, 9).start();
   }


   /**
    * Paints options screen.
    */
   private void paintOptions(Graphics graphics) {
      if (!paintBanner(graphics)) {
         return;
      }

      for (int i = 0; i < optionLabels.length; i++) {
         // Rows are laid out bottom-up, so index 0 (OK) is the lowest. With two rows, a 12-pixel
         // font and padding 6 the tops are 63 - 24 + 9 - 1 + 18 = 65 for OK and 47 for the row
         // above.
         int top = 63 - optionsMenuHalfHeight + 3 * optionPadding / 2 - 1 + (optionLabels.length - 1 - i) * (largeBoldFont.height + optionPadding);
         String option = optionLabels[i];
         // Labels are matched by reference against the shared label strings before a value is
         // appended.
         if (optionLabels[i] == musicLabel) {
            option += ": " + soundVolume;
         } else if (optionLabels[i] == soundLabel) {
            if (soundEnabled) {
               option += ": " + yesLabel;
            } else {
               option += ": " + noLabel;
            }
         }
         largeBoldFont.drawText(graphics, charset.encode(option),
               64, top,
               Graphics.HCENTER | Graphics.TOP);
         // The selected row gets a double frame in highlightColor; arrows show only on rows above
         // OK, which hold adjustable values.
         if (optionIndex == i) {
            graphics.setColor(highlightColor);
            graphics.drawRect(2, top, 123, largeBoldFont.height + 1);
            graphics.drawRect(1, top - 1, 125, largeBoldFont.height + 3);

            if (optionIndex > 0) {
               drawClipped(graphics, arrowImage, menuIconGap + arrowMoveX / 2, top + 1 + largeBoldFont.height / 2 - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
               drawClipped(graphics, arrowImage, 128 - menuIconGap - arrowMoveX / 2 - arrowImage.getWidth() / 2, top + 1 + largeBoldFont.height / 2 - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
            }

            // Back to black for the next row's text.
            graphics.setColor(0);
         }
      }

      paintBannerEdges(graphics);
   }


   /**
    * Adjust in-game settings.
    */
   private void handleOptionsKey(int keyCode) {
      if (keyLocked) {
         return;
      }

      // Process game keys here.
      switch (getGameAction(keyCode)) {
         case UP:
            // UP raises the index, which moves the highlight up because rows are drawn bottom-up.
            optionIndex = wrapIndex(++optionIndex, optionLabels.length);
            repaint();
            break;

         case LEFT:
            // Volume stays within 1..maxSoundVolume.
            if ((optionLabels[optionIndex] == musicLabel) && (soundVolume > 1)) {
               soundVolume--;
            }
            if (optionLabels[optionIndex] == soundLabel) {
               // Either direction toggles sound and starts or stops playback to match.
               soundEnabled = !soundEnabled;
               if (soundEnabled) {
                  startMusicPlayback();
               } else {
                  stopMusicPlayback();
               }
            }
            repaint();
            break;

         case RIGHT:
            if ((optionLabels[optionIndex] == musicLabel) && (soundVolume < maxSoundVolume)) {
               soundVolume++;
            }
            if (optionLabels[optionIndex] == soundLabel) {
               soundEnabled = !soundEnabled;
               if (soundEnabled) {
                  startMusicPlayback();
               } else {
                  stopMusicPlayback();
               }
            }
            repaint();
            break;

         case DOWN:
            optionIndex = wrapIndex(--optionIndex, optionLabels.length);
            repaint();
            break;

         case FIRE:
            // Only OK leaves the screen; FIRE on other rows does nothing.
            if (optionLabels[optionIndex] == okLabel) {
               // Return to the previous screen.
               new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
            }
            break;

         default:
            // do nothing;
      }

      // After LEFT or RIGHT with sound on, the player volume is set to soundVolume * 10, so the
      // 1-10 range maps onto VolumeControl's 0-100 scale. A missing player or control simply
      // returns.
      if (soundEnabled) {
         switch (getGameAction(keyCode)) {
            case LEFT:
            case RIGHT:
               try {
                  VolumeControl volumeControl = null;

                  if (musicPlayer != null) {
                     volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
                  }

                  // Music is not available.
                  if (volumeControl == null) {
                     return;
                  }

                  volumeControl.setLevel(soundVolume * 10);
               } catch (Exception ex) {
                  return;
               }
               break;

            default:
         }
      }
   }


   /**
    * Shows HELP and ABOUT menu items.
    * @param textPage -- id of the text field to show
    */
   private void openTextPage(int textPage) {
      System.gc();

      // The saved state is popped again by FIRE on the text page.
      screenStack.addElement(new Integer(screenState));

      // Page 5 shows help and any other value the about text; both open screen state 5.
      currentLines = (textPage == 5) ? helpLines : aboutLines;
      linesScroll = 0;

      // Open text page.
      new AClosure(this, 4, 5).start();
   }


   /**
    * Paints HELP and ABOUT text.
    * @param graphics graphics object to draw to
    */
   private void paintTextPage(Graphics graphics) {
      if (!paintBanner(graphics)) {
         return;
      }

      graphics.setColor(0);

      // Draws up to linesVisible lines starting at linesScroll.
      for (int i = 0; i < linesVisible && i < currentLines.length; i++) {
         int[] lineData = currentLines[i + linesScroll];
         BitmapFont lineFont;

         // Marked lines use the bold font, without the marker.
         if ((lineData != null) && (lineData.length > 0) &&
               ((lineData[0] & 0xff) == boldMarkerCode)) {
            // A line starting with the bold marker code is drawn in the bold font with the marker
            // dropped.
            lineData = BitmapFont.subText(lineData, 1);
            lineFont = smallBoldFont;
         } else {
            lineFont = currentFont;
         }

         // Line i sits at a fixed pitch below the top of the help field and is drawn only if it
         // overlaps the band currently open, so text appears as the banner grows.
         int top = 63 - helpFieldHeight + linePadding + i * (currentFont.height + lineSpacing);

         if ((top + currentFont.height > 63 - currentHalfHeight) &&
               (top < 63 + currentHalfHeight)) {
            // Text is centred a quarter sheet width left of centre to keep the right edge free for
            // the scroll arrows.
            lineFont.drawText(graphics, lineData,
                  64 - arrowImage.getWidth() / 4, top,
                  Graphics.HCENTER | Graphics.TOP);
         }
      }

      // Paint up and down arrows.
      if (linesScroll > 0) {
         // paint up scroll
         drawClipped(graphics, arrowImage,
                           128 - arrowImage.getWidth() / 2 - 2,
                           63 - helpFieldHeight + arrowMoveX / 2,
                           arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                           0, arrowImage.getHeight() / 2);
      }

      // The up arrow uses the sheet's bottom-left quarter and the down arrow its bottom-right
      // quarter; each shows only when scrolling that way is possible and bobs by half of
      // arrowMoveX.
      if (linesScroll < currentLines.length - linesVisible) {
         // Paint down scroll.
         drawClipped(graphics, arrowImage,
                           128 - arrowImage.getWidth() / 2 - 2,
                           63 + helpFieldHeight - arrowImage.getHeight() / 2 - arrowMoveX / 2,
                           arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                           arrowImage.getWidth() / 2, arrowImage.getHeight() / 2);
      }

      paintBannerEdges(graphics);
   }


   /**
    * Text page handler.
    * Pressing SELECT returns to the previous screen.
    * @param keyCode code of the key pressed
    */
   private void handleTextPageKey(int keyCode) {
      if (keyLocked) {
         return;
      }

      // Process game keys here.
      switch (getGameAction(keyCode)) {
         case UP:
            // Scrolling is clamped to 0..currentLines.length - linesVisible; repaint runs even
            // when nothing moved.
            if (linesScroll > 0) {
               linesScroll--;
            }
            repaint();
            break;

         case DOWN:
            if (linesScroll < currentLines.length - linesVisible) {
               linesScroll++;
            }
            repaint();
            break;

         case FIRE:
            // FIRE returns to the state pushed by openTextPage.
            new AClosure(this, 4, ((Integer)screenStack.pop()).intValue()).start();
            break;

         default:
      }
   }


   /**
    * Paints finish screen.
    */
   private void paintFinish(Graphics graphics) {
      if (!paintBanner(graphics)) {
         return;
      }

      // Paint the text.
      int top = 63 - finishFieldHeight + finishMargin;

      // Draw the frame's reply only if it's provided.
      if ((currentFrame != null) && (currentFrame.replies[0][0][0] != charset.encode("(-)")[0])) {
         // The last frame's first reply line is shown above the finish text unless its first
         // packed code matches that of "(-)", the marker for an empty page; otherwise the finish
         // text alone is centred.
         largeBoldFont.drawText(graphics, currentFrame.replies[0][0],
                 64, top,
                 Graphics.HCENTER | Graphics.TOP);

         top = 63 + finishFieldHeight - finishMargin;
      } else {
         top = 63 + largeBoldFont.height / 2;
      }

      largeBoldFont.drawText(graphics, finishText,
              64, top,
              Graphics.HCENTER | Graphics.BOTTOM);

      paintBannerEdges(graphics);
   }


   /**
    * Invoked on key event (this screen only waits for SELECT).
    * @param keyCode code of the key
    */
   private  void handleEndKey(int keyCode) {
      if (keyLocked) {
         return;
      }

      // Process game keys here.
      switch (getGameAction(keyCode)) {
         case FIRE:
            // FIRE drops the finished scene and returns to the main menu with the first item
            // preselected.
            needsReload = true;

            currentFrame = null;
            prevImage = null;

            System.gc();

            enterMenu(true);
            break;

         default:
      }
   }


   /**
    * Invoked when canvas gets hidden from view.
    */
   public final void hideNotify() {
      visible = false;
      // Only stops playback chosen in the music menu that is actually running.
      if (musicStarted && soundEnabled && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
         stopMusicPlayback();
      }
   }


   /**
    * Invoked when canvas gets shown to user.
    */
   public final void showNotify() {
      visible = false;
      // Restarts only when sound is on and the player is not already running.
      if (musicStarted && soundEnabled && musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
         startMusicPlayback();
      }
   }


   // Scenario.

   /**
    * Resets the scenario state and switches to the scenario screen.
    * @param newScenario is current level the new one
    */
   private void resetScenario(boolean newScenario) {
      // Resets the choice colour animation, arrow motion and arcade flags for a new run.
      choiceColorStep = colorNearBlack;
      choiceColor = colorWhite;
      arrowSpeed = arrowSpeedNormal;

      // Reset the arrows.
      arrowOffset = 0;
      arrowSpeed = arrowSpeedNormal;
      arcadeMode = false;

      lastMenuIndex = -1;

      selectedIndex = -1;

      lastImageId = -1;
      // 'V' frame progress returns to 0 so those frames start again on their first layer; this
      // writes the existing frameProgress array, before a new game may replace it below.
      for (int i = 0; i < frames.size(); i++) {
         SceneFrame frame = (SceneFrame)frames.elementAt(i);

         // Reset progress of 'V' frames.
         if (frame.action == 'V') {
            frameProgress[i] = 0;
         }
      }

      // Switch to scenario.
      new AClosure(this, 4, 10).start();

      // A new game clears the frame so processFrame starts at the first stored frame; jumpToFrame
      // passes false to keep its synthetic frame.
      if (newScenario) {
         currentFrame = null;
         layerMode = -1;
         lastImageId = 0;

         frameProgress = null;
         System.gc();

         // One progress slot per frame id, all starting at 0.
         frameProgress = new int[frames.size()];
      }

      // Steps into the first or jumped-to frame right away.
      advanceScenario();

      new AClosure(this, 6).start();
   }


   /**
    * Jumps to the frame specified by its ID.
    */
   private void jumpToFrame(int frameId) {
      // A one-layer 'I' frame with id 0 whose single target is frameId, so moving on from it leads
      // there. Because its id is 0, moveToFrame writes its progress into frameProgress[0].
      currentFrame = new SceneFrame(0, 0, 'I', 1, 1);

      currentFrame.targets[0] = frameId;
      lastImageId = -1;

      resetScenario(false);
   }


   /**
    * Paint the screen.
    */
   private void paintScenario(Graphics graphics) {
      // While a bar moves, the offset published through setPendingOffset becomes the horizontal
      // (phase 2) or vertical (phase 3) bar offset.
      if ((animating) && (phase == 2)) {
         offsetX = pendingOffset;
      } else if ((animating) && (phase == 3)) {
         offsetY = pendingOffset;
      }

      // Draw scene (normal/visible).
      if (!(visible && ((phase == 2) || (phase == 3)))) {
         // Full redraw unless a bar phase already drew the scene once; visible is cleared here and
         // set again only if a bar is drawn below.
         visible = false;

         // Draw the scene.
         graphics.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);

         // Measure the text.
         if (currentPages != null) {
            // textHeight is 5 pixels plus one font line per line on the current page: 3 lines of
            // 10 pixels give 35 and a text box top (maxTextY) of 92.
            textHeight = 5 + currentPages[subIndex].length * smallFont.height;
         } else {
            textHeight = 0;
         }

         int maxTextY = 127 - textHeight;

         if ((inChoice) && (errorLine < 0)) {
            // Draw arcade scrollbars.
            if ((phase == 2) || (phase == 3)) {
               if (offsetX != 0) {
                  // A bar moves pixelStep pixels per offset unit, pushed a further offsetBase away
                  // from centre on the offset's side: offsetX -2 with step 4 and base 0 gives x =
                  // 63 - 8 = 55 plus the configured offset.
                  barX1 = (64 - borderSize) - offsetBase * (offsetX / Math.abs(offsetX)) + offsetX * pixelStep + arcadeArrowOffsetX;
               } else {
                  barX1 = (64 - borderSize) + arcadeArrowOffsetX;
               }

               barH1 = barHeight;
               barY1 = 63 - (barH1 >> 1) + arcadeArrowOffsetY;

               graphics.setColor(backgroundColor);
               graphics.fillRect(barX1, barY1, barWidth, barH1);

               // Marks the scene as drawn so later paints of this phase only move the bars.
               visible = true;
            }
            // In phase 3 the horizontal bar stays at its last place and the vertical one is drawn
            // as well.
            if (phase == 3) {
               if (offsetY != 0) {
                  barY2 = (63 - borderSize) - offsetBase * (offsetY / Math.abs(offsetY)) + offsetY * pixelStep + arcadeArrowOffsetY;
               } else {
                  barY2 = (63 - borderSize) + arcadeArrowOffsetY;
               }

               barW2 = barHeight;
               barX2 = 64 - barW2 / 2 + arcadeArrowOffsetX;

               graphics.setColor(backgroundColor);
               graphics.fillRect(barX2, barY2, barW2, barWidth);
            }
         }

         // Text windows are drawn only outside the bar phases; layerMode 0 draws none.
         if ((phase != 2) && (phase != 3) && (layerMode != 0)) {
            boolean hasIndicators = false;
            // Side arrows show for multi-layer 'D' and 'C' texts and for arcade choices (phase 1)
            // with more than three layers, that is at least two choices; 'J' and 'V' are excluded
            // just below.
            if (((layerMode == 1) && ((currentFrame.action == 'D') || (currentFrame.action == 'C')
                    || (currentFrame.action == 'J') || (currentFrame.action == 'V'))
                    && (currentFrame.layerCount > 1)) ||
                  ((layerMode == 1) && (phase == 1) && (currentFrame.layerCount > 3))) {
               hasIndicators = true;
            }

            if ((layerMode == 1)
                  && ((currentFrame.action == 'J') || (currentFrame.action == 'V'))) {
                 hasIndicators = false;
            }

            // Replies use the second half of headIds, offset by layerCount.
            int headId = (layerMode == 2) ? currentFrame.headIds[subIndex + currentFrame.layerCount]
                                          : currentFrame.headIds[subIndex];

            int top = 0;
            // Heads from -1 up get the box at the bottom with text centred in it, at (127 + 92 +
            // 2) / 2 = 110 for a 92-pixel box top. Head -2 draws dark text without a box at y 68,
            // with the arrows moved 13 pixels inward.
            if (headId >= -1) {
               // Paint the head (if any).
               paintHead(graphics, hasIndicators, maxTextY);

               // Paint choice background.
               paintChoiceBackground(graphics, hasIndicators, maxTextY);

               // Paint spinbox arrows.
               paintChoiceCursors(graphics, hasIndicators, maxTextY, 0);

               // Set up for text.
               graphics.setColor(foregroundColor);
               top = (127 + maxTextY + 2) / 2;
            } else if (headId == -2) {
               graphics.setColor(backgroundColor);
               top = 68;

               paintChoiceCursors(graphics, hasIndicators, 7, 13);
            }

            // Scene text.
            if (currentPages != null) {
               // Centered.
               drawTextLines(graphics, currentPages[subIndex],
                        64, top,
                        smallFont, true, 0);
            }
         }

      } else {
         // Draw arcade scrollbars.
         drawingBars = true;

         // Incremental bar paint: erase the old bar with colorBg, recompute its place from the new
         // offset and draw it again; drawingBars stays true meanwhile and is readable through
         // isDrawingBars.
         if (phase == 2) {
            graphics.setColor(colorBg);
            graphics.fillRect(barX1, barY1, barWidth, barH1);

            if (offsetX != 0) {
               barX1 = (64 - borderSize) - offsetBase * (offsetX / Math.abs(offsetX)) + offsetX * pixelStep + arcadeArrowOffsetX;
            } else {
               barX1 = (64 - borderSize) + arcadeArrowOffsetX;
            }

            barH1 = barHeight;
            barY1 = 63 - (barH1 >> 1) + arcadeArrowOffsetY;

            graphics.setColor(backgroundColor);
            graphics.fillRect(barX1, barY1, barWidth, barH1);
        }

        // The same erase-and-redraw for the vertical bar in phase 3.
        if (phase == 3) {
            graphics.setColor(colorBg);
            graphics.fillRect(barX2, barY2, barW2, barWidth);

            if (offsetY != 0) {
               barY2 = (63 - borderSize) - offsetBase * (offsetY / Math.abs(offsetY)) + offsetY * pixelStep + arcadeArrowOffsetY;
            } else {
               barY2 = (63 - borderSize) + arcadeArrowOffsetY;
            }

            barW2 = barHeight;
            barX2 = 64 - barW2 / 2 + arcadeArrowOffsetX;

            graphics.setColor(backgroundColor);
            graphics.fillRect(barX2, barY2, barW2, barWidth);
         }
         drawingBars = false;
      }
   }


   /**
    * Paints the head image of the current layer.
    */
   private void paintHead(Graphics graphics, boolean hasIndicators, int y) {
      // Heads are square cells in one row of headsImage, cell headId, drawn at x = 5 with the
      // bottom edge on the box top y + 1.
      if (layerMode == 1) {
         if (currentFrame.headIds[subIndex] >= 0) {
            drawClipped(graphics, headsImage,
                              5, y + 1 - headsImage.getHeight(),
                              headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.headIds[subIndex], 0);
         }
         if (hasIndicators) {
            graphics.setColor(choiceColor);
         } else {
            if (currentFrame.headIds[subIndex] >= 0) {
               graphics.setColor(colorLightBlue);
            } else {
               graphics.setColor(colorDefaultText);
            }
         }
      } else if ((layerMode == 2) && currentFrame.headIds[subIndex + currentFrame.layerCount] >= 0) {
         drawClipped(graphics, headsImage,
                           5, y + 1 - headsImage.getHeight(),
                           headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight() * currentFrame.headIds[subIndex + currentFrame.layerCount], 0);
      }
   }


   /**
    * Paints current choice background.
    */
   private void paintChoiceBackground(Graphics graphics, boolean hasIndicators, int y) {
      switch(currentFrame.headIds[subIndex + (layerMode == 2 ? currentFrame.layerCount : 0)]) {
         case 0:
            if (hasIndicators) {
               graphics.setColor(choiceColor);
            } else {
               graphics.setColor(colorLightBlue);
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            graphics.setColor(colorLightRed);
            break;
         default:
            graphics.setColor(colorDefaultText);
            break;
      }

      graphics.setColor(backgroundColor);
      // Fills a rounded box from just below y to the bottom of the screen and outlines it one
      // pixel in.
      graphics.fillRoundRect(0, y + 1, 128, 127 - y - 1, 12, 12);
      graphics.setColor(foregroundColor);
      graphics.drawRoundRect(1, y + 1, 125, 127 - y - 2, 12, 12);
   }


   /**
    * Paints left/right arrows at the edges of the currently selected option.
    * @param y top of the text box
    * @param padding how much pixels inside the boundaries
    */
   private void paintChoiceCursors(Graphics graphics, boolean hasIndicators, int y, int padding) {
      if (hasIndicators) {
         // arrowOffset is in hundredths of a pixel, so 250 moves each arrow 2 pixels inward. The
         // arrows are centred vertically between y and the bottom edge.
         drawClipped(graphics, arrowImage,
            (arrowPadding + padding) + arrowOffset / 100 + 1, (127 + y) / 2 - arrowImage.getHeight() / 4 + 1, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                        0, 0);
         drawClipped(graphics, arrowImage,
                        (128 - arrowPadding - padding) - arrowImage.getWidth() / 2 - arrowOffset / 100, (127 + y) / 2 - arrowImage.getHeight() / 4 + 1, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                        arrowImage.getWidth() / 2, 0);
      }
   }


   /**
    * Handles keys for the scenario.
    */
   private void handleScenarioKey(int keyCode) {
      // The second softkey, raw or negated, opens the in-game menu in any scenario phase.
      if ((keyCode == softKey2Code) || (keyCode == -softKey2Code)) {
         // Display the in-game menu.
         enterSubMenu(true);
         return;
      }

      if (getGameAction(keyCode) == FIRE) {
         advanceScenario();
         return;
      }

      int numChoices = -1;
      // Only 'D' and 'C' texts, and arcade frames in the choosing phase, take LEFT and RIGHT;
      // arcade frames offer layerCount - 2 choices because their last two layers hold the result
      // texts.
      if (((currentFrame.action == 'D') || (currentFrame.action == 'C')) && (layerMode == 1)) {
         numChoices = currentFrame.layerCount;
      }

      if ((currentFrame.action == 'A') && (phase == 1) && (layerMode == 1)) {
         numChoices = currentFrame.layerCount - 2;
      }

      if (numChoices > 0) {
         // Different controls for menu.
         switch (getGameAction(keyCode)) {
             case LEFT:
                // Cycling wraps around, and checkAutoAdvance steps on at once if the newly shown
                // page is marked empty.
                subIndex = wrapIndex(--subIndex, numChoices);
                checkAutoAdvance();
                repaint();
                return;

             case RIGHT:
                subIndex = wrapIndex(++subIndex, numChoices);
                checkAutoAdvance();
                repaint();
                return;
         }
      }

      // Arcade frames take no other keys.
      if (currentFrame.action == 'A') {
         return;
      }

      switch (keyCode) {
         case RIGHT:
         case LEFT:
         case UP:
         case DOWN:
            return;

         default:
      }
   }


   /**
    * Shows next screen or processes choices.
    */
   private void advanceScenario() {
      processFrame();

      // Skip the empty-page check for 'E' frames, which processFrame has sent to the finish screen
      // with layerMode 2.
      if ((currentFrame.action != 'E') || (layerMode == 1)) {
         checkAutoAdvance();
      }
   }


   /**
    * Advances past pages that hold no text.
    */
   private void checkAutoAdvance() {
      // A page whose first packed code equals that of "(-)" holds no text, and stepping again can
      // chain through several such pages. The bar phases are excluded so the aiming step is never
      // skipped.
      if ((currentPages != null) && (phase != 2) && (phase != 3) && (currentPages[subIndex][0][0] == charset.encode("(-)")[0])) {
         advanceScenario();
      }
   }


   /**
    * Moves the scenario one step forward.
    */
   private void processFrame() {
      // While the arcade bars are shown, only an animating step goes on.
      if ((phase == 2 || phase == 3) && !animating) {
         // Each call makes one step. Order matters: a reply comes first, then the arcade phases,
         // then the move to another frame.
         return;
      }

      // Show the replies of the current frame.
      if (layerMode == 1 && phase != 5 && currentFrame.action != 'E') {
         // After a layer's text, its reply in the same layer is shown next.
         layerMode = 2;
         currentPages = currentFrame.replies;
         repaint();
         return;
      }

      if (inChoice) {
         // Phase 1 to 5: the picked choice c fixes its targets 2c + 1 (jumpTarget) and 2c + 2
         // (savedIndex, taken on a hit), while a miss later takes targets[0]; choice 1 gives
         // targets 3 and 4. The first result layer's text is shown.
         if (phase == 1) {
            phase = 5;
            layerMode = 1;

            currentPages = currentFrame.texts;

            jumpTarget = currentFrame.targets[2 * subIndex + 1];
            frameProgress[currentFrame.id] = subIndex + 1;

            savedIndex = 2 * subIndex + 2;
            subIndex = currentPages.length - 2;

            loadFrameImage(currentFrame.imageId, true);

            repaint();
            return;
         }

         if (phase == 5) {
            // Phase 5 to 2: start the horizontal bar. phase is set before loadFrameImage so that
            // it draws the aiming overlay.
            phase = 2;
            animating = true;
            layerMode = 2;

            currentPages = currentFrame.replies;

            loadFrameImage(currentFrame.imageId, true);
            repaint();
            return;
         }

         // Phase 2 to 3: freeze the horizontal bar, draw it at once with serviceRepaints, pause,
         // then start the vertical bar from the pending offset.
         if (phase == 2) {
            // Stop the horizontal bar and start the vertical one.
            animating = false;
            repaint();
            serviceRepaints();

            layerMode = 2;
            visible = false;
            waitForTask(700);

            phase = 3;
            offsetY = pendingOffset;
            loadFrameImage(currentFrame.imageId, false);

            animating = true;
            return;
         }

         if (phase == 3) {
            // Stop the vertical bar and check the hit.
            animating = false;
            repaint();
            serviceRepaints();

            waitForTask(350);

            // A hit needs both offsets within winningAreaRadius; with a radius of 3, offsets (-2,
            // 4) miss.
            if (Math.abs(offsetX) <= winningAreaRadius && Math.abs(offsetY) <= winningAreaRadius) {
                correctAnswer = true;
            } else {
                correctAnswer = false;
            }

            // Phase 4 shows the reply of the first result layer (layerCount - 2).
            phase = 4;
            layerMode = 2;
            subIndex = currentFrame.layerCount - 2;

            currentPages = currentFrame.replies;
            loadFrameImage(currentFrame.imageId, true);

            repaint();
            return;
         }

         if (phase == 4) {
            // On a hit the last layer's text is shown; the following steps show its reply and then
            // follow savedIndex.
            if (correctAnswer) {
               subIndex = currentFrame.layerCount - 1;
               layerMode = 1;

               currentPages = currentFrame.texts;

               inChoice = false;
               arcadeMode = false;
               repaint();
               return;
            }

            // On a miss the choice ends and the code below moves on through targets[0].
            inChoice = false;

            if (correctAnswer) {
               phase = -1;
            }

            savedIndex = -1;
            subIndex = 0;
            layerMode = 1;
         }
      }

      // Frame changes start here.
      if (currentFrame == null) {
         // Scenario start => load first frame.
         currentFrame = (SceneFrame)frames.firstElement();
         layerMode = 1;
      } else if (!inChoice) {
         // 'E' frames show their replies on the finish screen (state 89).
         if (currentFrame.action == 'E') {
            currentPages = currentFrame.replies;
            layerMode = 2;
            new AClosure(this, 4, 89).start();
            return;
         }

         if (currentFrame.action == 'J') {
            // 'J' frames route by another frame's progress: if frameProgress[targets[0]] is 2,
            // targets[3] is followed.
            savedIndex = frameProgress[currentFrame.targets[0]] + 1;
         }

         // A saved target, from an arcade hit or a 'J' frame, wins over subIndex and is used once.
         if (savedIndex > 0) {
            // Take the saved target.
            moveToFrame(currentFrame.targets[savedIndex]);
            savedIndex = -1;

            if ((currentFrame.action != 'A') && (phase == 4)) {
               phase = -1;
            }
         } else {
            // Take the chosen target.
            if (!inChoice && (currentFrame.action != 'A') && (phase == 4)) {
               phase = -1;
            }
            moveToFrame(currentFrame.targets[subIndex]);
         }

         // After a return through target 999, an arcade frame reopens its choice with replies
         // shown, restores the pick from frameProgress and steps at once; any other frame is left
         // immediately through its target at subIndex.
         if (jumped == true) {
            jumped = false;
            if (currentFrame.action == 'A') {
               inChoice = true;
               layerMode = 2;
               phase = 1;
               if (frameProgress[currentFrame.id] > 0) {
                  subIndex = frameProgress[currentFrame.id] - 1;
               }
               advanceScenario();
               return;
            }

            currentFrame = (SceneFrame)frames.elementAt(currentFrame.targets[subIndex]);
         }
      }

      // Entering a frame: arcade frames start the choice phase, and the starting layer is chosen
      // below.
      if (!inChoice) {
         layerMode = 1;

         if (currentFrame.action == 'A') {
            inChoice = true;
            phase = 1;
            layerMode = 1;
         }

         // Default choice.
         if (currentFrame.action == 'J') {
            // 'J' starts at the referenced frame's progress and 'V' at its own, capped at the last
            // layer, so a 'V' frame left on layer 0 resumes on layer 1; other frames start at 0.
            subIndex = frameProgress[currentFrame.targets[0]];
         } else if (currentFrame.action == 'V') {
            subIndex = frameProgress[currentFrame.id];

            if (subIndex >= currentFrame.layerCount) {
               subIndex = currentFrame.layerCount - 1;
            }
         } else {
            subIndex = 0;
         }

         if (currentFrame.action == 'C') {
            // 'C' frames keep their extra last target in jumpTarget and redraw the background.
            jumpTarget = currentFrame.targets[currentFrame.layerCount];
            System.out.println("#1. Clothes: " + jumpTarget);
            loadFrameImage(currentFrame.imageId, true);
         }
      }

      // Update text.
      currentPages = currentFrame.texts;

      // With withBg false the backdrop is redrawn only if the image id changed.
      loadFrameImage(currentFrame.imageId, false);

      repaint();
   }


   /**
    * Moves to the given frame.
    * @param frameId target frame, 999 returns to the previous one
    */
   private void moveToFrame(int frameId) {
      // Arcade frames record their progress when a choice is made, so only other frames store
      // subIndex + 1 here.
      if (currentFrame.action != 'A') {
         frameProgress[currentFrame.id] = subIndex + 1;
      }

      // Target 999 returns to the previous frame and flags the return for processFrame.
      if (frameId == 999) {
         // Return.
         frameId = previousFrameId;
         jumped = true;
      }

      // previousFrameId is updated after resolving 999, so two returns in a row bounce between the
      // same two frames.
      previousFrameId = currentFrame.id;
      currentFrame = (SceneFrame)frames.elementAt(frameId);
   }


   /**
    * Loads the frame image and draws it into the current image.
    * @param frameId image ID
    * @param withBg should we redraw bg or just update layer content
    */
   private void loadFrameImage(int frameId, boolean withBg) {
      System.gc();

      // Drawing needs a mutable 128x127 image; an immutable one, such as a loaded title image, is
      // replaced.
      if ((currentImage == null) || (currentImage.isMutable() == false)) {
         currentImage = null;
         System.gc();
         currentImage = Image.createImage(128, 127);
      }

      // '@' keeps the current image.
      if (frameId == 64) {
         frameId = lastImageId;
      }

      // Otherwise the image is the same (some scenes have the same illustration).
      if (lastImageId != frameId) {
         // A new image id loads "/<id>.png" and forces a background redraw; a load failure shows
         // the error screen and leaves the current image as it is.
         prevImage = null;

         withBg = true;
         System.gc();

         try {
            prevImage = Image.createImage("/" + (char)frameId + ".png");
         } catch (IOException ex) {
            ex.printStackTrace();
            showError("Cant load /" + ((char)frameId) + ".png");
            return;
         }

         // Every caller passes currentFrame.imageId, so this records the id just loaded.
         lastImageId = currentFrame.imageId;
      }

      Graphics g = currentImage.getGraphics();
      if (withBg) {
         // Paint background.
         if (((char)lastImageId >= 'B') && ((char)lastImageId <= 'Y')) {
            // Ids 'B' to 'Y' are illustrations drawn over the shared background at x = 13; other
            // ids fill the screen.
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(prevImage, 13, 0, 0);
         } else {
            g.drawImage(prevImage, 0, 0, 0);
         }

         // The aiming overlay goes on top during the bar phases.
         if (inChoice && ((phase == 2) || (phase == 3)) && overlayImage != null && errorLine < 0) {
            g.drawImage(overlayImage, 13, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
   }


   /**
    * Displays an error message and enters error state.
    */
   private void showError(String message) {
      // State 99 makes paint show the message and makes any key exit.
      screenState = 99;
      errorMessage = message;
      repaint();
   }


   /**
    * Displays the error message on the screen.
    */
   private void paintError(Graphics graphics) {
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 128, 127);
      graphics.setColor(0);
      // Messages wrap at 115 pixels, with a backslash forcing a new line, and are centred on the
      // screen.
      drawTextLines(graphics, smallFont.wrap(charset.encode(errorMessage), 115, spaceCode, lineBreakCode),
               64, 63,
               smallFont, true, 0);
   }


   /**
    * Exits the application.
    */
   private static void exitApp() {
      Main.currentMidlet.destroyApp(true);
   }


   /**
    * Draws a part of the image to the specified location. If it is completely
    * off-canvas, it is not painted at all.
    * @param imageWidth width of the area to draw
    * @param imageHeight height of the area to draw
    * @param sourceX x coordinate of starting point within the source image
    * @param sourceY y coordinate of starting point within the source image
    */
   private static void drawClipped(Graphics graphics, Image image,
                                    int x, int y, int imageWidth, int imageHeight, int sourceX, int sourceY) {
      // Saves the clip, draws through the intersection of it and the target rectangle, then
      // restores it. The image is drawn at (x - sourceX, y - sourceY) so the source region lands
      // on the target: an 8-pixel arrow with sourceX 8 at x 3 is drawn from x -5 and only its
      // right half shows.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();

      int x1 = Math.max(x, clipX);
      int y1 = Math.max(y, clipY);
      int x2 = Math.min(x + imageWidth, clipX + clipWidth);
      int y2 = Math.min(y + imageHeight, clipY + clipHeight);

      graphics.setClip(x1, y1, x2 - x1, y2 - y1);

      // Nothing left visible to user.
      if (x1 < 0 || y1 < 0 || (x2 - x1 <= 0) || (y2 - y1 <= 0)) {
         // Nothing is drawn when the visible part is empty or has a negative corner.
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         graphics.clipRect(clipX, clipY, clipWidth, clipHeight);

         return;
      }

      graphics.clipRect(x1, y1, x2 - x1, y2 - y1);
      graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);

      // Restore old clipping area.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
   }


   /**
    * Helper function for painting multiple lines of text.
    * @param cy vertical center of the field (or top, if not centered)
    */
   private static void drawTextLines(Graphics graphics, int[][] lines,
                                          int x, int cy,
                                          BitmapFont font,
                                          boolean centered, int linePadding) {
       int y;

       // Calculate start point depending on vertical alignment.
       if (centered) {
         // Centred text starts half the block height above cy: 3 lines of 10 pixels around 63
         // start at 48 and draw at 48, 58 and 68.
         y = cy - lines.length * (font.height + linePadding) / 2;
       } else {
         y = cy;
       }

       // Print text.
       for (int i = 0; i < lines.length; i++) {
           font.drawText(graphics, lines[i], x, y + i * (font.height + linePadding), Graphics.HCENTER | Graphics.TOP);
       }
   }


   /**
    * Wraps the index to fit in one period of the array.
    * @param current index to wrap
    * @param limit size of the array
    * @return index within the specified range
    */
   public static int wrapIndex(int current, int limit) {
      if (current >= 0) {
         // limit must be positive; a limit of 0 throws ArithmeticException.
         return current % limit;
      } else {
         // Adds enough whole periods to make the value non-negative first: wrapIndex(-1, 5) is (-1
         // + 5) % 5 = 4 and wrapIndex(-5, 5) is (-5 + 10) % 5 = 0.
         return (current + (-current / limit + 1) * limit) % limit;
      }
   }


   /**
    * Draws text with a one-pixel outline.
    */
   private static void drawOutlinedText(Graphics graphics, int[] text,
                                          int x, int y, int anchor,
                                          int outlineColor, BitmapFont font) {
       // Draws the text shifted one pixel in each direction in the outline colour, then once on
       // top in the caller's colour, which is restored.
       int color = graphics.getColor();
       graphics.setColor(outlineColor);
       font.drawText(graphics, text, x + 1, y + 1, anchor);
       font.drawText(graphics, text, x - 1, y, anchor);
       font.drawText(graphics, text, x + 1, y, anchor);
       font.drawText(graphics, text, x, y - 1, anchor);
       font.drawText(graphics, text, x, y + 1, anchor);
       font.drawText(graphics, text, x - 1, y - 1, anchor);
       font.drawText(graphics, text, x - 1, y + 1, anchor);
       font.drawText(graphics, text, x + 1, y - 1, anchor);
       font.drawText(graphics, text, x + 1, y + 1, anchor);
       graphics.setColor(color);
       font.drawText(graphics, text, x, y, anchor);
   }


   /**
    * Starts a thread, which waits for a specified period of time, and waits for it.
    */
   private void waitForTask(final int waitAmount) {
      // The flag is raised before the worker starts so it cannot be cleared first; the caller then
      // spins in the loop until another thread clears it.
      waitingForTask = true;

      new AClosure(this, 8, waitAmount).start();

      while (waitingForTask == true) {
         System.out.print("");
      }
      System.out.println("");
   }


   /**
    * Gets current screen state.
    */
   public static int getScreenState() {
      return screenState;
   }


   /**
    * Gets number of milliseconds to show splash for.
    */
   public static int getAnimationDelay() {
      return animationDelay;
   }


   /**
    * Gets height of the banner which holds title and spinbox.
    */
   public static int getMenuFieldHeight() {
      return menuFieldHeight;
   }


   /**
    * Gets half height of the options block.
    */
   public static int getOptionsMenuHalfHeight() {
      return optionsMenuHalfHeight;
   }


   /**
    * Gets height of the finish screen text field.
    */
   public static int getFinishFieldHeight() {
      return finishFieldHeight;
   }


   /**
    * Changes current screen.
    * @param newScreen new screen state
    */
   public static int setScreenState(int newScreen) {
      // Only stores the new state; it does not repaint.
      screenState = newScreen;
      return newScreen;
   }


   /**
    * Gets how far the menu arrows move.
    */
   public static int getMenuArrowMovementSize() {
      return menuArrowMovementSize;
   }


   /**
    * Gets space between the screen edge and the arrows.
    */
   public static int getMenuIconGap() {
      return menuIconGap;
   }


   /**
    * Gets width of the menu icons.
    */
   public static int getMenuIconsWidth() {
      return menuIconsWidth;
   }


   public static int getMenuArrowMovementStep() {
      return menuArrowMovementStep;
   }


   public static int getMenuRowLimit() {
      return menuRowLimit;
   }


   public static int getMenuSlideSteps() {
      return menuSlideSteps;
   }


   /**
    * Gets size of the interval to redraw screen on.
    */
   public static int getMenuAnimBaseInterval() {
      return menuAnimBaseInterval;
   }


   /**
    * Gets speed which is initially used to open the banner.
    */
   public static int getMenuAnimOpeningSpeed() {
      return menuAnimOpeningSpeed;
   }


   /**
    * Gets minimal speed used to open the banner.
    */
   public static int getMenuAnimOpeningMinSpeed() {
      return menuAnimOpeningMinSpeed;
   }


   /**
    * Gets speed used to close the banner.
    */
   public static int getMenuAnimClosingSpeed() {
      return menuAnimClosingSpeed;
   }


   public static int getMaxDistance() {
      return maxDistance;
   }


   public static int getArcadeArrowMovementStep() {
      return arcadeArrowMovementStep;
   }


   public static int getArcadeArrowMovementSize() {
      return arcadeArrowMovementSize;
   }


   public static int getArcadeArrowMovementSpeed() {
      return arcadeArrowMovementSpeed;
   }


   // Accessors for the worker threads.

   public static int getCurrentFullHeight(GameScreen screen) {
      // These static accessors expose private state to the worker threads; setters return the
      // stored value and add or subtract methods return the updated one.
      return screen.currentFullHeight;
   }

   public static Image setSplashImage(GameScreen screen, Image splashImage) {
      screen.splashImage = splashImage;
      return splashImage;
   }

   public static void reportError(GameScreen screen, String message) {
      screen.showError(message);
   }

   public static Image setArrowImage(GameScreen screen, Image arrowImage) {
      screen.arrowImage = arrowImage;
      return arrowImage;
   }

   public static Image setTransitionImage(GameScreen screen, Image transitionImage) {
      screen.transitionImage = transitionImage;
      return transitionImage;
   }

   public static int setLoadPercent(GameScreen screen, int loadPercent) {
      screen.loadPercent = loadPercent;
      return loadPercent;
   }

   public static int[] setFrameProgress(GameScreen screen, int[] frameProgress) {
      screen.frameProgress = frameProgress;
      return frameProgress;
   }

   public static Vector getFrames(GameScreen screen) {
      return screen.frames;
   }

   public static Image setHeadsImage(GameScreen screen, Image headsImage) {
      screen.headsImage = headsImage;
      return headsImage;
   }

   public static Image setBackgroundImage(GameScreen screen, Image backgroundImage) {
      screen.backgroundImage = backgroundImage;
      return backgroundImage;
   }

   public static Image setMenuItemImage(GameScreen screen, Image menuItemImage) {
      screen.menuItemImage = menuItemImage;
      return menuItemImage;
   }

   public static Image setSmallItemImage(GameScreen screen, Image smallItemImage) {
      screen.smallItemImage = smallItemImage;
      return smallItemImage;
   }

   public static Image setOverlayImage(GameScreen screen, Image overlayImage) {
      screen.overlayImage = overlayImage;
      return overlayImage;
   }

   public static int getLoadPercent(GameScreen screen) {
      return screen.loadPercent;
   }

   public static boolean setLoadDone(GameScreen screen, boolean loadDone) {
      screen.loadDone = loadDone;
      return loadDone;
   }

   public static int getMenuPreselection(GameScreen screen) {
      return screen.menuPreselection;
   }

   public static int setMenuSelection(GameScreen screen, int value) {
      screen.menuSelection = value;
      return value;
   }

   public static int setMenuTargetSelection(GameScreen screen, int value) {
      screen.menuTargetSelection = value;
      return value;
   }

   public static int setMenuPreselection(GameScreen screen, int value) {
      screen.menuPreselection = value;
      return value;
   }

   public static int[][] setMenuLabels(GameScreen screen, int[][] menuLabels) {
      screen.menuLabels = menuLabels;
      return menuLabels;
   }

   public static int[][] getMenuItems(GameScreen screen) {
      return screen.menuItems;
   }

   public static int[][] setMenuSubLabels(GameScreen screen, int[][] menuSubLabels) {
      screen.menuSubLabels = menuSubLabels;
      return menuSubLabels;
   }

   public static Image getArrowImage(GameScreen screen) {
      return screen.arrowImage;
   }

   public static int getSpaceCode(GameScreen screen) {
      return screen.spaceCode;
   }

   public static int getLineBreakCode(GameScreen screen) {
      return screen.lineBreakCode;
   }

   public static BitmapFont getLargeBoldFont(GameScreen screen) {
      return screen.largeBoldFont;
   }

   public static int[][] getMenuLabels(GameScreen screen) {
      return screen.menuLabels;
   }

   public static int[][] getMenuSubLabels(GameScreen screen) {
      return screen.menuSubLabels;
   }

   public static int[][] setMenuActions(GameScreen screen, int[][] menuActions) {
      screen.menuActions = menuActions;
      return menuActions;
   }

   public static int[] setMenuOffsets(GameScreen screen, int[] menuOffsets) {
      screen.menuOffsets = menuOffsets;
      return menuOffsets;
   }

   public static int[] getMenuItemIcons(GameScreen screen) {
      return screen.menuItemIcons;
   }

   /**
    * transitionMode 3 makes the menu show one icon and move the selection without sliding.
    */
   public static int setTransitionMode(GameScreen screen, int value) {
      screen.transitionMode = value;
      return value;
   }

   public static int getMenuMode(GameScreen screen) {
      return screen.menuMode;
   }

   public static int setMenuArrowDirection(GameScreen screen, int menuArrowDirection) {
      screen.menuArrowDirection = menuArrowDirection;
      return menuArrowDirection;
   }

   public static int setArrowMoveX(GameScreen screen, int arrowMoveX) {
      screen.arrowMoveX = arrowMoveX;
      return arrowMoveX;
   }

   public static int getMenuTargetSelection(GameScreen screen) {
      return screen.menuTargetSelection;
   }

   public static int getMenuSelection(GameScreen screen) {
      return screen.menuSelection;
   }

   public static int getScrollOffset(GameScreen screen) {
      return screen.scrollOffset;
   }

   public static int getMenuSpacing(GameScreen screen) {
      return screen.menuSpacing;
   }

   /**
    * addScrollOffset and subtractScrollOffset shift the icon strip that paintMenu draws.
    */
   public static int addScrollOffset(GameScreen screen, int value) {
      return screen.scrollOffset += value;
   }

   /**
    * addMenuSelection moves the drawn selection; handleMenuKey acts on FIRE only once it equals
    * menuTargetSelection.
    */
   public static int addMenuSelection(GameScreen screen, int value) {
      return screen.menuSelection += value;
   }

   public static int subtractScrollOffset(GameScreen screen, int value) {
      return screen.scrollOffset -= value;
   }

   public static int setScrollOffset(GameScreen screen, int scrollOffset) {
      screen.scrollOffset = scrollOffset;
      return scrollOffset;
   }

   public static int addArrowMoveX(GameScreen screen, int value) {
      return screen.arrowMoveX += value;
   }

   public static int getMenuArrowDirection(GameScreen screen) {
      return screen.menuArrowDirection;
   }

   /**
    * highlightColor frames the selected option row in paintOptions.
    */
   public static int addHighlightColor(GameScreen screen, int value) {
      return screen.highlightColor += value;
   }

   public static int getHighlightStep(GameScreen screen) {
      return screen.highlightStep;
   }

   public static int getArrowMoveX(GameScreen screen) {
      return screen.arrowMoveX;
   }

   public static int setHighlightStep(GameScreen screen, int highlightStep) {
      screen.highlightStep = highlightStep;
      return highlightStep;
   }

   public static int getPhase(GameScreen screen) {
      return screen.phase;
   }

   /**
    * Changing currentFullHeight opens or closes the banner drawn by paintBanner; at zero or below
    * the screen content is hidden.
    */
   public static int addCurrentFullHeight(GameScreen screen, int value) {
      return screen.currentFullHeight += value;
   }

   public static int setCurrentFullHeight(GameScreen screen, int value) {
      screen.currentFullHeight = value;
      return value;
   }

   public static int subtractCurrentFullHeight(GameScreen screen, int value) {
      return screen.currentFullHeight -= value;
   }

   public static int getLayerMode(GameScreen screen) {
      return screen.layerMode;
   }

   public static int addChoiceColor(GameScreen screen, int value) {
      return screen.choiceColor += value;
   }

   public static int getChoiceColorStep(GameScreen screen) {
      return screen.choiceColorStep;
   }

   public static int getChoiceColor(GameScreen screen) {
      return screen.choiceColor;
   }

   public static int setChoiceColor(GameScreen screen, int choiceColor) {
      screen.choiceColor = choiceColor;
      return choiceColor;
   }

   public static int setChoiceColorStep(GameScreen screen, int choiceColorStep) {
      screen.choiceColorStep = choiceColorStep;
      return choiceColorStep;
   }

   /**
    * arrowOffset is in hundredths of a pixel when paintChoiceCursors draws it.
    */
   public static int addArrowOffset(GameScreen screen, int value) {
      return screen.arrowOffset += value;
   }

   public static int getArrowSpeed(GameScreen screen) {
      return screen.arrowSpeed;
   }

   public static int getArrowOffset(GameScreen screen) {
      return screen.arrowOffset;
   }

   public static int setArrowOffset(GameScreen screen, int arrowOffset) {
      screen.arrowOffset = arrowOffset;
      return arrowOffset;
   }

   public static int setArrowSpeed(GameScreen screen, int arrowSpeed) {
      screen.arrowSpeed = arrowSpeed;
      return arrowSpeed;
   }

   /**
    * True only while paintScenario redraws the bars incrementally.
    */
   public static boolean isDrawingBars(GameScreen screen) {
      return screen.drawingBars;
   }

   /**
    * pendingOffset becomes offsetX or offsetY on the next paint while a bar animates, and is
    * copied into offsetY when the vertical phase starts.
    */
   public static int setPendingOffset(GameScreen screen, int pendingOffset) {
      screen.pendingOffset = pendingOffset;
      return pendingOffset;
   }

   public static int getPendingOffset(GameScreen screen) {
      return screen.pendingOffset;
   }
}
