package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws digit strings from a sprite strip of glyph cells; only '0' to '9' and '-' appear in
 * charset.
 */
public final class BitmapFont {
    
    private Image[] fontImages, numberImages;
    private String charset = "0123456789-";
    /**
     * Per-glyph advance widths, in charset order; each drawn glyph advances its width plus 1
     * pixel.
     */
    private byte[][] glyphWidths = {
       
    {17, 12, 17, 17, 17, 17, 16, 17, 17, 17, 17}
};
    /**
     * Cell width and height in the strip, 18 by 28, used as the clip window and the step between
     * glyphs.
     */
    private byte[] cellSize = {18, 28};
    // the char gap for each font
    private static final byte[][] char_gap = {
        
        {37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37}};

    // constructor - loads all the fonts images
    public BitmapFont() {
        try {
            // initiate the font images
            fontImages = new Image[1];
            fontImages[0] = Image.createImage("/res/drawstring/font0.png");

            // load the small numbers image
            numberImages = new Image[2];
            numberImages[0] = Image.createImage("/res/drawstring/number0.png");
            numberImages[1] = Image.createImage("/res/drawstring/number1.png");

        } catch (Exception e) {
        }
    }

    // custom drawstring method, centred on centerX at a fixed row
    public final void drawText(String str, Graphics g, int centerX, int yy, int xx2, int yy2) {
        int currentClipX = g.getClipX();
        int currentClipY = g.getClipY();
        int currentClipW = g.getClipWidth();
        int currentClipH = g.getClipHeight();
        int letterPosX = 0;
        byte i = 0;
        int textWidth = 0;

        int indexInCharset;           
        // calculate the text's width
        for (i = 0; i < str.length(); i++) {
            indexInCharset = charset.indexOf(str.charAt(i));
            // A character outside charset takes no room, as the drawing loop passes over it.
            if (indexInCharset >= 0) {
                textWidth += (glyphWidths[0][indexInCharset] + 1);
            }
        }

        // align on X-axis
        letterPosX = centerX - (textWidth >> 1);

        for (i = 0; i < str.length(); i++) {
            // get the index of the character in the string 
            indexInCharset = charset.indexOf(str.charAt(i));

            // if the character is not blank
            if (indexInCharset >= 0) {
                g.clipRect(letterPosX, 347, cellSize[0], cellSize[1]);
                // Shifts the strip left by index times 18, so the clip shows one glyph; for
                // example '3' draws the strip at letterPosX - 54.
                g.drawImage(numberImages[0], letterPosX - (indexInCharset * cellSize[0]), 347, Graphics.TOP | Graphics.LEFT);
                // add the character's width to the letter position
                letterPosX += (glyphWidths[0][indexInCharset] + 1);
            }
            g.setClip(currentClipX, currentClipY, currentClipW, currentClipH);
        }
        g.setClip(currentClipX, currentClipY, currentClipW, currentClipH);
    }

}
