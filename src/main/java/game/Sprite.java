package game;

/**
 * One dot of the board and the box to its lower right, or the cursor on one of its sides: each side
 * is 1 once drawn (for the cursor, 1 on the side it points at), with the player who drew it as its
 * owner. fillColor starts at 0xFF (255) and fillState at 0.
 */
public final class Sprite {

    int posX;
    int posY;
    int index;
    byte top;
    byte right;
    byte bottom;
    byte left;
    byte topOwner;
    byte rightOwner;
    byte bottomOwner;
    byte leftOwner;
    byte fillState = 0;
    int fillColor = 0xFF;
    byte sideCount;

    public Sprite(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    
}
