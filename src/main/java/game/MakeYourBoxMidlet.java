/*
 * Builds the BoardCanvas, shows it on start, and keeps one high score as a 4-byte int in the
 * record store "SCORE". At startup it records the device's Bluetooth discoverable mode, so exit
 * can restore it after closing a pending link. vibrate follows the menu's vibration option.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MakeYourBoxMidlet extends MIDlet
{

    private BoardCanvas gameCanvas;
    Display display;
    private int highScore;
    private int discoverableMode;
    private boolean bluetoothAvailable;

    /**
     * bluetoothAvailable is set before the call, so a successful getDiscoverable leaves it true. A
     * BluetoothStateException clears it, and exit then skips restoring the mode.
     */
    public MakeYourBoxMidlet()
    {
        try
        {
            bluetoothAvailable = true;
            discoverableMode = LocalDevice.getLocalDevice().getDiscoverable();
        }
        catch(BluetoothStateException e)
        {
            bluetoothAvailable = false;
        }
        gameCanvas = new BoardCanvas(this);
        display = Display.getDisplay(this);
        getHighScores();
    }

    public void startApp()
    {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void exit()
    {
        // Only when the canvas reports a pending disconnect does exit send message -1 and put back
        // the discoverable mode saved in the constructor.
        if(gameCanvas.disconnectPending)
        {
            gameCanvas.sendMessage(-1);
            if(bluetoothAvailable)
                try
                {
                    LocalDevice.getLocalDevice().setDiscoverable(discoverableMode);
                }
                catch(BluetoothStateException e)
                {
                    System.out.println("Error BluetoothStateException");
                }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public void vibrate()
    {
        if(gameCanvas.menuScreen.vibrateOn)
            try
            {
                // Buzzes for 300 ms. A failure is retried once, and a second failure propagates to
                // the caller.
                display.vibrate(300);
            }
            catch(Exception e)
            {
                display.vibrate(300);
            }
    }

    public void getHighScores()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SCORE", true);
            // A new store gets one record holding 0, which the record store numbers 1;
            // resetHighScore and setHighScore write to that id.
            if(store.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(60);
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(0);
                out.flush();
                out.close();
                byte record[] = bytes.toByteArray();
                bytes.close();
                store.addRecord(record, 0, record.length);
            } else
            {
                // Reads from the highest id down to 1, so the value left in highScore is record
                // 1's. A deleted id throws, and the catch keeps whatever was read so far.
                for(int i = store.getNextRecordID() - 1; i > 0; i--)
                {
                    byte record[] = store.getRecord(i);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                    highScore = in.readInt();
                    in.close();
                }

            }
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public void resetHighScore()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SCORE", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(60);
            DataOutputStream out = new DataOutputStream(bytes);
            highScore = 0;
            out.writeInt(0);
            out.flush();
            out.close();
            byte record[] = bytes.toByteArray();
            bytes.close();
            // setRecord throws if record 1 does not exist, and the catch ignores it, though
            // highScore is already 0.
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    public void setHighScore()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("SCORE", true);
            // Writes the same score into records 1 to 5, as many of them as the store holds.
            for(int i = 1; i < 6 && i < store.getNextRecordID(); i++)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(60);
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(highScore);
                out.flush();
                out.close();
                byte record[] = bytes.toByteArray();
                bytes.close();
                store.setRecord(i, record, 0, record.length);
            }

            store.closeRecordStore();
        }
        catch(Exception e) { }
    }
}
