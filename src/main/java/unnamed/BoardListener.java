package unnamed;

/**
 * What a Bluetooth link tells the board: each packet received, the link coming up, and the peer's
 * name.
 */
public interface BoardListener {

    void handleMessage(byte[] data);

    /**
     * Every caller passes true, once the link has come up.
     */
    void markDisconnected(boolean disconnected);

    void setPlayerName(String playerName);
}
