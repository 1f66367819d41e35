package game;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone the tests play on: the MIDlet started in MicroEmulator's window-less phone at 360 x 640,
 * with its canvas, fed touches and keys as the phone's event thread feeds them.
 */
final class Phone {

    static MakeYourBoxMidlet midlet;
    static BoardCanvas canvas;

    /** Starts the MIDlet once in this JVM; the tests of one class share it. */
    static void start() {
        if (midlet == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "game.MakeYourBoxMidlet"});
            midlet = (MakeYourBoxMidlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the canvas shows", () -> midlet.display.getCurrent() != null);
            canvas = (BoardCanvas) midlet.display.getCurrent();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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
            throw new RuntimeException(e);
        }
    }

    /** A key held until the game loop has taken it, then released. */
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        waitFor("the game loop takes key " + keyCode, () -> canvas.pendingKey == 0);
        canvas.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static void tap(Button button) {
        tap(button.x + button.width / 2, button.y + button.height / 2);
    }
}
