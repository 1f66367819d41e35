/*
 * Plays local games on the shared emulated phone, both against the phone's own player and with two
 * players taking turns. It checks scoring, turns, the extra move after closing a box, game over,
 * play again, continue, sound and vibration, and the score font. The board has 6 rows by 4 columns
 * of dots, which gives 15 boxes, so a finished game's scores sum to 15. Each test starts from the
 * main menu, and most end by pressing the right soft key on the board.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class LocalGameTest {

    private MainMenu menu;

    @Before
    public void atTheMainMenu() {
        menu = Phone.atTheMainMenu();
    }

    private void startSinglePlayer() {
        Phone.tap(menu.playButton);
        Phone.tap(menu.singlePlayerButton);
        Phone.touchToPlay();
    }

    private void startOnOnePhone() {
        Phone.tap(menu.playButton);
        Phone.tap(menu.multiPlayerButton);
        Phone.tap(menu.samePhoneButton);
        Phone.touchToPlay();
    }

    /** Draws the sides in order, each by the player whose turn it is; returns who drew the last. */
    private int drawInTurn(int[][] sides) {
        // The turn is read again just before each draw, so the value returned is the player who
        // drew the last side, however the turns fell.
        int player = Phone.turn();
        for (int[] side : sides) {
            // A move is taken only in phase 0; waiting both before and after each draw keeps a
            // side from landing while the previous move is still running.
            Phone.waitFor("a move", () -> Phone.phase() == 0);
            player = Phone.turn();
            Phone.draw(side[0], side[1], side[2], side[3]);
            assertTrue(Phone.drawn(side[0], side[1], side[2], side[3]));
            Phone.waitFor("the move ends", () -> Phone.phase() == 0);
        }
        return player;
    }

    @Test
    public void aGameAgainstThePhoneRunsToGameOverAndHomeClearsContinue() {
        startSinglePlayer();
        // Keypad 5 draws the side under the cursor, which starts on (0,0)-(0,1).
        Phone.key(Canvas.KEY_NUM5);
        assertTrue("5 draws the cursor's side", Phone.drawn(0, 0, 0, 1));
        Phone.waitFor("the phone's turn", () -> Phone.turn() == 1 && Phone.phase() == 0);
        Phone.canvas.keyPressed(Canvas.KEY_NUM5);
        // On the phone's turn a pressed key is not kept as pending.
        assertEquals("keys wait on the phone's turn", 0, Phone.canvas.pendingKey);
        while (true) {
            // waitForTurn also returns at game over, which the screen-mode check below detects.
            Phone.waitForTurn(0);
            if (Phone.canvas.screenMode != 1) {
                break;
            }
            int[] side = Phone.freeSide();
            Phone.draw(side[0], side[1], side[2], side[3]);
            assertTrue(Phone.drawn(side[0], side[1], side[2], side[3]));
        }
        int phoneSides = 0;
        // Counts the sides the phone drew, using each cell's top and left flags together with
        // their owners.
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 4; c++) {
                Sprite cell = Phone.cell(r, c);
                phoneSides += (cell.top == 1 && cell.topOwner == 1 ? 1 : 0) + (cell.left == 1 && cell.leftOwner == 1 ? 1 : 0);
            }
        }
        assertEquals("game over", 4, Phone.canvas.screenMode);
        assertEquals(15, Phone.score(0) + Phone.score(1));
        assertTrue("the phone drew on its turns", phoneSides > 5);

        Button home = (Button) Phone.get("exitButton");
        // The game-over buttons answer only after stateTimer passes 25, so the tap waits for that.
        Phone.waitFor("the buttons wake", () -> Phone.canvas.stateTimer > 25);
        Phone.tap(home);
        Phone.waitFor("the main menu", () -> Phone.canvas.screenMode == 0);
        // Leaving from game over drops the saved game.
        assertFalse("Continue is gone", menu.hasSavedGame);
    }

    @Test
    public void twoPlayersOnOnePhoneScoreTheirBoxesAndPlayAgain() {
        startOnOnePhone();
        // These four sides are the top, left, bottom and right of box (0,0); the fourth closes it,
        // so whoever drew it scores 1 and moves again.
        int closer = drawInTurn(new int[][] {{0, 0, 0, 1}, {0, 0, 1, 0}, {1, 0, 1, 1}, {0, 1, 1, 1}});
        assertEquals(1, Phone.score(closer));
        assertEquals(0, Phone.score(1 - closer));
        assertEquals("the box's owner moves again", closer, Phone.turn());
        // The fill equals 4895232 exactly when player 1 closed the box.
        assertEquals("the box takes its owner's colour", closer == 1, Phone.cell(0, 0).fillColor == 4895232);

        while (Phone.canvas.screenMode == 1) {
            // Plays the first free side on each turn, for whoever holds the turn, until the game
            // is over.
            Phone.waitForTurn(Phone.turn());
            if (Phone.canvas.screenMode == 1) {
                int[] side = Phone.freeSide();
                Phone.draw(side[0], side[1], side[2], side[3]);
                Phone.waitFor("the move ends", () -> Phone.phase() == 0 || Phone.canvas.screenMode == 4);
            }
        }
        assertEquals(15, Phone.score(0) + Phone.score(1));
        Phone.waitFor("the buttons wake", () -> Phone.canvas.stateTimer > 25);
        Phone.tap((Button) Phone.get("playAgainButton"));
        // Play again returns to the touch-to-start screen with scores and sides cleared.
        Phone.waitFor("a new board", () -> Phone.canvas.screenMode == 5);
        assertEquals(0, Phone.score(0) + Phone.score(1));
        assertFalse(Phone.drawn(0, 0, 0, 1));
        Phone.touchToPlay();
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }

    @Test
    public void leavingKeepsTheBoardForContinue() {
        startSinglePlayer();
        // One side from a single-player game, checked after Continue to show the board survived
        // leaving.
        Phone.draw(2, 1, 3, 1);
        Phone.waitForTurn(0);
        int[] scores = {Phone.score(0), Phone.score(1)};
        Phone.tap((Button) Phone.get("homeButton"));
        Phone.atTheMainMenu();
        assertTrue(menu.hasSavedGame);
        // With a saved game, the Continue button is laid out at y 128.
        assertEquals(128, menu.continueButton.y);

        Phone.tap(menu.continueButton);
        assertEquals("touch to continue", 529, ((javax.microedition.lcdui.Image) Phone.get("touchPrompt")).getWidth());
        Phone.touchToPlay();
        assertTrue(Phone.drawn(2, 1, 3, 1));
        assertEquals(0, Phone.turn());
        assertEquals(scores[0], Phone.score(0));
        assertEquals(scores[1], Phone.score(1));
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }

    @Test
    public void aClosedBoxVibratesAndSoundsOnlyWhenSwitchedOn() {
        final List<String> calls = new ArrayList<>();
        final Device device = DeviceFactory.getDevice();
        // Wraps the emulator's device in a proxy that records each vibrate call with its argument
        // and forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        calls.add("vibrate " + args[0]);
                    }
                    return method.invoke(device, args);
                }));
        // A recording Player: getState reports PREFETCHED, and every other method only records its
        // name.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("getState") ? Player.PREFETCHED : null;
                });
        startOnOnePhone();
        Phone.canvas.soundPlayer = player;
        drawInTurn(new int[][] {{0, 0, 0, 1}, {0, 0, 1, 0}, {1, 0, 1, 1}});
        calls.clear();
        // This fourth side closes box (0,0), so with sound and vibration on, the player is started
        // and the phone vibrates with 300.
        drawInTurn(new int[][] {{0, 1, 1, 1}});
        assertTrue(calls.toString(), calls.contains("vibrate 300") && calls.contains("start"));

        menu.soundOn = false;
        menu.vibrateOn = false;
        // Two more sides of box (0,1); its left side is already drawn as box (0,0)'s right, so the
        // next side closes it with both switches off.
        drawInTurn(new int[][] {{0, 1, 0, 2}, {0, 2, 1, 2}});
        calls.clear();
        int closer = drawInTurn(new int[][] {{1, 1, 1, 2}});
        assertEquals("the box takes its owner's colour", closer == 1, Phone.cell(0, 1).fillColor == 4895232);
        assertFalse(calls.toString(), calls.contains("vibrate 300") || calls.contains("start"));
        // Restores the real device for the tests that follow.
        DeviceFactory.setDevice(device);
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }

    @Test
    public void rulesOfTheBoard() {
        startOnOnePhone();
        drawInTurn(new int[][] {{2, 0, 2, 1}});
        int turn = Phone.turn();
        // Drawing the same side again starts no move and keeps the turn.
        Phone.draw(2, 0, 2, 1);
        assertEquals("a side drawn twice is no move", 0, Phone.phase());
        assertEquals(turn, Phone.turn());

        // Box (2,0) gets its left and bottom sides and box (2,1) its top, right and bottom; the
        // last side, (2,1)-(3,1), is shared between them, so it closes both boxes for 2 points.
        int closer = drawInTurn(new int[][] {{2, 0, 3, 0}, {3, 0, 3, 1}, {2, 1, 2, 2}, {2, 2, 3, 2}, {3, 1, 3, 2}, {2, 1, 3, 1}});
        assertEquals("a shared side closes both boxes", 2, Phone.score(closer));
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }

    /**
     * Passes when drawing "1 2" with the score font returns without throwing.
     */
    @Test
    public void theScoreFontPassesOverACharacterItHasNoGlyphFor() {
        ((BitmapFont) Phone.get("textRenderer")).drawText("1 2", Image.createImage(360, 640).getGraphics(), 180, 347, 0, 1);
    }

    @Test
    public void thePhoneClosesABoxWithThreeSides() {
        startSinglePlayer();
        Phone.draw(0, 0, 0, 1);
        Phone.waitForTurn(0);
        Phone.draw(0, 0, 1, 0);
        Phone.waitForTurn(0);
        // By the time player 0 may move again, the phone has drawn the other two sides of box
        // (0,0) and holds that box.
        assertTrue(Phone.drawn(1, 0, 1, 1) && Phone.drawn(0, 1, 1, 1));
        assertEquals("the phone took the box", 1, Phone.score(1));
        Phone.key(Phone.RIGHT_SOFT_KEY);
    }
}
