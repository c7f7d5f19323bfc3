/*
 * The engine: one full-screen 176x220 canvas that owns the frame loop, the key state, the
 * off-screen buffer every screen draws into, the text table and fonts, resource reads, random
 * numbers and 8.8 fixed-point helpers, and the menus built from MenuItem. Everything the other
 * classes call on the engine is static; the canvas instance only runs the loop and takes keys.
 * The demo build's screens call it as GameCore and Drawing, two empty subclasses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 220;
    /** One frame of the loop, in milliseconds. */
    public static final int FRAME = 50;

    public static MIDlet midlet;
    public static GameCanvas canvas;
    private static Thread loop;
    private static boolean running;

    /** When set, frames wait this many milliseconds instead of FRAME. */
    public static int frameWait;
    public static int frameCounter;
    public static boolean debugMode;
    public static int drawCount;

    // ---- keys ------------------------------------------------------------------------------
    private static int pressed;
    private static int held;
    private static int repeated;
    private static int heldFrames;
    /** Raw MIDP key code of the last key pressed, 0 once consumed; keyCode is the same code. */
    public static int lastKey;
    public static int keyCode;
    /** Frames during which new key presses are ignored, after a screen opens. */
    public static int inputDelay;

    // ---- screen ----------------------------------------------------------------------------
    private static Image buffer;
    public static Graphics bufferGraphics;

    // ---- text and fonts --------------------------------------------------------------------
    public static String[] texts;
    /** The text table under the name PicrossScreen and GameFlow read it by. */
    public static String[] messages;
    private static final Font[] fonts = new Font[18];
    private static final int[] fontColors = new int[18];
    public static int[] fontHeights = new int[18];
    public static int[] fontCharWidths = new int[18];

    public static Random random = new Random();

    // ---- the round -------------------------------------------------------------------------
    /** The running round, or null. */
    public static GameFlow flow;
    /** Game 0..17 of the round, and its difficulty 0..2. */
    public static int gameIndex;
    public static int difficulty;
    /** The difficulty again, under the name GameFlow also reads it by. */
    public static int difficultyLevel;
    /** The piece image of the window walk (game 5): 0, 1 or 2. */
    public static int variant;
    public static boolean practiceMode;
    public static int roundIndex;
    public static boolean courseMode;
    public static int[] courseGames;
    public static int courseStep;
    public static int courseScore;
    public static int[] courseResults = new int[8];
    /** The difficulty the last round unlocked, -1 when none. */
    public static int newDifficulty = -1;
    public static int lastSound;
    /** The screen the round returns to, for setScreen. */
    public static final int menuScreen = 1;
    /** Engine input sub-state of a round; a round starts it at 0. */
    public static int inputState;
    /** The open dialog, -1 when none. */
    public static int dialogId = -1;
    /** Show the tip (text 287) on the way back to the menu. */
    public static boolean showTip;
    /** The menu a round was started from. */
    private static MenuItem roundMenu;
    private static boolean roundCounted;
    /** How the screen is refreshed: 3 while a countdown runs. */
    public static int displayMode;
    public static PicrossScreen miniGame;

    // ---- online ---------------------------------------------------------------------------
    /** The online job: 4 upload, 5 score list, 6 download, 7 pay per play, 2 a question. */
    public static int clientState;
    public static int clientPrevState;
    public static int pppGameType;
    public static int billingPppLevel;
    public static byte qaSequence;
    public static String[] answerNames;
    public static long[] answerIds;
    public static String billingBody;
    public static Vector scoreList = new Vector();
    public static Vector dataIds = new Vector();
    public static Vector packNames = new Vector();
    public static int uploadRank;
    /** Set to 100 by the service's answer when a round may start. */
    public static int gameState;
    /** A job is waiting for the service's replies. */
    private static boolean online;
    /** The round command held back until the service or the demo menu lets it start. */
    private static int pendingCommand;
    private static MenuItem pendingMenu;

    // ---- demo build ------------------------------------------------------------------------
    /** The demo plays started. */
    public static int playCount;
    /** The round is paused behind the demo's pause dialog. */
    private static boolean demoPaused;

    // ---- records and art shared by every round --------------------------------------------
    public static Profile records;
    public static Profile profile;
    public static Profile settings;
    private static long startMillis;
    public static SpriteImage[] barSprites;
    public static SpriteImage topBar;
    public static SpriteImage fadeImage;
    public static Effect[] effects;

    // ---- picross ---------------------------------------------------------------------------
    /** Per puzzle type t: smallest cell [2t] and largest cell [2t+1], in pixels. */
    public static final int[] cellSizes = {9, 14, 9, 17, 9, 19, 9, 19};
    public static final int[] viewScales = {2, 3, 6, 2};
    /**
     * Cell size after the reveal, no larger than the type's smallest cell: small enough that the
     * won screen's picture (15x15 for type 0, 10x10 for type 1, 5x5 for type 2) and its lines
     * end above the soft-key bar.
     */
    public static final int[] targetSizes = {4, 7, 9, 9};
    /** 0 a puzzle from the level data, 1 a built-in pattern, 2 free drawing. */
    public static int gameMode;
    public static byte defaultSize = 5;
    public static boolean builtinLevels;
    public static int lastInput = -1;

    // ---- menus -----------------------------------------------------------------------------
    public static MenuItem mainMenu;
    public static MenuItem currentMenu;
    /** The online menu last shown: the score list and a downloaded profile go back to it. */
    public static MenuItem onlineMenu;
    /** Command ids of the selectable options of each menu, by menu. */
    private static final Hashtable menuCommands = new Hashtable();
    /** First selectable option of a menu (the lines before it are its text). */
    private static final Hashtable menuFirstItem = new Hashtable();
    // Menu commands; an item's label is the text of the same id unless said otherwise.
    public static final int CMD_EXIT = 2;
    public static final int CMD_PRACTICE = 3;
    public static final int CMD_OPTIONS = 4;
    /** The two options: profile photos in game 14, and one plain font for the numbers of game 13. */
    public static final int CMD_PHOTOS = 7;
    public static final int CMD_NUMBERS = 8;
    public static final int CMD_COURSE = 11;
    public static final int CMD_SUDOKU = 12;
    public static final int CMD_PICROSS = 13;
    public static final int CMD_ONLINE = 14;
    public static final int CMD_SCORES = 15;
    public static final int CMD_UPLOAD = 16;
    public static final int CMD_BUY = 20;
    public static final int CMD_CANCEL = 21;
    /** Commands CMD_GAME + n choose game n in the practice list. */
    public static final int CMD_GAME = 100;
    /** Commands CMD_LEVEL + d choose difficulty d of the chosen game. */
    public static final int CMD_LEVEL = 120;
    /** Commands CMD_PICROSS_LEVEL + n choose picross level n, CMD_PICROSS_SUB + s its puzzle s. */
    public static final int CMD_PICROSS_LEVEL = 200;
    public static final int CMD_PICROSS_SUB = 230;
    /** Commands CMD_PROFILE + i download listed profile i; CMD_ANSWER + i answer a question. */
    public static final int CMD_PROFILE = 300;
    public static final int CMD_ANSWER = 400;
    /** Commands CMD_DEMO + id are a demo build's own entries, handed to DemoConfig.onCommand(id). */
    public static final int CMD_DEMO = 1000;
    /** The game whose difficulties the practice menu offers. */
    private static int menuGame;
    /** The picross level whose puzzles the menu offers. */
    private static int menuLevel;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /** Loads what every screen needs, shows the main menu and starts the frame loop. */
    public static void start(MIDlet owner) {
        midlet = owner;
        if (canvas == null) {
            canvas = new GameCanvas();
            buffer = Image.createImage(WIDTH, HEIGHT);
            bufferGraphics = buffer.getGraphics();
            loadTexts();
            initFonts();
            records = profile = settings = Profile.load();
            startMillis = System.currentTimeMillis();
            loadSharedArt();
            DemoConfig.setState(1);
            buildMainMenu();
        }
        Display.getDisplay(owner).setCurrent(canvas);
        running = true;
        loop = new Thread(canvas);
        loop.start();
    }

    /** The MIDlet is paused: the loop stops, and a demo build's round waits behind its pause dialog. */
    public static void pause() {
        stop();
        synchronized (GameCanvas.class) {
            if (DemoConfig.isDemoMode() && flow != null && currentMenu == null) {
                DemoConfig.setState(3);
                demoPaused = true;
                setMenu((MenuItem) DemoConfig.getItem(3), false);
            }
        }
    }

    /** Stops the frame loop (pauseApp/destroyApp). */
    public static void stop() {
        running = false;
        Thread t = loop;
        loop = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        while (running && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            try {
                step();
            } catch (Throwable t) {
                log("frame error " + t);
                t.printStackTrace();
            }
            long wait = (frameWait > 0 ? frameWait : FRAME) - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: update the current screen, draw it into the buffer and show it. */
    static void step() {
        synchronized (GameCanvas.class) {
            update();
            render(bufferGraphics);
            endFrame();
            frameCounter++;
            if (inputDelay > 0) {
                inputDelay--;
            }
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static void update() {
        if (online) {
            updateOnline();
        }
        if (isDemoScreen()) {
            DemoConfig.update();
        } else if (flow != null) {
            updateRound();
        } else if (currentMenu != null) {
            updateMenu();
        }
    }

    /** A demo screen is up: the demo menu, or its time or pause dialog. */
    private static boolean isDemoScreen() {
        return currentMenu != null && (currentMenu == DemoConfig.getItem(2) || currentMenu == DemoConfig.getItem(3));
    }

    private static void render(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (isDemoScreen()) {
            DemoConfig.paint(g);
            if (demoPaused) {
                // the pause dialog's screen draws no dialog of its own
                drawDialog(g, 1);
            }
        } else if (flow != null) {
            flow.paint(g);
            g.setClip(0, 0, WIDTH, HEIGHT);
            drawBackdrop(g, flow.cursorX);
        } else if (currentMenu != null) {
            drawBackdrop(g);
            drawMenu(g, currentMenu);
        }
    }

    /**
     * One frame of a round: on the results screen fire or the left soft key confirms, elsewhere
     * the right soft key leaves the round; otherwise GameFlow steps.
     */
    private static void updateRound() {
        if (GameFlow.state == 3 && gameIndex == 17) {
            // the board's won or failed screen takes its own keys back to the menu
            flow.cursorX = 2;
            miniGame.update();
            return;
        }
        if (GameFlow.state == 3) {
            if (!roundCounted) {
                roundCounted = true;
                profile.gamesPlayed++;
                profile.save();
            }
            if (isKeyPressed(16 | 64)) {
                clearKeys();
                flow.endRound();
                return;
            }
        } else if (isKeyPressed(128)) {
            clearKeys();
            courseMode = false;
            setScreen(menuScreen);
            return;
        }
        flow.update2();
    }

    /** Starts an online job: a wait screen while the service is reached. */
    static void startJob(int job) {
        clientPrevState = clientState;
        clientState = job;
        online = true;
        gameState = 0;
        setMenu(createMenu(texts[CMD_ONLINE], texts[17], null, mainMenu, 3), false);
        Client.connect();
    }

    /** Hands the service's replies to MessageLogger, then acts on where they left the job. */
    private static void updateOnline() {
        Client.poll();
        if (clientState == 6) {
            // the downloaded profile stays on screen; the job is done once it is left for the online menu
            if (currentMenu == onlineMenu) {
                online = false;
                clientState = 0;
            }
        } else if (gameState == 100) {
            gameState = 0;
            startGame();
        } else if (clientState == 2 && clientPrevState == 7) {
            // the billing question: buy or cancel
            clientPrevState = 2;
            MenuItem question = createMenu(texts[CMD_ONLINE], billingBody, new String[] {texts[CMD_BUY], texts[CMD_CANCEL]}, mainMenu, 3);
            menuCommands.put(question, new int[] {CMD_BUY, CMD_CANCEL});
            setMenu(question, false);
        }
    }

    public static String getAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    /** A setting of the service, from the JAD. */
    public static String getSetting(String key) {
        return getAppProperty(key);
    }

    /** The online menu, with the rank of the last upload once there is one. */
    private static void showOnlineMenu() {
        String rank = uploadRank > 0 ? formatText(18, new String[] {"" + uploadRank}) : null;
        onlineMenu = commandMenu(texts[CMD_ONLINE], rank, new int[] {CMD_SCORES, CMD_UPLOAD}, mainMenu);
        setMenu(onlineMenu, false);
    }

    /** The score list: rank and name, then points, of each profile; choosing one downloads it. */
    public static void showScores() {
        online = false;
        int count = scoreList.size() / 3;
        String[] items = new String[count];
        int[] commands = new int[count];
        for (int i = 0; i < count; i++) {
            items[i] = scoreList.elementAt(3 * i) + " " + scoreList.elementAt(3 * i + 2);
            commands[i] = CMD_PROFILE + i;
        }
        MenuItem list = createMenu(texts[CMD_SCORES], count == 0 ? texts[22] : null, items, onlineMenu, 0);
        menuCommands.put(list, commands);
        setMenu(list, false);
    }

    /** The upload's rank has come: the online menu shows it. */
    public static void refreshDisplay() {
        showOnlineMenu();
    }

    /** The job is done: back to the online menu. */
    public static void goBack() {
        online = false;
        clientState = 0;
        showOnlineMenu();
    }

    /** The service failed or refused: a message, then back to the main menu. */
    public static void showError(int code) {
        online = false;
        clientState = 0;
        setMenu(createMenu(texts[CMD_ONLINE], texts[19], null, mainMenu, 3), false);
    }

    /** The answers of a question, to choose from. */
    public static void enterState(int state) {
        int count = answerNames == null ? 0 : answerNames.length;
        int[] commands = new int[count];
        for (int i = 0; i < count; i++) {
            commands[i] = CMD_ANSWER + i;
        }
        MenuItem answers = createMenu(texts[CMD_ONLINE], billingBody, answerNames, mainMenu, 3);
        menuCommands.put(answers, commands);
        setMenu(answers, false);
    }

    /** Keeps the next answer of a question. */
    public static void storeAnswer(String name, long id) {
        int i = 0;
        while (answerNames[i] != null) {
            i++;
        }
        answerNames[i] = name;
        answerIds[i] = id;
    }

    /** The service lets the held-back round start. */
    public static void startGame() {
        online = false;
        clientState = 0;
        if (pendingMenu != null) {
            MenuItem menu = pendingMenu;
            pendingMenu = null;
            runCommand(pendingCommand, menu);
        }
    }

    /** Starts a round of a game at a difficulty, coming from the given menu. */
    static void startRound(int game, int level, MenuItem from) {
        gameIndex = game;
        difficulty = difficultyLevel = level;
        GameFlow.demoMode = game >= 16;
        newDifficulty = -1;
        roundMenu = from;
        roundCounted = false;
        currentMenu = null;
        clearKeys();
        flow = new GameFlow(canvas, GameFlow.cellValues[game], game);
    }

    /** A picross puzzle: the board is built, given its level and set to play at once (game 17). */
    static void startPicross(int level, int sub, MenuItem from) {
        practiceMode = false;
        courseMode = false;
        gameMode = 0;
        PicrossScreen.screenState = 0;
        miniGame = new PicrossScreen(canvas);
        miniGame.update();
        miniGame.update();
        PicrossScreen.selectLevel(level, sub);
        PicrossScreen.stageReady = true;
        startRound(17, 0, from);
    }

    /** Practice: the next round of the same game at the same difficulty; a demo plays one. */
    public void nextRound() {
        if (DemoConfig.isDemoMode()) {
            setScreen(menuScreen);
        } else {
            startRound(gameIndex, difficulty, roundMenu);
        }
    }

    /** Leaves a picross level that was lost: the board is dropped. */
    public void leaveLevel() {
        miniGame = null;
    }

    /**
     * A course: one timed game of each category 0 to 3, in that order, at difficulty 0, its
     * results kept by the last round.
     */
    static void startCourse(MenuItem from) {
        courseGames = new int[4];
        for (int category = 0; category < 4; category++) {
            int[] games = new int[4];
            int count = 0;
            for (int g = 0; g < 16; g++) {
                if (GameFlow.cellValues[g] == category) {
                    games[count++] = g;
                }
            }
            courseGames[category] = games[random(count)];
        }
        courseMode = true;
        practiceMode = false;
        courseStep = 0;
        courseScore = 0;
        courseResults = new int[8];
        startRound(courseGames[0], 0, from);
    }

    /** Leaves the round for the screen given: the menu it was started from, or the next course game. */
    public static void setScreen(int screen) {
        freeResources();
        flow = null;
        if (courseMode && ++courseStep < courseGames.length) {
            startRound(courseGames[courseStep], 0, roundMenu);
            return;
        }
        courseMode = false;
        records.save();
        MenuItem back = roundMenu != null ? roundMenu : mainMenu;
        if (practiceMode && roundMenu != null) {
            // the game's difficulty menu again, listing what the rounds unlocked
            int selected = back.selected;
            runCommand(CMD_GAME + gameIndex, back.previous);
            back = currentMenu;
            back.selected = selected;
        }
        if (showTip) {
            showTip = false;
            // titled by the menu entry the round was started from (Course, Sudoku)
            back = createMenu(back.options[back.selected], texts[287], null, back, 3);
        }
        if (DemoConfig.isDemoMode()) {
            // a demo round's end: the time dialog, whose right soft key leads to the main menu
            DemoConfig.setState(4);
        } else {
            setMenu(back, true);
        }
    }

    /** Leaves a demo screen: into the round it held back, or back into the paused round. */
    public static void resumeGame() {
        demoPaused = false;
        currentMenu = null;
        clearKeys();
        if (flow == null) {
            startGame();
        }
    }

    public static void setGameMode(int mode) {
        gameMode = mode;
    }

    /** Asks for the screen to be shown as it stands; mode 3 is a countdown frame. */
    public static void setMode(int mode) {
        displayMode = mode;
    }

    public static void refresh() {
        canvas.repaint();
    }

    /** Drops the play images of the round before the results screen loads its own. */
    public static void freeResources() {
        AnimatedSprite.spriteCache.clear();
        AnimatedSprite.frameCache.clear();
        AnimatedSprite.spritesByFrame.clear();
        System.gc();
    }

    /** The debug shortcut keys are on only in debug mode. */
    public static boolean skipKeysEnabled() {
        return debugMode;
    }

    /** Milliseconds since the engine started. */
    public int time() {
        return (int) (System.currentTimeMillis() - startMillis);
    }

    /** A new record for the game and difficulty being played. */
    public static boolean isNewRecord(int score) {
        return score > records.bestScores[gameIndex][difficulty];
    }

    /** The place of the last course in the course ranking, 0 when it did not place. */
    public static int getRankPosition() {
        return records.lastRank;
    }

    /** The name the placed course was made under. */
    public static String getEntryName() {
        return records.lastRank == 0 ? "" : records.rankNames[records.lastRank - 1];
    }

    /** The soft-key bar, the countdown fade and the effects every round may use. */
    private static void loadSharedArt() {
        barSprites = new SpriteImage[] {new SpriteImage(readResource("bar.png"))};
        topBar = new SpriteImage(readResource("topbar.png"));
        fadeImage = new SpriteImage(readResource("fade.png"));
        effects = new Effect[150];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
        GameFlow.helpLines = new String[] {texts[120], texts[121], texts[122]};
        GameFlow.creditLines = new String[] {texts[125], texts[126], texts[127]};
    }


    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---- keys ------------------------------------------------------------------------------

    /** The engine's key bit for a MIDP key code (0 for keys that only give a digit). */
    private int keyBit(int code) {
        switch (code) {
            case -6:
                return 64;
            case -7:
                return 128;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM7:
                return 1024;
            case KEY_NUM9:
                return 2048;
            case KEY_STAR:
                return 4096;
            case KEY_POUND:
                return 16384;
        }
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 0;
        }
        int action;
        try {
            action = getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        synchronized (GameCanvas.class) {
            int bit = keyBit(code);
            pressed |= bit;
            held |= bit;
            heldFrames = 0;
            lastKey = keyCode = code;
        }
    }

    protected void keyReleased(int code) {
        synchronized (GameCanvas.class) {
            held &= ~keyBit(code);
        }
    }

    protected void keyRepeated(int code) {
        synchronized (GameCanvas.class) {
            repeated |= keyBit(code);
        }
    }

    /** True when a key of the mask was pressed this frame. */
    public static boolean isKeyPressed(int mask) {
        return inputDelay == 0 && (pressed & mask) != 0;
    }

    /** True while a key of the mask is held down. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** A pulse while a key is held: the press, then every third frame after a short wait. */
    public static boolean isTapped(int mask) {
        return isKeyPressed(mask) || (repeated & mask) != 0
                || ((held & mask) != 0 && heldFrames >= 6 && heldFrames % 3 == 0);
    }

    /** Forgets every key: presses, holds, repeats and the last raw key. */
    public static void clearKeys() {
        pressed = 0;
        held = 0;
        repeated = 0;
        lastKey = keyCode = 0;
    }

    /** Key checks under the names their callers use. */
    public static boolean isDown(int mask) {
        return isKeyPressed(mask);
    }

    public static boolean isFirePressed() {
        return isKeyPressed(16);
    }

    /** Debug cheats (0: show the solution), on the 0 key in debug mode only. */
    public static boolean wasPressed(int cheat) {
        return debugMode && cheat == 0 && lastKey == KEY_NUM0;
    }

    /** Consumes this frame's presses; keys held down stay held. */
    public static void endFrame() {
        pressed = 0;
        repeated = 0;
        if (held != 0) {
            heldFrames++;
        }
    }

    // ---- text ------------------------------------------------------------------------------

    /** Reads /texts.txt: one "id=text" entry a line, "\n" for a line break. */
    private static void loadTexts() {
        texts = new String[400];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
        byte[] data = readResource("texts.txt");
        String all;
        try {
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            all = new String(data);
        }
        int pos = 0;
        while (pos < all.length()) {
            int end = all.indexOf('\n', pos);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(pos, end);
            pos = end + 1;
            int eq = line.indexOf('=');
            if (eq <= 0 || line.charAt(0) == '#') {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = line.substring(eq + 1);
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            texts[id] = text.length() == 0 ? "" : replace(text, "\\n", "\n");
        }
        messages = texts;
    }

    private static String replace(String s, String what, String with) {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int at;
        while ((at = s.indexOf(what, pos)) >= 0) {
            sb.append(s.substring(pos, at)).append(with);
            pos = at + what.length();
        }
        return sb.append(s.substring(pos)).toString();
    }

    public static String getText(int id) {
        return texts[id];
    }

    /** Text id with {0}, {1}, ... replaced by the arguments in order. */
    public static String formatText(int id, String[] args) {
        String s = texts[id];
        for (int i = 0; args != null && i < args.length; i++) {
            s = replace(s, "{" + i + "}", args[i]);
        }
        return s;
    }

    /** Splits text into lines no wider than width pixels in the font; '\n' always breaks. */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        Font f = fonts[font];
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            int p = 0;
            while (p < para.length()) {
                int sp = para.indexOf(' ', p);
                String word = para.substring(p, sp < 0 ? para.length() : sp);
                p = sp < 0 ? para.length() : sp + 1;
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && f.stringWidth(tryLine) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = tryLine;
                }
            }
            lines.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // ---- fonts and drawing -----------------------------------------------------------------

    private static void initFonts() {
        for (int i = 0; i < fonts.length; i++) {
            int style = Font.STYLE_PLAIN;
            int size = Font.SIZE_SMALL;
            int color = 0x202020;
            switch (i) {
                case 1:
                    style = Font.STYLE_BOLD;
                    size = Font.SIZE_MEDIUM;
                    break;
                case 2:
                    color = 0xF0D020;
                    break;
                case 3:
                case 12:
                    style = Font.STYLE_BOLD;
                    size = Font.SIZE_LARGE;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                    style = Font.STYLE_BOLD;
                    size = Font.SIZE_MEDIUM;
                    break;
                case 14:
                case 15:
                    color = 0x909090;
                    break;
                case 17:
                    style = Font.STYLE_BOLD;
                    color = 0xF8F8F0;
                    break;
            }
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
            fontColors[i] = color;
            fontHeights[i] = fonts[i].getHeight();
            fontCharWidths[i] = fonts[i].charWidth('0');
        }
    }

    /** Draws text in a font slot; the anchor may use VCENTER, which MIDP strings lack. */
    public static void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        Font f = fonts[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        }
        g.setFont(f);
        g.setColor(fontColors[font]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawString(int font, Graphics g, String s, int x, int y, int anchor) {
        drawText(font, g, s, x, y, anchor);
    }

    public static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /** Milliseconds as m:ss, with tenths when asked; minutes may be left out below one. */
    public static String formatNumber(int ms, boolean minutes, boolean tenths) {
        int seconds = ms / 1000;
        String s = minutes || seconds >= 60 ? seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 : "" + seconds;
        return tenths ? s + "." + ms % 1000 / 100 : s;
    }

    public static String numberText(int n) {
        return "" + n;
    }

    /** A framed panel: a light fill inside a dark border, or the border alone. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean outlineOnly, int rgb) {
        if (!outlineOnly) {
            g.setColor(rgb);
            g.fillRoundRect(x, y, w, h, 8, 8);
        }
        g.setColor(0x2C6A90);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    public static void fillBackground(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, WIDTH, HEIGHT);
    }

    /**
     * The soft-key bar at the bottom: mode 2 labels the left key (confirm), mode 4 the right key
     * (back); other bits add nothing.
     */
    public static void drawBackdrop(Graphics g, int mode) {
        if ((mode & 6) == 0) {
            return;
        }
        int h = barSprites[0].height;
        barSprites[0].drawAnchored(g, 0, HEIGHT - h);
        if ((mode & 2) != 0) {
            drawText(17, g, texts[5], 2, HEIGHT - (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        if ((mode & 4) != 0) {
            drawText(17, g, texts[6], WIDTH - 2, HEIGHT - (h >> 1), Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    /** Draws the open menu or dialog over the screen. */
    public static void drawFrame(Graphics g) {
        if (currentMenu != null) {
            drawDialog(g, 1);
        }
    }

    /** The current menu as a framed box in the middle of the screen. */
    public static void drawDialog(Graphics g, int style) {
        MenuItem menu = currentMenu;
        int line = fontHeights[0] + 2;
        int h = (menu.getOptionCount() + 1) * line + 12;
        int y = HEIGHT - h >> 1;
        drawPanel(g, 8, y, WIDTH - 16, h, false, 0xF8F8F0);
        drawText(style, g, menu.label, WIDTH >> 1, y + 6, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < menu.getOptionCount(); i++) {
            drawText(0, g, menu.options[i], WIDTH >> 1, y + 6 + (i + 1) * line, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Fills the polygon of the points (xs[i] + dx, ys[i] + dy), concave ones too: each scan line
     * is filled between pairs of edge crossings.
     */
    public static void fillPolygon(Graphics g, int[] xs, int dx, int[] ys, int dy) {
        int n = xs.length;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[i]);
            bottom = Math.max(bottom, ys[i]);
        }
        int[] cross = new int[n];
        for (int y = top; y <= bottom; y++) {
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int y1 = ys[j];
                int y2 = ys[i];
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    cross[count++] = xs[j] + (y - y1) * (xs[i] - xs[j]) / (y2 - y1);
                }
            }
            for (int a = 1; a < count; a++) {
                for (int b = a; b > 0 && cross[b - 1] > cross[b]; b--) {
                    int t = cross[b];
                    cross[b] = cross[b - 1];
                    cross[b - 1] = t;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                g.drawLine(cross[k] + dx, y + dy, cross[k + 1] + dx, y + dy);
            }
        }
    }

    /** The menu and screen background. */
    public static void drawBackdrop(Graphics g) {
        g.setColor(0x1A4A68);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x2C6A90);
        g.fillRect(0, 0, WIDTH, 24);
    }

    public static void drawBackground(Graphics g) {
        drawBackdrop(g);
    }

    // ---- menus -----------------------------------------------------------------------------

    private static void buildMainMenu() {
        int[] commands = {CMD_PRACTICE, CMD_COURSE, CMD_SUDOKU, CMD_PICROSS, CMD_ONLINE, CMD_OPTIONS, CMD_EXIT};
        if (DemoConfig.isDemoMode()) {
            // a demo build's own entries come first: buy the full game, more games
            int[] demo = new int[commands.length + 2];
            demo[0] = CMD_DEMO;
            demo[1] = CMD_DEMO + 101;
            System.arraycopy(commands, 0, demo, 2, commands.length);
            commands = demo;
        }
        mainMenu = commandMenu(texts[1], null, commands, null);
        setMenu(mainMenu, false);
    }

    /** An option's label with its state: text 9 (on) or 10 (off) in the option's text. */
    private static String optionLabel(int option, boolean on) {
        return formatText(option, new String[] {texts[on ? 9 : 10]});
    }

    /** A menu whose items are commands, each labelled by the text of the same id (a demo entry by DemoConfig). */
    private static MenuItem commandMenu(String label, String text, int[] commands, MenuItem previous) {
        String[] items = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            items[i] = commands[i] >= CMD_DEMO ? (String) DemoConfig.getItem(commands[i] - CMD_DEMO) : texts[commands[i]];
        }
        MenuItem menu = createMenu(label, text, items, previous, 0);
        menuCommands.put(menu, commands);
        return menu;
    }

    /**
     * A menu: its text wrapped into lines, then its selectable items; previous is where the
     * right soft key goes back to.
     */
    public static MenuItem createMenu(String label, String text, String[] items, MenuItem previous, int type) {
        String[] lines = text == null ? new String[0] : wrapText(text, WIDTH - 20, 0);
        int count = items == null ? 0 : items.length;
        String[] options = new String[lines.length + count];
        System.arraycopy(lines, 0, options, 0, lines.length);
        for (int i = 0; i < count; i++) {
            options[lines.length + i] = items[i];
        }
        MenuItem menu = new MenuItem(label, options, type);
        menu.previous = previous;
        menu.selected = lines.length;
        menuFirstItem.put(menu, new Integer(lines.length));
        return menu;
    }

    public static void setMenu(MenuItem menu, boolean keepSelection) {
        if (!keepSelection) {
            menu.selected = firstItem(menu);
        }
        currentMenu = menu;
    }

    private static int firstItem(MenuItem menu) {
        Integer first = (Integer) menuFirstItem.get(menu);
        return first == null ? 0 : first.intValue();
    }

    /** Up and down move the selection, fire or the left soft key selects, the right goes back. */
    public static void updateMenu() {
        MenuItem menu = currentMenu;
        int first = firstItem(menu);
        int count = menu.getOptionCount() - first;
        if (count > 0 && isKeyPressed(1)) {
            menu.selected = first + (menu.selected - first + count - 1) % count;
        } else if (count > 0 && isKeyPressed(2)) {
            menu.selected = first + (menu.selected - first + 1) % count;
        } else if (isKeyPressed(16 | 64)) {
            selectMenu();
        } else if (isKeyPressed(128) && menu.previous != null) {
            setMenu(menu.previous, false);
        }
    }

    /** Runs the command of the selected option of the current menu. */
    public static void selectMenu() {
        MenuItem menu = currentMenu;
        int[] commands = (int[]) menuCommands.get(menu);
        int index = menu.selected - firstItem(menu);
        if (commands == null || index < 0 || index >= commands.length) {
            return;
        }
        clearKeys();
        int command = commands[index];
        if (startsRound(command) && DemoConfig.isDemoMode()) {
            // a demo build shows its demo menu first; its right soft key lets the round start
            pendingCommand = command;
            pendingMenu = menu;
            DemoConfig.setState(2);
            return;
        }
        if (startsRound(command) && getAppProperty("billing") != null) {
            // pay per play: the service is asked first, and the round starts only if it says so
            pendingCommand = command;
            pendingMenu = menu;
            startJob(7);
            return;
        }
        runCommand(command, menu);
    }

    private static boolean startsRound(int command) {
        return command == CMD_COURSE || command == CMD_SUDOKU || command >= CMD_LEVEL && command < CMD_LEVEL + 3
                || command >= CMD_PICROSS_SUB && command < CMD_PICROSS_SUB + 5;
    }

    /** Runs a menu command chosen in the menu given. */
    private static void runCommand(int command, MenuItem menu) {
        if (command >= CMD_DEMO) {
            DemoConfig.onCommand(command - CMD_DEMO, menu.options[menu.selected]);
            return;
        }
        switch (command) {
            case CMD_ONLINE:
                showOnlineMenu();
                break;
            case CMD_SCORES:
                startJob(5);
                break;
            case CMD_UPLOAD:
                startJob(4);
                break;
            case CMD_CANCEL:
                online = false;
                clientState = 0;
                setMenu(mainMenu, false);
                break;
            case CMD_BUY:
                try {
                    Client.sendAnswer(qaSequence, answerIds == null ? 1 : answerIds[0]);
                } catch (Exception e) {
                    showError(1);
                }
                break;
            case CMD_PRACTICE: {
                int[] games = new int[16];
                for (int g = 0; g < games.length; g++) {
                    games[g] = CMD_GAME + g;
                }
                setMenu(commandMenu(texts[CMD_PRACTICE], null, games, menu), false);
                break;
            }
            default:
                if (command >= CMD_GAME && command < CMD_GAME + 18) {
                    menuGame = command - CMD_GAME;
                    int[] levels = new int[3];
                    int count = 0;
                    for (int d = 0; d < 3; d++) {
                        if (records.unlocked[menuGame][d]) {
                            levels[count++] = CMD_LEVEL + d;
                        }
                    }
                    int[] offered = new int[count];
                    System.arraycopy(levels, 0, offered, 0, count);
                    setMenu(commandMenu(texts[command], null, offered, menu), false);
                } else if (command >= CMD_PROFILE && command < CMD_PROFILE + 100) {
                    // the listed profile: its data id stands at the same index in dataIds
                    Client.requestData(Long.parseLong((String) dataIds.elementAt(command - CMD_PROFILE)));
                    startJob(6);
                } else if (command >= CMD_ANSWER && command < CMD_ANSWER + 50) {
                    Client.sendAnswer(qaSequence, answerIds[command - CMD_ANSWER]);
                } else if (command >= CMD_PICROSS_LEVEL && command < CMD_PICROSS_SUB) {
                    menuLevel = command - CMD_PICROSS_LEVEL;
                    String[] titles = new String[5];
                    int[] puzzles = new int[5];
                    for (int sub = 0; sub < 5; sub++) {
                        titles[sub] = texts[308 + 5 * menuLevel + sub];
                        puzzles[sub] = CMD_PICROSS_SUB + sub;
                    }
                    MenuItem subs = createMenu(texts[command], null, titles, menu, 0);
                    menuCommands.put(subs, puzzles);
                    setMenu(subs, false);
                } else if (command >= CMD_PICROSS_SUB && command < CMD_PICROSS_SUB + 5) {
                    startPicross(menuLevel, command - CMD_PICROSS_SUB, menu);
                } else if (command >= CMD_LEVEL && command < CMD_LEVEL + 3) {
                    practiceMode = true;
                    courseMode = false;
                    startRound(menuGame, command - CMD_LEVEL, menu);
                }
                break;
            case CMD_COURSE:
                startCourse(menu);
                break;
            case CMD_SUDOKU:
                practiceMode = false;
                courseMode = false;
                startRound(16, 0, menu);
                break;
            case CMD_PICROSS: {
                // Levels of types 0 to 2 have puzzles; type 3 levels have none.
                int[] levels = new int[PicrossScreen.levelTable.length / 2];
                int count = 0;
                for (int level = 0; level < levels.length; level++) {
                    if (PicrossScreen.levelTable[2 * level] < 3) {
                        levels[count++] = CMD_PICROSS_LEVEL + level;
                    }
                }
                int[] offered = new int[count];
                System.arraycopy(levels, 0, offered, 0, count);
                setMenu(commandMenu(texts[CMD_PICROSS], null, offered, menu), false);
                break;
            }
            case CMD_OPTIONS: {
                MenuItem options = commandMenu(texts[CMD_OPTIONS], null, new int[] {CMD_PHOTOS, CMD_NUMBERS}, menu);
                options.options[0] = optionLabel(CMD_PHOTOS, settings.photosEnabled);
                options.options[1] = optionLabel(CMD_NUMBERS, settings.options[7] != 0);
                setMenu(options, false);
                break;
            }
            case CMD_PHOTOS:
                settings.photosEnabled = !settings.photosEnabled;
                menu.setSelectedOption(optionLabel(CMD_PHOTOS, settings.photosEnabled));
                settings.save();
                break;
            case CMD_NUMBERS:
                settings.options[7] = settings.options[7] == 0 ? 1 : 0;
                menu.setSelectedOption(optionLabel(CMD_NUMBERS, settings.options[7] != 0));
                settings.save();
                break;
            case CMD_EXIT:
                stop();
                midlet.notifyDestroyed();
                break;
        }
    }

    private static void drawMenu(Graphics g, MenuItem menu) {
        drawText(1, g, menu.label, WIDTH >> 1, 12, Graphics.HCENTER | Graphics.VCENTER);
        int first = firstItem(menu);
        int line = fontHeights[0] + 4;
        int y = 40;
        // a list longer than the screen scrolls so that the selection stays in view
        int rows = (HEIGHT - 8 - y) / line;
        int top = Math.max(0, Math.min(menu.selected - rows + 1, menu.getOptionCount() - rows));
        for (int i = top; i < menu.getOptionCount() && i < top + rows; i++) {
            if (i >= first && i == menu.selected) {
                g.setColor(0xF0D020);
                g.fillRect(10, y - 2, WIDTH - 20, line);
            }
            int font = i >= first && i == menu.selected ? 0 : 17;
            drawText(font, g, menu.options[i], WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += line;
        }
    }

    // ---- resources -------------------------------------------------------------------------

    /** A resource file of the jar by name, or null when there is none. */
    public static InputStream openResource(String name) {
        return GameCanvas.class.getResourceAsStream("/" + name);
    }

    /** The bytes of a resource file by name, or null when there is none. */
    public static byte[] readResource(String name) {
        InputStream in = openResource(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The bytes of a numbered resource. */
    public static byte[] resource(int id) {
        return readResource("r/" + id);
    }

    /** The same read, under the names its other callers use. */
    public static byte[] loadBytes(int id) {
        return resource(id);
    }

    public static byte[] loadResource(int id) {
        return resource(id);
    }

    public static byte[] loadResource(String name) {
        return readResource(name);
    }

    public static byte[] readResource(int id) {
        return resource(id);
    }

    /** The resource id of a frame id stored in a sprite file: the same number. */
    public static int mapId(int id) {
        return id;
    }

    /** The PNG with its palette (PLTE) replaced by the given RGB triples. */
    public static byte[] join(byte[] png, byte[] palette) {
        int pos = 8;
        while (pos + 8 <= png.length) {
            int len = ((png[pos] & 0xFF) << 24) | ((png[pos + 1] & 0xFF) << 16) | ((png[pos + 2] & 0xFF) << 8) | (png[pos + 3] & 0xFF);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                byte[] out = new byte[png.length - len + palette.length];
                System.arraycopy(png, 0, out, 0, pos);
                int p = pos;
                out[p++] = (byte) (palette.length >>> 24);
                out[p++] = (byte) (palette.length >>> 16);
                out[p++] = (byte) (palette.length >>> 8);
                out[p++] = (byte) palette.length;
                System.arraycopy(png, pos + 4, out, p, 4);
                System.arraycopy(palette, 0, out, p + 4, palette.length);
                int crc = crc32(out, p, 4 + palette.length);
                p += 4 + palette.length;
                out[p++] = (byte) (crc >>> 24);
                out[p++] = (byte) (crc >>> 16);
                out[p++] = (byte) (crc >>> 8);
                out[p++] = (byte) crc;
                System.arraycopy(png, pos + 12 + len, out, p, png.length - pos - 12 - len);
                return out;
            }
            pos += 12 + len;
        }
        return png;
    }

    private static int crc32(byte[] data, int off, int len) {
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= data[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
            }
        }
        return ~c;
    }

    /** Lets the screen show while a long load runs. */
    public static void yieldFrame() {
        Thread.yield();
    }

    /** A free effect slot, or the first one when all are busy. */
    public static int nextEffectSlot() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].state == 0) {
                return i;
            }
        }
        return 0;
    }

    // ---- numbers ---------------------------------------------------------------------------

    /** A random number from 0 to n - 1; 0 when n is not above 0. */
    public static int random(int n) {
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /** The same, under the names GameFlow calls it by. */
    public static int randomInt(int n) {
        return random(n);
    }

    public static int nextInt(int n) {
        return random(n);
    }

    /** A random offset from -n to n. */
    public static int randomOffset(int n) {
        return random(2 * n + 1) - n;
    }

    /** Puts the values in a random order. */
    public static void shuffle(int[] values) {
        for (int i = values.length - 1; i > 0; i--) {
            int j = random(i + 1);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    /** Sine of an angle in degrees, in 8.8 fixed point. */
    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    /** 8.8 fixed-point product. */
    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 8);
    }

    /** 8.8 fixed-point quotient; 0 for a zero divisor (an empty timer bar before a round). */
    public static int fixedDiv(int a, int b) {
        return b == 0 ? 0 : (int) (((long) a << 8) / b);
    }

    public static int mulFixed(int a, int b) {
        return fixedMul(a, b);
    }

    public static int divFixed(int a, int b) {
        return fixedDiv(a, b);
    }

    public static void log(String s) {
        if (debugMode) {
            System.out.println(s);
        }
    }

    public static void logMessage(String s) {
        log(s);
    }
}
