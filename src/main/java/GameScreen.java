/*
 * Runs a side-scrolling fighting game on a MIDP GameCanvas. One thread calls updateState about
 * every 50 ms; it draws the frame for the current value of state into the shared off-screen
 * Graphics, and run then flushes it. The state numbers chain splash reveals, menus, scrolling text
 * pages, stage intro reveals, scripted camera moves, speech bubbles and live play, and most
 * screens hand over by setting totalLines, scrollOffset, irisRadius and a new state. Live play
 * goes through clampCamera, drawBackground and drawLevel, which runs each stage's triggers, lifts,
 * pickups, enemies and HUD, and calls startMove or showDialogue to pass control to the cut-scene
 * states 11 and 12. Settings, stage and score persist in record store JDB and five high scores in
 * JScoresDB, each as a small fixed byte layout.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extending GameCanvas gives one off-screen buffer, drawn through the Graphics from getGraphics
 * and shown by flushGraphics; implementing Runnable makes this object the body of the game loop
 * thread started in startGame.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Right edge of the current level in pixels, used by clampCamera and the stage triggers.
     * startLevel overwrites it per stage (1264, 3344, 3136 or 480), so this initial value only
     * matters before the first level starts.
     */
    public static int levelWidth = 240;
    // screen size
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Computed once when the class loads, from the default sizes: centerX is 88 and centerY is
     * 104.
     */
    public static int centerX = screenWidth >> 1;
    public static int centerY = screenHeight >> 1;
    /**
     * Kept static and written to the save record as three bytes, so only the low 24 bits survive a
     * save and reload.
     */
    public static int score;
    /**
     * Stage index 0 to 4, where 4 is the boss stage. It selects the level layout, story page,
     * level width and per-stage logic in drawLevel, and saveProgress persists it.
     */
    public static int stage;
    // state ids
    public int state;
    /**
     * State to go back to. showDialogue stores the state that opened the bubble, and pauseGame
     * stores the play state that resumeGame restores. The bubble's default branch checks it for 11
     * to continue along a camera path.
     */
    private int prevState = -1;
    /**
     * Player position saved when practice mode starts, so that leaving practice puts the player
     * back where the level left off.
     */
    private int savedX;
    private int savedY;
    /**
     * One of 0, 33, 66 or 100 when set from the volume menu. saveProgress stores volume / 33, so
     * HIGH (100) reloads as 3 * 33 = 99.
     */
    public static int volume = 66;
    private boolean vibrationOn = true;
    /**
     * True while the pause menu or its submenus are up. It decides whether the options and volume
     * screens return to the pause menu or the main menu, and whether CONTINUE resumes play.
     */
    private boolean paused = false;
    /**
     * Which menu updateMenu is driving: 0 main, 1 pause, 2 options, 3 volume, 4 vibration, 5
     * yes/no confirmation, 6 game menu.
     */
    private int menuId;
    /**
     * Index into menuItems. updateMenu moves it past any entry starting with '*', so it does not
     * rest on a disabled entry.
     */
    private int menuCursor;
    /**
     * The array currently drawn and navigated, always one of the menu arrays below. Its length
     * bounds menuCursor's wrap-around.
     */
    private String[] menuItems;
    private String[] mainMenu = {"START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"};
    /**
     * Entry 0 switches between "*CONTINUE" (disabled, skipped), "CONTINUE" and "RESUME".
     * loadSettings, the name-entry exit and the pause menu rewrite it, and a leading '*' is what
     * marks an entry disabled.
     */
    private String[] gameMenu = {"*CONTINUE", "NEW GAME", "PRACTICE", "BACK"};
    private String[] optionsMenu = {"SOUNDS", "VIBRATIONS", "BACK"};
    private String[] volumeMenu = {"OFF", "LOW", "MEDIUM", "HIGH", "BACK"};
    private String[] onOffMenu = {"ON", "OFF", "BACK"};
    /**
     * NO comes first so that the cursor reset to 0 selects NO by default.
     */
    private String[] yesNoMenu = {"NO", "YES"};
    private String[] pauseMenu = {"RESUME", "SOUNDS", "VIBRATIONS", "MAIN MENU"};
    /**
     * Owning MIDlet, used for vibration and for shutting the application down from the quit
     * confirmation.
     */
    private Jalsa midlet;
    /**
     * The single off-screen Graphics shared by every drawing method. Its translation is the
     * camera: the visible area starts at (-getTranslateX(), -getTranslateY()), so screens that
     * draw in screen coordinates first translate back to the origin.
     */
    public static Graphics graphics;
    private Thread thread;
    /**
     * Loop flag for run. Clearing it lets the thread finish after the current frame.
     */
    private boolean running;
    private Font smallFont;
    private Font boldFont;
    /**
     * Kind of scripted move set by startMove: -1 to -5 are lift ride steps, and 0 to 4 are story
     * camera moves that end in a dialogue.
     */
    private int moveType;
    /**
     * Index into dialogues and portraitMap of the bubble being shown. State 12 uses it to choose
     * what happens when the bubble is dismissed.
     */
    private int dialogueIndex;
    /**
     * Dialogue line that a story move shows once the camera reaches its waypoint.
     */
    private int moveDialogueIndex;
    /**
     * Full bubble height in pixels: font line height plus 4, times one more than the wrapped line
     * count.
     */
    private int bubbleTarget;
    /**
     * Vertical centre of the bubble, 80 plus half its full height, so the open bubble runs from y
     * 80 down to 80 + bubbleTarget.
     */
    private int bubbleY;
    /**
     * Time at which a fully open bubble advances by itself. It is refreshed to 10 s ahead on every
     * frame while the bubble is still growing.
     */
    private long nextPromptTime;
    /**
     * Cut-scene lines indexed by showDialogue, 35 entries. '~' forces a line break in wrapText,
     * and the empty entries wrap to no lines at all.
     */
    private String[] dialogues = {"Hello! Sweetheart.~You look gorgeous in this black and white dress.",
            "Thanks (blush) ~So today is Valentines day. I want to buy you a gift?", "Lets go shopping then.", "", "",
            "", "Take your girlfriend to the denim store on the second floor. Use lifts to move across floors.",
            "Use LeftSoftKey to operate lifts. Move near to a lift and press LeftSoftKey", "",
            "I think blue jeans will look great on you.", "OK.",
            "Reddi, the mafia DON, is in search for Bhagi, to abduct her.",
            "Find them. I know they are here in this mall. Get that girl. If that boy objects, break his legs.",
            "As you say, Boss.", "Meanwhile Sanjay and Bhagi were busy shopping, unaware of the oncoming danger.",
            "Thats enough for today dear. You have spent too much money.", "Alright, let me pay for these.",
            "Here is that girl we seek.", "Come with us lady, our boss needs to see you.",
            "Get away from me, you dirtbag.", "HELP...~HELP...~Sanjay...~HELP!!!",
            "Where is Bhagi, she was here a while ago.", "Worry about yourself kid.",
            "Fight and kill all the goons and save your girl.", "For details on controls, browse help section.",
            "Tell me where to find your boss...", "I can/'t. He will kill me.",
            "No he wont, because you will already be dead, if you dont tell me now.",
            "OK, you may find him in his luxury cruise parked on Kailashgiri beach, in Vizag.",
            "Sanju! I knew you will come for me.",
            "Yes, but you didnot know he will not return. Today there will be a treat for fish in the sea.",
            "I agree. But i am afraid the fish may get sick by eating your dirty flesh.",
            "Oh boy... aahh~See you in hell.", "Hope you are ok! Let me untie you.", "Oh thanks! I love you so much."};
    /**
     * Portrait for each dialogue line, given as an index into hudImages. It has 35 entries,
     * matching dialogues one to one.
     */
    public int[] portraitMap = {1, 2, 1, 2, 1, 2, 0, 0, 0, 1, 2, 0, 3, 4, 0, 1, 2, 4, 4, 2, 2, 1, 0, 0, 0, 1, 4, 1, 4,
            2, 3, 1, 3, 1, 2};
    /**
     * wrapText ignores a '~' at the start of a line, so "~~" breaks just like a single '~'. A
     * blank line needs "~ ~", as at the top of this text.
     */
    private String helpText = "CONTROLS:~ ~JUMP = 2/UP key.~~LEFT = 4/LEFT key~~RIGHT = 6/RIGHT key~~DUCK/DOWN = 8/DOWN key~~HIGH KICK = 2 AND FIRE key~~LOW KICK = 8 AND FIRE key~~BACK KICK = 3/LEFT/RIGHT AND FIRE key~LOW KICK = 1/LEFT/RIGHT AND FIRE key~~PUNCH/FIRE/KICK = 5/FIRE key~~PAUSE = RIGHT SOFT key.~";
    /**
     * Uses "~ ~" between sections, since a single space between two breaks becomes a one-space
     * line that prints as blank.
     */
    private String aboutText = " [ABOUT]~  ~JALSA 1.0 \u00a9 2008. ~ ~ALL RIGHTS RESERVED.~ ~GAME DEVELOPED & PUBLISHED BY EXAMPLE STUDIO.~ ~[CREDITS]~ ~GAME DESIGN : ~Sam Rivers~ ~PROGRAMMERS : ~Chris Ellis Lane~Dana~ ~ARTISTS : ~ROBIN HALE~JORDAN KAY~MORGAN FIELD~ ~PRODUCER : ~Taylor Brooks~ ~TESTER :~Dana Rivers";
    /**
     * Story pages indexed by stage and shown in state 4 before each level loads. Entry 5 is the
     * closing page, shown after the last dialogue.
     */
    private String[] storyText = {"- PART ONE -~Chapter I~This is the story of a small town boy, Sanjay Sahu, popularly called Sanju. He is waiting in the mall for Bhagi, his beloved. Today being Valentine/'s day, he plans to give her a gift. Lets see what happens next...",
            "Chapter II~Sanjay believes in live and let live. Sanju is very possessive of Bhagi and will protect her under all circumstances. Bhagi has been abducted and Sanju has to save her.",
            "Chapter III~When Sanjay comes out of the mall, he finds Reddy's goons waiting for him. Sanjay needs to remind them who is the boss.",
            "Chapter IV~Sanju must find his beloved Bhagi. He has to find the reason, why Reddy has abducted Bhagi. He reaches Marina beach but realises that Reddy has other plans for him.",
            "Chapter V~Sanju entered the luxury boat. He found Bhagi tied to a chair. Then Reddy arrives, and...",
            "CONGRATULATIONS!!!~As Sanju got in side the cruise, killed the bad man and saved his beloved, you had finished playing Jalsa. Hope you enjoyed it.~:-)"};
    /**
     * Tile layers for the current level: one in the boss stage and three otherwise, created in
     * startLevel. drawBackground skips null entries, except in the boss stage, which paints entry
     * 0 directly.
     */
    private TileMap[] layers;
    /**
     * The player character, built from the Enemy class with type 0 and a 55 px frame width. The
     * hit tests in updateBoss and drawEnemies rely on that width.
     */
    private Enemy player;
    /**
     * Enemies that drawEnemies and updateBoss act on. It is the same array as goons in stages 0 to
     * 3 and a one-element array holding the boss in stage 4; loadLevel points it back at goons
     * each time.
     */
    private Enemy[] enemies;
    /**
     * The three goons, kept for stages 0 to 3 while the boss stage's enemies hold the boss alone.
     */
    private Enemy[] goons;
    /**
     * Splash images: screenImage is replaced by each later full-screen picture (title, then menu
     * background), and transitionTile is stacked down the screen between splashes.
     */
    private Image splashFx = null;
    private Image screenImage = null;
    private Image transitionTile = null;
    /**
     * Names read with highScores. null means the high score screen reloads both on its next frame.
     */
    private String[] highScoreNames = null;
    private int[] highScores = new int[5];
    /**
     * Gun man's projectile frames: 0 and 1 fly left, 2 and 3 fly right, alternating as the shot
     * moves.
     */
    private Image[] projectileFrames;
    /**
     * Portrait images: index 1 is drawn for the player in the HUD, index 3 for the boss in stage
     * 4, and dialogue bubbles pick any of the five through portraitMap.
     */
    private Image[] hudImages;
    private Image healthImage;
    public static Sprite hitSprite;
    /**
     * Shared frame counter. The splash sequence runs from -69 up to 103, state 8 counts reveal
     * frames from 0, and in state 12 it holds the current bubble height in pixels.
     */
    private int tick = -69;
    /**
     * Current size of a reveal clip. Each transition grows it by screenWidth / 30 = 5 or
     * screenHeight / 30 = 6 pixels per frame.
     */
    private int revealSize = 20;
    /**
     * Reveal style 0 to 4, picked at random. 0 opens side strips, 1 opens top and bottom strips, 2
     * opens a horizontal band, and the rest open a centred square.
     */
    private int transitionType;
    /**
     * Camera targets for state 11, each a pair of view left and view top. null means the move
     * needs no camera travel and acts on the first frame.
     */
    private int[][] waypoints;
    private int waypointIndex;
    /**
     * Height of the black bars in cut scenes. It eases from 0 to 30 before the move or bubble
     * starts.
     */
    private int letterboxHeight;
    /**
     * Girlfriend character that follows the player in stage 0 and rides the lifts with it.
     * loadLevel sets it to null in every other stage.
     */
    private Enemy companion;
    /**
     * Extra picture for the stage: the ready image beside the goons in stage 0 and the exit marker
     * in the boss stage.
     */
    private Image readyImage;
    private boolean doorsOpening;
    /**
     * Half-width of the black band drawn over a lift door. It grows by 2 per frame while the doors
     * open and shrinks by 2 while they close.
     */
    private int wipeWidth;
    // lift that transports the character between floors
    private int doorIndex;
    /**
     * Three lift doors at the same x (1184 to 1232) and 320 px apart vertically, given as left,
     * top, right, bottom. The door band's centre x of 1208 is the middle of this span.
     */
    private int[][] doorRects = {{1184, 160, 1232, 208}, {1184, 480, 1232, 528}, {1184, 800, 1232, 848}};
    /**
     * Trigger rectangles for the current stage as left, top, right, bottom, with triggerActive
     * marking which ones can still fire.
     */
    private int[][] triggers;
    private boolean[] triggerActive;
    /**
     * Health pickup positions (top-left corners of a 22 by 19 hit box) and whether each is
     * currently present.
     */
    private int[][] pickupPositions;
    private boolean[] pickupActive;
    /**
     * Boss-stage pickup respawn time in ms. Each respawn adds 1000, up to 20000, and loadLevel
     * does not reset it.
     */
    private int respawnDelay = 5000;
    /**
     * Per-pickup time after which a taken boss-stage pickup comes back.
     */
    private long[] respawnTimes;
    /**
     * Index of the pickup the boss is steered toward, or -1 when none is active. It is written
     * after updateBoss runs, so the boss acts on the previous frame's value.
     */
    private int targetIndex;
    /**
     * Stage 0 script progress: 0 before the first meeting with the companion, 1 after its first
     * dialogue, and 2 once move 1 has run, which makes the goons appear.
     */
    private int phase;
    /**
     * Earliest time the next polled key may be read: 500 ms apart in menus and 50 ms apart on text
     * pages. It is shared, so a delay set on one screen carries into the next.
     */
    private long nextKeyTime = -1L;
    private Image parallaxImage;
    /**
     * Starts at 176 - 280 = -104, then slides one pixel per frame between -80 and 0 and back.
     */
    private int parallaxX = screenWidth - 280;
    private boolean parallaxReverse;
    /**
     * True when the yes/no confirmation warns that starting a new game overwrites saved progress.
     */
    private boolean losesProgress;
    /**
     * True when the yes/no confirmation is for leaving the application.
     */
    private boolean quitPending;
    private static int maxNameLength = 6;
    /**
     * True while keyReleased should send keys to the name typing code. Confirming a name clears
     * it, and state 5 then saves the score.
     */
    private boolean nameEntry;
    /**
     * The six name slots written to a high score record. Unused slots stay as spaces.
     */
    private char[] nameChars = {' ', ' ', ' ', ' ', ' ', ' '};
    private int nameLength;
    /**
     * How many times the last key has been repeated within the multi-tap window, which picks the
     * letter shown.
     */
    private int charCycle;
    private int lastKey = -1;
    /**
     * End of the multi-tap window for the last typed key. Menus also set it to 200 ms ahead when
     * they open.
     */
    private long keyDeadline;
    /**
     * Length of the multi-tap window in ms. Pressing the same key again within it changes the last
     * letter instead of adding one.
     */
    private static long charTimeout = 2000L;
    /**
     * Set by the left soft key in keyPressed and cleared by whichever screen handles it, which
     * lets that key act as OK or Use.
     */
    private boolean actionPressed;
    /**
     * Static players created once in initSounds. Entry 0 is the looping music, the one this class
     * starts and stops.
     */
    public static Player[] sounds;
    private RecordStore recordStore;
    /**
     * Save record layout: byte 0 holds volume / 33 in bits 0 to 1 and vibration in bit 2, byte 1
     * the stage, and bytes 2 to 4 the score, low byte first.
     */
    private byte[] saveData = new byte[5];
    /**
     * Cell size and grid width of the bitmap font image used by drawFontString. setFontMetrics
     * sets them, and mode 2 takes the height from the small system font.
     */
    public int fontCharWidth;
    public int fontCharHeight;
    public int fontCols;
    public Image fontImage;
    /**
     * Sprite with four 8 by 8 frames, one per corner of the framed text box.
     */
    private Sprite cornerSprite;
    /**
     * Side length of the growing text box in openIris. Setting it to 0 makes the next text screen
     * open from nothing.
     */
    private int irisRadius;
    /**
     * Wrapped lines from the last wrapText call, room for 150. drawWrappedText draws a window of
     * them starting at scrollOffset.
     */
    private String[] wrappedLines;
    /**
     * Lines that fit on the current page. drawWrappedText sets it on each frame, and showTextPage
     * reads it afterwards to decide whether scrolling down is allowed.
     */
    private int linesPerPage;
    private int totalLines;
    private int scrollOffset;
    /**
     * Soft key and arrow icons: 0 use, 1 ok, 2 cancel, 3 pause, 4 up arrow, 5 down arrow.
     */
    private Image[] buttonImages;
    /**
     * Timer running animTask every 75 ms. startLevel replaces both for each level, and state 4
     * waits for animTask.ticks to become positive before loading the level.
     */
    public Timer timer;
    public AnimationTask animTask;
    /**
     * State of the linear congruential generator behind randomInt and randomSigned, seeded from
     * the clock in the constructor.
     */
    public static int randomSeed;

    public GameScreen(Jalsa midlet) {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the soft
        // keys and name entry depend on, alongside polled getKeyStates.
        super(false);
        setFullScreenMode(true);
        randomSeed = (int) System.currentTimeMillis();
        this.midlet = midlet;
        // Kept as the one Graphics for the off-screen buffer, so every later draw and every camera
        // translation goes through this object.
        graphics = getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The first splash reveal style is picked at random here, so the generator must be seeded
        // on the line above first.
        transitionType = randomInt(5);
    }

    /**
     * Must run before the loop can show anything: the fonts, settings, score store, sounds and
     * images it loads are used from the first frame. A second call reuses the existing thread
     * instead of starting another.
     */
    public final void startGame() {
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Settings load before initSounds so that the saved volume is the one applied to the new
        // players.
        loadSettings();
        // Creates the five empty score records if the store is new, so loadHighScores in
        // loadAssets can read records 1 to 5.
        initScores();
        initSounds();
        // Set before the thread starts; the loop exits when it is false.
        running = true;
        state = 0;
        loadAssets();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Loads sprites in two separate try blocks. A missing game asset aborts the rest of the first
     * block and leaves those fields null, while the splash images in the second block still load.
     */
    private void loadAssets() {
        // Only the scores are kept here. The names come back when the high score screen first
        // draws.
        loadHighScores(highScores);
        try {
            Image playerImage = Image.createImage("/player.png");
            player = new Enemy(playerImage, 55, 71, 0);
            parallaxImage = Image.createImage("/ps.png");
            healthImage = Image.createImage("/h.png");
            hudImages = new Image[5];
            hudImages[0] = Image.createImage("/ch.png");
            hudImages[1] = Image.createImage("/ph.png");
            hudImages[2] = Image.createImage("/ih.png");
            hudImages[3] = Image.createImage("/mh.png");
            hudImages[4] = Image.createImage("/gh.png");
            buttonImages = new Image[6];
            buttonImages[0] = Image.createImage("/use.png");
            buttonImages[1] = Image.createImage("/ok.png");
            buttonImages[2] = Image.createImage("/cancel.png");
            buttonImages[3] = Image.createImage("/pause.png");
            buttonImages[4] = Image.createImage("/up.png");
            buttonImages[5] = Image.createImage("/down.png");
            cornerSprite = new Sprite(Image.createImage("/box.png"), 8, 8);
            // Both fields share one array, so loadLevel can restore the goons after the boss stage
            // replaces enemies.
            enemies = goons = new Enemy[3];
            enemies[0] = new Enemy(Image.createImage("/gun.png"), 50, 69, 1);
            enemies[1] = new Enemy(Image.createImage("/knife.png"), 48, 74, 2);
            enemies[2] = new Enemy(Image.createImage("/stick.png"), 67, 89, 3);
            projectileFrames = new Image[4];
            projectileFrames[0] = Image.createImage("/p0l.png");
            projectileFrames[1] = Image.createImage("/p1l.png");
            projectileFrames[2] = Image.createImage("/p0r.png");
            projectileFrames[3] = Image.createImage("/p1r.png");
            hitSprite = new Sprite(Image.createImage("/bld.png"), 21, 23);
        } catch (IOException ex) {
            System.out.println("errar while creating gameAssets");
            ex.printStackTrace();
        }
        try {
            screenImage = Image.createImage("/lg.png");
            transitionTile = Image.createImage("/b.png");
            splashFx = Image.createImage("/fxlg.png");
        } catch (IOException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Frame loop: update and draw, flush, then sleep out the rest of a 50 ms frame, so the game
     * runs at most about 20 frames per second.
     */
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            try {
                updateState();
            } catch (Exception ex) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("Err: " + ex.getMessage(), 0, 5, 0);
                graphics.drawString("Ex: " + ex, 0, 20, 0);
                ex.printStackTrace();
            }
            // show the content
            flushGraphics();
            // sleep if the loop runs faster than 50 ms per frame
            int elapsed = (int) (System.currentTimeMillis() - startTime);
            // Example: a frame that took 12 ms sleeps 38 ms. A frame taking 50 ms or more only
            // yields, so slow frames are not stretched further.
            if (elapsed < 50) {
                try {
                    Thread.sleep(50 - elapsed);
                } catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                    // An interrupted sleep ends the loop after this frame.
                    running = false;
                }
                continue;
            }
            Thread.yield();
        }
    }

    /**
     * Draws one frame for the current state and performs any state change. Most branches return
     * straight after drawing, and the next state starts working on the following frame.
     */
    private void updateState() {
        switch (state) {
            case 0: {
                // splash screens with reveal transitions
                tick++;
                // In this first splash, types 1 and 4 both use the centred square.
                if (tick < -40) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, revealSize, screenHeight);
                            graphics.drawImage(splashFx, centerX, centerY - 50, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(screenImage, centerX, centerY + 60, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.setClip(screenWidth - revealSize, 0, revealSize, screenHeight);
                            // The left and right strips each grow 5 px per frame, so by the end of
                            // the first splash each is about 20 + 5 * 28 = 160 px wide and
                            // together they cover the 176 px screen.
                            revealSize += screenWidth / 30;
                            graphics.drawImage(splashFx, centerX, centerY - 50, Graphics.HCENTER | Graphics.VCENTER);
                            graphics.drawImage(screenImage, centerX, centerY + 60, Graphics.HCENTER | Graphics.VCENTER);
                            return;
                        case 2:
                            graphics.setClip(0, centerY - revealSize, screenWidth, revealSize << 1);
                            break;
                        case 3:
                            graphics.setClip(centerX - revealSize, 0, revealSize << 1, screenHeight);
                            // setClip replaces the clip, so type 3 ends with the centred square
                            // set by the default branch, grown 5 here and 6 more below.
                            revealSize += screenWidth / 30;
                            // falls through
                        default:
                            graphics.setClip(centerX - revealSize, centerY - revealSize, revealSize << 1,
                                    revealSize << 1);
                            break;
                    }
                    revealSize += screenHeight / 30;
                    graphics.drawImage(splashFx, centerX, centerY - 50, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(screenImage, centerX, centerY + 60, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                if (tick >= -40 && tick < 0) {
                    // Sixteen copies of the tile 20 px apart cover 320 px, more than the 208 px
                    // screen height.
                    for (int i = 0; i < 16; i++) {
                        graphics.drawImage(transitionTile, screenWidth / 2, 20 * i, Graphics.HCENTER | Graphics.TOP);
                    }
                    return;
                }
                // Swapping in the title picture and resetting the reveal before the next phase
                // begins. A load failure keeps the previous picture.
                if (tick == 0) {
                    try {
                        screenImage = Image.createImage("/jalsa.png");
                        revealSize = 20;
                        transitionType = randomInt(5);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
                // Title reveal. Unlike the first splash, type 1 opens matching strips from the top
                // and bottom edges.
                if (tick < 40) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, revealSize, screenHeight);
                            graphics.drawImage(screenImage, 0, 0, 0);
                            graphics.setClip(screenWidth - revealSize, 0, revealSize, screenHeight);
                            revealSize += screenWidth / 30;
                            graphics.drawImage(screenImage, 0, 0, 0);
                            return;
                        case 1:
                            graphics.setClip(0, 0, screenWidth, revealSize);
                            graphics.drawImage(screenImage, 0, 0, 0);
                            graphics.setClip(0, screenHeight - revealSize, screenWidth, revealSize);
                            revealSize += screenWidth / 30;
                            graphics.drawImage(screenImage, 0, 0, 0);
                            return;
                        case 2:
                            graphics.setClip(0, centerY - revealSize, screenWidth, revealSize << 1);
                            break;
                        case 3:
                            graphics.setClip(centerX - revealSize, 0, revealSize << 1, screenHeight);
                            revealSize += screenWidth / 30;
                            // falls through
                        default:
                            graphics.setClip(centerX - revealSize, centerY - revealSize, revealSize << 1,
                                    revealSize << 1);
                            break;
                    }
                    revealSize += screenHeight / 30;
                    graphics.drawImage(screenImage, 0, 0, 0);
                    return;
                }
                if (tick >= 40 && tick < 70) {
                    for (int i = 0; i < 16; i++) {
                        graphics.drawImage(transitionTile, screenWidth / 2, 20 * i, Graphics.HCENTER | Graphics.TOP);
                    }
                    return;
                }
                // The menu background replaces the title, and its reveal starts from size 0
                // instead of 20.
                if (tick == 70) {
                    try {
                        screenImage = Image.createImage("/ms.png");
                        revealSize = 0;
                        transitionType = randomInt(5);
                    } catch (IOException ex3) {
                        System.out.println("cant find menuscreen");
                        ex3.printStackTrace();
                    }
                    return;
                }
                if (tick > 70 && tick < 100) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, revealSize, screenHeight);
                            graphics.drawImage(screenImage, 0, 0, 0);
                            graphics.setClip(screenWidth - revealSize, 0, revealSize, screenHeight);
                            revealSize += screenWidth / 30;
                            graphics.drawImage(screenImage, 0, 0, 0);
                            return;
                        case 1:
                            graphics.setClip(0, 0, screenWidth, revealSize);
                            graphics.drawImage(screenImage, 0, 0, 0);
                            graphics.setClip(0, screenHeight - revealSize, screenWidth, revealSize);
                            revealSize += screenWidth / 30;
                            graphics.drawImage(screenImage, 0, 0, 0);
                            return;
                        case 2:
                            graphics.setClip(0, centerY - revealSize, screenWidth, revealSize << 1);
                            break;
                        case 3:
                            graphics.setClip(centerX - revealSize, 0, revealSize << 1, screenHeight);
                            revealSize += screenWidth / 30;
                            // falls through
                        default:
                            graphics.setClip(centerX - revealSize, centerY - revealSize, revealSize << 1,
                                    revealSize << 1);
                            break;
                    }
                    revealSize += screenHeight / 30;
                    graphics.drawImage(screenImage, 0, 0, 0);
                    return;
                }
                if (tick >= 100 && tick < 103) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(screenImage, 0, 0, 0);
                    return;
                }
                // First frame after tick 102: sets up the main menu and resets tick to 0 for its
                // later uses. The 200 ms key deadline is set along with it.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(screenImage, 0, 0, 0);
                score = 0;
                tick = 0;
                revealSize = 0;
                menuItems = mainMenu;
                menuId = 0;
                keyDeadline = System.currentTimeMillis() + 200L;
                state = 1;
                // The music starts only if it is not already playing and the volume is on.
                if (volume > 0 && sounds[0].getState() != Player.STARTED) {
                    try {
                        sounds[0].start();
                    } catch (MediaException ex4) {
                        ex4.printStackTrace();
                    }
                }
                return;
            }
            case 1: {
                // menu screen
                if (graphics.getTranslateX() != 0 || graphics.getTranslateY() != 0) {
                    // Play leaves the camera translation in place, so the menu undoes it to draw
                    // in screen coordinates.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                }
                graphics.drawImage(screenImage, 0, 0, 0);
                // Bounces the strip: at 0 it starts moving left, and below -79 it starts moving
                // right.
                if (parallaxX >= 0) {
                    parallaxReverse = false;
                } else if (parallaxX < -79) {
                    parallaxReverse = true;
                }
                if (parallaxReverse) {
                    parallaxX++;
                } else {
                    parallaxX--;
                }
                graphics.drawImage(parallaxImage, parallaxX, screenHeight - parallaxImage.getHeight(), 0);
                // menuId 5 is the yes/no confirmation, with a stronger warning when it would
                // overwrite saved progress.
                if (menuId == 5) {
                    if (losesProgress) {
                        graphics.drawString("YOU WILL LOSE YOUR", centerX, 16, Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("CURRENT PROGRESS!", centerX, 32, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawString("ARE U SURE?", centerX, 16, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (paused) {
                    graphics.drawString("GAME PAUSED", centerX, 16, Graphics.HCENTER | Graphics.TOP);
                }
                // updateMenu reads keys, acts on a choice, and draws the entries over the
                // background.
                updateMenu();
                drawSoftKeys(buttonImages[1], null);
                return;
            }
            case 2: {
                // high score screen
                graphics.drawImage(screenImage, 0, 0, 0);
                // highScoreNames is null when this screen is entered, so the names and scores are
                // read from the store again.
                if (highScoreNames == null) {
                    highScoreNames = loadHighScores(highScores);
                }
                // openIris returns false while the box is still opening. Scores, keys and the exit
                // wait until it is full size.
                if (openIris()) {
                    for (int k = 0; k < 5; k++) {
                        // Rows with score 0 are empty slots and are not drawn.
                        if (highScores[k] > 0) {
                            graphics.setFont(smallFont);
                            graphics.drawString(highScoreNames[k], 25, 60 + k * 16, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(String.valueOf(highScores[k]), 160,
                                    60 + k * 16, Graphics.RIGHT | Graphics.TOP);
                        }
                    }
                    // Draws the wrapped "HIGH SCORES" title that the caller prepared with
                    // wrapText.
                    drawWrappedText(screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP, 2, 16777215,
                            screenHeight - 60);
                    drawSoftKeys(buttonImages[1], null);
                    int keyStates = getKeyStates();
                    // Keys are read at most every 50 ms. In between, the raw bit mask is compared,
                    // so -5 only matches a read that actually happened.
                    if (nextKeyTime < System.currentTimeMillis()) {
                        nextKeyTime = System.currentTimeMillis() + 50L;
                        if (((keyStates = getKeyStates()) & UP_PRESSED) != 0) {
                            keyStates = -1;
                        } else if ((keyStates & DOWN_PRESSED) != 0) {
                            keyStates = 1;
                        } else if ((keyStates & FIRE_PRESSED) != 0) {
                            keyStates = -5;
                        }
                    }
                    // FIRE or the left soft key returns to the main menu. The trailing
                    // getKeyStates drops latched presses so they do not act on the menu.
                    if (keyStates == -5 || actionPressed) {
                        menuCursor = 0;
                        menuItems = mainMenu;
                        menuId = 0;
                        keyDeadline = System.currentTimeMillis() + 200L;
                        state = 1;
                        highScoreNames = null;
                        actionPressed = false;
                        getKeyStates();
                    }
                }
                return;
            }
            case 3:
                // new game
                stage = 0;
                score = 0;
                // Mode 0 wraps at 10 px per character, so a 196 px line holds at most 19
                // characters.
                totalLines = wrapText(storyText[stage], screenWidth + 20, 0);
                scrollOffset = 0;
                irisRadius = 0;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                // startLevel starts the new animation timer now, so the tiles are being prepared
                // while the story page is read.
                startLevel();
                state = 4;
                // falls through
            case 4: {
                // The level loads only after the page is confirmed and animTask.ticks is positive.
                // Until then a confirmed page shows "Loading..." and waits, checking again each
                // frame.
                if (showTextPage()) {
                    try {
                        sounds[0].stop();
                    } catch (MediaException ex5) {
                        ex5.printStackTrace();
                    }
                    // On entering the level the music stops, the lift band is cleared, and a new
                    // random reveal starts from size 0.
                    if (animTask.ticks > 0) {
                        wipeWidth = 0;
                        loadLevel();
                        state = 8;
                        transitionType = randomInt(5);
                        revealSize = 0;
                        tick = 0;
                        getKeyStates();
                        return;
                    }
                    graphics.drawString("Loading...", centerX, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
                }
                return;
            }
            case 5: {
                // high score name entry
                graphics.drawImage(screenImage, 0, 0, 0);
                if (openIris()) {
                    graphics.setColor(13696250);
                    graphics.setFont(smallFont);
                    drawWrappedText(screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP, 2, 16777215,
                            screenHeight - 150);
                    // When the multi-tap window has passed and the character at the cursor is not
                    // a space, the cursor steps forward one slot, up to slot 4.
                    if (nameLength < maxNameLength - 1 && nameChars[nameLength] != ' '
                            && keyDeadline < System.currentTimeMillis()) {
                        nameLength++;
                        charCycle = 0;
                    }
                    // An 80 by 20 box centred under the text holds the typed name.
                    graphics.drawRect(centerX - 40, centerY + 22, 80, 20);
                    graphics.setFont(boldFont);
                    String name = new String(nameChars);
                    graphics.drawString(name, centerX - 35, centerY + 25, 0);
                    if (nameLength > 0) {
                        drawSoftKeys(buttonImages[1], buttonImages[2]);
                        // The underscore sits after the typed characters, placed by measuring
                        // their width in the bold font.
                        graphics.drawString("_", centerX - 35 + boldFont.charsWidth(nameChars, 0, nameLength),
                                centerY + 27, 0);
                    } else {
                        graphics.drawString("_", centerX - 35, centerY + 27, 0);
                    }
                    // nameEntry is cleared by a confirm key in handleNameKey. The score is then
                    // saved, the high score table shown, and CONTINUE enabled.
                    if (!nameEntry) {
                        saveHighScore();
                        highScoreNames = null;
                        totalLines = wrapText("HIGH SCORES", screenWidth - 20, 0);
                        scrollOffset = 0;
                        irisRadius = 0;
                        actionPressed = false;
                        state = 2;
                        gameMenu[0] = "CONTINUE";
                    }
                }
                return;
            }
            case 6:
            case 7: {
                // Help and About are plain text pages; confirming returns to the menu with a short
                // key deadline.
                if (showTextPage()) {
                    keyDeadline = System.currentTimeMillis() + 200L;
                    state = 1;
                    actionPressed = false;
                }
                return;
            }
            case 8: {
                // stage intro transition
                tick++;
                if (tick < 30) {
                    switch (transitionType) {
                        case 0:
                            graphics.setClip(0, 0, revealSize, screenHeight);
                            // Stages 2 and 3 fill the view with a solid colour before the tiles,
                            // so gaps between tiles are not left showing the previous frame.
                            if (stage == 2 || stage == 3) {
                                graphics.setColor(12508659);
                                graphics.fillRect(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth,
                                        screenHeight);
                            }
                            drawBackground();
                            player.paint(graphics);
                            // The second strip of types 0 and 1 is drawn by the common code after
                            // the switch, which paints the background and player again.
                            graphics.setClip(screenWidth - revealSize, 0, revealSize, screenHeight);
                            revealSize += screenWidth / 30;
                            break;
                        case 1:
                            graphics.setClip(0, 0, screenWidth, revealSize);
                            if (stage == 2 || stage == 3) {
                                graphics.setColor(12508659);
                                graphics.fillRect(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth,
                                        screenHeight);
                            }
                            drawBackground();
                            player.paint(graphics);
                            graphics.setClip(0, screenHeight - revealSize, screenWidth, revealSize);
                            revealSize += screenWidth / 30;
                            break;
                        case 2:
                            graphics.setClip(0, centerY - revealSize, screenWidth, revealSize << 1);
                            revealSize += screenHeight / 30;
                            break;
                        case 3:
                            graphics.setClip(centerX - revealSize, 0, revealSize << 1, screenHeight);
                            revealSize += screenWidth / 30;
                            // falls through
                        default:
                            graphics.setClip(centerX - revealSize, centerY - revealSize, revealSize << 1,
                                    revealSize << 1);
                            revealSize += screenHeight / 30;
                            break;
                    }
                    if (stage == 2 || stage == 3) {
                        graphics.setColor(12508659);
                        graphics.fillRect(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth,
                                screenHeight);
                    }
                    drawBackground();
                    player.paint(graphics);
                    return;
                }
                // Drops keys pressed during the reveal so they do not act on the first frame of
                // play.
                getKeyStates();
                if (stage == 4) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The boss stage opens with move 4, which pans the camera and then shows
                    // dialogue 29.
                    startMove(4);
                    return;
                }
                state = 13;
                return;
            }
            case 9: {
                // practice screen
                graphics.drawImage(screenImage, 0, 0, 0);
                graphics.setFont(smallFont);
                if (openIris()) {
                    drawWrappedText(screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP, 2, 16777215,
                            screenHeight - 60);
                    drawSoftKeys(buttonImages[1], null);
                    if (actionPressed) {
                        // Restores the stage layout and the position saved when practice began,
                        // then returns to the game menu.
                        player.setLevelLayout(stage);
                        player.setPosition(savedX, savedY);
                        actionPressed = false;
                        menuCursor = 0;
                        menuItems = gameMenu;
                        menuId = 6;
                        state = 1;
                    }
                    player.updateState(getKeyStates());
                    player.paint(graphics);
                }
                return;
            }
            case 11: {
                // scripted camera movement and lift rides
                int left = -graphics.getTranslateX();
                int top = -graphics.getTranslateY();
                // Bar growth from 0: 7, 12, 16, 19, 22, 24, 26, 27, 28, 29, 30, so about 11 frames
                // before the move starts.
                if (letterboxHeight < 30) {
                    letterboxHeight += (30 - letterboxHeight) / 5 + 1;
                    graphics.setColor(0);
                    graphics.fillRect(left, top, screenWidth, letterboxHeight);
                    graphics.fillRect(left, screenHeight + top - letterboxHeight, screenWidth, letterboxHeight);
                    return;
                }
                // Lift doors closing: the band shrinks 2 px per frame over the door, with
                // background drawn first so the doors seem to close in on the riders.
                if (moveType == -3) {
                    if (wipeWidth > 0) {
                        graphics.setClip(1176, doorRects[doorIndex][3] - 112 + 9, 64, 102);
                        drawBackground();
                        graphics.setClip(1208 - wipeWidth, doorRects[doorIndex][3] - 112 + 9, wipeWidth << 1, 102);
                        graphics.setColor(0);
                        graphics.fillRect(1208 - wipeWidth, doorRects[doorIndex][3] - 112 + 9, wipeWidth << 1, 102);
                        player.paint(graphics);
                        if (companion != null) {
                            companion.paint(graphics);
                        }
                        wipeWidth -= 2;
                        return;
                    }
                    // When the band is shut, move -1 pans to the next floor, and the full view is
                    // cleared back to the background.
                    wipeWidth = 0;
                    startMove(-1);
                    graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth, screenHeight);
                    drawBackground();
                } else if (moveType == -4) {
                    if (wipeWidth < 32) {
                        graphics.setClip(1208 - wipeWidth, doorRects[doorIndex][3] - 112 + 9, wipeWidth << 1, 102);
                        graphics.setColor(0);
                        graphics.fillRect(1208 - wipeWidth, doorRects[doorIndex][3] - 112 + 9, wipeWidth << 1, 102);
                        player.paint(graphics);
                        if (companion != null) {
                            companion.paint(graphics);
                        }
                        wipeWidth += 2;
                        return;
                    }
                    // Leaves 31 so that back in play updateDoorWipe closes the doors from nearly
                    // full width, 2 px per frame.
                    wipeWidth = 31;
                    startMove(-5);
                    graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth, screenHeight);
                } else {
                    drawBackground();
                    if (moveType != -1) {
                        drawLevel(0);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(left, top, screenWidth, 30);
                    graphics.fillRect(left, screenHeight + top - 30, screenWidth, 30);
                }
                int stepX;
                int stepY;
                if (waypoints == null) {
                    stepX = 0;
                    stepY = 0;
                } else {
                    // The camera moves 15 px per frame on each axis and stops once within 15 px of
                    // the target. Example: from view left 0 to target 100 it goes 15, 30 up to 90,
                    // then holds, 10 px short.
                    stepX = -graphics.getTranslateX();
                    int targetX = waypoints[waypointIndex][0];
                    if (Math.abs(stepX - targetX) <= 15) {
                        stepX = 0;
                    } else if (stepX < targetX) {
                        // Translating by a negative amount moves the view right or down, so a view
                        // left of or above the target gets -15.
                        stepX = -15;
                    } else if (stepX > targetX) {
                        stepX = 15;
                    }
                    stepY = -graphics.getTranslateY();
                    int targetY = waypoints[waypointIndex][1];
                    if (Math.abs(stepY - targetY) <= 15) {
                        stepY = 0;
                    } else if (stepY < targetY) {
                        stepY = -15;
                    } else if (stepY > targetY) {
                        stepY = 15;
                    }
                }
                // On arrival, the lift types run their next step and the story types show the line
                // moveDialogueIndex.
                if (stepX == 0 && stepY == 0) {
                    switch (moveType) {
                        case -5:
                            // Riders leave the lift: 2 px down per frame until the player is
                            // within 32 px of the door bottom, then they face left and play
                            // resumes.
                            player.nextFrame();
                            player.move(0, 2);
                            if (companion != null) {
                                companion.move(0, 2);
                            }
                            if (player.getY() > doorRects[doorIndex][3] - 32) {
                                player.updateState(LEFT_PRESSED);
                                if (companion != null) {
                                    companion.updateState(LEFT_PRESSED);
                                }
                                doorsOpening = false;
                                state = 13;
                                // Goons are placed 400 px to the player's left and 100 px apart,
                                // lined up on the player's feet by height difference.
                                for (int i = enemies.length - 1; i >= 0; i--) {
                                    enemies[i].setPosition(player.getX() - 400 + i * 100,
                                            player.getY() - (enemies[i].getHeight() - player.getHeight()));
                                }
                            }
                            return;
                        case -2: {
                            // Each frame the player covers half the remaining distance to the door
                            // centre (x + 16) and rises 2 px. The companion aims for x - 16 beside
                            // it.
                            int playerStep = doorRects[doorIndex][0] + 16 - player.getX();
                            player.nextFrame();
                            player.move(playerStep >> 1, -2);
                            if (companion != null) {
                                int companionStep = doorRects[doorIndex][0] - 16 - companion.getX();
                                companion.move(companionStep >> 1, -2);
                            }
                            // Once the player is 32 px above the door top, the doors start
                            // closing.
                            if (player.getY() < doorRects[doorIndex][1] - 32) {
                                startMove(-3);
                            }
                            return;
                        }
                        // Camera has reached the next floor. The riders are put at that floor's
                        // door and the doors open. startMove(-4) also moves doorIndex forward and
                        // sets their final positions.
                        case -1:
                            wipeWidth = 0;
                            switch (doorIndex) {
                                case 0:
                                    player.setPosition(player.getX(), doorRects[1][1] + 15);
                                    if (companion != null) {
                                        companion.setPosition(player.getX() - companion.getWidth(), player.getY());
                                    }
                                    break;
                                case 1:
                                    player.setPosition(player.getX(), doorRects[2][1] + 15);
                                    if (companion != null) {
                                        companion.setPosition(player.getX() - companion.getWidth(), player.getY());
                                    }
                                    break;
                                case 2:
                                    player.setPosition(player.getX(), doorRects[0][1] + 15);
                                    if (companion != null) {
                                        companion.setPosition(player.getX() - companion.getWidth(), player.getY());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            startMove(-4);
                            return;
                        default:
                            // Story moves show their dialogue once the camera arrives.
                            showDialogue(moveDialogueIndex);
                            return;
                    }
                }
                // Adds to the current translation, so the camera moves one step per frame until
                // both steps are 0.
                graphics.translate(stepX, stepY);
                return;
            }
            case 12: {
                // dialogue bubble
                int left = -graphics.getTranslateX();
                int top = -graphics.getTranslateY();
                // Same bar easing as state 11. It skips straight to the bubble when the bars are
                // already full, as after a camera move.
                if (letterboxHeight < 30) {
                    letterboxHeight += (30 - letterboxHeight) / 5 + 1;
                    graphics.setColor(0);
                    graphics.fillRect(left, top, screenWidth, letterboxHeight);
                    graphics.fillRect(left, screenHeight + top - letterboxHeight, screenWidth, letterboxHeight);
                    getKeyStates();
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(left, top, screenWidth, 30);
                graphics.fillRect(left, screenHeight + top - 30, screenWidth, 30);
                if (tick >= bubbleTarget) {
                    graphics.setColor(16777215);
                    // The bubble is centred on bubbleY with the current height tick. Example:
                    // bubbleTarget 64 gives bubbleY 112, and the open bubble spans y 80 to 144.
                    graphics.fillRoundRect(left + 10, top + bubbleY - (tick >> 1), screenWidth - 20, tick, 20, 20);
                    graphics.setColor(0);
                    graphics.drawRoundRect(left + 10, top + bubbleY - (tick >> 1), screenWidth - 20, tick, 20, 20);
                    graphics.drawImage(hudImages[portraitMap[dialogueIndex]], left, top, 0);
                    graphics.setColor(16777215);
                    // The white tail points from the portrait in the top-left corner to the top
                    // edge of the bubble, and two black lines outline it.
                    graphics.fillTriangle(left + 45, top + 25, left + centerX - 20, top + bubbleY - (tick >> 1) + 2,
                            left + centerX + 20, top + bubbleY - (tick >> 1) + 2);
                    graphics.setColor(0);
                    graphics.drawLine(left + 45, top + 25, left + centerX - 20, top + bubbleY - (tick >> 1));
                    graphics.drawLine(left + 45, top + 25, left + centerX + 20, top + bubbleY - (tick >> 1));
                    drawWrappedText(left + centerX, top + bubbleY - (tick >> 1) + 10, Graphics.HCENTER | Graphics.TOP,
                            2, 0, screenHeight - 100);
                    // Any FIRE read or the 10 s timeout advances. FIRE is latched, so a press made
                    // while the bubble was growing also counts here.
                    if ((getKeyStates() & FIRE_PRESSED) != 0 || nextPromptTime < System.currentTimeMillis()) {
                        // Lines in the first group chain to the next line, 13 starts the second
                        // story move, 23, 28 and 34 end a stage, 25 to 27 also turn the knife man,
                        // and the rest return to play.
                        switch (dialogueIndex) {
                            case 0:
                            case 1:
                            case 6:
                            case 11:
                            case 12:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 29:
                            case 30:
                            case 32:
                            case 33:
                                drawBackground();
                                drawLevel(0);
                                showDialogue(dialogueIndex + 1);
                                getKeyStates();
                                return;
                            case 13:
                                drawBackground();
                                drawLevel(0);
                                startMove(2);
                                getKeyStates();
                                return;
                            case 23:
                                stage = 1;
                                saveProgress();
                                totalLines = wrapText(storyText[1], screenWidth + 20, 0);
                                scrollOffset = 0;
                                irisRadius = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                getKeyStates();
                                actionPressed = false;
                                startLevel();
                                state = 4;
                                break;
                            case 25:
                            case 26:
                            case 27:
                                // Keeps the stick goon facing left and drawn during the
                                // interrogation lines.
                                enemies[2].updateState(LEFT_PRESSED);
                                enemies[2].paint(graphics);
                                drawBackground();
                                drawLevel(0);
                                showDialogue(dialogueIndex + 1);
                                getKeyStates();
                                return;
                            case 28:
                                stage = 3;
                                saveProgress();
                                totalLines = wrapText(storyText[stage], screenWidth + 20, 0);
                                scrollOffset = 0;
                                irisRadius = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                getKeyStates();
                                actionPressed = false;
                                startLevel();
                                state = 4;
                                break;
                            case 34:
                                // After the last line the closing story page is shown as the
                                // header of name entry for the final score.
                                totalLines = wrapText(storyText[5], screenWidth + 20, 0);
                                scrollOffset = 0;
                                irisRadius = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                state = 5;
                                nameEntry = true;
                                return;
                            default:
                                getKeyStates();
                                // A bubble shown after a camera move continues along any remaining
                                // waypoints. Otherwise play resumes.
                                if (prevState == 11) {
                                    waypointIndex++;
                                    if (waypointIndex < waypoints.length) {
                                        state = 11;
                                        break;
                                    }
                                }
                                state = 13;
                                break;
                        }
                    }
                    return;
                }
                graphics.setColor(16777215);
                graphics.fillRoundRect(left + 10, top + bubbleY - (tick >> 1), screenWidth - 20, tick, 20, 20);
                graphics.setColor(0);
                graphics.drawRoundRect(left + 10, top + bubbleY - (tick >> 1), screenWidth - 20, tick, 20, 20);
                graphics.drawImage(hudImages[portraitMap[dialogueIndex]], left, top, 0);
                // Eases the bubble open: each frame adds a quarter of the remaining height plus 1.
                // Below a gap of 4 only the +1 applies, so it lands exactly on bubbleTarget.
                tick += (bubbleTarget - tick) >> 2;
                tick++;
                // Refreshed while growing, so the auto-advance counts 10 s from when the bubble
                // finished opening.
                nextPromptTime = System.currentTimeMillis() + 10000L;
                return;
            }
            case 13: {
                // main gameplay
                try {
                    int keyStates;
                    // Any polled key held this frame cancels a pending left soft key press.
                    if ((keyStates = getKeyStates()) != 0) {
                        actionPressed = false;
                    }
                    // A true return from the player's updateState ends the game: a hint message
                    // and name entry follow.
                    if (player.updateState(keyStates)) {
                        String message;
                        // randomInt(20) gives 0 to 19: three values each pick the first three
                        // hints, and the other eleven (0 and 10 to 19) pick the last one.
                        switch (randomInt(20)) {
                            case 1:
                            case 2:
                            case 3:
                                if (stage == 4) {
                                    message = "Try again and kill the villain. And dont let him pick the health.~ ~Enter Your name:";
                                } else {
                                    message = "Dont die easy!~Use action kicks for more damage and score.~ ~Enter Your name:";
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                                if (stage == 4) {
                                    message = "Try your best moves. And dont let him pick the health.~ ~Enter Your name:";
                                } else {
                                    message = "Be careful!~You can use autoBackKick by pressing opposite direction during attack.~ ~Enter Your name:";
                                }
                                break;
                            case 7:
                            case 8:
                            case 9:
                                if (stage == 4) {
                                    message = "Now, who will save Bhagi?~ ~Enter Your name:";
                                } else {
                                    message = "Watch your enemies moves!~Use low kick to hurt ducking enemy.~ ~Enter Your name:";
                                }
                                break;
                            default:
                                if (stage == 4) {
                                    message = "Bhagi is so disappointed in you.~ ~Enter Your name:";
                                } else {
                                    message = "Dont get yourself killed!~Back Kick is very effective against gun man.~ ~Enter Your name:";
                                }
                                break;
                        }
                        totalLines = wrapText(message, screenWidth + 20, 0);
                        scrollOffset = 0;
                        irisRadius = 0;
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        state = 5;
                        getKeyStates();
                        actionPressed = false;
                        nameEntry = true;
                        return;
                    }
                    // The camera is placed before drawing. clampCamera may switch to name entry if
                    // the player fell off the level, and the frame is then drawn with the reset
                    // translation.
                    clampCamera();
                    drawBackground();
                    drawLevel(keyStates);
                } catch (Exception ex6) {
                    System.out.println("problem");
                    ex6.printStackTrace();
                }
                return;
            }
            default:
                break;
        }
    }

    // per-level logic and drawing
    private void drawLevel(int keyStates) {
        // Runs the stage's logic and draws its sprites over the background, then the soft key
        // icons. The left icon is always empty here, and the right one is pause.
        Image buttonImage;
        switch (stage) {
            case 0: {
                // Lifts exist in stages 0 and 1. updateDoorWipe either animates a door already in
                // use or offers the Use key at a door.
                updateDoorWipe();
                // Trigger areas fire once, because triggerActive is cleared on the first overlap.
                // In stage 0, area 0 starts move 0 and area 1 starts move 1.
                for (int i = triggers.length - 1; i >= 0; i--) {
                    if (triggerActive[i]
                            && player.overlaps(triggers[i][0], triggers[i][1], triggers[i][2], triggers[i][3])) {
                        startMove(i);
                        triggerActive[i] = false;
                        break;
                    }
                }
                // The companion stops once inside the box from player x - 50 to x + 100 and y to y
                // + 70, and the first meeting shows line 0. Otherwise it walks toward the player
                // with the RIGHT or LEFT key bit.
                if (companion.overlaps(player.getX() - 50, player.getY(), player.getX() + 100, player.getY() + 70)) {
                    // The first time the companion is close, dialogue 0 starts. After that it just
                    // stands while in range.
                    if (phase == 0) {
                        showDialogue(0);
                        phase = 1;
                    } else {
                        companion.updateState(0);
                    }
                } else if (player.getX() > companion.getX()) {
                    companion.updateState(RIGHT_PRESSED);
                } else {
                    companion.updateState(LEFT_PRESSED);
                }
                companion.paint(graphics);
                // After move 1 the three goons wait in a row on the ground floor at y 816, next to
                // the ready image.
                if (phase == 2) {
                    for (int j = enemies.length - 1; j >= 0; j--) {
                        enemies[j].setPosition(160 + j * 50, 816);
                        enemies[j].paint(graphics);
                    }
                    graphics.drawImage(readyImage, 120, 815, 0);
                }
                player.paint(graphics);
                buttonImage = null;
                break;
            }
            case 1: {
                updateDoorWipe();
                // Stage 1 has one trigger. Reaching it saves stage 2 and shows its story page, and
                // the loop stops there.
                for (int k = triggers.length - 1; k >= 0; k--) {
                    if (triggerActive[k]
                            && player.overlaps(triggers[k][0], triggers[k][1], triggers[k][2], triggers[k][3])) {
                        stage = 2;
                        saveProgress();
                        totalLines = wrapText(storyText[stage], screenWidth + 20, 0);
                        scrollOffset = 0;
                        irisRadius = 0;
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        getKeyStates();
                        startLevel();
                        state = 4;
                        triggerActive[k] = false;
                        break;
                    }
                }
                // Only the first pickup in reverse index order that the player touches is handled
                // each frame.
                for (int k = pickupPositions.length - 1; k >= 0; k--) {
                    if (pickupActive[k]) {
                        graphics.drawImage(healthImage, pickupPositions[k][0], pickupPositions[k][1], 0);
                        // Pickups work only below full health of 50. Taking one fills health to 50
                        // and removes that pickup for the rest of the level.
                        if (player.health < 50 && player.overlaps(pickupPositions[k][0], pickupPositions[k][1],
                                pickupPositions[k][0] + 22, pickupPositions[k][1] + 19)) {
                            graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + centerX,
                                    -graphics.getTranslateY() + screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                            // DOWN without FIRE takes it, so a low kick, which uses DOWN with
                            // FIRE, does not.
                            if ((keyStates & DOWN_PRESSED) != 0 && (keyStates & FIRE_PRESSED) == 0) {
                                player.health = 50;
                                pickupActive[k] = false;
                            }
                            break;
                        }
                    }
                }
                // draw order depends on whether the player is attacking
                if (player.state == 6) {
                    drawEnemies();
                    player.paint(graphics);
                } else {
                    player.paint(graphics);
                    drawEnemies();
                }
                buttonImage = null;
                break;
            }
            case 2:
            case 3: {
                // In stage 2 the trigger starts the knife man confrontation (move 3). In stage 3
                // it saves and opens the boss stage's story page.
                for (int k = triggers.length - 1; k >= 0; k--) {
                    if (triggerActive[k]
                            && player.overlaps(triggers[k][0], triggers[k][1], triggers[k][2], triggers[k][3])) {
                        if (stage == 2) {
                            startMove(3);
                        } else {
                            stage = 4;
                            saveProgress();
                            totalLines = wrapText(storyText[4], screenWidth + 20, 0);
                            scrollOffset = 0;
                            irisRadius = 0;
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            getKeyStates();
                            actionPressed = false;
                            startLevel();
                            state = 4;
                        }
                        triggerActive[k] = false;
                    }
                }
                if (player.state == 6) {
                    drawEnemies();
                    player.paint(graphics);
                } else {
                    player.paint(graphics);
                    drawEnemies();
                }
                for (int j = pickupPositions.length - 1; j >= 0; j--) {
                    if (pickupActive[j]) {
                        graphics.drawImage(healthImage, pickupPositions[j][0], pickupPositions[j][1], 0);
                        if (player.health < 50 && player.overlaps(pickupPositions[j][0], pickupPositions[j][1],
                                pickupPositions[j][0] + 22, pickupPositions[j][1] + 19)) {
                            graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + centerX,
                                    -graphics.getTranslateY() + screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                            if ((keyStates & DOWN_PRESSED) != 0 && (keyStates & FIRE_PRESSED) == 0) {
                                player.health = 50;
                                pickupActive[j] = false;
                            }
                            break;
                        }
                    }
                }
                buttonImage = null;
                break;
            }
            case 4: {
                // boss stage
                if (player.getX() < 50) {
                    // Keeps the player between x 50 and 480, the width of the boss arena.
                    player.setPosition(50, player.getY());
                } else if (player.getX() > 480) {
                    player.setPosition(480, player.getY());
                }
                // The boss is drawn after the player unless the player is attacking or the boss is
                // dead, so an attack shows on top.
                if (player.state != 6 && enemies[0].health > 0) {
                    player.paint(graphics);
                    updateBoss();
                } else {
                    updateBoss();
                    player.paint(graphics);
                }
                // index of the health pickup the boss heads for
                targetIndex = -1;
                // Walks the pickups from last to first. targetIndex ends as the lowest active
                // index, unless a handled pickup ends the loop first.
                for (int k = pickupPositions.length - 1; k >= 0; k--) {
                    if (pickupActive[k]) {
                        targetIndex = k;
                        graphics.drawImage(healthImage, pickupPositions[k][0], pickupPositions[k][1], 0);
                        if (player.health < 50 && player.overlaps(pickupPositions[k][0], pickupPositions[k][1],
                                pickupPositions[k][0] + 22, pickupPositions[k][1] + 19)) {
                            graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + centerX,
                                    -graphics.getTranslateY() + screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                            if ((keyStates & DOWN_PRESSED) != 0 && (keyStates & FIRE_PRESSED) == 0) {
                                player.health = 50;
                                pickupActive[k] = false;
                                targetIndex = -1;
                                // A pickup taken by the player comes back after the current
                                // respawn delay.
                                respawnTimes[k] = System.currentTimeMillis() + respawnDelay;
                            }
                            break;
                        }
                        // The boss can also refill to 50 at a pickup it touches, but only when its
                        // state is 2 and its health is below 50.
                        if (targetIndex >= 0 && enemies[0].health < 50
                                && enemies[0].overlaps(pickupPositions[k][0], pickupPositions[k][1],
                                        pickupPositions[k][0] + 22, pickupPositions[k][1] + 19)) {
                            graphics.drawImage(buttonImages[5], -graphics.getTranslateX() + centerX,
                                    -graphics.getTranslateY() + screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                            if (enemies[0].state == 2) {
                                enemies[0].health = 50;
                                pickupActive[k] = false;
                                respawnTimes[k] = System.currentTimeMillis() + respawnDelay;
                            }
                            break;
                        }
                    } else if (stage == 4 && respawnTimes[k] < System.currentTimeMillis()) {
                        respawnDelay += 1000;
                        if (respawnDelay > 20000) {
                            respawnDelay = 20000;
                        }
                        pickupActive[k] = true;
                    }
                }
                // With the boss dead, reaching the 50 px zone at the right end of the arena starts
                // the final dialogue.
                if (enemies[0].health <= 0
                        && player.overlaps(levelWidth - 50, screenHeight - 90, levelWidth, screenHeight)) {
                    showDialogue(33);
                } else if (player.health <= 0 && player.state != 5) {
                    // Player health at 0 or below triggers die() once, since the player's state
                    // then becomes 5 and blocks this check.
                    player.die();
                }
                graphics.drawImage(readyImage, levelWidth - 50, screenHeight - 58, 0);
                buttonImage = null;
                break;
            }
            default:
                return;
        }
        // Every stage leaves buttonImage null, so only the pause icon appears on the right.
        drawSoftKeys(buttonImage, buttonImages[3]);
    }

    /**
     * Boss stage combat: contact test, boss AI, player-on-boss hits and HUD, with drawLevel
     * calling it once per frame.
     */
    private void updateBoss() {
        Enemy.turnDirection = 0;
        boolean inContact = false;
        // Contact means the player's box overlaps the live boss's whole frame rectangle. It feeds
        // the boss AI and the HUD glow.
        if (enemies[0].health > 0 && player.overlaps(enemies[0].getX(), enemies[0].getY(),
                enemies[0].getX() + enemies[0].getWidth(), enemies[0].getY() + enemies[0].getHeight())) {
            inContact = true;
        }
        // The boss gets the pickup to head for (or null), the player, and the contact flag.
        enemies[0].reactToTarget(targetIndex < 0 ? null : pickupPositions[targetIndex], player, inContact);
        enemies[0].paint(graphics);
        // The player hits only while in state 6, once per attack (hitLanded), the target not in
        // state 5, and bounding boxes touching (pixel level off). The player counts as left of the
        // enemy when x + 27 (half the 55 px frame) is at most the enemy's x. Facing the enemy
        // lands a hit when attackPhase is not -1; facing away lands one only when it is -1.
        if (player.state == 6 && !Enemy.hitLanded && enemies[0].state != 5
                && player.collidesWith(enemies[0], false)) {
            // 27 is about half of the player's 55 px frame, so this tests whether the player's
            // centre is left of the boss's left edge.
            if (player.getX() + 27 <= enemies[0].getX()) {
                if (player.facingRight) {
                    if (Enemy.attackPhase != -1) {
                        enemies[0].takeHit(1);
                    }
                } else if (Enemy.attackPhase == -1) {
                    enemies[0].takeHit(1);
                }
            } else if (player.facingRight) {
                if (Enemy.attackPhase == -1) {
                    enemies[0].takeHit(1);
                }
            } else if (Enemy.attackPhase != -1) {
                enemies[0].takeHit(1);
            }
        }
        // The HUD glow follows boss contact.
        drawHud(inContact);
    }

    /**
     * Goon combat for stages 1 to 3: the first enemy in contact damages the player, visible
     * enemies move and draw with health bars, the gun man's shot flies, and player hits land.
     */
    private void drawEnemies() {
        Enemy.turnDirection = 0;
        boolean inContact = false;
        int contactIndex = -1;
        int left = -graphics.getTranslateX();
        int top = -graphics.getTranslateY();
        int playerX = player.getX();
        // Searches from the last enemy down, stopping at the first live one touching the player,
        // so a single enemy counts as in contact even when several overlap.
        for (int i = enemies.length - 1; i >= 0; i--) {
            if (enemies[i].health <= 0 || !player.overlaps(enemies[i].getX(), enemies[i].getY(),
                    enemies[i].getX() + enemies[i].getWidth(), enemies[i].getY() + enemies[i].getHeight())) {
                continue;
            }
            inContact = true;
            contactIndex = i;
            // turnDirection tells enemies which way the player is: 1 when the player's centre is
            // left of the enemy, -1 otherwise.
            Enemy.turnDirection = playerX + 27 <= enemies[contactIndex].getX() ? 1 : -1;
            // An attacking goon damages the player once, and the hurt flag keeps later frames of
            // the same attack from counting while it stays set. Index 0, the gun man, deals damage
            // only through its shot.
            if (player.state != 5 && !enemies[i].hurt && enemies[i].state == 6) {
                enemies[i].hurt = true;
                if (i > 0) {
                    player.takeHit(1);
                }
            }
            break;
        }
        for (int j = enemies.length - 1; j >= 0; j--) {
            // Only enemies within 20 px of the view horizontally react and draw, so off-screen
            // goons stand still.
            if (enemies[j].overlaps(left - 20, top, left + screenWidth + 20, top + screenHeight)) {
                // The enemy in contact gets false. The others get whether some enemy is in
                // contact.
                enemies[j].reactToPlayer(playerX, j == contactIndex ? false : inContact);
                graphics.setColor(16711680);
                // Each health bar is 50 px of red with green 1 px per health point on top, 5 px
                // above the enemy.
                graphics.fillRect(enemies[j].getX(), enemies[j].getY() - 5, 50, 3);
                graphics.setColor(65280);
                graphics.fillRect(enemies[j].getX(), enemies[j].getY() - 5, enemies[j].health, 3);
                enemies[j].paint(graphics);
            }
        }
        // projectile thrown by the gun man
        if (player.state != 5 && enemies[0].hasThrown) {
            // The shot moves 10 px per frame from where it was fired and ends after reaching the
            // screen width, so it is drawn for 17 frames (offsets 10 to 170).
            enemies[0].projectileOffset += 10;
            if (enemies[0].projectileOffset < screenWidth) {
                if (enemies[0].throwFacingRight) {
                    int frame;
                    // Offsets alternate between multiples of 20 and not, so the two flight frames
                    // swap every frame.
                    if (enemies[0].projectileOffset % 20 == 0) {
                        frame = 2;
                    } else {
                        frame = 3;
                    }
                    graphics.drawImage(projectileFrames[frame], enemies[0].projectileX + enemies[0].projectileOffset,
                            enemies[0].projectileY, 0);
                    // The hit box is 15 x 10 at the drawn position. When takeHit accepts the
                    // hit, the phone vibrates for 1 s if enabled and the shot ends.
                    if (player.overlaps(enemies[0].projectileX + enemies[0].projectileOffset, enemies[0].projectileY,
                            enemies[0].projectileX + enemies[0].projectileOffset + 15, enemies[0].projectileY + 10)
                            && player.takeHit(2)) {
                        if (vibrationOn) {
                            midlet.vibra(1000);
                        }
                        enemies[0].hasThrown = false;
                    }
                } else {
                    int frame;
                    if (enemies[0].projectileOffset % 20 == 0) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                    graphics.drawImage(projectileFrames[frame], enemies[0].projectileX - enemies[0].projectileOffset,
                            enemies[0].projectileY, 0);
                    if (player.overlaps(enemies[0].projectileX - enemies[0].projectileOffset, enemies[0].projectileY,
                            enemies[0].projectileX - enemies[0].projectileOffset + 15, enemies[0].projectileY + 10)
                            && player.takeHit(2)) {
                        if (vibrationOn) {
                            midlet.vibra(1000);
                        }
                        enemies[0].hasThrown = false;
                    }
                }
            } else {
                // A shot that has flown a full screen width disappears without hitting.
                enemies[0].hasThrown = false;
            }
        } else if (enemies[0].getX() < player.getX() - centerX - 55) {
            enemies[0].updateState(RIGHT_PRESSED);
        }
        // Same hit rule as updateBoss, applied to the enemy found in contact this frame.
        if (player.state == 6 && !Enemy.hitLanded && contactIndex >= 0 && enemies[contactIndex].state != 5
                && player.collidesWith(enemies[contactIndex], false)) {
            if (playerX + 27 <= enemies[contactIndex].getX()) {
                if (player.facingRight) {
                    if (Enemy.attackPhase != -1) {
                        enemies[contactIndex].takeHit(1);
                    }
                } else if (Enemy.attackPhase == -1) {
                    enemies[contactIndex].takeHit(1);
                }
            } else if (player.facingRight) {
                if (Enemy.attackPhase == -1) {
                    enemies[contactIndex].takeHit(1);
                }
            } else if (Enemy.attackPhase != -1) {
                enemies[contactIndex].takeHit(1);
            }
        }
        // The HUD glow follows goon contact.
        drawHud(inContact);
    }

    /**
     * Draws the HUD at the top of the current view: player portrait, health bar, score box, and in
     * the boss stage the boss portrait and bar.
     */
    private void drawHud(boolean inContact) {
        if (inContact) {
            // flickering red glow while in contact with an enemy
            graphics.setColor(153 + randomSigned(50), 34 + randomSigned(20), 34 + randomSigned(20));
        } else {
            // The steady colour used behind the portrait when nothing touches the player.
            graphics.setColor(1157649);
        }
        int left = -graphics.getTranslateX();
        int top = -graphics.getTranslateY();
        // The coloured rounded rectangle behind the portrait is what flickers on contact.
        graphics.fillRoundRect(left + 2, top + 2, hudImages[1].getWidth(), hudImages[1].getHeight(), 5, 5);
        graphics.drawImage(hudImages[1], left + 2, top + 2, 0);
        graphics.setColor(0);
        // Player bar: a 50 px red bar inside a black frame, with green 1 px per health point from
        // the left.
        graphics.drawRect(left + 29, top + 2, 51, 5);
        graphics.setColor(16711680);
        graphics.fillRect(left + 30, top + 3, 50, 4);
        graphics.setColor(65280);
        graphics.fillRect(left + 30, top + 3, player.health, 4);
        String scoreText = String.valueOf(score);
        graphics.setFont(smallFont);
        int height = smallFont.getHeight();
        // The black score box is sized to the score text plus 2 px of padding on each side.
        int charsWidth = smallFont.charsWidth(scoreText.toCharArray(), 0, scoreText.length());
        graphics.setColor(0);
        graphics.fillRect(left + 29, top + 9, charsWidth + 4, height + 4);
        graphics.setColor(16777215);
        graphics.drawString(scoreText, left + 31, top + 11, 0);
        if (stage == 4) {
            graphics.drawImage(hudImages[3], left + screenWidth - 2, top + 2, Graphics.RIGHT | Graphics.TOP);
            graphics.setColor(0);
            // Boss bar sits at view x 92 to 142, and its green part is anchored at the right.
            // Example: boss health 30 fills x 112 to 142.
            graphics.drawRect(left + 44 + screenWidth - 129, top + 2, 51, 5);
            graphics.setColor(16711680);
            graphics.fillRect(left + 45 + screenWidth - 129, top + 3, 50, 4);
            graphics.setColor(65280);
            graphics.fillRect(left + 45 + screenWidth - 129 + (50 - enemies[0].health), top + 3, enemies[0].health, 4);
        }
    }

    /**
     * Draws the doors as a black band centred on x 1208, 2 * wipeWidth wide and 102 px high,
     * ending one pixel above the door's bottom. During play it widens by 2 each frame while
     * doorsOpening and starts the ride at 30; otherwise it narrows by 2 until shut. In state 11 it
     * only draws.
     */
    private void updateDoorWipe() {
        // The band is drawn each frame it is open. State 11 handles the ride itself, so this only
        // draws there.
        if (wipeWidth > 0) {
            graphics.setColor(0);
            graphics.fillRect(1208 - wipeWidth, doorRects[doorIndex][3] - 112 + 9, wipeWidth << 1, 102);
            if (state != 11) {
                if (doorsOpening) {
                    // Opening goes 1, 3, 5 and so on up to 31, then starts move -2, in which the
                    // riders enter.
                    if (wipeWidth >= 30) {
                        startMove(-2);
                        return;
                    }
                    wipeWidth += 2;
                    return;
                }
                wipeWidth -= 2;
            }
        } else {
            // A band that has shrunk to 0 or below is reset, and the player may use a lift again.
            wipeWidth = 0;
            doorsOpening = false;
            // Touching any door shows the Use icon, and the left soft key starts opening that
            // door.
            for (int i = doorRects.length - 1; i >= 0; i--) {
                if (player.overlaps(doorRects[i][0], doorRects[i][1], doorRects[i][2], doorRects[i][3])) {
                    drawSoftKeys(buttonImages[0], null);
                    if (actionPressed) {
                        wipeWidth = 1;
                        doorIndex = i;
                        doorsOpening = true;
                    }
                }
            }
            // The left soft key is consumed every idle frame, so a press made away from a door is
            // dropped instead of acting later.
            actionPressed = false;
        }
    }

    /**
     * Sets the camera for play: it follows the player horizontally and, in stages 0 and 1,
     * vertically, stopping at the level's right edge. In later stages, falling below the screen
     * ends the game.
     */
    private void clampCamera() {
        int offsetX = 0;
        int playerCenterX = player.getX() + (player.frameWidth >> 1);
        int offsetY = 0;
        int playerTop = player.getY() - 25;
        // The camera starts following once the player's centre passes x 88, keeping it centred
        // after that. There is no left clamp, since the offset stays 0 before that point.
        if (playerCenterX >= centerX) {
            offsetX = centerX - playerCenterX;
        }
        // Stages 0 and 1 scroll vertically once the player's top (y - 25) is below y 104. Other
        // stages stay on one screen height.
        if (stage < 2 && playerTop > centerY) {
            offsetY = centerY - playerTop;
        } else if (player.getY() > screenHeight) {
            totalLines = wrapText("Dont get yourself drowned!~Take a running jump.~ ~ ~Enter your name:",
                    screenWidth + 20, 0);
            scrollOffset = 0;
            irisRadius = 0;
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            state = 5;
            getKeyStates();
            actionPressed = false;
            nameEntry = true;
            return;
        }
        // Sets the translation to the new offsets directly, by undoing the current one in the same
        // call.
        graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
        int viewLeft = -graphics.getTranslateX();
        // Stops the view at the level's right edge. Example: width 1264 and player centre 1250
        // give view left 1162, which is pulled back by 74 to 1088.
        if (viewLeft + screenWidth > levelWidth) {
            graphics.translate(viewLeft + screenWidth - levelWidth, 0);
        }
    }

    /**
     * Opens a speech bubble for the given line: wraps it in the small font, sizes the bubble,
     * remembers the current state, and switches to state 12.
     */
    private void showDialogue(int dialogueIndex) {
        tick = 0;
        this.dialogueIndex = dialogueIndex;
        // Mode 2 measures with the small system font's real widths, wrapping at 126 px to leave
        // room for the bubble edges.
        totalLines = wrapText(dialogues[this.dialogueIndex], screenWidth - 50, 2);
        // Example: font height 12 and 3 lines give (12 + 4) * 4 = 64 px, which leaves one line of
        // margin.
        bubbleTarget = (fontCharHeight + 4) * (totalLines + 1);
        bubbleY = 80 + (bubbleTarget >> 1);
        scrollOffset = 0;
        // Remembering the caller lets state 12 tell a camera-path bubble (11) from one started
        // during play.
        prevState = state;
        state = 12;
        getKeyStates();
    }

    /**
     * Starts a scripted move in state 11. Negative types are the lift stages, and 0 to 4 are story
     * moves with a waypoint and a follow-up dialogue.
     */
    private void startMove(int type) {
        // A move starting while the player is in state 5 goes to game-over name entry instead.
        if (player.state == 5) {
            totalLines = wrapText("Dont get yourself killed! ~ ~Enter your name", screenWidth + 20, 0);
            scrollOffset = 0;
            irisRadius = 0;
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            state = 5;
            getKeyStates();
            actionPressed = false;
            nameEntry = true;
            return;
        }
        // Resets tick, the bars and the path for the new move. Each type below sets only what it
        // needs.
        tick = 0;
        letterboxHeight = 0;
        moveType = type;
        waypointIndex = 0;
        waypoints = null;
        switch (type) {
            // Arrival at the next floor: advances doorIndex around 0, 1, 2 and places the player
            // 16 px right and 16 px above that door's top, with the companion 16 px left.
            case -4: {
                int nextDoor = 0;
                switch (doorIndex) {
                    case 0:
                        nextDoor = 1;
                        break;
                    case 1:
                        nextDoor = 2;
                        break;
                    case 2:
                        nextDoor = 0;
                        break;
                    default:
                        break;
                }
                doorIndex = nextDoor;
                // Each frame of the riding sequence repeats twice, so the walk animates at half
                // the frame rate.
                player.setFrameSequence(new int[] {32, 32, 33, 33, 34, 34});
                player.setPosition(doorRects[doorIndex][0] + 16, doorRects[doorIndex][1] - 16);
                if (companion != null) {
                    companion.setFrameSequence(new int[] {0, 0, 1, 1, 2, 2});
                    companion.setPosition(doorRects[doorIndex][0] - 16, doorRects[doorIndex][1] - 16);
                }
                break;
            }
            case -2: {
                player.setFrameSequence(new int[] {35, 35, 36, 36, 37, 37});
                if (companion != null) {
                    companion.setFrameSequence(new int[] {10, 10, 11, 11, 12, 12});
                }
                break;
            }
            // Pans only vertically, keeping the current view left, to the next floor's door top
            // minus 86.
            case -1: {
                int nextDoor = 0;
                switch (doorIndex) {
                    case 0:
                        nextDoor = 1;
                        break;
                    case 1:
                        nextDoor = 2;
                        break;
                    case 2:
                        nextDoor = 0;
                        break;
                    default:
                        break;
                }
                waypoints = new int[][]{{-graphics.getTranslateX(), doorRects[nextDoor][1] - 150 + 64}};
                break;
            }
            // Move 0 (stage 0 trigger 0) pans to the top-left corner and shows dialogue 6.
            case 0:
                waypoints = new int[][]{{0, 0}};
                moveDialogueIndex = 6;
                break;
            case 1:
                waypoints = new int[][]{{100, 711}};
                moveDialogueIndex = 11;
                // Move 1 also sets phase 2, so the goons appear in stage 0.
                phase = 2;
                break;
            case 2:
                waypoints = new int[][]{{100, 68}};
                moveDialogueIndex = 14;
                // Starting with full bars makes move 2 begin panning immediately after the bubble
                // that started it.
                letterboxHeight = 30;
                break;
            case 3:
                // Move 3 has no waypoint: the knife man is reset and placed 100 px right of the
                // player, and dialogue 25 follows on the first frame.
                enemies[2].reset();
                enemies[2].setPosition(player.getX() + 100, player.getY());
                moveDialogueIndex = 25;
                break;
            case 4:
                waypoints = new int[][]{{300, 0}};
                moveDialogueIndex = 29;
                break;
            default:
                break;
        }
        // The trailing getKeyStates drops presses made before the move, so they cannot skip its
        // bubble.
        state = 11;
        getKeyStates();
    }

    /**
     * Sets up the current stage's entities: triggers, pickups, start positions and stage-specific
     * sprites. It runs after startLevel, so levelWidth already holds the new stage's value.
     */
    private void loadLevel() {
        phase = 0;
        companion = null;
        readyImage = null;
        // Every stage starts with the goons as the active enemies. Only stage 4 replaces them.
        enemies = goons;
        switch (stage) {
            case 0:
                try {
                    // Trigger 0 is near the ground-floor lift, trigger 1 is on the top floor's
                    // left. Their indices are also the story move numbers they start.
                    triggers = new int[][]{{1024, 800, 1072, 848}, {160, 160, 208, 208}};
                    triggerActive = new boolean[triggers.length];
                    for (int i = triggerActive.length - 1; i >= 0; i--) {
                        triggerActive[i] = true;
                    }
                    // The companion starts 150 px right of the player on the ground floor (y 815).
                    companion = new Enemy(Image.createImage("/il.png"), 40, 70, -1);
                    player.reset();
                    player.setPosition(100, 815);
                    companion.setPosition(player.getX() + 150, player.getY());
                    readyImage = Image.createImage("/rdy.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            case 1: {
                triggers = new int[][]{{160, 800, 208, 848}};
                triggerActive = new boolean[triggers.length];
                for (int i = triggerActive.length - 1; i >= 0; i--) {
                    triggerActive[i] = true;
                }
                // Two pickups per floor at x 336 and 672, on the same three floors as the lifts.
                pickupPositions = new int[][]{{336, 224}, {672, 224}, {336, 560}, {672, 560}, {336, 864},
                        {672, 864}};
                pickupActive = new boolean[pickupPositions.length];
                for (int i = pickupActive.length - 1; i >= 0; i--) {
                    pickupActive[i] = true;
                }
                // Goons start on the top floor, where the player also starts.
                enemies[0].setPosition(320, 150);
                enemies[1].setPosition(520, 150);
                enemies[2].setPosition(400, 150);
                player.reset();
                player.setPosition(100, 178);
                return;
            }
            case 2: {
                // Uses the width set by startLevel: 3344 puts this trigger from x 3264 to 3392 at
                // the far end of the street.
                triggers = new int[][]{{levelWidth - 80, 160, levelWidth + 48, 208}};
                triggerActive = new boolean[triggers.length];
                for (int i = triggerActive.length - 1; i >= 0; i--) {
                    triggerActive[i] = true;
                }
                // Pickups lie 20 px above the screen bottom. In stage 3 the later ones are 32 px
                // higher still.
                pickupPositions = new int[][]{{336, screenHeight - 20}, {816, screenHeight - 20},
                        {1152, screenHeight - 20}, {1472, screenHeight - 20}, {1920, screenHeight - 20},
                        {2240, screenHeight - 20}};
                pickupActive = new boolean[pickupPositions.length];
                for (int i = pickupActive.length - 1; i >= 0; i--) {
                    pickupActive[i] = true;
                }
                player.reset();
                player.setPosition(100, screenHeight - 78);
                // Goons stand 150, 250 and 350 px right of the player, with their feet aligned to
                // the player's by height difference.
                for (int i = enemies.length - 1; i >= 0; i--) {
                    enemies[i].setPosition(player.getX() + 150 + i * 100,
                            player.getY() - (enemies[i].getHeight() - player.getHeight()));
                }
                return;
            }
            case 3: {
                triggers = new int[][]{{levelWidth - 48, 128, levelWidth + 48, 176}};
                triggerActive = new boolean[triggers.length];
                for (int i = triggerActive.length - 1; i >= 0; i--) {
                    triggerActive[i] = true;
                }
                pickupPositions = new int[][]{{336, screenHeight - 20}, {816, screenHeight - 20},
                        {1312, screenHeight - 20 - 32}, {1600, screenHeight - 20 - 32},
                        {2080, screenHeight - 20 - 32}, {2400, screenHeight - 20 - 32}};
                pickupActive = new boolean[pickupPositions.length];
                for (int i = pickupActive.length - 1; i >= 0; i--) {
                    pickupActive[i] = true;
                }
                player.reset();
                player.setPosition(100, screenHeight - 73);
                for (int i = enemies.length - 1; i >= 0; i--) {
                    enemies[i].setPosition(player.getX() + 150 + i * 100,
                            player.getY() - (enemies[i].getHeight() - player.getHeight()));
                }
                return;
            }
            case 4: {
                player.reset();
                player.setPosition(100, screenHeight - 74);
                // Two pickups, near each side of the 480 px arena. respawnTimes is created here
                // because only the boss stage brings pickups back.
                pickupPositions = new int[][]{{96, screenHeight - 20}, {400, screenHeight - 20}};
                pickupActive = new boolean[pickupPositions.length];
                respawnTimes = new long[pickupPositions.length];
                for (int i = pickupActive.length - 1; i >= 0; i--) {
                    pickupActive[i] = true;
                }
                // In the boss stage, enemies holds only the boss, at index 0.
                enemies = new Enemy[1];
                try {
                    enemies[0] = new Enemy(Image.createImage("/mk.png"), 55, 76, 4);
                    readyImage = Image.createImage("/ils.png");
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                // The boss starts 300 px right of the player, at a fixed height.
                enemies[0].setPosition(player.getX() + 300, screenHeight - 115);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called when the canvas is hidden: the music stops, and live play (state 13) is paused so it
     * waits for the player.
     */
    public final void hideNotify() {
        try {
            sounds[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        if (state >= 13) {
            pauseGame();
        }
    }

    /**
     * Handles one menu frame: reads a throttled key, carries out the chosen entry for the current
     * menuId, skips disabled entries, and draws the list.
     */
    private void updateMenu() {
        int action = 0;
        // Keys are read at most every 500 ms here, so one press moves the cursor one step.
        if (nextKeyTime < System.currentTimeMillis()) {
            nextKeyTime = System.currentTimeMillis() + 500L;
            if ((action = getKeyStates()) != 0) {
                // Any key press restarts the music if the volume is on and it has stopped.
                if (volume > 0 && sounds[0].getState() != Player.STARTED) {
                    try {
                        sounds[0].start();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                    }
                }
                if ((action & UP_PRESSED) != 0) {
                    action = -1;
                } else if ((action & DOWN_PRESSED) != 0) {
                    action = 1;
                } else if ((action & FIRE_PRESSED) != 0) {
                    action = -5;
                }
            }
        }
        // The left soft key counts as FIRE and is consumed on every menu frame, used or not.
        if (actionPressed) {
            action = -5;
        }
        actionPressed = false;
        if (action == -5) {
            switch (menuId) {
                case 0:
                    // main menu
                    switch (menuCursor) {
                        // Main menu: each cursor position opens a submenu or a text screen. Index
                        // 5 (EXIT) asks for confirmation.
                        case 0:
                            menuItems = gameMenu;
                            menuId = 6;
                            break;
                        case 1:
                            menuItems = optionsMenu;
                            menuId = 2;
                            break;
                        case 2:
                            totalLines = wrapText("HIGH SCORES", screenWidth - 20, 0);
                            scrollOffset = 0;
                            irisRadius = 0;
                            state = 2;
                            break;
                        case 3:
                            totalLines = wrapText(helpText, screenWidth - 20, 0);
                            scrollOffset = 0;
                            irisRadius = 0;
                            state = 7;
                            break;
                        case 4:
                            totalLines = wrapText(aboutText, screenWidth - 20, 0);
                            scrollOffset = 0;
                            irisRadius = 0;
                            state = 6;
                            break;
                        // Any other index, EXIT in practice, opens the yes/no menu with
                        // quitPending set.
                        default:
                            menuCursor = 0;
                            menuItems = yesNoMenu;
                            menuId = 5;
                            quitPending = true;
                            break;
                    }
                    break;
                case 1:
                    // pause menu
                    switch (menuCursor) {
                        case 0:
                            resumeGame();
                            break;
                        case 1:
                            // Puts the cursor on the current volume. Example: 66 / 33 = 2 selects
                            // MEDIUM. Volume menus keep this cursor because of the check below.
                            menuCursor = volume / 33;
                            menuItems = volumeMenu;
                            menuId = 3;
                            break;
                        case 2:
                            menuCursor = vibrationOn ? 0 : 1;
                            menuItems = onOffMenu;
                            menuId = 4;
                            break;
                        case 3:
                            menuCursor = 0;
                            menuItems = mainMenu;
                            menuId = 0;
                            getKeyStates();
                            // Back in the main menu, the CONTINUE entry reads RESUME. paused stays
                            // true, so choosing it resumes play.
                            gameMenu[0] = "RESUME";
                            nextKeyTime = System.currentTimeMillis() + 500L;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // options menu
                    switch (menuCursor) {
                        case 0:
                            menuCursor = volume / 33;
                            menuItems = volumeMenu;
                            menuId = 3;
                            break;
                        case 1:
                            menuCursor = vibrationOn ? 0 : 1;
                            menuItems = onOffMenu;
                            menuId = 4;
                            break;
                        default:
                            // The third options entry, BACK, returns to whichever menu opened
                            // options.
                            if (paused) {
                                menuItems = pauseMenu;
                                menuId = 1;
                            } else {
                                menuItems = mainMenu;
                                menuId = 0;
                            }
                            break;
                    }
                    break;
                case 3:
                    // volume menu
                    switch (menuCursor) {
                        // Each volume choice is saved at once, and initSounds applies it or stops
                        // the players when it is 0. BACK (index 4) changes nothing.
                        case 0:
                            volume = 0;
                            saveProgress();
                            initSounds();
                            break;
                        case 1:
                            volume = 33;
                            saveProgress();
                            initSounds();
                            break;
                        case 2:
                            volume = 66;
                            saveProgress();
                            initSounds();
                            break;
                        case 3:
                            volume = 100;
                            saveProgress();
                            initSounds();
                            break;
                        default:
                            break;
                    }
                    if (paused) {
                        menuItems = pauseMenu;
                        menuId = 1;
                        break;
                    }
                    menuItems = optionsMenu;
                    menuId = 2;
                    break;
                case 4:
                    // vibration menu
                    switch (menuCursor) {
                        // Choosing ON vibrates for 1 s as feedback, then saves the setting.
                        case 0:
                            vibrationOn = true;
                            midlet.vibra(1000);
                            saveProgress();
                            break;
                        case 1:
                            vibrationOn = false;
                            saveProgress();
                            break;
                        default:
                            break;
                    }
                    if (paused) {
                        menuItems = pauseMenu;
                        menuId = 1;
                        break;
                    }
                    menuItems = optionsMenu;
                    menuId = 2;
                    break;
                case 5:
                    // confirmation menu
                    switch (menuCursor) {
                        // NO: cancels a quit back to the main menu, or a new game back to the game
                        // menu.
                        case 0:
                            if (quitPending) {
                                quitPending = false;
                                menuCursor = 0;
                                menuItems = mainMenu;
                                menuId = 0;
                                break;
                            }
                            if (losesProgress) {
                                menuCursor = 0;
                                menuItems = gameMenu;
                                menuId = 6;
                                break;
                            }
                            menuCursor = 0;
                            menuItems = mainMenu;
                            menuId = 0;
                            break;
                        case 1:
                            // YES with quitPending stops the players and destroys the MIDlet.
                            // running is cleared first so the loop stops too.
                            if (quitPending) {
                                running = false;
                                try {
                                    for (int i = sounds.length - 1; i >= 0; i--) {
                                        sounds[i].stop();
                                    }
                                } catch (MediaException ex2) {
                                    ex2.printStackTrace();
                                }
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                                break;
                            }
                            // YES to a new game over saved progress leaves pause and starts the
                            // new game in state 3.
                            if (losesProgress) {
                                paused = false;
                                state = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    // game menu
                    switch (menuCursor) {
                        // CONTINUE: while paused it resumes. Otherwise a saved stage of 1 to 4
                        // restarts at that stage with the saved score, and anything else starts a
                        // new game.
                        case 0:
                            if (paused) {
                                losesProgress = false;
                                paused = false;
                                resumeGame();
                                break;
                            }
                            stage = saveData[1];
                            if (stage > 0 && stage <= 4) {
                                // Rebuilds the 24-bit score from bytes 2 to 4; masking each byte
                                // removes sign extension. Example: bytes 112, 17, 1 give 112 + 17
                                // * 256 + 65536 = 70000.
                                score = saveData[4] << 16 & 0xff0000 | saveData[3] << 8 & 0xff00
                                        | saveData[2] & 0xff;
                                totalLines = wrapText(storyText[stage], screenWidth + 20, 0);
                                scrollOffset = 0;
                                irisRadius = 0;
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                startLevel();
                                state = 4;
                                break;
                            }
                            state = 3;
                            break;
                        case 1:
                            // If CONTINUE is disabled, there is no progress to lose, so NEW GAME
                            // starts at once. Otherwise the yes/no warning comes first.
                            if (gameMenu[0].charAt(0) == '*') {
                                state = 3;
                                break;
                            }
                            losesProgress = true;
                            menuCursor = 0;
                            menuItems = yesNoMenu;
                            menuId = 5;
                            break;
                        // PRACTICE saves the player's position, centres it on a neutral layout,
                        // and stops the music before the practice screen.
                        case 2:
                            totalLines = wrapText(
                                    "Press any combination of fire and direction keys. For details browse help section.",
                                    screenWidth + 20, 0);
                            scrollOffset = 0;
                            irisRadius = 0;
                            savedX = player.getX();
                            savedY = player.getY();
                            player.setPosition(centerX, centerY - 16);
                            player.setLevelLayout(-1);
                            try {
                                sounds[0].stop();
                            } catch (MediaException ex3) {
                                ex3.printStackTrace();
                            }
                            state = 9;
                            break;
                        default:
                            menuItems = mainMenu;
                            menuId = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Leaving the volume or vibration menus open keeps their preset cursor. Every other
            // choice starts the next menu at its first entry.
            if (menuId != 3 && menuId != 4) {
                menuCursor = 0;
            }
        }
        // entries starting with '*' are disabled and skipped
        if (menuItems[menuCursor].charAt(0) == '*') {
            // Landing on a disabled entry forces a step down, so the loop below moves off it.
            action = 1;
        }
        // Steps in the chosen direction, wrapping at both ends, and keeps going while the entry is
        // disabled.
        if (action == 1 || action == -1) {
            do {
                menuCursor += action;
                if (menuCursor == -1) {
                    menuCursor = menuItems.length - 1;
                } else if (menuCursor == menuItems.length) {
                    menuCursor = 0;
                }
            } while (menuItems[menuCursor].charAt(0) == '*');
        }
        // Disabled entries are not drawn, and their slot stays empty. The selected entry is drawn
        // bold.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i].charAt(0) != '*') {
                if (i == menuCursor) {
                    graphics.setFont(boldFont);
                    graphics.setColor(16777215);
                } else {
                    graphics.setFont(smallFont);
                    graphics.setColor(7829367);
                }
                // Entries sit 17 px apart from y 85, centred on x 130.
                graphics.drawString(menuItems[i], 130, 17 * i + 85, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Key callbacks act only on the soft keys here. Other keys reach the game through polled
     * getKeyStates or, in name entry, keyReleased.
     */
    public final void keyPressed(int keyCode) {
        // -7 right soft key pauses, -6 left soft key acts
        if (keyCode == -7) {
            // The pause key works only in live play (state 13), not in menus or cut scenes.
            if (state >= 13) {
                pauseGame();
            }
        } else if (keyCode == -6) {
            actionPressed = true;
        }
    }

    /**
     * Opens the pause menu over live play and remembers the state to return to. A second call
     * while paused does nothing.
     */
    private void pauseGame() {
        if (paused) {
            return;
        }
        try {
            sounds[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        // The menu draws in screen coordinates, so the camera translation is dropped. The next
        // play frame sets it again in clampCamera.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        menuItems = pauseMenu;
        menuId = 1;
        menuCursor = 0;
        // prevState is what resumeGame goes back to, so it must be written before state changes.
        prevState = state;
        keyDeadline = System.currentTimeMillis() + 200L;
        getKeyStates();
        state = 1;
        paused = true;
    }

    /**
     * Leaves the pause menu by going back to the stored state.
     */
    private void resumeGame() {
        paused = false;
        try {
            sounds[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }
        // The next frame of play rebuilds the camera and scene, so nothing else needs restoring.
        state = prevState;
    }

    /**
     * Name entry works on key release, so each press types one character even when held.
     */
    public final void keyReleased(int keyCode) {
        if (nameEntry) {
            handleNameKey(keyCode);
        }
    }

    // multi-tap text entry on the numeric keypad
    private void handleNameKey(int key) {
        // Multi-tap typing on keys 2 to 9. A repeat of the same key within 2 s replaces the last
        // letter with the next one on that key.
        if (key > KEY_NUM1 && key <= KEY_NUM9) {
            // Replacing a letter removes it, moves to the next letter on that key, and writes it
            // back in the same slot.
            if (lastKey == key && keyDeadline > System.currentTimeMillis() && nameLength > 0) {
                nameLength--;
                charCycle++;
                keyDeadline = System.currentTimeMillis() + charTimeout;
                lastKey = key;
                switch (key) {
                    case KEY_NUM7:
                        if (charCycle < 4) {
                            // The key code for '2' is 50, so key + 15 + 2 * (key - 50) gives the
                            // key's first letter. Example: '7' (55) gives 55 + 15 + 10 = 80, 'P',
                            // and cycles 1 to 3 give Q, R, S.
                            nameChars[nameLength] = (char) (key + 15 + 2 * (key - 50) + charCycle);
                            nameLength++;
                            return;
                        }
                        // After its four letters, key 7 offers its own digit, and one more press
                        // wraps to 'P'.
                        if (charCycle == 4) {
                            nameChars[nameLength] = (char) key;
                            nameLength++;
                            return;
                        }
                        charCycle = 0;
                        nameChars[nameLength] = (char) (key + 15 + 2 * (key - 50));
                        nameLength++;
                        return;
                    case KEY_NUM8:
                        if (charCycle < 3) {
                            // Key 8 gives 'T', 'U', 'V', then '8'. The formula would not fit here
                            // because key 7 has four letters.
                            nameChars[nameLength] = (char) ('T' + charCycle);
                            nameLength++;
                            return;
                        }
                        if (charCycle == 3) {
                            nameChars[nameLength] = (char) key;
                            nameLength++;
                            return;
                        }
                        charCycle = 0;
                        nameChars[nameLength] = 'T';
                        nameLength++;
                        return;
                    case KEY_NUM9:
                        // Key 9 gives 'W' to 'Z', then '9'.
                        if (charCycle < 4) {
                            nameChars[nameLength] = (char) ('W' + charCycle);
                            nameLength++;
                            return;
                        }
                        if (charCycle == 4) {
                            nameChars[nameLength] = (char) key;
                            nameLength++;
                            return;
                        }
                        charCycle = 0;
                        nameChars[nameLength] = 'W';
                        nameLength++;
                        return;
                    default:
                        // Keys 2 to 6 give three letters each, then the digit. Example: '3' (51)
                        // gives 'D', 'E', 'F', then '3'.
                        if (charCycle < 3) {
                            nameChars[nameLength] = (char) (key + 15 + 2 * (key - 50) + charCycle);
                            nameLength++;
                            return;
                        }
                        if (charCycle == 3) {
                            nameChars[nameLength] = (char) key;
                            nameLength++;
                            return;
                        }
                        charCycle = 0;
                        nameChars[nameLength] = (char) (key + 15 + 2 * (key - 50));
                        nameLength++;
                        return;
                }
            }
            // A new key, or the same key after its window, adds the key's first letter in the next
            // slot, up to 6 characters.
            if (nameLength < maxNameLength) {
                charCycle = 0;
                keyDeadline = System.currentTimeMillis() + charTimeout;
                lastKey = key;
                switch (key) {
                    case KEY_NUM1:
                        nameChars[nameLength] = '-';
                        nameLength++;
                        return;
                    case KEY_NUM8:
                        nameChars[nameLength] = 'T';
                        nameLength++;
                        return;
                    case KEY_NUM9:
                        nameChars[nameLength] = 'W';
                        nameLength++;
                        return;
                    default:
                        nameChars[nameLength] = (char) (key + 15 + 2 * (key - 50));
                        nameLength++;
                        return;
                }
            }
        } else {
            // Key codes -8 and -7 delete the last character and end the multi-tap window.
            if ((key == -8 || key == -7) && nameLength > 0) {
                nameLength--;
                nameChars[nameLength] = ' ';
                keyDeadline = System.currentTimeMillis();
                return;
            }
            // Key code -4 ends the multi-tap window, so the next press of the same key adds a new
            // letter.
            if (key == -4) {
                keyDeadline = System.currentTimeMillis();
                return;
            }
            // Key codes -5 or -6 confirm the name once it has at least one character. State 5 then
            // saves the score.
            if ((key == -5 || key == -6) && nameLength >= 1) {
                nameEntry = false;
            }
        }
    }

    /**
     * Creates the three players once, then applies the current volume to them, or stops them when
     * the volume is 0.
     */
    private void initSounds() {
        if (sounds == null) {
            String[] files = {"/bg.wav", "/punch.wav", "/attack.wav", "/bg2.wav"};
            String midiSuffix = "mid";
            sounds = new Player[3];
            for (int i = 0; i < sounds.length; i++) {
                try {
                    InputStream resourceAsStream = getClass().getResourceAsStream(files[i]);
                    String contentType;
                    // None of the listed names end in "mid", so each player is created as a wav
                    // stream.
                    if (files[i].endsWith(midiSuffix)) {
                        contentType = "audio/midi";
                    } else {
                        contentType = "audio/X-wav";
                    }
                    sounds[i] = Manager.createPlayer(resourceAsStream, contentType);
                    sounds[i].realize();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println(" " + ex.getMessage());
                }
            }
            // The music player loops without end until stopped.
            sounds[0].setLoopCount(-1);
        }
        // The volume control is read after realize(), which the players went through when they
        // were created.
        if (volume > 0) {
            ((VolumeControl) sounds[0].getControl("VolumeControl")).setLevel(volume);
            ((VolumeControl) sounds[1].getControl("VolumeControl")).setLevel(volume);
            ((VolumeControl) sounds[2].getControl("VolumeControl")).setLevel(volume);
            return;
        }
        try {
            sounds[0].stop();
            sounds[1].stop();
            sounds[2].stop();
        } catch (MediaException ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Writes settings, stage and score as one 5-byte record. The first save adds record 1, and
     * later saves overwrite it.
     */
    private void saveProgress() {
        // Example: volume 66 with vibration on stores 2 | 4 = 6 in byte 0.
        saveData[0] = (byte) (volume / 33);
        if (vibrationOn) {
            saveData[0] = (byte) (saveData[0] | 4);
        }
        saveData[1] = (byte) stage;
        saveData[2] = (byte) score;
        saveData[3] = (byte) (score >>> 8);
        saveData[4] = (byte) (score >>> 16);
        try {
            recordStore = RecordStore.openRecordStore("JDB", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, saveData, 0, 5);
            } else {
                recordStore.addRecord(saveData, 0, 5);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("cant write into rs : " + ex);
        }
    }

    /**
     * Reads record 1 written by saveProgress. On a new, empty store getRecord throws, the store is
     * closed, the method returns early, and the defaults stay: volume 66, vibration on, and
     * saveData all zero.
     */
    private void loadSettings() {
        // A successful read replaces saveData with the stored bytes. The loading below then sets
        // volume, vibration and the CONTINUE entry from them.
        try {
            recordStore = RecordStore.openRecordStore("JDB", true);
            saveData = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("cant open settings recordStore for reading" + ex);
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            return;
        }
        // Volume comes back as 0, 33, 66 or 99 from the two low bits.
        volume = (saveData[0] & 3) * 33;
        vibrationOn = (saveData[0] & 4) != 0;
        stage = saveData[1];
        // A saved stage of 1 to 4 enables CONTINUE by removing the '*'. Stage 0 or anything else
        // disables it.
        if (stage > 0 && stage <= 4) {
            gameMenu[0] = "CONTINUE";
        } else {
            gameMenu[0] = "*CONTINUE";
        }
    }

    /**
     * Makes sure the score store holds five 14-byte records, all zero at first, so later reads of
     * records 1 to 5 find them.
     */
    private void initScores() {
        try {
            recordStore = RecordStore.openRecordStore("JScoresDB", true);
            // An existing store is left untouched.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                return;
            }
            byte[] emptyRecord = new byte[14];
            recordStore.addRecord(emptyRecord, 0, 14);
            recordStore.addRecord(emptyRecord, 0, 14);
            recordStore.addRecord(emptyRecord, 0, 14);
            recordStore.addRecord(emptyRecord, 0, 14);
            recordStore.addRecord(emptyRecord, 0, 14);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("cant write into rs : " + ex);
        }
    }

    /**
     * Reads the five records into names (bytes 0 to 5) and scores (bytes 6 to 8, low byte first).
     * A failure part way leaves the rest null or unchanged.
     */
    private String[] loadHighScores(int[] scores) {
        String[] names = new String[5];
        try {
            recordStore = RecordStore.openRecordStore("JScoresDB", true);
            byte[] record = recordStore.getRecord(1);
            names[0] = new String(record, 0, 6);
            // Masking each shifted byte removes sign extension. Example: bytes 232, 3, 0 give 232
            // + 3 * 256 = 1000.
            scores[0] = record[6] & 0xff | record[7] << 8 & 0xff00 | record[8] << 16 & 0xff0000;
            byte[] record2 = recordStore.getRecord(2);
            names[1] = new String(record2, 0, 6);
            scores[1] = record2[6] & 0xff | record2[7] << 8 & 0xff00 | record2[8] << 16 & 0xff0000;
            byte[] record3 = recordStore.getRecord(3);
            names[2] = new String(record3, 0, 6);
            scores[2] = record3[6] & 0xff | record3[7] << 8 & 0xff00 | record3[8] << 16 & 0xff0000;
            byte[] record4 = recordStore.getRecord(4);
            names[3] = new String(record4, 0, 6);
            scores[3] = record4[6] & 0xff | record4[7] << 8 & 0xff00 | record4[8] << 16 & 0xff0000;
            byte[] record5 = recordStore.getRecord(5);
            names[4] = new String(record5, 0, 6);
            scores[4] = record5[6] & 0xff | record5[7] << 8 & 0xff00 | record5[8] << 16 & 0xff0000;
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("cant open scores recordStore " + ex);
        }
        // On a read failure the array comes back with null entries, which the high score screen
        // passes to drawString.
        return names;
    }

    /**
     * Inserts the current score and typed name into the sorted top five and rewrites the records
     * from the new entry down. A score of 0 or less is not recorded.
     */
    private void saveHighScore() {
        if (score <= 0) {
            return;
        }
        int rank = -1;
        int[] scores = new int[5];
        byte[][] records = new byte[5][];
        try {
            recordStore = RecordStore.openRecordStore("JScoresDB", true);
            records[0] = recordStore.getRecord(1);
            scores[0] = records[0][6] & 0xff | records[0][7] << 8 & 0xff00 | records[0][8] << 16 & 0xff0000;
            records[1] = recordStore.getRecord(2);
            scores[1] = records[1][6] & 0xff | records[1][7] << 8 & 0xff00 | records[1][8] << 16 & 0xff0000;
            records[2] = recordStore.getRecord(3);
            scores[2] = records[2][6] & 0xff | records[2][7] << 8 & 0xff00 | records[2][8] << 16 & 0xff0000;
            records[3] = recordStore.getRecord(4);
            scores[3] = records[3][6] & 0xff | records[3][7] << 8 & 0xff00 | records[3][8] << 16 & 0xff0000;
            records[4] = recordStore.getRecord(5);
            scores[4] = records[4][6] & 0xff | records[4][7] << 8 & 0xff00 | records[4][8] << 16 & 0xff0000;
            // Scanning from the bottom up, rank ends at the highest place the score beats.
            // Example: scores 500, 300, 200, 0, 0 and score 250 give rank 2.
            for (int i = 4; i >= 0; i--) {
                if (score > scores[i]) {
                    rank = i;
                }
            }
            if (rank != -1) {
                // shift lower entries down one place
                int j = 4;
                // Copies each entry one place down, from the bottom up to rank, so the old entry
                // at rank moves to rank + 1. The break at 0 avoids reading records[-1] when rank
                // is 0.
                while (j > rank - 1) {
                    System.arraycopy(records[j - 1], 0, records[j], 0, 14);
                    if (--j == 0) {
                        break;
                    }
                }
                // Each name character is stored as one byte, and the score as three bytes, low
                // byte first.
                records[rank][0] = (byte) nameChars[0];
                records[rank][1] = (byte) nameChars[1];
                records[rank][2] = (byte) nameChars[2];
                records[rank][3] = (byte) nameChars[3];
                records[rank][4] = (byte) nameChars[4];
                records[rank][5] = (byte) nameChars[5];
                records[rank][6] = (byte) score;
                records[rank][7] = (byte) (score >>> 8);
                records[rank][8] = (byte) (score >>> 16);
                // Records above rank are unchanged, so only rank to 4 are written back.
                for (int k = rank; k < 5; k++) {
                    recordStore.setRecord(k + 1, records[k], 0, 14);
                }
                mainMenu[2] = "HIGHSCORES";
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("cant open scores recordStore for updation" + ex);
        }
    }

    /**
     * Sets the colour and draws with the current font and anchor. It serves mode 2 text, drawn in
     * the system small font.
     */
    private static void drawColoredString(Graphics target, String s, int x, int y, int anchor, int color) {
        target.setColor(color);
        target.drawString(s, x, y, anchor);
    }

    /**
     * Mode 0 is the 10 by 10 bitmap font in a 6-column grid. Mode 2 takes the small font's height
     * and width of 'B'. Any other mode keeps the current values.
     */
    private void setFontMetrics(int mode) {
        if (mode == 0) {
            fontCharWidth = 10;
            fontCharHeight = 10;
            fontCols = 6;
            return;
        }
        if (mode == 2) {
            fontCharHeight = smallFont.getHeight();
            fontCharWidth = smallFont.charWidth('B');
        }
    }

    // draws a string with the bitmap font image
    private void drawFontString(Graphics target, String s, int x, int y, int anchor, int mode) {
        // Draws each character by clipping to its cell on screen and drawing the whole font image
        // shifted so that the glyph's cell falls in the clip.
        setFontMetrics(mode);
        if (s.length() > 0) {
            int startX = x;
            // HCENTER | TOP centres the run on x, RIGHT | TOP ends it at x, and any other anchor
            // starts it at x.
            if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                startX = x - s.length() * (fontCharWidth >> 1);
            } else if (anchor == (Graphics.RIGHT | Graphics.TOP)) {
                startX = x - s.length() * fontCharWidth;
            }
            for (int i = 0; i < s.length(); i++) {
                int glyph;
                // Modes other than 0 use a different glyph order: letters from 0, digits from 32,
                // and a few punctuation marks at fixed cells.
                if (mode != 0) {
                    if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                        glyph = s.charAt(i) - 16;
                    } else {
                        glyph = s.charAt(i) - 65;
                    }
                    switch (s.charAt(i)) {
                        case '$':
                            glyph = 31;
                            break;
                        case '%':
                        case '*':
                            glyph = 43;
                            break;
                        case '\'':
                            glyph = 45;
                            break;
                        case '.':
                            glyph = 29;
                            break;
                        case '/':
                            glyph = 44;
                            break;
                        case ':':
                            glyph = 28;
                            break;
                        case '[':
                            glyph = 26;
                            break;
                        case ']':
                            glyph = 27;
                            break;
                        case '_':
                            glyph = 46;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Mode 0 puts letters at 0 to 25 and digits at 26 to 35, and skips a space.
                    // Any other character keeps its character code as the glyph index.
                    glyph = s.charAt(i);
                    if (glyph >= 'A' && glyph <= 'Z') {
                        glyph = glyph - 65;
                    } else if (glyph >= '0' && glyph <= '9') {
                        glyph = glyph - 22;
                    } else if (glyph == ' ') {
                        glyph = -1;
                    }
                }
                // The cell's column and row in the font grid. Example: 'H' in mode 0 is glyph 7,
                // so column 1 and row 1, at source (10, 10).
                int srcX = (glyph - glyph / fontCols * fontCols) * fontCharWidth;
                int srcY = glyph / fontCols * fontCharHeight;
                if (glyph != -1) {
                    target.setClip(startX + i * fontCharWidth, y, fontCharWidth, fontCharHeight);
                    target.drawImage(fontImage, startX + i * fontCharWidth - srcX, y - srcY,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Clip is reset afterwards so later drawing is not limited to the last glyph cell.
        target.setClip(0, 0, screenWidth, screenHeight);
    }

    // grows the framed text box; returns true once fully open
    private boolean openIris() {
        // The box grows by a fifth of the remaining size plus 1 per frame: 33, 59, 80, 97, 110 and
        // so on, reaching 160 after 18 frames. It returns true on the frame after that.
        if (irisRadius < 160) {
            irisRadius += (160 - irisRadius) / 5 + 1;
            graphics.setColor(0);
            graphics.fillRect(centerX - (irisRadius >> 1), centerY - (irisRadius >> 1), irisRadius, irisRadius);
            graphics.setColor(16777215);
            graphics.drawRect(centerX - (irisRadius >> 1), centerY - (irisRadius >> 1), irisRadius, irisRadius);
            cornerSprite.setFrame(0);
            cornerSprite.setPosition(centerX - (irisRadius >> 1), centerY - (irisRadius >> 1));
            cornerSprite.paint(graphics);
            cornerSprite.setFrame(1);
            cornerSprite.setPosition(centerX + (irisRadius >> 1) - 7, centerY - (irisRadius >> 1));
            cornerSprite.paint(graphics);
            cornerSprite.setFrame(2);
            cornerSprite.setPosition(centerX - (irisRadius >> 1), centerY + (irisRadius >> 1) - 7);
            cornerSprite.paint(graphics);
            cornerSprite.setFrame(3);
            cornerSprite.setPosition(centerX + (irisRadius >> 1) - 7, centerY + (irisRadius >> 1) - 7);
            cornerSprite.paint(graphics);
            // Latched key presses are dropped while the box opens, so they cannot act on the text
            // once it appears.
            getKeyStates();
            return false;
        }
        // At full size, a 160 by 160 box centred on the screen, from which the text screens draw
        // their content.
        graphics.setColor(0);
        graphics.fillRect(centerX - 80, centerY - 80, 160, 160);
        graphics.setColor(16777215);
        graphics.drawRect(centerX - 80, centerY - 80, 160, 160);
        cornerSprite.setFrame(0);
        cornerSprite.setPosition(centerX - 80, centerY - 80);
        cornerSprite.paint(graphics);
        cornerSprite.setFrame(1);
        cornerSprite.setPosition(centerX + 80 - 7, centerY - 80);
        cornerSprite.paint(graphics);
        cornerSprite.setFrame(2);
        cornerSprite.setPosition(centerX - 80, centerY + 80 - 7);
        cornerSprite.paint(graphics);
        cornerSprite.setFrame(3);
        cornerSprite.setPosition(centerX + 80 - 7, centerY + 80 - 7);
        cornerSprite.paint(graphics);
        return true;
    }

    // scrollable text screen; returns true when confirmed
    private boolean showTextPage() {
        // Shared text page for story, help, about and the game-over hints: framed text, scroll
        // arrows, and confirm with FIRE or the left soft key.
        graphics.drawImage(screenImage, 0, 0, 0);
        graphics.setFont(smallFont);
        if (openIris()) {
            drawWrappedText(screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP, 2, 16777215, screenHeight - 60);
            drawSoftKeys(buttonImages[1], null);
            // As on the high score screen, keys are read at most every 50 ms. A frame without a
            // read can only confirm through the left soft key.
            int keyStates = getKeyStates();
            if (nextKeyTime < System.currentTimeMillis()) {
                nextKeyTime = System.currentTimeMillis() + 50L;
                if (((keyStates = getKeyStates()) & UP_PRESSED) != 0) {
                    keyStates = -1;
                } else if ((keyStates & DOWN_PRESSED) != 0) {
                    keyStates = 1;
                } else if ((keyStates & FIRE_PRESSED) != 0) {
                    keyStates = -5;
                }
            }
            // The down arrow shows while lines remain below the page, and DOWN then scrolls one
            // line.
            if (scrollOffset + linesPerPage < totalLines) {
                graphics.drawImage(buttonImages[5], centerX, centerY + 80, Graphics.HCENTER | Graphics.VCENTER);
                if (keyStates == 1) {
                    scrollOffset++;
                }
            }
            if (scrollOffset > 0) {
                graphics.drawImage(buttonImages[4], centerX, centerY - 80, Graphics.HCENTER | Graphics.VCENTER);
                if (keyStates == -1) {
                    scrollOffset--;
                }
            }
            // Returning true leaves the caller to move on. actionPressed is not cleared here.
            if (keyStates == -5 || actionPressed) {
                return true;
            }
        }
        return false;
    }

    // automatic text wrapping; '~' forces a line break
    private int wrapText(String s, int maxWidth, int mode) {
        // Splits s into wrappedLines so that each line stays narrower than maxWidth, and returns
        // the line count. Mode 2 measures with the small font, and other modes count characters at
        // fontCharWidth each.
        setFontMetrics(mode);
        String line = "";
        // Replaced on each call, so only the last wrapped text is drawable. At most 150 lines fit.
        wrappedLines = new String[150];
        int lineCount = 0;
        int breakIndex = 0;
        int breakLength = 0;
        int lineLength = 0;
        // Builds the line one character at a time. Breaks prefer the last space or punctuation
        // mark seen, and '~' ends the line at once.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            lineLength++;
            line = line + s.charAt(i);
            int width = mode != 2 ? line.length() * fontCharWidth : smallFont.stringWidth(line);
            // Remembers the last break character, so a long line can be cut just after it.
            if (ch == ' ' || ch == '.' || ch == '!' || ch == '?' || ch == ',' || ch == '-' || ch == '=') {
                breakIndex = i;
                breakLength = lineLength;
            }
            if (ch == '~') {
                // A '~' at the very start of a line adds no line, which is why "~~" gives one
                // break and "~ ~" a blank line.
                if (lineLength != 1) {
                    if (line.length() > 0) {
                        wrappedLines[lineCount] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[lineCount] = "";
                    }
                    lineCount++;
                }
                line = "";
                lineLength = 0;
                breakLength = 0;
            }
            // Runs when the line has reached the width or this is the last character.
            if (width >= maxWidth || i >= s.length() - 1) {
                if (breakLength <= 0) {
                    // Without a break character, the last character is a normal end of text, which
                    // stores the line. Otherwise the line is cut one character short and that
                    // character is read again on the next line.
                    if (width < maxWidth) {
                        wrappedLines[lineCount] = line;
                        return lineCount + 1;
                    }
                    if (line.length() > 0) {
                        wrappedLines[lineCount] = line.substring(0, line.length() - 1);
                    } else {
                        wrappedLines[lineCount] = "";
                    }
                    // Steps back so the loop's increment revisits the character that did not fit.
                    i--;
                    lineCount++;
                    line = "";
                    lineLength = 0;
                    breakLength = 0;
                } else {
                    // Example in mode 0 at 156 px: the 16th character reaches 160 px. If the last
                    // space came at length 10, those 10 characters form the line and reading
                    // restarts after the space.
                    if (width < maxWidth) {
                        wrappedLines[lineCount] = line;
                        return lineCount + 1;
                    }
                    wrappedLines[lineCount] = line.substring(0, breakLength);
                    i = breakIndex;
                    lineCount++;
                    line = "";
                    lineLength = 0;
                    breakLength = 0;
                }
            }
        }
        // Reached only when the last character was a '~'. The count then excludes the line ending
        // at that break.
        return lineCount;
    }

    /**
     * Draws one page of wrappedLines from scrollOffset, fitting as many lines as the height
     * allows.
     */
    private void drawWrappedText(int x, int y, int anchor, int mode, int color, int height) {
        int bitmapFont = mode == 0 ? 1 : 0;
        int lineHeight = fontCharHeight + (4 - bitmapFont);
        // Example: the 148 px text area gives 148 / 14 = 10 lines per page.
        linesPerPage = height / lineHeight;
        for (int i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
            // Lines past the end of the text are null and are skipped, so a short text leaves the
            // rest of the page empty.
            if (wrappedLines[i] != null) {
                if (mode != 2) {
                    drawFontString(graphics, wrappedLines[i], x, y + (i - scrollOffset) * lineHeight, anchor, mode);
                } else {
                    drawColoredString(graphics, wrappedLines[i], x, y + (i - scrollOffset) * lineHeight, anchor,
                            color);
                }
            }
        }
    }

    /**
     * The icons go in the bottom corners of the current view. A null image skips that side.
     */
    private static void drawSoftKeys(Image leftImage, Image rightImage) {
        // The view's top-left corner comes from the camera translation, so the icons stay at the
        // screen corners during play.
        int left = -graphics.getTranslateX();
        int top = -graphics.getTranslateY();
        if (leftImage != null) {
            graphics.drawImage(leftImage, left + 2, top + screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightImage != null) {
            graphics.drawImage(rightImage, left + screenWidth - 2, top + screenHeight - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The boss stage gets one tile layer and the others three. The last level's Timer is
     * cancelled and a new one runs the layers' AnimationTask every 75 ms starting now. The level
     * widths set here bound the camera.
     */
    private void startLevel() {
        layers = new TileMap[stage == 4 ? 1 : 3];
        animTask = new AnimationTask(layers);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(animTask, 0L, 75L);
        switch (stage) {
            case 0:
            case 1:
                levelWidth = 1264;
                break;
            case 2:
                levelWidth = 3344;
                break;
            case 3:
                levelWidth = 3136;
                break;
            case 4:
                levelWidth = 480;
                break;
            default:
                break;
        }
        // The player is told the stage so its movement follows that level's layout.
        player.setLevelLayout(stage);
    }

    /**
     * Clears the view to the sky colour and paints the tile layers visible in it. Clipping to the
     * view also undoes any narrower clip left from earlier drawing.
     */
    private void drawBackground() {
        int left = -graphics.getTranslateX();
        int top = -graphics.getTranslateY();
        graphics.setColor(12508659);
        graphics.setClip(left, top, screenWidth, screenHeight);
        graphics.fillRect(left, top, screenWidth, screenHeight);
        // The boss stage has one layer, painted without a null or bounds check.
        if (stage == 4) {
            layers[0].paint(graphics, -graphics.getTranslateX(), -graphics.getTranslateY());
            return;
        }
        int right = left + screenWidth;
        int bottom = top + screenHeight;
        // Layers are 16 px tiles. Each layer's rectangle is tested against the view first, so
        // off-screen layers cost nothing.
        for (int i = layers.length - 1; i >= 0; i--) {
            if (layers[i] != null) {
                int originX = layers[i].originX;
                int layerRight = originX + layers[i].columns * 16;
                int originY = layers[i].originY;
                int layerBottom = originY + layers[i].rows * 16;
                // paint only layers that intersect the view
                if (originX < right && originY < bottom && layerRight > left && layerBottom > top) {
                    layers[i].paint(graphics, left, top);
                }
            }
        }
    }

    /**
     * Returns a value from 0 to n - 1 for n above 0. Example: randomInt(5) picks a reveal style 0
     * to 4.
     */
    public static int randomInt(int n) {
        // A linear congruential step kept to 24 bits, so the seed stays non-negative after the
        // first call.
        randomSeed = randomSeed * -554899859 + 11 & 0xffffff;
        // Drops the low 8 bits, which cycle quickly in such a generator, and keeps 16 bits (0 to
        // 65535) for the modulo.
        return (randomSeed >>> 8) % n;
    }

    /**
     * Returns a value from -n to n - 1. Example: randomSigned(50) moves the glow's red channel
     * between 103 and 202.
     */
    private static int randomSigned(int n) {
        randomSeed = randomSeed * -554899859 + 11 & 0xffffff;
        return (randomSeed >>> 8) % (n * 2) - n;
    }
}
