package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch button: an image for each state (0 normal, 1 pressed), or a filled rectangle in
 * colors[state] with a label; state 1 shows while the pointer is down on it.
 */
public final class Button {

    int x, y, width, height;
    int state;
    boolean pressed;
    boolean selectable = true;
    Image[] images = new Image[2];
    int[] colors;
    String label;
    int textColor;
    int textX, textY;
    int lastDragY;

    /**
     * The sizes are set only after both images load, so if either load fails, width and height
     * stay 0 and the button never takes a touch.
     */
    public Button(int x, int y, String imagePath0, String imagePath1) {
        try {
            images[0] = Image.createImage(imagePath0);
            images[1] = Image.createImage(imagePath1);
            width = images[0].getWidth();
            height = images[0].getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPosition(x, y);
    }

    public Button(int x, int y, int width, int height, int color0, int color1) {
        this.width = width;
        this.height = height;
        colors = new int[] {color0, color1};
        setPosition(x, y);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        // An image wins over colors; a button with neither draws nothing.
        if (images[state] != null) {
            g.drawImage(images[state], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (colors != null) {
            g.setColor(colors[state]);
            g.fillRect(x, y, width, height);
            if (label != null) {
                g.setColor(textColor);
                // The label sits at textX, textY on the screen, not relative to x, y, so
                // setPosition does not move it.
                g.drawString(label, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private boolean contains(int px, int py) {
        // Right and bottom edges are excluded: x 10 with width 20 hits 10 to 29.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /** Pointer down: true when inside; the button then shows pressed and keeps y for a drag. */
    public final boolean press(int px, int py) {
        if (!contains(px, py)) {
            return false;
        }
        pressed = true;
        state = 1;
        lastDragY = py;
        return true;
    }

    /** Pointer up: true when the pressed button is released inside; it is normal again either way. */
    public final boolean release(int px, int py) {
        // A release inside counts only when the press also began on this button.
        boolean hit = pressed && contains(px, py);
        pressed = false;
        state = 0;
        return hit;
    }
}
