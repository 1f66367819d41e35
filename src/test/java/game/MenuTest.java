/*
 * Walks the menu screens of the shared emulated phone by touch and keypad, then checks the menu
 * state, selected item and canvas screen mode that result. Where the visible result matters, it
 * paints a full frame and compares one pixel with the colour at the centre of the image expected
 * there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * The menu state values that the asserts compare against menu.state.
     */
    private static final int MAIN = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, MODE = 5, MULTIPLAYER = 6;

    private MainMenu menu;

    @Before
    public void atTheMainMenu() {
        menu = Phone.atTheMainMenu();
    }

    /**
     * Paints the canvas into a fresh 360 x 640 image, the phone's screen size, and returns the
     * ARGB value at (x, y).
     */
    private static int pixel(int x, int y) {
        Image frame = Image.createImage(360, 640);
        Phone.canvas.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /**
     * The colour at an image's centre, used as its signature when matching painted pixels.
     */
    private static int colour(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        return rgb[0];
    }

    @Test
    public void mainMenuKeysSkipContinueAndTouchesOpenEachItem() {
        Phone.tap(menu.playButton);
        assertEquals(MODE, menu.state);
        Phone.tap(menu.homeButton);
        // Keypad 8 moves the selection down one item, from 1 to 2.
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(2, menu.selectedItem);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM2);
        // Two presses of 2 go from item 2 to item 1, then wrap round to item 5.
        assertEquals("up from Play skips Continue", 5, menu.selectedItem);
        Phone.key(Canvas.KEY_NUM8);
        assertEquals("down from Exit skips Continue", 1, menu.selectedItem);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(MODE, menu.state);
        Phone.tap(menu.homeButton);

        Phone.tap(menu.optionButton);
        assertEquals(OPTIONS, menu.state);
        Phone.key(Phone.RIGHT_SOFT_KEY);
        Phone.tap(menu.helpButton);
        assertEquals(HELP, menu.state);
        Phone.key(Canvas.KEY_POUND);
        Phone.tap(menu.aboutButton);
        assertEquals(ABOUT, menu.state);
        Phone.key(Canvas.KEY_POUND);
        assertEquals(MAIN, menu.state);

        Phone.tap(menu.exitButton);
        // Exit ends the MIDlet, so the emulator no longer reports it as current.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void optionsSwitchSoundAndVibrationByTouchAndKeys() {
        Phone.tap(menu.optionButton);
        Phone.tap(menu.soundOnButton);
        assertFalse(menu.soundOn);
        // Checks a pixel two pixels inside the button's corner, where the sound-off image is now
        // painted in place of the sound-on one.
        assertEquals(colour(menu.soundOffButton.images[0]), pixel(menu.soundOffButton.x + 2, menu.soundOffButton.y + 2));
        Phone.tap(menu.vibrateOnButton);
        assertFalse(menu.vibrateOn);
        Phone.tap(menu.soundOffButton);
        assertTrue(menu.soundOn);

        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM5);
        assertTrue("5 switches the focused vibration", menu.vibrateOn);
        Phone.key(Canvas.KEY_NUM2);
        Phone.key(Canvas.KEY_NUM5);
        assertFalse("5 switches the focused sound", menu.soundOn);
        // A further 5 switches sound back on, leaving both switches as the test found them.
        Phone.key(Canvas.KEY_NUM5);

        Phone.tap(menu.homeButton);
        assertEquals(MAIN, menu.state);
    }

    @Test
    public void helpScrollsWithinTheTextAndStartsAtTheTopEachTime() {
        Phone.tap(menu.helpButton);
        Button panel = menu.helpPanel;
        int top = panel.y;
        // The lowest textY, where the text's bottom meets the panel's bottom; for a 1000-pixel
        // text in a 400-pixel panel, it is 600 above panel.y.
        int bottom = panel.y - (menu.helpTextImage.getHeight() - panel.height);
        int arrows = colour(menu.downArrowImage);
        assertEquals(top, panel.textY);
        // Rows 631 and 618 are where the down and up arrows show, checked against the arrow
        // image's colour.
        assertEquals("more text below", arrows, pixel(180, 631));
        assertFalse("no text above", arrows == pixel(180, 618));

        Phone.canvas.pointerPressed(180, 400);
        // Dragging up by 100 pixels moves the text up by the same 100.
        Phone.canvas.pointerDragged(180, 300);
        assertEquals(top - 100, panel.textY);
        assertEquals("more text above", arrows, pixel(180, 618));
        // A drag far past the end of the text is clamped at bottom.
        Phone.canvas.pointerDragged(180, -2000);
        assertEquals(bottom, panel.textY);
        assertFalse("no text below", arrows == pixel(180, 631));
        // Releasing the pointer off the panel leaves the help screen open.
        Phone.canvas.pointerReleased(180, -2000);
        assertEquals(HELP, menu.state);

        Phone.tap(menu.homeButton);
        assertEquals(MAIN, menu.state);
        Phone.tap(menu.helpButton);
        // Reopening help starts at the top again.
        assertEquals(top, panel.textY);
        Phone.canvas.pointerPressed(180, 300);
        Phone.canvas.pointerDragged(180, 2000);
        assertEquals("clamped at the top", top, panel.textY);
        Phone.canvas.pointerReleased(180, 2000);
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }

    @Test
    public void aboutShowsItsLogoAndGoesHome() {
        Phone.tap(menu.aboutButton);
        assertEquals(ABOUT, menu.state);
        assertEquals(colour(menu.aboutLogoImage), pixel(180, 320));
        Phone.tap(menu.homeButton);
        assertEquals(MAIN, menu.state);
    }

    @Test
    public void playOpensTheModeAndMultiplayerScreens() {
        BoardCanvas canvas = Phone.canvas;
        Phone.tap(menu.playButton);
        Phone.tap(menu.singlePlayerButton);
        assertEquals("touch to start", 5, canvas.screenMode);
        // Single player marks the canvas as local only.
        assertTrue(canvas.localOnly);
        leaveTheGame();

        Phone.tap(menu.playButton);
        Phone.tap(menu.multiPlayerButton);
        assertEquals(MULTIPLAYER, menu.state);
        Phone.tap(menu.samePhoneButton);
        assertEquals(5, canvas.screenMode);
        assertTrue(!canvas.localOnly && canvas.remoteClosed);
        leaveTheGame();

        Phone.tap(menu.playButton);
        Phone.tap(menu.multiPlayerButton);
        Phone.tap(menu.bluetoothButton);
        assertEquals("the Bluetooth screen", 10, canvas.screenMode);
        // On the Bluetooth screen, the home button is tapped by position, 10 pixels inside its
        // top-left corner, and this returns the canvas to screen 0.
        Phone.tap(canvas.menuScreen.homeButton.x + 10, canvas.menuScreen.homeButton.y + 10);
        assertEquals(0, canvas.screenMode);

        Phone.tap(menu.playButton);
        Phone.tap(menu.multiPlayerButton);
        Phone.tap(menu.homeButton);
        assertEquals(MAIN, menu.state);
    }

    private void leaveTheGame() {
        // Enters the board, leaves it with the right soft key, then waits for the main menu so the
        // next check starts there.
        Phone.touchToPlay();
        Phone.key(Phone.RIGHT_SOFT_KEY);
        Phone.atTheMainMenu();
    }
}
