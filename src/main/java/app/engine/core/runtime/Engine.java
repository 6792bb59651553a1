/*
 * Boots the game and serves as the static API its boards call. startApp reads key=value defaults
 * from the /settings.txt resource, overlays the pairs saved in record 1 of the SETTINGS store,
 * builds the full-screen View canvas and opens the default view. setView(int) shows either a Grid
 * subclass made by reflection or a text screen with soft keys that lead to other views. The View
 * thread calls the board's update and processTurn about every 40 ms and repaints. keyPressed and
 * pointerPressed route input either to the soft keys or to the board.
 */
package app.engine.core.runtime;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import grid.Grid;

/**
 * The game's MIDlet and the static facade its classes call: settings, images, record stores and
 * the views, each a board or a text screen, shown on one full-screen canvas with two soft keys.
 * Every frame, key, tap and paint runs holding the lock Engine.class.
 */
public class Engine extends MIDlet {

    /**
     * View number meaning "no view": lookup returns it for a missing or non-numeric key, and
     * softKey ignores it.
     */
    public static final int blankView = 0;
    /**
     * Set from the canvas at start and updated by sizeChanged; resetClip and the text layout read
     * them.
     */
    public static int screenWidth, screenHeight;
    private static final String SETTINGS = "settings";
    private static final int LEFT_SOFT_KEY = -6, RIGHT_SOFT_KEY = -7;
    /**
     * Defaults from the resource, overwritten by stored and put values; getString reads only this
     * table.
     */
    private static final Hashtable settings = new Hashtable();
    /** The values put, kept in the record store SETTINGS. */
    private static final Hashtable stored = new Hashtable();
    /**
     * Images cached by resource path for loadImage.
     */
    private static final Hashtable images = new Hashtable();
    private static final Random random = new Random();
    /**
     * Set by the first startApp and cleared by destroyApp; the frame loop in View.run ends once it
     * is null.
     */
    private static Engine midlet;
    /**
     * The board on screen, or null while a text screen is shown.
     */
    private static Grid board;
    /** The text screen's lines, split by '|'. */
    private static String text = "";
    private static String leftLabel = "", rightLabel = "";
    /**
     * View numbers that the left and right soft keys open.
     */
    private static int leftView = blankView, rightView = blankView;

    protected void startApp() {
        synchronized (Engine.class) {
            // MIDP calls startApp again after a pause; returning keeps the current view and starts
            // no second frame thread.
            if (midlet != null) {
                return;
            }
            midlet = this;
            try {
                // Each byte becomes one char, so only single-byte text reads as written. A missing
                // resource gives a null stream, and the NullPointerException skips the stored
                // values too.
                InputStream in = getClass().getResourceAsStream("/settings.txt");
                StringBuffer defaults = new StringBuffer();
                int c;
                while ((c = in.read()) != -1) {
                    defaults.append((char) c);
                }
                in.close();
                parse(defaults.toString(), settings);
                // Passing false makes opening fail when nothing was ever put; the exception is
                // swallowed and the defaults stand.
                RecordStore store = RecordStore.openRecordStore(SETTINGS, false);
                String put = new String(store.getRecord(1));
                store.closeRecordStore();
                // Parsing after the defaults lets stored values win. Copying them into stored as
                // well means the next putString rewrites all of them.
                parse(put, settings);
                parse(put, stored);
            } catch (Exception e) {
            }
            View canvas = new View();
            canvas.setFullScreenMode(true);
            // The size is read after full-screen mode is set.
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            Display.getDisplay(this).setCurrent(canvas);
            // The view is chosen before the thread starts, so the first frame already has a board
            // or a text.
            setView(defaultView());
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        synchronized (Engine.class) {
            // Same hook that leaveBoard calls when a board is left.
            if (board != null) {
                board.resumeGame();
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        synchronized (Engine.class) {
            // The board is left before midlet is cleared, which ends the frame loop.
            leaveBoard();
            midlet = null;
        }
    }

    /**
     * Reads key=value lines into the table.
     */
    private static void parse(String lines, Hashtable into) {
        // Example: "level=3" puts level → "3". Lines without '=' or starting with '=' are skipped,
        // and a later duplicate key overwrites an earlier one. trim removes a trailing '\r', but
        // spaces around '=' stay in the key and value.
        int start = 0;
        while (start < lines.length()) {
            int end = lines.indexOf('\n', start);
            if (end < 0) {
                end = lines.length();
            }
            String line = lines.substring(start, end).trim();
            int equals = line.indexOf('=');
            if (equals > 0) {
                into.put(line.substring(0, equals), line.substring(equals + 1));
            }
            // At the last line end equals the length, so start passes it and the loop stops.
            start = end + 1;
        }
    }

    public static String getString(String key, String def) {
        String value = (String) settings.get(key);
        return value != null ? value : def;
    }

    public static int getInt(String key, int def) {
        try {
            // A missing key yields "", which fails to parse, so both a missing and a non-numeric
            // value give def.
            return Integer.parseInt(getString(key, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Rebuilds the whole text from stored, in Hashtable order. It drops the store and writes one
     * new record, so startApp finds it as record 1. A failed write is ignored, while the in-memory
     * value still holds.
     */
    public static void putString(String key, String value) {
        settings.put(key, value);
        stored.put(key, value);
        StringBuffer lines = new StringBuffer();
        for (Enumeration keys = stored.keys(); keys.hasMoreElements();) {
            Object name = keys.nextElement();
            lines.append(name).append('=').append(stored.get(name)).append('\n');
        }
        byte[] data = lines.toString().getBytes();
        // Deleting first means the new store's first record gets id 1.
        deleteStore(SETTINGS);
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteStore(String name) {
        // Failures, such as a store that doesn't exist, are ignored.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * The image of a resource, read once; null when it can't be read.
     */
    public static Image loadImage(String path) {
        // Only successful loads are cached, so a missing image is tried again on every call.
        Image image = (Image) images.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                images.put(path, image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public static int random(int n) {
        // Returns 0 to n-1; n must be positive.
        return random.nextInt(n);
    }

    public static void vibrate(int ms) {
        Display.getDisplay(midlet).vibrate(ms);
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The view that the setting key names.
     */
    public static int lookup(String key) {
        // Example: "view.main=2" gives 2.
        return getInt(key, blankView);
    }

    public static int defaultView() {
        return lookup("view.default");
    }

    private static void leaveBoard() {
        if (board != null) {
            // board is cleared before the hook runs, so a setView made from inside resumeGame
            // finds no board and doesn't call the hook twice.
            Grid left = board;
            board = null;
            left.resumeGame();
        }
    }

    /**
     * Shows a view: a new board of the class that viewN.grid names, or else the text screen of
     * viewN.text with the soft keys viewN.left and viewN.right, opening viewN.left.view and
     * viewN.right.view.
     */
    public static void setView(int next) {
        // Labels and targets are cleared first, so a board view keeps blank soft keys unless its
        // loadLevel sets them. setView(String) sets the left label, not the view.
        leaveBoard();
        setView("");
        setAltView("");
        setBackView(blankView);
        setAltBackView(blankView);
        String prefix = "view" + next;
        String grid = getString(prefix + ".grid", "");
        if (grid.length() > 0) {
            try {
                // The class needs a public no-argument constructor. board is assigned only after
                // loadLevel succeeds. Any failure is rethrown with just its message.
                Grid opened = (Grid) Class.forName(grid).newInstance();
                opened.loadLevel();
                board = opened;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            // Example: "Level {level.next}" with level.next=2 becomes "Level 2".
            text = expand(getString(prefix + ".text", ""));
            setView(getString(prefix + ".left", ""));
            // A missing target gives blankView, so that key does nothing.
            setBackView(lookup(prefix + ".left.view"));
            setAltView(getString(prefix + ".right", ""));
            setAltBackView(lookup(prefix + ".right.view"));
        }
    }

    /**
     * Replaces each {key} by that setting.
     */
    private static String expand(String line) {
        StringBuffer out = new StringBuffer();
        int start = 0, open;
        // Example: "Score {score}" with score=903 gives "Score 903", and an unknown key gives "".
        // Each '{' needs a later '}', or substring throws.
        while ((open = line.indexOf('{', start)) >= 0) {
            int close = line.indexOf('}', open);
            out.append(line.substring(start, open)).append(getString(line.substring(open + 1, close), ""));
            start = close + 1;
        }
        return out.append(line.substring(start)).toString();
    }

    /**
     * A label that starts with '$' shows the setting it names.
     */
    private static String label(String label) {
        // Example: "$menu.left" shows the value of menu.left, or "" when it is missing.
        return label.startsWith("$") ? getString(label.substring(1), "") : label;
    }

    public static void setView(String label) {
        leftLabel = label(label);
    }

    public static void setAltView(String label) {
        rightLabel = label(label);
    }

    public static void setBackView(int next) {
        leftView = next;
    }

    public static void setAltBackView(int next) {
        rightView = next;
    }

    /**
     * The one canvas: it runs the board's frames, hands it keys and taps, and draws the view and
     * the soft key labels.
     */
    static final class View extends Canvas implements Runnable {

        /**
         * Draws the labels, and its height sets the strip of screen that taps treat as soft keys.
         */
        private final Font font = Font.getDefaultFont();

        /**
         * repaint sits outside the lock, and paint takes the lock itself.
         */
        public void run() {
            while (midlet != null) {
                synchronized (Engine.class) {
                    if (board != null) {
                        board.update();
                        board.processTurn();
                    }
                }
                repaint();
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }
            }
        }

        protected void keyPressed(int keyCode) {
            synchronized (Engine.class) {
                // Soft keys are checked first, so they work on board views too. Other keys reach
                // the board as game actions such as FIRE.
                if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
                    softKey(keyCode == LEFT_SOFT_KEY);
                } else if (board != null) {
                    board.keyPressed(getGameAction(keyCode));
                }
            }
        }

        protected void pointerPressed(int x, int y) {
            synchronized (Engine.class) {
                // Taps in the bottom font-height strip act as soft keys: left half left, right
                // half right.
                if (y >= screenHeight - font.getHeight()) {
                    softKey(x < screenWidth / 2);
                } else if (board != null) {
                    board.pointerPressed(x, y);
                }
            }
        }

        private void softKey(boolean left) {
            int next = left ? leftView : rightView;
            // A key with no target does nothing.
            if (next != blankView) {
                setView(next);
            }
        }

        protected void sizeChanged(int width, int height) {
            synchronized (Engine.class) {
                screenWidth = width;
                screenHeight = height;
                if (board != null) {
                    board.onResize(width, height);
                }
            }
        }

        protected void paint(Graphics g) {
            synchronized (Engine.class) {
                if (board != null) {
                    board.render(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    // Lines start a third of the way down, 1.5 font heights apart. Because of
                    // "<=", "a|b" draws two lines, an empty text draws one empty line, and start
                    // reaching length+1 ends the loop.
                    int y = screenHeight / 3, start = 0;
                    while (start <= text.length()) {
                        int end = text.indexOf('|', start);
                        if (end < 0) {
                            end = text.length();
                        }
                        g.drawString(text.substring(start, end), screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                        y += font.getHeight() * 3 / 2;
                        start = end + 1;
                    }
                }
                // The board's render may leave a clip set; resetting it lets the labels draw along
                // the whole bottom edge.
                resetClip(g);
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawString(leftLabel, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(rightLabel, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }
}
