/*
 * Drives host-side Bluetooth discovery as its own DiscoveryListener. The constructor starts an
 * inquiry at once; each new device is kept by its Bluetooth address, and that address is appended
 * to the canvas's list. connectTo stops whatever is running before it searches the chosen device
 * for the game's UUID. inquiring and searchId record what is still running, so close cancels only
 * that, and the completion callbacks clear them.
 */
package unnamed;

import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import game.BoardCanvas;

/**
 * The hosting phone's search: an inquiry that lists each device found in the canvas's
 * foundServices, then a search of the picked device for the game's service.
 */
public final class ServerConnection implements DiscoveryListener {

    private final BoardCanvas canvas;
    private final UUID uuid;
    private final Hashtable devices = new Hashtable();
    private DiscoveryAgent agent;
    private boolean inquiring;
    private int searchId = -1;

    public ServerConnection(BoardCanvas canvas, String uuid, int accessCode) {
        this.canvas = canvas;
        // false marks the string as a full 128-bit UUID rather than a short one.
        this.uuid = new UUID(uuid, false);
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            inquiring = agent.startInquiry(accessCode, this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

    public void connectTo(String device) {
        close();
        try {
            // The device is looked up by the address the canvas listed; null attribute IDs ask for
            // the default attributes only.
            searchId = agent.searchServices(null, new UUID[] {uuid}, (RemoteDevice) devices.get(device), this);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (inquiring) {
            agent.cancelInquiry(this);
        }
        if (searchId >= 0) {
            agent.cancelServiceSearch(searchId);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String address = device.getBluetoothAddress();
        // A device reported more than once is stored and listed only once.
        if (!devices.containsKey(address)) {
            devices.put(address, device);
            canvas.foundServices.addElement(address);
        }
    }

    public void inquiryCompleted(int discType) {
        inquiring = false;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
        // Only the first record of the batch is passed on to the canvas.
        canvas.onServiceFound(serviceRecords[0]);
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        searchId = -1;
    }
}
