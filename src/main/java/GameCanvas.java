/*
 * The engine: one full-screen 176x220 canvas that owns the frame loop, the key state, the
 * off-screen buffer every screen draws into, the text table and fonts, resource reads, random
 * numbers and 8.8 fixed-point helpers, and the menus built from MenuItem. Everything the other
 * classes call on the engine is static; the canvas instance only runs the loop and takes keys.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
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
    /** Raw MIDP key code of the last key pressed, 0 once consumed. */
    public static int lastKey;
    /** Frames during which new key presses are ignored, after a screen opens. */
    public static int inputDelay;

    // ---- screen ----------------------------------------------------------------------------
    private static Image buffer;
    public static Graphics bufferGraphics;

    // ---- text and fonts --------------------------------------------------------------------
    public static String[] texts;
    private static final Font[] fonts = new Font[18];
    private static final int[] fontColors = new int[18];
    public static int[] fontHeights = new int[18];
    public static int[] fontCharWidths = new int[18];

    public static Random random = new Random();

    // ---- menus -----------------------------------------------------------------------------
    public static MenuItem mainMenu;
    public static MenuItem currentMenu;
    /** Command ids of the selectable options of each menu, by menu. */
    private static final java.util.Hashtable menuCommands = new java.util.Hashtable();
    /** First selectable option of a menu (the lines before it are its text). */
    private static final java.util.Hashtable menuFirstItem = new java.util.Hashtable();
    public static final int CMD_PRACTICE = 3;
    public static final int CMD_EXIT = 2;
    /** Commands CMD_GAME + n choose game n in the practice list. */
    public static final int CMD_GAME = 100;
    /** Text ids of the game names, by game. */
    public static final int TEXT_GAME_NAMES = 100;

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
            buildMainMenu();
        }
        javax.microedition.lcdui.Display.getDisplay(owner).setCurrent(canvas);
        running = true;
        loop = new Thread(canvas);
        loop.start();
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
        if (currentMenu != null) {
            updateMenu();
        }
    }

    private static void render(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (currentMenu != null) {
            drawBackdrop(g);
            drawMenu(g, currentMenu);
        }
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
            lastKey = code;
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
        lastKey = 0;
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

    public static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /** The menu and screen background. */
    public static void drawBackdrop(Graphics g) {
        g.setColor(0x1A4A68);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x2C6A90);
        g.fillRect(0, 0, WIDTH, 24);
    }

    // ---- menus -----------------------------------------------------------------------------

    private static void buildMainMenu() {
        mainMenu = commandMenu(texts[1], null, new int[] {CMD_PRACTICE, CMD_EXIT}, null);
        setMenu(mainMenu, false);
    }

    /** A menu whose items are commands, each labelled by the text of the same id. */
    private static MenuItem commandMenu(String label, String text, int[] commands, MenuItem previous) {
        String[] items = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            items[i] = texts[commands[i]];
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
        switch (command) {
            case CMD_PRACTICE: {
                int[] games = new int[16];
                for (int g = 0; g < games.length; g++) {
                    games[g] = CMD_GAME + g;
                }
                setMenu(commandMenu(texts[CMD_PRACTICE], null, games, menu), false);
                break;
            }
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
        for (int i = 0; i < menu.getOptionCount(); i++) {
            if (i >= first && i == menu.selected) {
                g.setColor(0xF0D020);
                g.fillRect(10, y - 2, WIDTH - 20, line);
            }
            int font = i < first ? 17 : 0;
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

    // ---- numbers ---------------------------------------------------------------------------

    /** A random number from 0 to n - 1; 0 when n is not above 0. */
    public static int random(int n) {
        return n <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % n;
    }

    /** 8.8 fixed-point product. */
    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 8);
    }

    /** 8.8 fixed-point quotient. */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    public static void log(String s) {
        if (debugMode) {
            System.out.println(s);
        }
    }
}
