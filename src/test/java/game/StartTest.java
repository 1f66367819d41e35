/*
 * Starts the game through Phone, checks that the menu opens on the splash state with a logo, then
 * waits for the main menu and paints it onto a 360x640 image. Each of the five buttons must sit 84
 * pixels below the last, from y 135, and be drawn with its first image. The SCORE store must hold
 * one record, the int 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void showsTheSplashThenTheMainMenuAndKeepsAZeroScore() throws Exception {
        Phone.start();
        MainMenu menu = Phone.canvas.menuScreen;
        assertEquals("splash", 0, menu.state);
        assertNotNull(menu.logoImage);
        Image frame = Image.createImage(360, 640);
        Phone.canvas.paint(frame.getGraphics());

        Phone.waitFor("the main menu", () -> menu.state == 1);
        Phone.canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        Button[] items = {menu.playButton, menu.optionButton, menu.helpButton, menu.aboutButton, menu.exitButton};
        int y = 135;
        for (Button item : items) {
            assertEquals(y, item.y);
            // Pixel (1,1) inside the button must equal pixel (1,1) of images[0].
            frame.getRGB(pixel, 0, 1, item.x + 1, item.y + 1, 1, 1);
            int[] expected = new int[1];
            item.images[0].getRGB(expected, 0, 1, 1, 1, 1, 1);
            assertEquals(expected[0], pixel[0]);
            y += 84;
        }

        RecordStore scores = RecordStore.openRecordStore("SCORE", false);
        assertEquals(1, scores.getNumRecords());
        // DataInputStream reads the record's first four bytes as a big-endian int.
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(scores.getRecord(1))).readInt());
        scores.closeRecordStore();
    }
}
