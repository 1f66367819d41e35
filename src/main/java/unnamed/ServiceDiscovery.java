package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * The hosting phone's link: opens the found service as an L2CAP connection on its own thread and
 * hands every packet received to the listener.
 */
public final class ServiceDiscovery implements Runnable {

    private final BoardListener listener;
    private String url;
    private L2CAPConnection connection;

    public ServiceDiscovery(BoardListener listener) {
        this.listener = listener;
    }

    public void start(ServiceRecord serviceRecord, int security) {
        // Uses the requested security; false means this side need not be master.
        url = serviceRecord.getConnectionURL(security, false);
        new Thread(this).start();
    }

    public void run() {
        try {
            connection = (L2CAPConnection) Connector.open(url);
            listener.markDisconnected(true);
            receive(connection, listener);
        } catch (IOException e) {
            System.out.println("link closed: " + e.getMessage());
        }
    }

    /** Hands each packet of the link to the listener until the link closes. */
    static void receive(L2CAPConnection link, BoardListener listener) throws IOException {
        // The buffer holds one packet of the largest size the link receives.
        byte[] buffer = new byte[link.getReceiveMTU()];
        // The loop ends only through an IOException when the link closes; the callers' threads end
        // with it.
        while (true) {
            int length = link.receive(buffer);
            // Each packet is copied out at its exact length, so the listener may keep it while the
            // buffer is reused.
            byte[] packet = new byte[length];
            System.arraycopy(buffer, 0, packet, 0, length);
            listener.handleMessage(packet);
        }
    }

    public void send(byte[] data) throws IOException {
        if (connection != null) {
            connection.send(data);
        }
    }

    /**
     * Closing the connection makes the blocked receive fail, which ends run.
     */
    public void stop() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }
}
