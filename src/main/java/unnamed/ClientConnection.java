/*
 * Runs the joining side of a game link on a thread that the constructor starts. The thread opens
 * the given URL as an L2CAP server and blocks until the host connects. It then reports the link
 * and the host's name to the listener and loops on incoming packets until an IOException ends the
 * thread. send and close act on whatever connection and notifier run has opened by then.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;

/**
 * The joining phone's link: offers the game's L2CAP service on its own thread, waits for the host,
 * then hands every packet received to the listener.
 */
public final class ClientConnection implements Runnable {

    private final BoardListener listener;
    private final String url;
    private L2CAPConnectionNotifier notifier;
    private L2CAPConnection connection;

    public ClientConnection(BoardListener listener, String url) {
        this.listener = listener;
        this.url = url;
        new Thread(this).start();
    }

    public void run() {
        try {
            notifier = (L2CAPConnectionNotifier) Connector.open(url);
            connection = notifier.acceptAndOpen();
            listener.markDisconnected(true);
            String name = null;
            try {
                // If the name lookup fails, the name stays null and the link goes on regardless.
                name = RemoteDevice.getRemoteDevice(connection).getFriendlyName(false);
            } catch (IOException e) {
            }
            listener.setPlayerName(name);
            // Returns only by throwing, when the link fails or is closed; the catch below then
            // ends the thread.
            ServiceDiscovery.receive(connection, listener);
        } catch (IOException e) {
            System.out.println("link closed: " + e.getMessage());
        }
    }

    public void send(byte[] data) throws IOException {
        // Before the host has connected there is no connection, so the data is dropped without
        // error.
        if (connection != null) {
            connection.send(data);
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException e) {
        }
    }
}
