package game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: the MIDlet started in MicroEmulator's window-less phone at 360 x 640,
 * with its canvas, fed touches and keys as the phone's event thread feeds them.
 */
final class Phone {

    /**
     * Key code of the right soft key.
     */
    static final int RIGHT_SOFT_KEY = -7;

    static MakeYourBoxMidlet midlet;
    static BoardCanvas canvas;

    /** Starts the MIDlet once in this JVM; the tests of one class share it. */
    static void start() {
        if (midlet == null) {
            // The system class loader makes the MIDlet's classes the test's own, so the casts and
            // reflection here work.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "game.MakeYourBoxMidlet"});
            midlet = (MakeYourBoxMidlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas shows", () -> midlet.display.getCurrent() != null);
            canvas = (BoardCanvas) midlet.display.getCurrent();
        }
    }

    /** Starts the phone when it is not yet on, and waits until it shows the main menu. */
    static MainMenu atTheMainMenu() {
        start();
        waitFor("the main menu", () -> canvas.screenMode == 0 && canvas.menuScreen.state == 1);
        return canvas.menuScreen;
    }

    /** Touches "touch to start" or "touch to continue" once it takes touches. */
    static void touchToPlay() {
        // Waits until stateTimer passes 15 before touching the prompt.
        waitFor("touch to play", () -> canvas.screenMode == 5 && canvas.stateTimer > 15);
        tap(180, 320);
        waitFor("the board", () -> canvas.screenMode == 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 s, checking every 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrows unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A key held until the game loop has taken it, then released. */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        // pendingKey 0 means the game loop has taken the key; releasing earlier could lose it.
        waitFor("the game loop takes key " + keyCode, () -> canvas.pendingKey == 0);
        canvas.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        // Press and release at one point, with no drag between.
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(Button button) {
        // Integer halves: width 101 taps 50 px in.
        tap(button.x + button.width / 2, button.y + button.height / 2);
    }

    /** A field of the canvas, private ones too. */
    static Object get(String name) {
        try {
            // getDeclaredField finds only fields declared in BoardCanvas itself, not inherited
            // ones.
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int turn() {
        // turn is a byte field, so reflection boxes it as Byte.
        return ((Byte) get("turn")).intValue();
    }

    static int phase() {
        return ((Integer) get("phase")).intValue();
    }

    static int score(int player) {
        return ((Integer) get(player == 0 ? "player0Score" : "player1Score")).intValue();
    }

    /** The cell whose top-left dot is at row r, column c. */
    static Sprite cell(int r, int c) {
        return ((Sprite[][]) get("cells"))[r][c];
    }

    /** Whether the side between the dots (r, c) and (r2, c2), right or down of the first, is drawn. */
    static boolean drawn(int r, int c, int r2, int c2) {
        // Row 5 and column 3 are the last dots: their sides are stored as the bottom of row 4 and
        // the right of column 2.
        if (r == r2) {
            return r < 5 ? cell(r, c).top == 1 : cell(r - 1, c).bottom == 1;
        }
        return c < 3 ? cell(r, c).left == 1 : cell(r, c - 1).right == 1;
    }

    /** Drags from one dot to another, as a finger draws a side. */
    static void draw(int r, int c, int r2, int c2) {
        // Dot (r, c) sits at x 30 + 100c, y 100 + 87r; dot (2, 1) is at (130, 274).
        canvas.pointerPressed(30 + c * 100, 100 + r * 87);
        canvas.pointerDragged(30 + c2 * 100, 100 + r2 * 87);
        canvas.pointerReleased(30 + c2 * 100, 100 + r2 * 87);
    }

    /** The first side not yet drawn, as {r, c, r2, c2}. */
    static int[] freeSide() {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 4; c++) {
                // Goes row by row, horizontal before vertical; returns null when every side is
                // drawn.
                if (c < 3 && !drawn(r, c, r, c + 1)) {
                    return new int[] {r, c, r, c + 1};
                }
                if (r < 5 && !drawn(r, c, r + 1, c)) {
                    return new int[] {r, c, r + 1, c};
                }
            }
        }
        return null;
    }

    /** Waits until the board takes a move from the given player, or the game is over. */
    static void waitForTurn(int player) {
        // screenMode 4 is game over.
        waitFor("player " + player + "'s turn", () -> canvas.screenMode == 4
                || canvas.screenMode == 1 && phase() == 0 && turn() == player);
    }

    /** What the tests compare between two phones: the screen, the link, the turn and the sides drawn. */
    static String state() throws Exception {
        StringBuilder sides = new StringBuilder();
        // With no cells, the sides part is empty.
        for (int r = 0; get("cells") != null && r < 6; r++) {
            for (int c = 0; c < 4; c++) {
                sides.append(c < 3 && drawn(r, c, r, c + 1) ? 'h' : '.').append(r < 5 && drawn(r, c, r + 1, c) ? 'v' : '.');
            }
        }
        return "screen=" + canvas.screenMode + " menu=" + canvas.menuScreen.state + " bt=" + get("btMenuState")
                + " link=" + canvas.disconnectPending + " alone=" + canvas.localOnly + " turn=" + (canvas.screenMode == 1 ? turn() : -1)
                + " sides=" + sides
                + " discoverable=" + javax.bluetooth.LocalDevice.getLocalDevice().getDiscoverable();
    }
}
