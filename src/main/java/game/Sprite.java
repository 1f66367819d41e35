package game;

/**
 * Plain data holder; energy starts at 0xFF (255) and flags at 0.
 */
public final class Sprite {

    int posX;
    int posY;
    int height;
    byte dirX;
    byte dirY;
    byte state;
    byte frame;
    byte frameCount;
    byte animTimer;
    byte lives;
    byte phase;
    byte flags = 0;
    int energy = 0xFF;
    byte kind;

    public Sprite(int posX1, int posY1) {
        posX = posX1;
        posY = posY1;
    }

    
}
