/*
 * Runs a four-mode side-scrolling runner on a fixed 176x220 back buffer that paint centers on the
 * real screen, along with its loading screen, menus, paged text screens, high-score entry and
 * record-store save. One run method serves two threads: the first loads assets, runs the menus and
 * then the game loop, and the second becomes a timer that notifies this object once per frame so
 * waitForFrame can pace play and name entry. Key callbacks set volatile press flags, and the
 * polling loops move most of them through 1 (new press), 2 (seen, still held), 3 (released) and
 * back to 0. startLevel copies one block of the shared position tables into working arrays, and a
 * level ends through endLevel and highScoreScreen, after which unloadImages returns to the main
 * menu. Scores and settings share one 224-byte buffer that loadScores fills at startup and
 * saveScores writes when stopGame runs.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Fixed 176x220 picture that every draw method builds through backGraphics, whatever the
     * device's screen size.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private int canvasWidth;
    private int canvasHeight;
    private int centerX;
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen position of the buffer's top-left corner, set once in the constructor. It goes
     * negative on screens smaller than 176x220, which crops the edges evenly.
     */
    private int canvasOffsetX;
    private int offsetY;
    /**
     * Set once loadStartup has finished, so a second call returns at once. stopGame saves only
     * when it is true.
     */
    public boolean gameLoaded;
    public RecordStore recordStore = null;
    public boolean exitPending = false;
    public boolean levelSelected = false;
    public boolean nameEntryMode = false;
    /**
     * Index of the next startup step. Steps 0..6 load the images and the scores, and the bar shows
     * loadStep * 100 / 7 percent.
     */
    public int loadStep = 0;
    public Image charImage;
    public Image numberImage;
    public Image buttonImage;
    public Image logoImage;
    public Image bandImage;
    public Image objectImage;
    public Image dinoImage;
    public Image dinoSecondImage;
    public Image starImage;
    public Image[] backgroundLayers = new Image[3];
    public int[] layerOffsets = new int[3];
    public int[] layerY = new int[3];
    public int[] layerSpeeds = new int[3];
    public Font font;
    public int fontHeight;
    public Thread mainThread;
    public Thread updateThread;
    public long frameStart;
    public int frameDelay;
    public int sleepTime;
    public int runState;
    /**
     * Written by the key callbacks on the event thread and read by the polling loops: 1 is a fresh
     * press, 2 a press already handled while the key stays down, 3 a release not yet handled, 0
     * idle. firePressed can also hold 6, which the menu and name-entry loops treat as back or OK.
     */
    public volatile byte leftPressed = 0;
    public volatile byte rightPressed = 0;
    public volatile byte upPressed = 0;
    public volatile byte downPressed = 0;
    public volatile byte firePressed = 0;
    public int lastDigitKey;
    /**
     * Range 0..20, edited on text screen 27. resetTimer turns it into the frame delay and endLevel
     * into the cursor repeat rate, and it is saved with the scores.
     */
    public byte difficulty = 11;
    public byte soundOn = 1;
    public byte vibrationOn = 0;
    public byte musicOn = 1;
    /**
     * Twenty entries, five per game mode, best first: mode m uses slots (m - 1) * 5 to (m - 1) * 5
     * + 4.
     */
    public String[] highScoreNames = new String[20];
    public int[] highScores = new int[20];
    public String nameInput = "";
    public String nameDisplay = "";
    public byte cursorX;
    public byte cursorY;
    /**
     * Save image: 20 entries of 11 bytes (220 bytes), then difficulty, sound, vibration and music
     * at indices 220..223.
     */
    public byte[] saveBuffer = new byte[224];
    public boolean saveLoaded = false;
    public boolean levelLoaded = false;
    public boolean menuLoopActive = false;
    public boolean menuOpen = false;
    public boolean introRunning = true;
    public boolean resumeAvailable = false;
    public boolean pausedFlag = false;
    public CaveBabeDesert midlet;
    public byte menuId;
    /**
     * Pick which slice of buttonImage drawMenuFrame shows in the panel corners. rightArrowFrame
     * also steers menuLoop: it is 2 only on the first main menu, where back exits, and 1
     * everywhere else, where back returns to a menu or resumes.
     */
    public byte leftArrowFrame;
    public byte rightArrowFrame;
    public byte itemCount;
    public int menuWidth;
    public int menuHeight;
    public int menuX;
    public int menuY;
    /**
     * Rows per page on the paged text screens, set by setMenuLayout. On list menus moveMenuCursor
     * stores the left arrow's x here instead.
     */
    public int pageSize;
    public int rightArrowX;
    public int selectedIndex;
    public String menuTitle;
    public String[] menuItems = new String[6];
    /**
     * Frames without useful input. runGameLoop drops one speed step each time it exceeds
     * idleLimit, and each accepted key in updateController sets it back to 0.
     */
    public int idleCounter;
    public int idleLimit;
    /**
     * Player speed in world units per frame. distance grows by it, and the background layers
     * scroll by multiples of it. Alternate presses cap it at 10, the mode 3 throttle at 16.
     */
    public int speed;
    public boolean facingUp;
    public boolean wasJumping;
    public boolean downKeyDone;
    public boolean crashed;
    /**
     * Level number 1..4 chosen in menu 1. Nearly every update and draw step branches on it.
     */
    public byte gameMode;
    /**
     * Counts frames until crashed is set, so a quicker run gives a lower score. It is shown as
     * score / 10, the ']' glyph, then the last digit: 1234 appears as 123]4.
     */
    public int score;
    /**
     * World position in units, the sum of speed over all frames. Obstacles and the objects of
     * modes 1 to 3 are placed against it.
     */
    public int distance;
    /**
     * Whole-unit scroll of background layer 1. That layer moves at four times speed in eighths,
     * which is half of speed per frame. Enemy sprites are placed against this value rather than
     * against distance.
     */
    public int scrollOffset;
    /**
     * Cloud path for drawCloud frames 0..10: the x and y offsets and the starImage cell for each
     * frame.
     */
    public byte[] cloudOffsetX = {28, 34, 34, 32, 29, 23, 18, 15, 12, 7, 0};
    public byte[] cloudOffsetY = {-2, -8, -11, -14, -16, -15, -20, -23, -25, -26, -30};
    public byte[] cloudFrames = {0, 0, 1, 2, 3, 2, 1, 2, 3, 2, 1};
    public int cloudX;
    public int cloudY;
    public byte spriteFrame;
    /**
     * Per-deathFrame offsets, in world units, that drawDinoBox adds to the player position.
     * deathFrame 4 and later use the last entry.
     */
    public byte[] playerHitboxX = {37, 51, 57, 60, 66};
    public byte[] playerHitboxY = {-13, -3, 39, 30, 39};
    /**
     * Collision size per object type in world units. obstacleHeights[4] (24) together with
     * spriteHeights[4] (32) also sets the vertical world-to-screen scale used by the draw helpers.
     */
    public byte[] obstacleWidths = {16, 30, 17, 13, 13, 13, 13, 26};
    public byte[] obstacleHeights = {18, 27, 45, 12, 24, 20, 16, 12};
    public byte[] spriteDrawY = {0, 0, 30, 47, 47, 60, 16, 47};
    public byte[] spriteDrawX = {0, 18, 0, 0, 21, 25, 0, 0};
    /**
     * Source rectangles in bandImage for each object type. drawObstacle clips to spriteWidths x
     * spriteHeights and shifts the image by spriteOffsetX/Y.
     */
    public byte[] spriteWidths = {22, 40, 24, 17, 17, 17, 17, 34};
    public byte[] spriteHeights = {24, 35, 59, 16, 32, 26, 21, 16};
    public byte[] spriteOffsetX = {0, 0, 40, 64, 64, 81, 22, 64};
    public byte[] spriteOffsetY = {0, 24, 0, 0, 27, 33, 0, 0};
    /**
     * World y of each mode 2 obstacle type. drawEnemiesLevel2 places obstacle i at
     * laneY[obstacleIndices[i]].
     */
    public byte[] laneY = {105, 96, 89, 111, 99, 103, 107, 111};
    /**
     * Ascending world distances. In mode 1 each one that comes within 128 units launches an enemy.
     * In mode 2 each one is an obstacle's x, and its type is in obstacleIndices at the same index.
     */
    public int[] milestones = {300, 550, 750, 950, 1100, 1250, 1450, 1580, 1690, 1830, 1980, 2150, 2280, 2400, 2530, 2690, 2850, 2970, 3100, 3215, 3370, 3500, 3640, 3780, 3910, 4020, 4140, 4260, 4380, 4500, 4640, 4655, 4800, 4815, 4950, 5100, 5115, 5250, 5265, 5400, 5413, 5570, 5720};
    /**
     * World y values the mode 1 enemy takes in turn, wrapping to the start after the last one.
     */
    public byte[] spriteIndices = {98, 110, 100, 90, 102, 97, 91, 105, 99, 107, 92, 96, 101, 109, 93, 103};
    public byte[] obstacleIndices = {3, 7, 6, 0, 2, 4, 1, 3, 6, 7, 5, 2, 0, 5, 1, 3, 4, 7, 0, 6, 2, 5, 1, 4, 0, 7, 2, 0, 4, 1, 3, 3, 6, 6, 2, 5, 5, 4, 4, 7, 7, 0, 1};
    /**
     * World y values that updateTrain cycles for the mode 3 rows. They are clamped so that y plus
     * the object height stays at most 128.
     */
    public byte[] lanePositions = {100, 105, 95, 110, 98, 107};
    public int roadX;
    public int enemyY;
    public byte animFrame;
    /**
     * Sprite table for objectImage, by sprite index 0..11: size, source offset and top y. For any
     * index n above 5, drawSprite shows n and n + 1 in turn.
     */
    public byte[] frameWidths = {39, 27, 27, 27, 60, 36, 30, 30, 18, 18, 18, 18};
    public byte[] frameHeights = {82, 9, 28, 45, 37, 29, 36, 45, 15, 15, 38, 38};
    public byte[] frameOffsetX = {0, 69, 39, 39, 66, 36, 66, 96, 39, 72, 0, 18};
    public byte[] frameOffsetY = {0, 73, 0, 28, 0, 91, 37, 37, 73, 105, 82, 82};
    public byte[] frameTopY = {22, 72, 72, 51, 48, 61, 63, 54, 71, 71, 52, 52};
    /**
     * Enemy x positions for all four levels placed back to back, paired with spawnTypes.
     * startLevel copies mode 2 from index 0 (35 entries), mode 1 from 35 (32), mode 3 from 67 (32)
     * and mode 4 from 99 (31).
     */
    public int[] spawnPositions = {160, 250, 385, 435, 530, 645, 685, 790, 840, 935, 1150, 1180, 1290, 1320, 1435, 1480, 1590, 1685, 1785, 1860, 1940, 2010, 2090, 2180, 2230, 2340, 2430, 2490, 2580, 2655, 2730, 2800, 2880, 3000, 3020, 160, 235, 345, 410, 520, 640, 680, 780, 870, 920, 1010, 1070, 1180, 1240, 1330, 1390, 1490, 1580, 1650, 1730, 1820, 1930, 2010, 2080, 2170, 2230, 2320, 2380, 2470, 2555, 2675, 2695, 160, 250, 385, 450, 540, 640, 690, 800, 880, 960, 1040, 1120, 1190, 1280, 1380, 1470, 1540, 1620, 1720, 1790, 1870, 1950, 2035, 2110, 2200, 2260, 2390, 2490, 2580, 2665, 2795, 2815, 140, 225, 335, 410, 520, 600, 720, 855, 910, 1005, 1050, 1160, 1280, 1360, 1495, 1530, 1645, 1740, 1830, 1900, 2005, 2050, 2170, 2265, 2330, 2410, 2480, 2570, 2640, 2715, 2780};
    public byte[] spawnTypes = {1, 4, 8, 8, 1, 10, 1, 8, 4, 10, 10, 10, 8, 8, 1, 8, 4, 10, 10, 10, 8, 8, 8, 1, 4, 1, 10, 10, 8, 8, 8, 8, 8, 8, 8, 8, 10, 1, 5, 10, 10, 4, 8, 8, 8, 10, 5, 1, 1, 10, 4, 5, 10, 8, 4, 1, 10, 5, 1, 8, 10, 8, 5, 8, 8, 8, 8, 1, 8, 10, 10, 8, 5, 4, 1, 1, 10, 8, 5, 8, 4, 10, 1, 5, 1, 8, 1, 8, 10, 5, 1, 8, 4, 8, 10, 8, 8, 8, 8, 8, 8, 5, 8, 8, 10, 4, 1, 8, 8, 5, 4, 8, 5, 10, 8, 4, 5, 8, 8, 1, 4, 5, 10, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Obstacle distances and kinds for all four levels placed back to back. startLevel copies mode
     * 2 from index 0 (30 entries), mode 1 from 30 (30), mode 3 from 60 (29) and mode 4 from 89
     * (27). Each block starts and ends with kind 0.
     */
    public int[] obstacleDistances = {40, 230, 480, 635, 810, 1000, 1150, 1400, 1670, 1900, 2100, 2600, 2800, 3000, 3250, 3400, 3550, 3700, 3850, 4010, 4180, 4340, 4550, 4720, 4900, 5120, 5300, 5450, 5600, 5850, 40, 290, 460, 640, 820, 1060, 1200, 1350, 1500, 1650, 1800, 1950, 2100, 2400, 2630, 2800, 2970, 3140, 3310, 3480, 3640, 3820, 4000, 4150, 4300, 4500, 4650, 4820, 5000, 5200, 40, 220, 380, 570, 750, 920, 1150, 1370, 1540, 1710, 1870, 2190, 2450, 2620, 2780, 2940, 3105, 3260, 3460, 3700, 3860, 4180, 4340, 4500, 4660, 4810, 4980, 5280, 5450, 40, 250, 450, 650, 800, 970, 1200, 1500, 1800, 2080, 2250, 2400, 2700, 2900, 3090, 3280, 3450, 3640, 3830, 4020, 4300, 4480, 4670, 4850, 5040, 5220, 5415};
    public byte[] obstacleTypes = {0, 6, 2, 3, 6, 3, 2, 6, 6, 2, 3, 2, 3, 6, 2, 3, 3, 3, 2, 6, 6, 3, 2, 3, 3, 2, 6, 6, 6, 0, 0, 6, 6, 2, 3, 3, 2, 6, 3, 2, 6, 3, 2, 3, 2, 6, 3, 2, 6, 3, 6, 2, 3, 6, 3, 2, 6, 6, 6, 0, 0, 3, 3, 2, 3, 6, 2, 6, 3, 6, 2, 6, 6, 2, 3, 3, 6, 2, 3, 3, 2, 3, 6, 3, 2, 6, 6, 6, 0, 0, 6, 6, 2, 6, 6, 2, 6, 2, 6, 6, 2, 6, 2, 6, 6, 2, 6, 6, 2, 6, 6, 2, 6, 6, 6, 0};
    /**
     * Working copies for the current level, filled by startLevel and sized for the largest block.
     */
    public int[] enemyPositions = new int[35];
    public byte[] enemyTypes = new byte[35];
    public int[] obstaclePositions = new int[30];
    public byte[] obstacleKindsCur = new byte[30];
    public int enemyCount;
    public int obstacleCount;
    /**
     * Reused per mode. Mode 1 counts milestones passed in nextObstacle and cycles spriteIndices
     * with nextSpawn. Mode 2 bounds the window of milestones drawn. Mode 3 indexes lanePositions
     * with nextObstacle and keeps nextSpawn at 2.
     */
    public int nextObstacle;
    public int nextSpawn;
    /**
     * Scratch value shared by several methods within one frame: a saved y in updateController, a
     * visibility flag in drawEnemyLevel1, and a screen-relative x elsewhere.
     */
    public int tempX;
    /**
     * Window [firstEnemy, enemyEnd) of enemy entries that drawGame draws. The two start at 0 and 2
     * and advance together as enemies leave the left edge.
     */
    public int firstEnemy;
    public int enemyEnd;
    /**
     * drawSprite draws nothing while this is 128 or more.
     */
    public int visibleLimit;
    public int animTick = 0;
    public int currentObstacle;
    /**
     * Reused per mode: the x of the mode 1 enemy, a 0..2 hold counter for the mode 3 throttle, and
     * the x of the mode 4 thrown object.
     */
    public int jumpY;
    public int jumpFrame;
    /**
     * True while the mode 1 enemy or the mode 4 thrown object is on screen.
     */
    public boolean jumping;
    /**
     * Player position in world units. The draw helpers scale x by 176/128, and scale y by 32/24
     * and then add 43.
     */
    public int playerScreenX;
    public int playerY;
    public int runFrame;
    /**
     * Airtime budget for a mode 1 or 2 jump. updateJump lands the player once jumpTime exceeds it.
     */
    public int jumpHeight;
    public boolean dying;
    /**
     * Starts true, but startLevel clears it, so no level begins in the middle of a jump.
     */
    public boolean inJump = true;
    public byte deathFrame;
    public byte jumpTime = 0;
    /**
     * Frames since the level started, counting up to 70. Gameplay updates run only after 25, sound
     * 1 plays at 16, and drawGame uses the value to time the start animation.
     */
    public byte introFrame;
    public byte markerNumber;
    /**
     * Frames left after crashed is set. startLevel sets it to 30, and the level ends when it
     * reaches 0.
     */
    public byte finishCountdown;
    private int drawX;
    private int drawY;
    public Display display;
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;

    /**
     * Called when the canvas leaves the screen. During play the midlet is asked to pause; with a
     * menu open nothing happens.
     */
    protected void hideNotify()
    {
        if ( this.midlet != null && !this.menuOpen )
            this.midlet.pauseApp();

    }

    /**
     * Sets up the canvas, the font and the back buffer, then starts the first thread, which does
     * all the loading.
     */
    public GameScreen(CaveBabeDesert midlet)
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased, not only into the
        // GameCanvas key state.
        super(false);

        setFullScreenMode(true);
        this.midlet = midlet;

        this.display = Display.getDisplay(this.midlet);

        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();

        resetTimer();
        applyAudio();

        // The logical resolution is fixed, and all layout below uses these constants rather than
        // the device size.
        this.canvasWidth = 176;
        this.canvasHeight = 220;
        this.centerX = this.canvasWidth / 2;

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Centers the buffer. On a 240x320 screen the offsets are (240 - 176) >> 1 = 32 and (320 -
        // 220) >> 1 = 50.
        this.canvasOffsetX = screenWidth - this.canvasWidth >> 1;
        this.offsetY = screenHeight - this.canvasHeight >> 1;

        this.backBuffer = Image.createImage(canvasWidth, canvasHeight);
        this.backGraphics = backBuffer.getGraphics();
        this.backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        this.backGraphics.setFont(this.font);

        // Started last, once the buffer and font exist, because run draws into them straight away.
        this.mainThread = new Thread(this);
        this.mainThread.start();
    }

    /**
     * Runs once, on the first thread. It loads one asset per pass and redraws the loading bar
     * after each, shows the logo for up to 3.5 seconds, then stays in menuLoop until a level
     * starts or the application stops.
     */
    private void loadStartup()
    {
        if (!gameLoaded)
        {
            backGraphics.setColor(16777215);
            backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

            try
            {
                // Each pass runs the step named by loadStep, and the loop ends when step 6 has
                // loaded the logo. Any exception leaves the loop and skips the remaining steps.
                while (logoImage == null)
                {
                    if (loadStep == 0)
                        charImage = Image.createImage("/pics/chars.png");
                    else
                    if (loadStep == 1)
                        numberImage = Image.createImage("/pics/numbers.png");
                    else
                    if (loadStep == 2)
                        buttonImage = Image.createImage("/pics/buttons.png");
                    else
                    if (loadStep == 3)
                        loadScores();
                    else
                    if (loadStep == 4)
                        bandImage = Image.createImage("/pics/prepone.png");
                    else
                    if (loadStep == 5)
                        objectImage = Image.createImage("/pics/objekti.png");
                    else
                    if (loadStep == 6)
                        logoImage = Image.createImage("/pics/logo.png");

                    // Progress after step k is k * 100 / 7: 14 after the first step, 100 after the
                    // seventh.
                    loadStep += 1;
                    drawLoadingBar(loadStep * 100 / 7);
                    // serviceRepaints makes paint run now, so each step shows on screen before the
                    // next load begins.
                    repaint();
                    serviceRepaints();

                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch (Exception e)
                    {
                        System.out.println("\n\nerror running MIDlet!!!\n");
                    }
                }
            } catch (IOException ioe) {
            } catch (Exception e) {
            }

            // Start time in milliseconds for the logo display.
            long time = Calendar.getInstance().getTime().getTime();

            backGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            repaint();
            serviceRepaints();
            // Drops presses made during loading, so they cannot skip the logo.
            clearInput();

            // show the logo for a while, any key skips it
            while (Calendar.getInstance().getTime().getTime() - time < 3500L)
            {
                if (leftPressed != 0 ||
                    rightPressed != 0 ||
                    upPressed != 0 ||
                    downPressed != 0 ||
                    firePressed != 0)
                {
                    clearInput();
                    break;
                }
            }

            introRunning = false;
            gameLoaded = true;

            // Both calls run on this thread. menuLoop returns only when a level starts or resumes,
            // or once runState is 9, and run then decides whether to start the game loop.
            showMenu(0);
            menuLoop();
        }
    }

    /**
     * Removes every command this canvas may carry, so the caller can add only the ones it needs.
     * NullPointerException is caught and ignored here and around each addCommand below.
     */
    private void removeGameCommands()
    {
        try {
            removeCommand(this.midlet.menuCommand);
            removeCommand(this.midlet.exitCommand);
            removeCommand(this.midlet.selectCommand);
            removeCommand(this.midlet.backCommand);
            removeCommand(this.midlet.okCommand);
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Builds and draws list menu id, with its title and items read from the midlet's string table,
     * then sets the soft commands. Main menu 0 turns into pause menu 10 while a run can be
     * resumed.
     */
    public void showMenu(int id)
    {
        menuOpen = true;
        menuId = (byte)id;

        if ((menuId == 0) && (resumeAvailable))
            menuId = 10;

        leftArrowFrame = 0;
        rightArrowFrame = 1;
        if (menuId == 0)
            rightArrowFrame = 2;

        // The settings menu always shows three rows, whatever the string table holds for it.
        if (menuId == 2)
            itemCount = 3;
        else
            itemCount = this.midlet.stringTable.getItemCount(menuId);

        menuWidth = 0;
        menuTitle = this.midlet.stringTable.getLabel(menuId, -1);

        byte toggleState = 0;

        for ( int i = 0; i < itemCount; i += 1)
        {
            menuItems[i] = this.midlet.stringTable.getLabel(menuId, i);

            if ((menuId == 2) && (i > 0))
            {
                if (i == 1)
                    toggleState = soundOn;
                else if (i == 2)
                    toggleState = vibrationOn;
                else
                    toggleState = musicOn;

                // Settings rows get a state label appended: label 4 for a value of 0, label 5 for
                // a value of 1.
                menuItems[i] = menuItems[i] + this.midlet.stringTable.getLabel(menuId, toggleState + 4);
            }

            if (menuItems[i].length() > menuWidth)
                menuWidth = menuItems[i].length();
        }

        // Width in pixels: the longest label at 8 px per character, plus 40 for the arrows and
        // border. A 10-character label gives 120.
        menuWidth = menuWidth * 8 + 40;

        if (menuId == 0)
            drawMainMenu();
        else
            drawMenu();

        // The first main menu, with no run to resume, offers Select and Exit. Every other menu
        // offers Select and Back.
        if ((menuId == 0) && (resumeAvailable == false))
        {
            removeGameCommands();

            try
            {
                addCommand(this.midlet.selectCommand);
                addCommand(this.midlet.exitCommand);
            }
            catch (NullPointerException npe)
            {
            }

        }
        else
        {
            removeGameCommands();

            try
            {
                addCommand(this.midlet.selectCommand);
                addCommand(this.midlet.backCommand);
            }
            catch (NullPointerException npe)
            {
            }
        }
    }

    /**
     * Draws the main menu as a bottom strip over the logo. Only the selected item shows, between
     * two arrows, and left and right cycle through the items in place.
     */
    private void drawMainMenu()
    {
        this.backGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        if (logoImage != null)
            backGraphics.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        this.backGraphics.setColor(14522709);
        this.backGraphics.fillRect(0, 207, 176, 13);

        this.backGraphics.setColor(8934690);
        this.backGraphics.drawLine(1, 218, 174, 218);
        this.backGraphics.drawLine(1, 208, 174, 208);

        selectedIndex = 0;

        // Centers the item in 8 px cells, 3 px right of true center.
        drawBitmapText(this.menuItems[this.selectedIndex], (this.canvasWidth - this.menuItems[this.selectedIndex].length() * 8) / 2 + 3, 210);

        // Button slices are copied by clipping buttonImage to 35x5 at each corner and shifting the
        // image so the wanted region falls inside the clip.
        backGraphics.setClip(1, 211, 35, 5);
        backGraphics.drawImage(this.buttonImage, 1, 211, Graphics.TOP | Graphics.LEFT);

        backGraphics.setClip(146, 211, 35, 5);
        backGraphics.drawImage(this.buttonImage, 140, 199, Graphics.TOP | Graphics.LEFT);

        drawArrow(39, 210, 1);
        drawArrow(138, 210, 0);
        repaint();
        serviceRepaints();
        clearInput();
    }

    /**
     * Draws a centered panel menu with one 11 px row per item and arrows around row 0.
     */
    private void drawMenu()
    {
        // Height is 12 px per item plus 32. Five items give 92 px, placed at menuY = (220 - 92) /
        // 2 = 64.
        menuHeight = (itemCount * 12 + 32);
        menuX = (canvasWidth - menuWidth) / 2;
        menuY = (canvasHeight - menuHeight) / 2;

        drawMenuFrame(true);

        selectedIndex = 0;

        // Draws the arrows around row 0 without erasing first, since nothing is there yet. The
        // call also computes the arrow x positions.
        moveMenuCursor(false, 0);

        this.backGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        for (int i = 0; i < itemCount; i += 1)
            drawCenteredText(this.menuItems[i], this.menuY + 22 + i * 11);

        repaint();
        serviceRepaints();
        clearInput();
    }

    /**
     * Draws the background first: the logo, or the current game frame once the logo is unloaded.
     * It then draws the panel on top: the fill, a double border, a line under the title, the title
     * over a gap in that line, and the two corner buttons.
     */
    private void drawMenuFrame(boolean drawFrame)
    {
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        if (this.logoImage != null)
            backGraphics.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        else
            drawGame();

        this.backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        this.backGraphics.setColor(14522709);
        this.backGraphics.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
        this.backGraphics.setColor(8934690);

        this.backGraphics.drawRect(this.menuX - 1, this.menuY - 1, this.menuWidth + 1, this.menuHeight + 1);
        this.backGraphics.drawRect(this.menuX + 1, this.menuY + 3, this.menuWidth - 3, this.menuHeight - 5);

        this.backGraphics.drawLine(this.menuX + 1, this.menuY + 6, this.menuX + this.menuWidth - 3, this.menuY + 6);

        this.backGraphics.setColor(14522709);
        // Fills behind the title so the line under it is cut where the text sits.
        this.backGraphics.fillRect((this.canvasWidth - this.menuTitle.length() * 8) / 2 - 1, this.menuY + 3, this.menuTitle.length() * 8 + 1, 7);

        drawCenteredText(this.menuTitle, this.menuY + 2);

        // Corner buttons: the image moves up 7 px per leftArrowFrame step and 6 px per
        // rightArrowFrame step, which picks the slice shown through the 35x5 clip.
        this.backGraphics.setClip(this.menuX + 4, this.menuY + this.menuHeight - 8, 35, 5);
        this.backGraphics.drawImage(this.buttonImage, this.menuX + 4, this.menuY + this.menuHeight - 8 - this.leftArrowFrame * 7, Graphics.TOP | Graphics.LEFT);

        this.backGraphics.setClip(this.menuX + this.menuWidth - 39, this.menuY + this.menuHeight - 8, 35, 5);
        this.backGraphics.drawImage(this.buttonImage, this.menuX + this.menuWidth - 39, this.menuY + this.menuHeight - 8 - this.rightArrowFrame * 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sizes a centered panel for a text screen and resets paging. 16 characters by 9 rows gives a
     * 160x138 panel at (8, 41).
     */
    private void setMenuLayout(int charCount, int rowCount)
    {
        this.menuWidth = (charCount * 8 + 32);
        this.menuHeight = (rowCount * 12 + 30);

        this.menuX = ((this.canvasWidth - this.menuWidth) / 2);
        this.menuY = ((this.canvasHeight - this.menuHeight) / 2);

        this.pageSize = rowCount;
        this.selectedIndex = 0;
    }

    /**
     * Polls without sleeping until a level starts or resumes. Every other choice redraws and loops
     * on. Ids below 20 are wrapping list menus, 27 is the difficulty screen, and other ids from 20
     * up are paged text screens. runState 9, set by stopGame, ends the loop.
     */
    private void menuLoop()
    {
        // Spins without sleeping. Each branch clears the flags it used, so one press acts only
        // once.
        while (this.runState != 9)
        {
            if ((this.upPressed == 1) || (this.leftPressed == 1))
            {
                if (this.menuId < 20)
                {
                    // On list menus, up and left move the cursor, wrapping from the first item to
                    // the last.
                    if (this.selectedIndex == 0)
                        moveMenuCursor(true, this.itemCount - 1);
                    else
                        moveMenuCursor(true, -1);
                }
                else if (this.menuId == 27)
                {
                    // On the difficulty screen, left or up lowers difficulty by 1, not below 0,
                    // and redraws the bars.
                    if (this.difficulty > 0)
                        this.difficulty = (byte)(this.difficulty - 1);

                    drawPage();
                }
                else if (this.selectedIndex > 0)
                {
                    // Text screens step back one page. The first page has selectedIndex 0.
                    this.selectedIndex -= this.pageSize;
                    drawPage();
                }

                this.upPressed = 0;
                this.leftPressed = 0;
            }
            if ((this.downPressed == 1) || (this.rightPressed == 1))
            {
                if (this.menuId < 20)
                {
                    if (this.selectedIndex == this.itemCount - 1)
                        moveMenuCursor(true, 1 - this.itemCount);
                    else
                        moveMenuCursor(true, 1);
                }
                else if (this.menuId == 27)
                {
                    if (this.difficulty < 20)
                        this.difficulty = (byte)(this.difficulty + 1);

                    drawPage();
                }
                else if (this.selectedIndex < this.itemCount - this.pageSize)
                {
                    this.selectedIndex += this.pageSize;
                    drawPage();
                }

                this.downPressed = 0;
                this.rightPressed = 0;
            }

            if (this.firePressed > 0)
            {
                // on the text screens any selection acts as going back
                if ((this.firePressed != 6) && (this.menuId > 19))
                    this.firePressed = 6;

                if (this.firePressed == 6)
                {
                    // The back action returns to the main menu from menus 1, 2, 20 and 28, and to
                    // settings from 27. From pause menu 10 it resumes the run, and on the first
                    // main menu it exits.
                    if (this.rightArrowFrame == 1)
                    {
                        if ((this.menuId == 1) || (this.menuId == 2) || (this.menuId == 20) || (this.menuId == 28))
                            showMenu(0);
                        else if (this.menuId == 27)
                        {
                            // Applies a changed difficulty to the frame delay before leaving the
                            // difficulty screen.
                            resetTimer();
                            showMenu(2);
                        }
                        else if (this.menuId == 10)
                        {
                            // Resuming restores the Menu command and returns to runGameLoop with
                            // the level state untouched.
                            removeGameCommands();

                            try
                            {
                                addCommand(this.midlet.menuCommand);
                            }
                            catch (NullPointerException npe)
                            {
                            }

                            this.menuOpen = false;
                            clearInput();
                            return;
                        }

                    }
                    else if (this.rightArrowFrame == 2)
                        this.midlet.destroyApp(false);
                }
                else if (this.menuId == 0)
                {
                    if (this.selectedIndex == 0)
                        showMenu(1);
                    else if (this.selectedIndex == 1)
                        highScoreScreen(0, true);
                    else if (this.selectedIndex == 2)
                        showMenu(2);
                    else if (this.selectedIndex == 3)
                        openScreen(20);
                    else if (this.selectedIndex == 4)
                        openScreen(28);

                }
                else if (this.menuId == 10)
                {
                    if (this.selectedIndex == 0)
                    {
                        // Quitting the run: unloadImages clears resumeAvailable and reloads the
                        // logo, so showMenu(0) shows the first main menu again.
                        unloadImages();
                        showMenu(0);
                    }
                    else if (this.selectedIndex == 1)
                        highScoreScreen(this.gameMode - 1, true);
                    else if (this.selectedIndex == 2)
                        showMenu(2);
                    else if (this.selectedIndex == 3)
                        openScreen(20);
                    else if (this.selectedIndex == 4)
                        openScreen(28);

                }
                else
                {
                    if (this.menuId == 1)
                    {
                        // Menu items map to levels 1..4 in order. Returning from here lets the
                        // caller go on to play.
                        startLevel(this.selectedIndex + 1);

                        this.levelSelected = true;
                        this.menuOpen = false;
                        clearInput();
                        return;
                    }

                    if (this.menuId == 2)
                    {
                        byte toggleState = 0;

                        if (this.selectedIndex == 0)
                            openScreen(27);
                        else if (this.selectedIndex == 1)
                        {
                            // Toggles between 0 and 1, and the new value picks the label appended
                            // below.
                            this.soundOn = (byte)((this.soundOn + 1) % 2);
                            toggleState = this.soundOn;
                        }
                        else if (this.selectedIndex == 2)
                        {
                            this.vibrationOn = (byte)((this.vibrationOn + 1) % 2);
                            toggleState = this.vibrationOn;
                        }
                        else if (this.selectedIndex == 3)
                        {
                            this.musicOn = (byte)((this.musicOn + 1) % 2);
                            toggleState = this.musicOn;
                            // Music changes take effect at once through the midlet's config.
                            applyAudio();
                        }

                        if (this.selectedIndex > 0)
                        {
                            // Only the changed row is rebuilt, cleared with clearItemHighlight and
                            // redrawn.
                            this.menuItems[this.selectedIndex] = this.midlet.stringTable.getLabel(this.menuId, this.selectedIndex) + this.midlet.stringTable.getLabel(this.menuId, 4 + toggleState);

                            this.backGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                            clearItemHighlight();

                            drawCenteredText(this.menuItems[this.selectedIndex], this.menuY + 22 + this.selectedIndex * 11);

                            repaint();
                            serviceRepaints();
                        }

                    }
                }

                // Clears fire after any handled selection, so holding fire does not repeat it.
                this.firePressed = 0;
            }
        }
    }

    /**
     * Paints the panel color over the selected row's text, sized from its current label.
     */
    private void clearItemHighlight()
    {
        this.backGraphics.setColor(14522709);
        this.backGraphics.fillRect((this.canvasWidth - this.menuItems[this.selectedIndex].length() * 8) / 2, this.menuY + 22 + this.selectedIndex * 11, this.menuItems[this.selectedIndex].length() * 8, 7);
    }

    /**
     * When clear is set, erases the arrows (or the main menu's strip), moves selectedIndex by
     * delta and draws the marker for the new item. delta must keep the index within 0..itemCount -
     * 1; menuLoop passes wrap-around deltas at the two ends.
     */
    private void moveMenuCursor(boolean clear, int delta)
    {
        if (clear)
        {
            if (this.menuId == 0)
            {
                this.backGraphics.setClip(44, 210, 93, 8);
                this.backGraphics.setColor(14522709);
                this.backGraphics.fillRect(44, 210, 93, 8);
            }
            else
            {
                // Draws arrow frame 6 over the old arrow positions before the index moves.
                drawArrow(this.pageSize, this.selectedIndex * 11 + this.menuY + 22, 6);
                drawArrow(this.rightArrowX, this.selectedIndex * 11 + this.menuY + 22, 6);
            }

            this.selectedIndex += delta;
        }

        if (this.menuId == 0)
        {
            this.backGraphics.setClip(44, 210, 93, 8);
            drawBitmapText(this.menuItems[this.selectedIndex], (this.canvasWidth - this.menuItems[this.selectedIndex].length() * 8) / 2 + 3, 210);
        }
        else
        {
            // Arrow x positions come from the label width. A 6-character label puts the left arrow
            // at (176 - 48) / 2 - 10 = 54 and the right arrow at 54 + 48 + 16 = 118.
            this.pageSize = ((this.canvasWidth - this.menuItems[this.selectedIndex].length() * 8) / 2 - 10);
            this.rightArrowX = (this.pageSize + this.menuItems[this.selectedIndex].length() * 8 + 16);

            drawArrow(this.pageSize, this.selectedIndex * 11 + this.menuY + 22, 0);
            drawArrow(this.rightArrowX, this.selectedIndex * 11 + this.menuY + 22, 1);
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Copies one 4x7 cell of buttonImage. frame selects a column 4 px wide, and the image is
     * raised 18 px to reach the arrow row.
     */
    private void drawArrow(int x, int y, int frame)
    {
        this.backGraphics.setClip(x, y, 4, 7);
        this.backGraphics.drawImage(this.buttonImage, x - frame * 4, y - 18, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens paged text screen id. Screens 20, 27 and 28 each get their own panel size, and any
     * other id keeps the current layout.
     */
    private void openScreen(int id)
    {
        this.menuId = (byte)id;

        if (this.menuId == 20)
            setMenuLayout(16, 9);
        else if (this.menuId == 27)
            setMenuLayout(15, 6);
        else if (this.menuId == 28)
            setMenuLayout(17, 12);

        this.rightArrowFrame = 1;
        this.itemCount = this.midlet.stringTable.getItemCount(this.menuId);
        this.menuTitle = this.midlet.stringTable.getLabel(this.menuId, -1);

        drawMenuFrame(false);
        drawPage();

        removeGameCommands();

        try
        {
            addCommand(this.midlet.selectCommand);
            addCommand(this.midlet.backCommand);
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * Redraws one page of the current text screen, or the difficulty bars, inside the existing
     * frame. It also draws the page counter and the paging arrows.
     */
    private void drawPage()
    {
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        this.backGraphics.setColor(14522709);
        // Clears the panel interior and the footer between the corner buttons.
        this.backGraphics.fillRect(this.menuX + 4, this.menuY + 9, this.menuWidth - 8, this.menuHeight - 17);
        this.backGraphics.fillRect(this.menuX + 40, this.menuY + this.menuHeight - 8, this.menuWidth - 80, 6);

        if (this.menuId == 27)
        {
            int barWidth = 0;

            for ( int i = 0; i < 20; i += 1)
            {
                // Bar i is (i + 2) * 3 px tall and is filled when difficulty > i. At difficulty
                // 11, bars 0..10 are filled, and the last bar is 63 px tall.
                barWidth = (i + 2) * 3;

                this.backGraphics.setColor(8934690);
                this.backGraphics.drawRect(this.menuX + i * 7 + 7, this.menuY + 76 - barWidth, 5, barWidth);

                if (this.difficulty > i)
                {
                    this.backGraphics.setColor(16764074);
                    this.backGraphics.fillRect(this.menuX + i * 7 + 8, this.menuY + 76 - barWidth + 1, 4, barWidth - 1);
                }

            }

            drawBitmapText(this.midlet.stringTable.getLabel(this.menuId, 0), this.menuX + 18, this.menuY + 82);
            drawBitmapText(this.midlet.stringTable.getLabel(this.menuId, 1), this.menuX + 105, this.menuY + 82);
            drawArrow(this.menuX + 8, this.menuY + 83, 1);
            drawArrow(this.menuX + 142, this.menuY + 83, 0);
        }
        else
        {
            // Rows selectedIndex to selectedIndex + pageSize - 1 come straight from the string
            // table. Screen 28 centers them; the other screens align them left.
            for (int i = this.selectedIndex; i < this.selectedIndex + pageSize; i += 1)
            {
                if (this.menuId != 28)
                    drawBitmapText(this.midlet.stringTable.getLabel(this.menuId, i), this.menuX + 8, this.menuY + 22 + (i - this.selectedIndex) * 11);
                else
                    drawCenteredText(this.midlet.stringTable.getLabel(this.menuId, i), this.menuY + 22 + (i - this.selectedIndex) * 11);

            }

        }

        if (this.itemCount > this.pageSize)
        {
            // The page counter shows current over total. Current is selectedIndex / pageSize + 1
            // and total is itemCount / pageSize + 1, so 20 rows at 9 per page show pages 1, 2 and
            // 3 over 3.
            drawDigit(this.selectedIndex / this.pageSize + 1, this.canvasWidth / 2 - 14, this.menuY + this.menuHeight - 10);
            drawDigit(this.itemCount / this.pageSize + 1, this.canvasWidth / 2 + 8, this.menuY + this.menuHeight - 10);

            drawCenteredText("\\", this.menuY + this.menuHeight - 10);
        }

        if (this.selectedIndex > 0)
            drawArrow(this.canvasWidth / 2 - 25, this.menuY + this.menuHeight - 10, 1);

        if (this.selectedIndex < this.itemCount - this.pageSize)
            drawArrow(this.canvasWidth / 2 + 22, this.menuY + this.menuHeight - 10, 0);

        repaint();
        serviceRepaints();
        clearInput();
    }

    /**
     * Draws the corner buttons using the slices 25 and 31 px down buttonImage, instead of the ones
     * drawMenuFrame uses.
     */
    private void drawPageArrows(boolean left, boolean right)
    {
        if (left)
        {
            backGraphics.setClip(menuX + 4, (menuY + menuHeight - 8), 35, 5);
            backGraphics.drawImage(buttonImage, menuX + 4, menuY + menuHeight - 8 - 25, Graphics.TOP | Graphics.LEFT);
        }

        if (right)
        {
            backGraphics.setClip((menuX + menuWidth - 39), menuY + menuHeight - 8, 35, 5);
            backGraphics.drawImage(buttonImage, menuX + menuWidth - 39, menuY + menuHeight - 8 - 31, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Opens a fixed 17x12 panel with the given title and chooses which soft commands it offers;
     * with OK it also redraws the right corner button. Callers draw the content.
     */
    private void showDialog(String title, boolean useSelect, boolean useBack, boolean useOk)
    {
        setMenuLayout(17, 12);

        this.rightArrowFrame = 1;
        this.itemCount = 8;
        this.menuTitle = title;

        drawMenuFrame(true);

        removeGameCommands();

        try
        {
            if (useSelect)
                addCommand(this.midlet.selectCommand);

            if (useBack)
                addCommand(this.midlet.backCommand);

            if (useOk)
            {
                addCommand(this.midlet.okCommand);
                drawPageArrows(false, true);
            }
        }
        catch (NullPointerException npe)
        {
        }

        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Draws the five entries of mode page 0..3 over the panel area: the rank digit, the name after
     * the ']' glyph, and the score.
     */
    private void drawHighScores(int page)
    {
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        backGraphics.setColor(14522709);
        backGraphics.fillRect(10, 38, 156, 120);

        drawCenteredText(midlet.stringTable.getLabel((byte)1, page), 50);

        for (int i = 0; i < 5; i += 1)
        {
            int y = 76 + i * 14;

            drawDigit(i + 1, 25, y);
            drawBitmapText("]" + highScoreNames[(i + page * 5)], 33, y);


            drawScore(highScores[(i + page * 5)], 95, y);
        }

        repaint();
        serviceRepaints();
    }

    /**
     * Shows high-score pages until fire is pressed, starting on page; left and right wrap through
     * 0..3. With returnToMenu it offers Back and goes to the main menu afterwards. Otherwise it
     * offers OK and returns to the caller.
     */
    private void highScoreScreen(int page, boolean returnToMenu)
    {
        menuLoopActive = true;
        menuOpen = true;
        firePressed = 0;

        showDialog(midlet.stringTable.getLabel((byte)0, 1), true, returnToMenu, !returnToMenu);

        drawArrow(50, 161, 1);
        drawArrow(122, 161, 0);

        drawHighScores(page);

        while (menuLoopActive)
        {
            if (rightPressed > 0)
            {
                // A fresh press turns the page and marks the flag 2, and the next poll clears it,
                // so holding the key turns only one page.
                if (rightPressed == 1)
                {
                    page++;

                    if (page > 3)
                        page = 0;

                    drawHighScores(page);

                    rightPressed = 2;
                }
                else
                {
                    rightPressed = 0;
                }
            }

            if (leftPressed > 0)
            {
                if (leftPressed == 1)
                {
                    page--;

                    if (page < 0)
                        page = 3;

                    drawHighScores(page);

                    leftPressed = 2;
                }
                else
                {
                    leftPressed = 0;
                }
            }

            // Any fire value closes the screen, including the back signal 6.
            if (firePressed > 0)
            {
                menuLoopActive = false;
            }
        }

        clearInput();

        if (returnToMenu)
            showMenu(0);
    }

    /**
     * Ends a run: clears resumeAvailable, shows hint 3, drops the level images and reloads the
     * logo.
     */
    private void unloadImages()
    {
        introRunning = false;
        resumeAvailable = false;
        showHint(3, false);

        try
        {
            for (int i = 0; i < 3; i += 1)
                backgroundLayers[i] = null;

            dinoImage = null;
            dinoSecondImage = null;
            starImage = null;

            // Frees the level images before reloading the logo; startLevel does the reverse.
            System.gc();

            if (logoImage == null)
                logoImage = Image.createImage("/pics/logo.png");
        }
        catch (Exception e)
        {
        }

        clearInput();
    }

    /**
     * The shadow sits 1 px down and right.
     */
    public void drawShadowText(String text, int y, int color, boolean shadow)
    {
        if (shadow)
        {
            backGraphics.setColor(0);
            backGraphics.drawString(text, this.centerX + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE);
        }

        backGraphics.setColor(color);
        backGraphics.drawString(text, this.centerX, y, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Draws the two status lines and a 72x9 bar centered on the buffer.
     */
    public void drawLoadingBar(int percent)
    {
        backGraphics.setColor(0, 0, 0);

        drawShadowText(this.midlet.stringTable.getStatusMessage(0), (this.canvasHeight - 9) / 2 - this.fontHeight + 4, 0, false);
        drawShadowText(this.midlet.stringTable.getStatusMessage(1), (this.canvasHeight - 9) / 2 + this.fontHeight + 12, 0, false);

        this.backGraphics.drawRect((this.canvasWidth - 72) / 2, (this.canvasHeight - 9) / 2, 72, 9);
        this.backGraphics.setColor(0, 0, 255);

        // Fill width out of 70 px: 42 percent gives 70 * 42 / 100 = 29, drawn 30 px wide.
        int fillWidth = 70 * percent / 100;

        this.backGraphics.fillRect((this.canvasWidth - 72) / 2 + 1, (this.canvasHeight - 9) / 2 + 1, fillWidth + 1, 8);
    }

    /**
     * Draws value / 10 as digits right-aligned to end at x + 35, then the ']' glyph and the last
     * digit at x + 43.
     */
    private void drawScore(int value, int x, int y)
    {
        if (y < 20)
            value = 4;

        drawBitmapText("]" + value % 10, x + 43, y);

        int tensValue = value / 10;
        // Adding 100000 gives a fixed six-character string. The loop skips its leading characters
        // and draws only the significant digits. For 1234 the tens part is 123 and the string is
        // 100123, so the loop starts at 6 - 3 = 3 and draws 1, 2 and 3 at x + 21, x + 28 and x +
        // 35.
        String digits = String.valueOf(100000 + tensValue);

        for (int i = digits.length() - String.valueOf(tensValue).length(); i < 6; i++)
        {
            drawDigit(digits.charAt(i) - '0', x + i * 7, y);
        }
    }

    /**
     * numberImage holds 7 px digits side by side. Digit d is shifted 7 * d px left into a 7x7
     * clip.
     */
    private void drawDigit(int digit, int x, int y)
    {
        this.backGraphics.setClip(x, y, 7, 7);
        this.backGraphics.drawImage(this.numberImage, x - digit * 7, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in 8 px cells. Characters above '@' are columns of charImage counted from 'A',
     * digits come from numberImage, '!' clears its cell, and any other character leaves its cell
     * untouched.
     */
    private void drawBitmapText(String text, int x, int y)
    {
        for (int i = 0; i < text.length(); i += 1)
        {
            this.backGraphics.setClip(x + i * 8, y, 8, 7);

            // 'C' in cell 0 shifts charImage 2 * 8 = 16 px left, so its third glyph falls inside
            // the clip.
            if (text.charAt(i) > '@')
                this.backGraphics.drawImage(this.charImage, x + (i - text.charAt(i) + 'A') * 8, y, Graphics.TOP | Graphics.LEFT);
            else if ((text.charAt(i) > '/') && (text.charAt(i) < ':'))
                drawDigit(text.charAt(i) - '0', x + i * 8, y);
            else if (text.charAt(i) == '!') {
                this.backGraphics.setColor(14522709);
                this.backGraphics.fillRect(x + i * 8, y, 8, 7);
            }
        }
    }

    /**
     * Centers by character count: 10 characters start at (176 - 80) / 2 = 48.
     */
    private void drawCenteredText(String text, int y)
    {
        drawBitmapText(text, (this.canvasWidth - text.length() * 8) / 2, y);
    }

    /**
     * Mode 1 hit test. The object's span x .. x + w must overlap the player's band starting at
     * playerScreenX + 14, and the object's bottom y + h must lie strictly between playerY + 48 and
     * playerY + 60.
     */
    private boolean hitsStone(int x, int y, int w, int h)
    {
        return ((((x > this.playerScreenX + 14) && (x < this.playerScreenX + 30)) || (this.playerScreenX + 14 > x) && (this.playerScreenX + 14 < x + w)) && (y + h > this.playerY + 48) && (y + h < this.playerY + 60));
    }

    /**
     * Mode 2 hit test. It uses the same horizontal band as hitsStone, and vertically the object's
     * y .. y + h must overlap playerY + 35 .. playerY + 53.
     */
    private boolean hitsObstacle(int x, int y, int w, int h)
    {
        // An object at laneY[2]'s height is tested as if it sat at 105.
        if (y == laneY[2])
            y = 105;

        return ((((x > this.playerScreenX + 14) && (x < this.playerScreenX + 30)) || (this.playerScreenX + 14 > x) && (this.playerScreenX + 14 < x + w)) && ((y > this.playerY + 35) && (y < this.playerY + 35 + 18) || (this.playerY + 35 > y) && (this.playerY + 35 < y + h)));
    }

    /**
     * Horizontal overlap only, against the band playerScreenX + 3 .. playerScreenX + 15. Mode 3
     * uses it.
     */
    private boolean inRange(int x, int w)
    {
        return (x > this.playerScreenX + 3) && (x < this.playerScreenX + 15) || (this.playerScreenX + 3 > x) && (this.playerScreenX + 3 < x + w);
    }

    /**
     * Adds playerY above 65 to inRange's test, so only a player on the ground at 82 is hit.
     */
    private boolean hitsFire(int x, int w)
    {
        return (((x > this.playerScreenX + 3) && (x < this.playerScreenX + 15)) || (this.playerScreenX + 3 > x) && (this.playerScreenX + 3 < x + w)) && (this.playerY > 65);
    }

    /**
     * Blocks until the timer thread calls notify. Without a timer thread it returns at once, and
     * the loop runs unpaced.
     */
    private void waitForFrame()
    {
        if (this.sleepTime < 1)
            return;

        try {
            synchronized(this) {
                if (this.updateThread != null)
                    wait();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Outer loop of the first thread. It runs levels whenever no menu is open, until runState is
     * 9.
     */
    private void gameLoop()
    {
        do
        {
            if (!menuOpen)
                runGameLoop();
        }
        while (runState != 9);
    }

    /**
     * Mode 3 treats left and right as a throttle. Holding right adds 1 speed every third poll, up
     * to 16. Each poll of left removes 1. The other modes need alternate left and right presses:
     * facingUp records the last side, a repeat on the same side is ignored unless speed is 0, and
     * speed tops out at 10.
     */
    private void updateController()
    {
        if (gameMode == 3)
        {
            if (rightPressed > 0)
            {
                // jumpY counts 0, 1, 2 while right is held, so speed rises on one poll in three.
                // Going from 0 to 16 takes 48 polls.
                jumpY = ((jumpY + 1) % 3);

                if ((jumpY == 0) && (speed < 16) && (!dying))
                    speed = speed + 1;

                idleCounter = 0;

                // Mode 3 keeps left and right at 2 while held, so each poll acts again. The
                // release value 3 is acted on once and then cleared.
                if (rightPressed == 3)
                    rightPressed = 0;
                else
                    rightPressed = 2;
            }

            if (leftPressed > 0)
            {
                if ((speed > 0) && (!dying))
                    speed = speed - 1;

                idleCounter = 0;

                if (leftPressed == 3)
                    leftPressed = 0;
                else
                    leftPressed = 2;
            }

        }
        else
        {
            // Other modes act only on a fresh press and clear it straight away, so holding a key
            // gains nothing.
            if (leftPressed == 1)
            {
                if (((facingUp) || (speed == 0)) && (!inJump) && (!dying))
                {
                    if (speed < 10)
                    {
                        // In mode 2 the first press from a standstill starts at speed 3.
                        if ((gameMode == 2) && (speed == 0))
                            speed = 3;
                        else
                            speed = speed + 1;
                    }

                    idleCounter = 0;
                    facingUp = false;
                }

                leftPressed = 0;
            }

            if (rightPressed == 1)
            {
                if (((!facingUp) || (speed == 0)) && (!inJump) && (!dying))
                {
                    if (speed < 10)
                    {
                        if ((gameMode == 2) && (speed == 0))
                            speed = 3;
                        else
                            speed = speed + 1;
                    }

                    idleCounter = 0;
                    facingUp = true;
                }

                rightPressed = 0;
            }

        }

        if (upPressed > 0)
        {
            if ((gameMode == 1) || (gameMode == 3))
            {
                if (!dying)
                {
                    // Saved so that a real move can be detected below.
                    tempX = playerY;

                    // Mode 3 moves 1 per poll within rows 67..92, and mode 1 moves 2 per poll,
                    // from 65 reaching 51..69. The first step of each press costs one speed. The
                    // flag that marks it is cleared on release.
                    if ((gameMode == 3) && (playerY > 67) && (speed > 0))
                        playerY -= 1;

                    if ((gameMode == 1) && (playerY > 51))
                    {
                        playerY -= 2;

                        if (speed == 0)
                            speed = 1;
                    }

                    if (tempX != playerY)
                    {
                        idleCounter = 0;

                        if ((!wasJumping) && (speed > 1))
                            speed -= 1;

                        wasJumping = true;
                    }
                }

            }

            // On release, the next press can again cost a speed step.
            if (upPressed == 3)
            {
                upPressed = 0;
                wasJumping = false;
            }
            else
            {
                upPressed = 2;
            }
        }

        if (downPressed > 0)
        {
            if ((gameMode == 1) || (gameMode == 3))
            {
                if (!dying)
                {
                    tempX = playerY;

                    // Down mirrors up: mode 3 moves 1 per poll down to row 92, mode 1 moves 2 per
                    // poll down to 69.
                    if ((gameMode == 3) && (playerY < 92) && (speed > 0))
                        playerY += 1;

                    if ((gameMode == 1) && (playerY < 69))
                    {
                        playerY += 2;

                        if (speed == 0)
                            speed = 1;
                    }

                    if (tempX != playerY)
                    {
                        idleCounter = 0;

                        if ((!downKeyDone) && (speed > 1))
                            speed -= 1;

                        downKeyDone = true;
                    }
                }

            }

            if (downPressed == 3)
            {
                downPressed = 0;
                downKeyDone = false;
            }
            else
            {
                downPressed = 2;
            }
        }

        if (firePressed > 0)
        {
            if ((gameMode == 2) && (!inJump) && (!dying) && (speed > 0))
            {
                playSound(2);

                inJump = true;
                // Mode 2 jump from speed 5: y = 70 - 20 = 50, and an airtime budget of 45 that
                // updateJump spends at speed units per frame. y is floored at 30 and the budget
                // capped at 64.
                playerY = (70 - speed * 4);

                if (playerY < 30)
                    playerY = 30;

                jumpHeight = (speed * 9);

                if (jumpHeight > 64)
                    jumpHeight = 64;

                // A jump also costs one speed step, but never takes speed below 1.
                if (speed > 1) {
                    speed -= 1;
                    idleCounter = 0;
                }

                jumpTime = 0;
            }
            else if ((gameMode == 4) && (!inJump) && (!dying) && (speed > 0) )
            {
                playSound(2);

                inJump = true;
                // The mode 4 jump is a fixed height of 65 for 16 frames, counted down in
                // updateChaser.
                playerY = 65;

                if (speed > 1) {
                    speed -= 1;
                    idleCounter = 0;
                }

                jumpTime = 16;

                runFrame = 0;
            }

            // Fire does nothing in modes 1 and 3, and it is cleared either way.
            firePressed = 0;
        }
    }

    /**
     * Plays one level frame by frame, paced by the timer thread, until runState leaves 2.
     */
    private void runGameLoop()
    {
        runState = 2;
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        backGraphics.setColor(16777215);
        backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

        while (runState == 2)
        {
            // Once menuOpen is set mid-run, showMenu(0) opens pause menu 10, because
            // resumeAvailable is set.
            if (menuOpen)
            {
                showMenu(0);
                menuLoop();
                // A resumed or new run starts its frame here; after Exit the loop ends.
                continue;
            }

            frameStart = Calendar.getInstance().getTime().getTime();

            // The first 26 frames take no input and move nothing, which leaves time for the start
            // animation.
            if (introFrame > 25)
            {
                if (!crashed) {
                    updateController();
                }

                if (!inJump)
                    idleCounter += 1;

                // Without input, speed drops one step each time idleCounter passes idleLimit. With
                // a limit of 6 that is every 7 frames. A jump pauses the count.
                if (idleCounter > idleLimit)
                {
                    if (speed > 0)
                        speed = speed - 1;

                    idleCounter = 0;
                }

                // Modes 1 and 2 run jumps and the death sequence in updateJump. Modes 3 and 4 only
                // have the death sequence, which ends at frame 31 or 35.
                if (gameMode < 3)
                    updateJump();
                else if (gameMode == 3)
                    updateDeath(31);
                else if (gameMode == 4)
                    updateDeath(35);

                // Four running frames, advanced only while moving.
                if (speed > 0)
                    runFrame = ((runFrame + 1) % 4);

                // Once crashed is set, the run freezes for finishCountdown frames (30 from
                // startLevel). Sound 4 plays on the first of them, and the level ends when the
                // count reaches 0.
                if (crashed)
                {
                    if (finishCountdown == 30)
                        playSound(4);

                    speed = 0;

                    if (gameMode == 2)
                        playerY = 65;
                    else if (gameMode == 4)
                    {
                        playerY = 82;
                        inJump = false;
                    }

                    finishCountdown = (byte)(finishCountdown - 1);
                }
                else
                {
                    score += 1;

                    // In mode 4 the player creeps right to x 80 while moving, and updateChaser
                    // starts the chaser once x reaches 80.
                    if ((gameMode == 4) && (playerScreenX < 80) && (speed > 0))
                        playerScreenX += 1;

                    distance += speed;
                }


                // Layer offsets are in eighths of a world unit. Speeds are 1x, 4x and 8x
                // speed, so layer 2 moves fastest.
                layerSpeeds[2] = (speed * 8);
                layerSpeeds[1] = (speed * 4);
                layerSpeeds[0] = (speed);

                // scrollOffset grows by the change in layer 1's whole-unit position. At speed 5
                // the offset goes 0, -20, -40, and Java division truncates toward zero, so the
                // steps are 0 - (-2) = 2 and then -2 - (-5) = 3.
                int temp = layerOffsets[1];

                for (int i = 0; i < 3; i += 1)
                {
                    layerOffsets[i] -= layerSpeeds[i];

                    if (i == 1)
                        scrollOffset += temp / 8 - layerOffsets[1] / 8;

                    // Wraps after 128 whole units (1024 in eighths). drawGame maps 128 units to
                    // exactly 176 px, so the repeating image lines up again.
                    if (layerOffsets[i] / 8 < -128)
                        layerOffsets[i] += 1024;
                }

            }

            if (introFrame < 70)
            {
                if (introFrame == 16)
                    playSound(1);

                introFrame = (byte)(introFrame + 1);
            }

            // Drops an enemy once it is fully past the left edge, and moves the drawn window along
            // by one.
            if ((firstEnemy < enemyCount) && (enemyPositions[firstEnemy] - scrollOffset < -frameWidths[enemyTypes[firstEnemy]]))
            {
                firstEnemy += 1;

                if (enemyEnd < enemyCount)
                    enemyEnd += 1;
            }

            // Four-step tick. drawSprite uses its low bit to alternate the animated sprites every
            // frame.
            animTick = ((animTick + 1) % 4);

            // currentObstacle stops at the last entry, so that one stays drawn. A passed kind-2
            // obstacle bumps markerNumber, the digit drawn on kind-2 sprites.
            if ((currentObstacle < obstacleCount - 1) && (obstaclePositions[currentObstacle] - distance < -frameWidths[obstacleKindsCur[currentObstacle]]))
            {
                if (obstacleKindsCur[currentObstacle] == 2)
                    markerNumber = (byte)(markerNumber + 1);

                currentObstacle += 1;
            }

            if (gameMode == 1)
                updateEnemySpawn();
            else if (gameMode == 2)
                updateObstacleSpawn();
            else if (gameMode == 3)
                updateTrain();
            else if (gameMode == 4) {
                updateChaser();
            }

            if (runState != 5)
                drawGame();

            repaint();
            serviceRepaints();

            // The level is over. endLevel ranks the score and takes a name, highScoreScreen shows
            // this mode's table, and unloadImages clears the run. endLevel left menuOpen set, so
            // the next pass shows the main menu.
            if (finishCountdown == 0)
            {
                endLevel();
                highScoreScreen(gameMode - 1, false);

                clearInput();
                unloadImages();
            }

            // The remaining frame time is what the timer thread sleeps before waking this loop
            // again. It is stored once, at least 1, as the timer may read it at any moment.
            sleepTime = Math.max(1, frameDelay - (int)(Calendar.getInstance().getTime().getTime() - frameStart));

            waitForFrame();
        }
    }

    /**
     * Modes 1 and 2: runs the death slowdown and the jump airtime, one step per frame.
     */
    private void updateJump()
    {
        if (dying)
        {
            // After a hit, speed falls 7, 6, ... 0 over eight frames and stays at 0.
            if (deathFrame < 8)
                speed = 7 - deathFrame;
            else
                speed = 0;

            deathFrame = (byte)(deathFrame + 1);

            // Frame 30 gives a single frame at speed 20, which drawPlayerFrame draws standing.
            // Frame 31 ends the death and any jump.
            if (deathFrame == 30)
            {
                speed = 20;
            }
            else if (deathFrame == 31)
            {
                speed = 0;

                dying = false;
                inJump = false;
                jumpTime = 0;
                jumpHeight = 0;
            }

        }
        else if (inJump)
        {
            // Airtime is spent at speed units per frame. At speed 4 with a budget of 45 the jump
            // lasts 12 frames (4 * 12 = 48 > 45); then the player lands at 65 and loses a speed
            // step.
            jumpTime = (byte)(jumpTime + speed);

            if (jumpTime > jumpHeight)
            {
                inJump = false;
                playerY = 65;

                if (speed > 0)
                    speed = speed - 1;
            }

        }
    }

    /**
     * Death sequence for modes 3 and 4. It has the same slowdown as updateJump, and maxFrame is
     * its last frame.
     */
    private void updateDeath(int maxFrame)
    {
        if (dying)
        {
            if (deathFrame < 8)
                speed = 7 - deathFrame;
            else
                speed = 0;

            deathFrame = (byte)(deathFrame + 1);

            if (deathFrame == maxFrame)
            {
                speed = 0;

                dying = false;

                // Undoes the 10 units that drawLevel3 and drawLevel4 add to playerScreenX on a
                // hit, and the 20 that drawPlayer adds to playerY at deathFrame 3.
                playerScreenX -= 10;
                playerY -= 20;

                if (gameMode == 4)
                {
                    // Mode 4 also puts the chaser back at -50 and the thrown object at 50.
                    roadX = -50;

                    jumping = false;

                    jumpY = 50;
                    playerY = 82;
                }
            }
        }
    }

    /**
     * Mode 1: launches an enemy from the right edge as each milestone comes within 128 units, and
     * moves it left with growing speed.
     */
    private void updateEnemySpawn()
    {
        if ((distance < 5000) && (nextObstacle < milestones.length) && (milestones[nextObstacle] - distance < 128))
        {
            // Milestones reached while an enemy is still on screen are skipped, not queued.
            if (!jumping)
            {
                playSound(0);

                jumpY = 128;
                jumpFrame = 1;
                animFrame = 0;

                jumping = true;

                enemyY = spriteIndices[nextSpawn];

                if (nextSpawn < spriteIndices.length - 1)
                    nextSpawn += 1;
                else
                    nextSpawn = 0;
            }

            nextObstacle += 1;
        }

        if (jumping)
        {
            // The step size jumpFrame grows every second frame below 5 and every frame after that,
            // up to 16. The enemy moves 1, 1, 2, 2, 3, 3, 4, 4, 5, 6, 7 ... units per frame and is
            // gone once past x -16.
            jumpY -= jumpFrame;

            if (jumpFrame < 16)
            {
                if (jumpFrame < 5)
                {
                    if (animFrame == 1)
                    {
                        jumpFrame += 1;
                        animFrame = 0;
                    }
                    else
                    {
                        animFrame = (byte)(animFrame + 1);
                    }
                }
                else
                {
                    jumpFrame += 1;
                }
            }

            if (jumpY < -obstacleWidths[0])
                jumping = false;

        }
    }

    /**
     * Mode 2: when the first obstacle of the window is fully past the left edge, the window start
     * moves on and its end grows by one, so normally two obstacles are in play.
     */
    private void updateObstacleSpawn()
    {
        if ((nextObstacle < milestones.length) && (milestones[nextObstacle] - distance < -obstacleWidths[obstacleIndices[nextObstacle]]))
        {
            nextObstacle += 1;

            if (nextSpawn < milestones.length)
                nextSpawn += 1;
        }
    }

    /**
     * Mode 3: recycles the single pair of rows 157 units further on, once roadX is more than 10
     * units behind distance.
     */
    private void updateTrain()
    {
        if ((roadX - distance < -10) && (nextSpawn == 2))
        {
            if (nextObstacle < lanePositions.length - 1)
                nextObstacle += 1;
            else
                nextObstacle = 0;

            roadX += 157;

            // Object type 3..6 comes from roadX's low two bits. The start value 200 gives 3, and
            // the next value 357 gives 4.
            animFrame = (byte)((roadX & 3) + 3);

            // Keeps y plus the object height at most 128. Lane 110 with type 4 (24 high) would
            // reach 134, so enemyY becomes 104.
            if (lanePositions[nextObstacle] + obstacleHeights[animFrame] > 128)
                enemyY = (128 - obstacleHeights[animFrame]);
            else
                enemyY = lanePositions[nextObstacle];

        }
    }

    /**
     * Mode 4 chaser. Nothing moves until the player reaches x 80. Then the chaser at roadX closes
     * by 2 per frame while behind 0, after that by 3 - speed while speed is below 3, and backs off
     * 1 per frame once speed is 3 or more. drawLevel4 kills the player when roadX passes 45. Past
     * distance 5150 the chaser only falls back.
     */
    private void updateChaser()
    {
        if (inJump && !dying)
        {
            // Counts down the 16-frame mode 4 jump. Landing puts the player back at 82 and costs a
            // speed step.
            jumpTime -= 1;

            if (jumpTime == 0)
            {
                inJump = false;
                playerY = 82;

                if (speed > 0)
                    speed -= 1;
            }
        }

        if (distance < 5150)
        {
            if (playerScreenX >= 80)
            {
                animFrame = (byte)((animFrame + 1) % 4);

                if (roadX < 0)
                {
                    roadX += 2;

                }
                else
                {
                    int step = 0;

                    // While the player is dying, the chaser closes in by 4 per frame.
                    if (dying)
                        step = 4;
                    else
                    {
                        if (speed < 3)
                            step = 3 - speed;
                        else if (roadX > 0)
                            step = -1;
                    }

                    roadX += step;
                }

                // A new throw starts once the object has passed x 200. From 50 at level start,
                // that takes 31 frames of +5 after the chaser starts. jumpFrame -2 makes
                // drawLevel4 show the throwing pose first.
                if ((jumpY > 200) && (!dying))
                {
                    playSound(0);

                    jumpY = roadX + 35;
                    jumpFrame = -2;

                    jumping = true;
                }

                // The object moves right 5 units per frame, and the count keeps running between
                // throws until it passes 200 again.
                jumpY += 5;
            }
        }
        else
        {
            animFrame = (byte)((animFrame + 1) % 4);

            int step = 0;

            if (dying)
                step = 4;
            else {
                step = -1;
            }

            roadX += step;

            if (jumping)
                jumpY += 4;
        }
    }

    /**
     * Starts the death sequence with vibration and sound 3. A y of -1 keeps the current height.
     */
    private void startDying(int y)
    {
        vibrate();
        dying = true;
        deathFrame = 0;

        if (y > -1)
            playerY = y;

        playSound(3);
    }

    /**
     * Draws the mode 1 enemy and the player in depth order, and tests for a hit.
     */
    private void drawEnemyLevel1()
    {
        boolean triggerHit = false;

        tempX = 0;

        if ((jumpY < 128) && (jumping))
        {
            tempX = 1;

            if ((!dying) && (hitsStone(jumpY, enemyY, obstacleWidths[0], obstacleHeights[0] - 3)))
                triggerHit = true;
        }

        // An enemy whose bottom is above the player's feet (playerY + 52) is drawn first, behind
        // the player. Otherwise it is drawn after, in front.
        if ((tempX == 1) && (enemyY + obstacleHeights[0] < playerY + 52))
        {
            tempX = 0;

            drawObstacle(jumpY, enemyY, 0);
        }

        drawPlayerFrame(triggerHit, playerY);

        if (tempX == 1)
            drawObstacle(jumpY, enemyY, 0);
    }

    /**
     * Draws each mode 2 obstacle in the window that is less than 128 units ahead, and tests each
     * against the player.
     */
    private void drawEnemiesLevel2()
    {
        boolean triggerHit = false;

        for (int i = nextObstacle; i < nextSpawn; i++)
        {
            tempX = (milestones[i] - distance);

            if (tempX < 128)
            {
                drawObstacle(tempX, laneY[obstacleIndices[i]], obstacleIndices[i]);

                if ((!dying) && (hitsObstacle(tempX, laneY[obstacleIndices[i]], obstacleWidths[obstacleIndices[i]], obstacleHeights[obstacleIndices[i]])))
                    triggerHit = true;
            }
        }

        // A hit drops the player back to ground height 65.
        drawPlayerFrame(triggerHit, 65);
    }

    /**
     * Draws the player for modes 1 and 2. The death starts only after drawing, so the hit frame
     * still shows the normal pose.
     */
    private void drawPlayerFrame(boolean triggerHit, int y)
    {
        if (!dying)
        {
            if (speed > 0)
            {
                if ((gameMode == 2) && (inJump))
                    runFrame = 1;

                drawBigDino();
            }
            else
            {
                drawStandingDino();
            }

        }
        else if (deathFrame == 30)
        {
            drawStandingDino();
        }
        else
        {
            drawDyingDino();
        }

        if (triggerHit)
            startDying(y);
    }

    /**
     * Mode 3: draws a back row at (x - 12, y - 8) and a front row at (x, y). The player goes
     * behind both, between them or in front, depending on where its feet (playerY + 36) are.
     */
    private void drawLevel3()
    {
        // 0: player drawn behind both rows, 1: between them, 2: in front
        int playerLayer = 1;

        tempX = (roadX - distance);

        // The second condition tests the back row, which sits 12 units left of the front one.
        if ((nextSpawn == 2) && (tempX - 12 < 128))
        {
            if (playerY + 36 < enemyY - 8 + obstacleHeights[animFrame])
                playerLayer = 0;
            else if (playerY + 36 > enemyY + obstacleHeights[animFrame])
                playerLayer = 2;

            if (playerLayer == 0)
            {
                drawPlayer();
            }

            drawObstacle(tempX - 12, enemyY - 8, animFrame);

            // The back row kills only a player whose feet are above its bottom, and the front row
            // only one whose feet are below its bottom. Each hit also pushes the player 10 units
            // right.
            if ((!dying) && (inRange(tempX - 12, obstacleWidths[animFrame])) && (playerY + 36 < enemyY - 8 + obstacleHeights[animFrame]))
            {
                startDying(-1);

                playerScreenX += 10;
            }

            if (playerLayer == 1)
            {
                drawPlayer();
            }

            if (tempX < 128)
            {
                drawObstacle(tempX, enemyY, animFrame);

                if ((!dying) && (inRange(tempX, obstacleWidths[animFrame])) && (playerY + 36 > enemyY + obstacleHeights[animFrame]))
                {
                    startDying(-1);

                    playerScreenX += 10;
                }

            }

            if (playerLayer == 2)
            {
                drawPlayer();
            }

        }
        else
        {
            drawPlayer();
        }
    }

    /**
     * Mode 4: draws the player, the chaser and its thrown object. It kills the player on a hit, or
     * once the chaser passes x 45.
     */
    private void drawLevel4()
    {
        drawPlayer();

        if (jumping)
        {
            if (jumpY > 128)
                jumping = false;

            // jumpFrame values -2, -1 and 0 show the throwing pose with object frame 0. After that
            // the object alternates frames 1 and 2.
            if (jumpFrame < 1)
            {
                drawRunnerFall();

                drawRunnerJump(0);
            }
            else
            {
                drawRunner();

                drawRunnerJump(jumpFrame);
            }

            jumpFrame = (jumpFrame + 1);

            if (jumpFrame == 3)
                jumpFrame = 1;

            // hitsFire hits only when playerY > 65, so the mode 4 jump at 65 clears the thrown
            // object.
            if ((!dying) && ((hitsFire(jumpY, 11)) || (roadX > 45)))
            {
                inJump = false;

                playerScreenX += 10;

                startDying(82);
            }

        }
        else
        {
            drawRunner();
        }
    }

    private void drawPlayer()
    {
        if (dying)
        {
            // deathFrame changes once per frame, so this shift of 20 happens once per death, and
            // updateDeath takes it back.
            if (deathFrame == 3)
                playerY += 20;

            if (deathFrame < 3)
                drawStand(72, 0, 43, 42);
            else
                drawStand(72, 42, 43, 26);
        }
        else if (inJump)
        {
            drawLegs();
        }
        else if (speed > 0)
            drawRunDino(runFrame);
        else {
            drawRunDino(4);
        }
    }

    /**
     * Draws a full game frame in order: background layers, score, enemy and obstacle sprites, the
     * start animation, then the mode's player and objects.
     */
    private void drawGame()
    {
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        for ( int i = 0; i < 3; i += 1)
        {
            // World eighths to pixels. An offset of -400 is -50 units, which gives -50 * 176 / 128
            // = -68 px.
            int x = layerOffsets[i] / 8 * 176 / 128;

            backGraphics.drawImage(this.backgroundLayers[i], x, layerY[i], Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(this.backgroundLayers[i], x + canvasWidth, layerY[i], Graphics.TOP | Graphics.LEFT);

            // Layers 0 and 2 repeat every 88 px and layer 1 every 176 px. Each copy is drawn
            // twice, so the wrapped copy fills the right side.
            if (i != 1)
            {
                backGraphics.drawImage(this.backgroundLayers[i], x + 88, layerY[i], Graphics.TOP | Graphics.LEFT);
                backGraphics.drawImage(this.backgroundLayers[i], x + 88 + canvasWidth, layerY[i], Graphics.TOP | Graphics.LEFT);
            }

        }

        drawBitmapText(score / 10 + "]" + score % 10, 2, 2);

        // Enemy sprites scroll with layer 1 through scrollOffset, while the obstacle below uses
        // distance.
        for (int i = firstEnemy; i < enemyEnd; i++)
            drawSprite(enemyTypes[i], this.enemyPositions[i] - this.scrollOffset, 45);

        // Only one obstacle sprite is drawn at a time, at base y 55.
        drawSprite(this.obstacleKindsCur[this.currentObstacle], this.obstaclePositions[this.currentObstacle] - this.distance, 55);

        // The start animation is placed against distance, so it scrolls away. introFrame picks its
        // cell, and the cloud runs between frames 19 and 64.
        if (this.distance < 128)
        {
            this.tempX = (78 - this.distance);

            if ((this.introFrame >= 15) && (this.introFrame <= 20))
                drawBackgroundAt(this.tempX, 36);
            else
                drawBackgroundAt(this.tempX, 0);

            if ((this.introFrame > 18) && (this.introFrame < 65))
                drawCloud(80, this.introFrame - 19);
        }

        if (this.gameMode == 1)
            drawEnemyLevel1();
        else if (this.gameMode == 2)
            drawEnemiesLevel2();
        else if (this.gameMode == 3)
            drawLevel3();
        else if (this.gameMode == 4)
            drawLevel4();
    }

    /**
     * Copies a width x height region of objectImage at (srcX, srcY) to (x, y) through a clip.
     */
    private void drawPart(int x, int y, int srcX, int srcY, int width, int height)
    {
        backGraphics.setClip(x, y, width, height);
        backGraphics.drawImage(objectImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies a 36x32 cell of starImage, taken from column srcX, to world x at screen y 127.
     */
    private void drawBackgroundAt(int x, int srcX)
    {
        backGraphics.setClip(x * 176 / 128, 127, 36, 32);
        backGraphics.drawImage(starImage, x * 176 / 128 - srcX, 127, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Positions and draws one cloud frame. Frames 0..10 follow the tables, and later frames keep
     * drifting.
     */
    private void drawCloud(int x, int frame)
    {
        // Past the tables, the cloud drifts 2 left and 3 up per call and cycles cloudFrames 2 to 5
        // through frame % 4 + 2.
        if (frame >= cloudFrames.length)
        {
            cloudX -= 2;
            cloudY -= 3;
            spriteFrame = cloudFrames[(frame % 4 + 2)];
        }
        else
        {
            cloudX = (x * 176 / 128 + cloudOffsetX[frame]);
            cloudY = (72 + cloudOffsetY[frame]);
            spriteFrame = cloudFrames[frame];
        }

        drawX = (this.cloudX - this.distance);

        backGraphics.setClip(drawX, this.cloudY + 55, 18, 15);
        backGraphics.drawImage(this.starImage, drawX - spriteFrame * 18, this.cloudY + 55 - 32, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws objectImage sprite index at screen-scaled world x and base y, with extra parts for
     * indices 0 and 2.
     */
    private void drawSprite(int index, int x, int y)
    {
        // Indices above 5 alternate with the next one each frame, so 8 shows as 8 and then 9.
        if (index > 5)
            index += (animTick & 1);

        if (visibleLimit >= 128)
            return;

        backGraphics.setClip(x * 176 / 128, frameTopY[index] + y, frameWidths[index], frameHeights[index]);
        backGraphics.drawImage(objectImage, x * 176 / 128 - frameOffsetX[index], frameTopY[index] + y - frameOffsetY[index], Graphics.TOP | Graphics.LEFT);

        if (index == 0)
        {
            if (currentObstacle == 0) {
                drawPart(x * 176 / 128 + 10, frameTopY[index] + y + 16, 72, 83, 20, 22);
            }
            else {
                // Kind 0 starts and ends each level's obstacle block. Past the first entry,
                // drawing it sets crashed once its x falls more than 20 below playerScreenX, which
                // starts finishCountdown.
                drawPart(x * 176 / 128 + 11, frameTopY[index] + y + 15, 92, 85, 19, 35);

                if (x < playerScreenX - 20)
                    crashed = true;

            }

        }
        else if (index == 2)
        {
            // Kind-2 sprites carry markerNumber, drawn as a digit.
            drawDigit(markerNumber, x * 176 / 128 + 11, frameTopY[index] + y + 3);
        }
    }

    /**
     * Draws the chaser at roadX, using one of four 53x47 frames of dinoSecondImage in a 2x2 grid
     * chosen by animFrame.
     */
    private void drawRunner()
    {
        drawX = (roadX * 176 / 128);
        // World y to screen: enemyY 82 gives 82 * 32 / 24 + 43 = 152.
        drawY = (enemyY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 53, 47);
        backGraphics.drawImage(dinoSecondImage, drawX - animFrame % 2 * 53, drawY - animFrame / 2 * 47, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Throwing pose of the chaser, a 61x40 region 94 px down dinoSecondImage.
     */
    private void drawRunnerFall()
    {
        drawX = (roadX * 176 / 128);
        drawY = (enemyY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY + 7, 61, 40);
        backGraphics.drawImage(dinoSecondImage, drawX, drawY + 7 - 94, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the thrown object at x jumpY and fixed world y 102. frame picks a 15x11 cell, counting
     * from 61 px across.
     */
    private void drawRunnerJump(int frame)
    {
        drawX = (jumpY * 176 / 128);
        drawY = (102 * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 15, 11);
        backGraphics.drawImage(dinoSecondImage, drawX - frame * 15 - 61, drawY - 94, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Running dinosaur for modes 1 and 2. runFrame picks one of four 72x75 frames in a 2x2 grid,
     * and a 19x11 piece is drawn just left of the body.
     */
    private void drawBigDino()
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (playerY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 72, 75);
        backGraphics.drawImage(dinoImage, drawX - runFrame % 2 * 72, drawY - runFrame / 2 * 75, Graphics.TOP | Graphics.LEFT);

        backGraphics.setClip(drawX - 19, drawY + 19, 19, 11);
        backGraphics.drawImage(dinoSecondImage, drawX - 19, drawY + 19 - runFrame * 11, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Standing pose from dinoSecondImage, with a 34x17 piece drawn to its left.
     */
    private void drawStandingDino()
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (playerY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 55, 75);
        backGraphics.drawImage(dinoSecondImage, drawX - 19, drawY, Graphics.TOP | Graphics.LEFT);

        backGraphics.setClip(drawX - 34, drawY + 26, 34, 17);
        backGraphics.drawImage(dinoSecondImage, drawX - 34 - 19, drawY + 26 - 75, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Death pose for modes 1 and 2. A body slice sinks 5 units per frame for the first three
     * frames, then a starImage box is drawn at the per-frame offset from the tables.
     */
    private void drawDyingDino()
    {
        if (deathFrame < 3)
        {
            drawDyingRect(playerY + deathFrame * 5, 54, 0);
        }
        else if (deathFrame == 4) {
            drawDyingRect(playerY + 24, 38, 54);
        }
        else {
            drawDyingRect(playerY + 34, 38, 54);
        }

        if (deathFrame < 2)
            drawDinoBox(72, 0, 43, 42);
        else
            drawDinoBox(72, 42, 43, 26);
    }

    private void drawDyingRect(int y, int height, int offset)
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (y * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 91, height);
        backGraphics.drawImage(this.dinoSecondImage, drawX - 74, drawY - offset, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDinoBox(int srcX, int srcY, int width, int height)
    {
        int frame = deathFrame;

        if (frame >= this.playerHitboxX.length)
            frame = this.playerHitboxX.length - 1;

        drawX = ((playerScreenX + playerHitboxX[frame]) * 176 / 128);
        drawY = ((playerY + playerHitboxY[frame]) * spriteHeights[4] / obstacleHeights[4] + 43);

        this.backGraphics.setClip(drawX, drawY, width, height);
        this.backGraphics.drawImage(this.starImage, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies a starImage region to the player's position.
     */
    private void drawStand(int srcX, int srcY, int width, int height)
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (playerY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, width, height);
        backGraphics.drawImage(starImage, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Player for modes 3 and 4, drawn from 24x50 frames side by side; frame 4 is the standing
     * pose.
     */
    private void drawRunDino(int frame)
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (playerY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 24, 50);

        backGraphics.drawImage(dinoImage, drawX - frame * 24, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Jump pose from the second row of dinoImage, in 36 px frames chosen by runFrame. The mode 4
     * takeoff in updateController sets runFrame to 0.
     */
    private void drawLegs()
    {
        drawX = (playerScreenX * 176 / 128);
        drawY = (playerY * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, 36, 50);
        backGraphics.drawImage(dinoImage, drawX - runFrame * 36, drawY - 50, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws bandImage object type at world (x, y), using the spriteWidths, spriteHeights,
     * spriteOffsetX and spriteOffsetY tables.
     */
    private void drawObstacle(int x, int y, int type)
    {
        drawX = (x * 176 / 128);
        drawY = (y * spriteHeights[4] / obstacleHeights[4] + 43);

        backGraphics.setClip(drawX, drawY, spriteWidths[type], spriteHeights[type]);
        backGraphics.drawImage(bandImage, drawX - spriteOffsetX[type], drawY - spriteOffsetY[type], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ranks the finished run within its mode's five slots. If it placed, shifts the lower entries
     * down and runs name entry on a 7x4 letter grid; otherwise shows a result panel until fire.
     */
    private void endLevel()
    {
        boolean madeTop5 = false;
        int i = 0;
        int firstSlot = (this.gameMode - 1) * 5;

        // lower scores rank higher
        for (i = firstSlot; i < firstSlot + 5; i++)
        {
            // Inserts above the first entry the score does not beat, so a tie goes above the older
            // score. In mode 2 (slots 5..9), a score of 900 against 800, 950, ... lands in slot 6.
            if (this.score <= this.highScores[i])
            {
                madeTop5 = true;
                break;
            }
        }

        this.menuOpen = true;
        this.menuLoopActive = true;
        clearInput();

        if (madeTop5)
        {
            // Shifts the later entries down one slot, and the old fifth entry is dropped.
            for (int j = firstSlot + 4; j > i; j--)
            {
                this.highScoreNames[j] = this.highScoreNames[(j - 1)];
                this.highScores[j] = this.highScores[(j - 1)];
            }

            this.highScores[i] = this.score;

            showDialog(this.midlet.stringTable.getLabel((byte)1, this.gameMode - 1), true, false, true);
            drawCenteredText(this.midlet.stringTable.getResultMessage(0) + this.score / 10 + "]" + this.score % 10, 46);

            // Rank within the mode is i % 5 + 1.
            drawCenteredText(this.midlet.stringTable.getResultMessage(1) + (i % 5 + 1) + "]" + this.midlet.stringTable.getResultMessage(2), 64);

            drawCenteredText(this.midlet.stringTable.getResultMessage(3), 77);
            drawCenteredText(this.midlet.stringTable.getResultMessage(4), 98);

            int charCode = 0;

            // The grid has cells 0..27 in rows of seven. Cells 0..25 show glyphs 0..25, cell 26
            // stays blank, and cell 27 shows glyph 26.
            for (int row = 0; row < 4; row++)
            {
                for (int col = 0; col < 7; col++)
                {
                    if (charCode != 26)
                    {
                        if (charCode == 27)
                            charCode -= 1;

                        this.backGraphics.setClip(49 + col * 12, 116 + row * 12, 8, 7);
                        this.backGraphics.drawImage(this.charImage, 49 + col * 12 - charCode * 8, 116 + row * 12, Graphics.TOP | Graphics.LEFT);
                    }
                    charCode += 1;
                }
            }

            // Held keys repeat once every moveDelay frames, and difficulty 11 gives 6. The counter
            // starts one short of a multiple, so unless moveDelay is 1 the first move comes on the
            // second frame of a press.
            int moveDelay = this.difficulty / 2 + 1;
            int moveCounter = moveDelay - 1;
            refreshName();

            this.cursorX = 0;
            this.cursorY = 0;
            moveCursor(0, 0);

            while (this.menuLoopActive)
            {
                this.frameStart = Calendar.getInstance().getTime().getTime();

                if (this.rightPressed > 0)
                {
                    // All four directions share one counter, and a release resets it.
                    if (moveCounter++ % moveDelay == 0)
                        moveCursor(1, 0);

                    if (this.rightPressed == 3)
                    {
                        this.rightPressed = 0;
                        moveCounter = moveDelay - 1;
                    }
                    else
                    {
                        this.rightPressed = 2;
                    }
                }

                if (this.leftPressed > 0)
                {
                    if (moveCounter++ % moveDelay == 0)
                        moveCursor(-1, 0);

                    if (this.leftPressed == 3)
                    {
                        this.leftPressed = 0;
                        moveCounter = moveDelay - 1;
                    }
                    else
                    {
                        this.leftPressed = 2;
                    }
                }

                if (this.upPressed > 0)
                {
                    if (moveCounter++ % moveDelay == 0)
                        moveCursor(0, -1);

                    if (this.upPressed == 3)
                    {
                        this.upPressed = 0;
                        moveCounter = moveDelay - 1;
                    }
                    else
                    {
                        this.upPressed = 2;
                    }
                }

                if (this.downPressed > 0)
                {
                    if (moveCounter++ % moveDelay == 0)
                        moveCursor(0, 1);

                    if (this.downPressed == 3)
                    {
                        this.downPressed = 0;
                        moveCounter = moveDelay - 1;
                    }
                    else
                    {
                        this.downPressed = 2;
                    }
                }

                if (this.firePressed > 0)
                {
                    // Fire value 6 (back or OK) finishes entry. Any other fire value acts on the
                    // cell under the cursor.
                    if (this.firePressed == 6)
                    {
                        this.menuLoopActive = false;
                    }
                    else
                    {
                        // Cell index = cursorX + 7 * cursorY. Cells 0..25 add 'A' to 'Z', and the
                        // blank cell 26 adds '!', which drawBitmapText shows as an empty cell.
                        // Cell 27 deletes the last character.
                        int index = this.cursorX + this.cursorY * 7;

                        if (index < 27)
                        {
                            if (this.nameInput.length() < 7)
                            {
                                char newChar = (char)('A' + index);

                                if (index == 26)
                                    newChar = '!';
                                this.nameInput = this.nameInput + newChar;

                                refreshName();
                            }
                        }
                        else if (this.nameInput.length() > 0)
                        {
                            this.nameInput = this.nameInput.substring(0, this.nameInput.length() - 1);

                            refreshName();
                        }

                    }

                    this.firePressed = 0;
                }

                this.sleepTime = Math.max(1, this.frameDelay - (int)(Calendar.getInstance().getTime().getTime() - this.frameStart));

                waitForFrame();
            }

            if (this.nameInput.length() > 7)
                this.nameInput = this.nameInput.substring(0, 7);

            // The name goes into the slot where the score was inserted.
            this.highScoreNames[i] = this.nameInput;
        }
        else
        {
            showDialog(this.midlet.stringTable.getLabel((byte)1, this.gameMode - 1), true, false, true);
            drawCenteredText(this.midlet.stringTable.getResultMessage(0) + this.score / 10 + "]" + this.score % 10, 56);


            drawCenteredText(this.midlet.stringTable.getResultMessage(5), 86);
            drawCenteredText(this.midlet.stringTable.getResultMessage(6), 111);
            drawCenteredText(this.midlet.stringTable.getResultMessage(7), 126);
            drawCenteredText(this.midlet.stringTable.getResultMessage(8), 156);

            repaint();
            serviceRepaints();

            // Waits, without sleeping, for any fire value.
            while (this.menuLoopActive)
            {
                if (this.firePressed > 0)
                {
                    this.menuLoopActive = false;
                    this.firePressed = 0;
                }

            }

        }

        clearInput();
    }

    /**
     * Erases the cursor square in the panel color, moves it with wrap-around on the 7x4 grid, and
     * redraws it.
     */
    private void moveCursor(int dx, int dy)
    {
        this.backGraphics.setColor(14522709);
        this.backGraphics.drawRect(46 + this.cursorX * 12, 113 + this.cursorY * 12, 12, 12);
        this.cursorX += dx;
        this.cursorY += dy;

        if (this.cursorX > 6)
            this.cursorX = 0;

        if (this.cursorX < 0)
            this.cursorX = 6;

        if (this.cursorY > 3)
            this.cursorY = 0;

        if (this.cursorY < 0)
            this.cursorY = 3;

        this.backGraphics.setColor(16764074);
        this.backGraphics.drawRect(46 + this.cursorX * 12, 113 + this.cursorY * 12, 12, 12);

        repaint();
        serviceRepaints();
    }

    /**
     * Shows the name padded to seven cells with the ']' glyph, at y 170.
     */
    private void refreshName()
    {
        this.nameDisplay = "";

        for (int i = 0; i < 7; i += 1)
        {
            if (i < this.nameInput.length())
                this.nameDisplay = this.nameDisplay + this.nameInput.charAt(i);
            else {
                this.nameDisplay = this.nameDisplay + "]";
            }
        }

        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        this.backGraphics.setColor(14522709);
        this.backGraphics.fillRect(46, 169, 84, 8);
        drawCenteredText(this.nameDisplay, 170);
        repaint();
        serviceRepaints();
        backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Saves only once startup has loaded the scores. Clearing updateThread ends the timer loop,
     * and runState 9 ends menuLoop and gameLoop.
     */
    public void stopGame()
    {
        if (this.gameLoaded)
            saveScores();

        this.mainThread = null;
        this.updateThread = null;

        this.runState = 9;
    }

    public void resetTimer()
    {
        // Frame period in ms for difficulty 0..20: 11 gives (20 - 11) * 10 + 1 = 91, 20 gives 1,
        // and 0 gives 201. Higher difficulty runs faster.
        this.frameDelay = ((20 - this.difficulty) * 10 + 1);
        this.sleepTime = this.frameDelay;
    }

    /**
     * Resets every press flag, so keys pressed earlier do not act on the next screen.
     */
    public void clearInput()
    {
        this.lastDigitKey = -1;
        this.leftPressed = 0;
        this.rightPressed = 0;
        this.upPressed = 0;
        this.downPressed = 0;
        this.firePressed = 0;
    }

    /**
     * Directions come from game actions or from keys 2, 4, 6 and 8, each setting press value 1.
     */
    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);

        if ((action == LEFT) || (keyCode == KEY_NUM4))
            this.leftPressed = 1;

        if ((action == RIGHT) || (keyCode == KEY_NUM6))
            this.rightPressed = 1;

        if ((action == UP) || (keyCode == KEY_NUM2))
            this.upPressed = 1;

        if ((action == DOWN) || (keyCode == KEY_NUM8))
            this.downPressed = 1;

        // In name-entry mode, digit keys go to lastDigitKey and 5 does not set fire, except inside
        // menus below.
        if (this.nameEntryMode)
        {
            if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9))
                this.lastDigitKey = keyCode;

        }
        else if ((action == FIRE) || (keyCode == KEY_NUM5))
        {
            this.firePressed = 1;
        }

        if ((this.menuOpen) && ((action == FIRE) || (keyCode == KEY_NUM5)))
            this.firePressed = 1;

        // In full-screen mode the soft keys come as key codes -6 and -7, not as commands: the
        // left one carries Select, the right one Back, Exit, OK or Menu.
        if (keyCode == this.leftSoftKey)
            this.midlet.commandAction(this.midlet.selectCommand, this);
        else if (keyCode == this.rightSoftKey)
            this.midlet.commandAction(this.midlet.backCommand, this);
    }
    /**
     * Release marks left and right with 3 only in mode 3 and in menus, where loops keep them at 2
     * while held; elsewhere they were already cleared on first use. Up and down always get 3, so
     * updateController can reset its one-time speed cost.
     */
    protected void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);

        if ((this.gameMode == 3) || (this.menuOpen))
        {
            if ((action == LEFT) || (keyCode == KEY_NUM4))
                this.leftPressed = 3;

            if ((action == RIGHT) || (keyCode == KEY_NUM6))
                this.rightPressed = 3;

        }

        if ((action == UP) || (keyCode == KEY_NUM2))
            this.upPressed = 3;

        if ((action == DOWN) || (keyCode == KEY_NUM8))
            this.downPressed = 3;

        // Fire is cleared outright on release, with no 3 state.
        if ((action == FIRE) || (keyCode == KEY_NUM5))
            this.firePressed = 0;
    }

    /**
     * This Runnable runs on two threads. The first, mainThread, finds updateThread null, loads
     * assets and runs the menus, then starts updateThread and enters the game loop. The second
     * also calls loadStartup, but gameLoaded is set by then so it returns at once, and the thread
     * becomes the frame timer. After Exit in the first menus, the first thread just ends.
     */
    public void run()
    {
        loadStartup();

        if (this.updateThread != null)
        {
            // timer thread: wakes the game loop once per frame
            Thread currentThread = Thread.currentThread();

            // Ends when stopGame clears updateThread. notify releases a waiting frame, and this
            // thread then waits up to sleepTime ms.
            while (currentThread == this.updateThread) {
                try {
                    synchronized (this) {
                        notify();
                        wait(this.sleepTime);
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
        else if (this.runState != 9)
        {
            // Starts the timer before entering gameLoop, since waitForFrame needs it for pacing.
            this.updateThread = new Thread(this);
            this.updateThread.start();
            gameLoop();
        }
    }

    /**
     * Sets up level 1..4: copies its table blocks, loads its images and resets all run state.
     * menuLoop then clears menuOpen and returns.
     */
    public void startLevel(int level) {
        int spawnOffset = 0;
        int obstacleOffset = 0;

        this.gameMode = (byte)level;

        // Hint 2 shows over the menu while the images load.
        showHint(2, true);

        if (this.gameMode == 1)
        {
            spawnOffset = 35;
            obstacleOffset = 30;
            this.enemyCount = 32;
            this.obstacleCount = 30;

            this.idleLimit = 6;

            this.jumping = false;
            this.jumpY = 0;
        }
        else if (this.gameMode == 2)
        {
            spawnOffset = 0;
            obstacleOffset = 0;
            this.enemyCount = 35;
            this.obstacleCount = 30;

            this.idleLimit = 6;
        }
        else if (this.gameMode == 3)
        {
            spawnOffset = 67;
            obstacleOffset = 60;
            this.enemyCount = 32;
            this.obstacleCount = 29;

            this.idleLimit = 6;

            this.roadX = 200;
            this.animFrame = (byte)((this.roadX & 3) + 3);

            this.enemyY = this.lanePositions[0];
            this.jumpY = 0;
        }
        else if (this.gameMode == 4)
        {
            spawnOffset = 99;
            obstacleOffset = 89;
            this.enemyCount = 31;
            this.obstacleCount = 27;

            // Mode 4 lets speed fall one step every 6 idle frames, instead of every 7.
            this.idleLimit = 5;

            this.roadX = -50;
            this.enemyY = 82;
            this.animFrame = 0;

            this.jumping = false;

            this.jumpY = 50;
        }

        // Copies this mode's block of the shared tables to index 0 of the working arrays.
        for (int i = spawnOffset; i < spawnOffset + this.enemyCount; i++)
        {
            this.enemyPositions[(i - spawnOffset)] = spawnPositions[i];
            this.enemyTypes[(i - spawnOffset)] = spawnTypes[i];
        }

        for (int i = obstacleOffset; i < obstacleOffset + this.obstacleCount; i++)
        {
            this.obstaclePositions[(i - obstacleOffset)] = obstacleDistances[i];
            this.obstacleKindsCur[(i - obstacleOffset)] = obstacleTypes[i];
        }

        try {
            // Drops the logo and runs collection before loading, to make room for the level
            // images. While the logo is null, drawMenuFrame uses the game frame as its background.
            this.logoImage = null;

            System.gc();

            if (this.backgroundLayers[0] == null)
                this.backgroundLayers[0] = Image.createImage("/pics/back_top.png");

            if (this.backgroundLayers[1] == null)
                this.backgroundLayers[1] = Image.createImage("/pics/back_middle" + this.gameMode + ".png");

            // The middle layer is chosen per mode. The bottom layer goes by mode parity: file 1
            // for modes 1 and 3, file 0 for modes 2 and 4.
            if (this.backgroundLayers[2] == null)
                this.backgroundLayers[2] = Image.createImage("/pics/back_bottom" + this.gameMode % 2 + ".png");

            if (this.starImage == null)
                this.starImage = Image.createImage("/pics/stari.png");

            if (this.gameMode < 3)
            {
                if (this.dinoImage == null)
                    this.dinoImage = Image.createImage("/pics/dino1.png");

                if (this.dinoSecondImage == null)
                    this.dinoSecondImage = Image.createImage("/pics/dino2.png");
            }
            else
            {
                if (this.dinoImage == null)
                    this.dinoImage = Image.createImage("/pics/cavebabe.png");

                // Mode 4 always reloads the chaser sheet into dinoSecondImage.
                if (this.gameMode == 4)
                    this.dinoSecondImage = Image.createImage("/pics/zelenko.png");

            }

        }
        catch (Exception e)
        {
        }

        this.layerY[0] = 0;
        // Layers stack from the top, each starting at the bottom of the one above.
        this.layerY[1] = this.backgroundLayers[0].getHeight();
        this.layerY[2] = (this.layerY[1] + this.backgroundLayers[1].getHeight());

        this.layerOffsets[2] = (this.layerOffsets[1] = this.layerOffsets[0] = 0);
        this.layerSpeeds[2] = (this.layerSpeeds[1] = this.layerSpeeds[0] = 0);

        this.introFrame = 0;
        this.markerNumber = 1;
        this.finishCountdown = 30;
        this.crashed = false;
        this.runFrame = 0;

        if (this.gameMode < 3)
        {
            if (this.gameMode == 1)
                this.playerScreenX = 20;
            else
                this.playerScreenX = 30;

            this.playerY = 65;
        }
        else
        {
            this.playerScreenX = 45;
            this.playerY = 82;
        }

        this.dying = false;
        this.inJump = false;
        this.jumpHeight = 0;

        this.idleCounter = 0;

        this.speed = 0;
        this.facingUp = true;

        this.wasJumping = false;
        this.downKeyDone = false;

        this.score = 0;
        this.distance = 0;
        this.scrollOffset = 0;

        this.nextObstacle = 0;
        // Window starts: two enemies and two mode 2 obstacles in play. Modes 3 and 4 rely on
        // nextSpawn being 2.
        this.nextSpawn = 2;
        this.firstEnemy = 0;
        this.enemyEnd = 2;
        this.currentObstacle = 0;

        this.levelLoaded = false;
        this.menuLoopActive = false;
        // Makes the main menu open as pause menu 10 until the run is over.
        this.resumeAvailable = true;

        clearInput();

        try
        {
            addCommand(this.midlet.menuCommand);
        }
        catch (NullPointerException npe)
        {
        }
    }

    /**
     * Removes all commands, then draws status message hintId in a small centered box over whatever
     * the buffer holds.
     */
    private void showHint(int hintId, boolean transparent)
    {
        removeGameCommands();

        this.backGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);

        // Width is 7 px per character plus 30, so a 10-character message gives 100 px.
        int width = this.midlet.stringTable.getStatusMessage(hintId).length() * 7 + 30;
        int x = (this.canvasWidth - width) / 2;
        int y = (this.canvasHeight - 19) / 2;

        this.backGraphics.setColor(14522709);
        this.backGraphics.fillRect(x, y, width, 19);

        this.backGraphics.setColor(8934690);
        this.backGraphics.drawRect(x + 1, y + 1, width - 3, 16);

        drawCenteredText(this.midlet.stringTable.getStatusMessage(hintId), y + 6);

        repaint();
        serviceRepaints();
    }

    /**
     * Packs the names and scores into saveBuffer and writes it as the single record.
     */
    private void saveScores()
    {
        int i = 0;

        // 11 bytes per entry: 7 name characters and a little-endian int score
        for (int index = 0; index < 20; index++)
        {
            i = index * 11;

            for (int j = 0; j < 7; j++)
            {
                if (j >= this.highScoreNames[index].length())
                    this.saveBuffer[(j + i)] = ' ';
                else {
                    // Names are padded with spaces to 7 bytes, and each character is cut to its
                    // low byte.
                    this.saveBuffer[(j + i)] = (byte)this.highScoreNames[index].charAt(j);
                }
            }
            i = i + 7;
            // Scores are stored little-endian, so 10000 becomes the bytes 16, 39, 0, 0.
            this.saveBuffer[0 + i] = (byte)(this.highScores[index] & 0xFF);
            this.saveBuffer[1 + i] = (byte)(this.highScores[index] >> 8);
            this.saveBuffer[2 + i] = (byte)(this.highScores[index] >> 16);
            this.saveBuffer[3 + i] = (byte)(this.highScores[index] >> 24);
        }

        this.saveBuffer[220] = this.difficulty;
        this.saveBuffer[221] = this.soundOn;
        this.saveBuffer[222] = this.vibrationOn;
        this.saveBuffer[223] = this.musicOn;

        writeRecord("CaveBabe1", this.saveBuffer, 0);
    }

    /**
     * Replaces the named store with one record that holds data from slot to the end. Errors at any
     * step are ignored.
     */
    private void writeRecord(String recordName, byte[] data, int slot)
    {
        try
        {
            // Deleting first leaves exactly one record after addRecord.
            RecordStore.deleteRecordStore(recordName);
        }
        catch (RecordStoreException rs)
        {
        }

        try
        {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
        }
        catch (RecordStoreException rs)
        {
        }

        try
        {
            this.recordStore.addRecord(data, slot, data.length - slot);
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException rs)
        {
        }
    }

    /**
     * Copies the first record of the named store into data, creating the store if it is absent.
     * Returns true only when a record was found.
     */
    private boolean readRecord(String recordName, byte[] data)
    {
        boolean foundRecord = false;

        try
        {
            this.recordStore = RecordStore.openRecordStore(recordName, true);
        }
        catch (RecordStoreException rs)
        {
        }

        try
        {
            RecordEnumeration recordEnum = this.recordStore.enumerateRecords(null, null, true);

            if (recordEnum.hasNextElement())
            {
                // A record shorter than data leaves the rest of data as it was.
                new ByteArrayInputStream(this.recordStore.getRecord(recordEnum.nextRecordId())).read(data, 0, data.length);

                foundRecord = true;
            }

            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rs)
        {
        }
        catch (Exception e)
        {
        }

        return foundRecord;
    }

    /**
     * Plays through the midlet's config when sound is on, ignoring failures.
     */
    private void playSound(int soundId)
    {
        if (this.soundOn == 1)
            try
            {
                this.midlet.gameConfig.playSound(soundId);
            }
            catch (Exception e)
            {
            }
    }

    /**
     * Vibrates for 15 ms when vibration is on.
     */
    private void vibrate()
    {
        try
        {
            if (this.vibrationOn == 1)
                this.display.vibrate(15);
        }
        catch (IllegalArgumentException iae)
        {
        }
        catch (Exception e)
        {
        }
    }

    private void applyAudio()
    {
        try
        {
            if (this.musicOn == 1)
                this.midlet.gameConfig.enableMusic();
            else
                this.midlet.gameConfig.disableMusic();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Fills saveBuffer from the record, or with defaults when none exists, then decodes it into
     * the score arrays and settings. saveLoaded makes later calls skip the read.
     */
    private void loadScores()
    {
        if ((!this.saveLoaded) && (!readRecord("CaveBabe1", this.saveBuffer)))
        {
            String defaultName = "NMF    ";
            int i = 0;

            for (int index = 0; index < 20; index++)
            {
                i = index * 11;

                for (int j = 0; j < 7; j++)
                    this.saveBuffer[(j + i)] = (byte)defaultName.charAt(j);

                // Each default score reads back as 16 + 39 * 256 = 10000, shown as 1000]0.
                this.saveBuffer[(7 + i)] = 16;
                this.saveBuffer[(8 + i)] = 39;
                this.saveBuffer[(9 + i)] = 0;
                this.saveBuffer[(10 + i)] = 0;
            }

            this.saveBuffer[220] = this.difficulty;
            this.saveBuffer[221] = this.soundOn;
            this.saveBuffer[222] = this.vibrationOn;
            this.saveBuffer[223] = this.musicOn;
        }

        for (int index = 0; index < 20; index++)
        {
            int i = index * 11;

            this.highScoreNames[index] = "";

            for (int j = 0; j < 7; j++)
            {
                // Bytes become chars directly, so names keep their space padding.
                this.highScoreNames[index] = this.highScoreNames[index] + (char)this.saveBuffer[(j + i)];
            }
            int b0 = this.saveBuffer[(7 + i)] & 255;
            int b1 = (this.saveBuffer[(8 + i)] & 255) << 8;
            int b2 = (this.saveBuffer[(9 + i)] & 255) << 16;
            int b3 = (this.saveBuffer[(10 + i)] & 255) << 24;

            this.highScores[index] = (b0 | b1 | b2 | b3);
        }

        this.difficulty = this.saveBuffer[220];
        this.soundOn = this.saveBuffer[221];
        this.vibrationOn = this.saveBuffer[222];
        this.musicOn = this.saveBuffer[223];

        // Reapplies the loaded difficulty and music setting.
        resetTimer();
        applyAudio();

        this.saveLoaded = true;
    }

    /**
     * Only copies the back buffer. All other drawing goes to backGraphics.
     */
    public void paint(Graphics g) {
        g.drawImage(this.backBuffer, this.canvasOffsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
