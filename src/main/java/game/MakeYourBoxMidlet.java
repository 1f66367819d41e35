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

/**
 * MIDlet entry point that owns the board canvas and keeps the saved high score in the "SCORE"
 * record store.
 */
public class MakeYourBoxMidlet extends MIDlet
{

    private BoardCanvas gameCanvas;
    Display display;
    private int highScore;
    private int discoverableMode;
    private boolean bluetoothAvailable;

    /**
     * The Bluetooth flag is set true before the lookup so that a BluetoothStateException alone
     * turns it false; the discoverable mode read here is restored on exit.
     */
    public MakeYourBoxMidlet()
    {
        try
        {
            bluetoothAvailable = true;
            discoverableMode = LocalDevice.getLocalDevice().getDiscoverable();
        }
        catch(BluetoothStateException _ex)
        {
            bluetoothAvailable = false;
        }
        gameCanvas = new BoardCanvas(this);
        display = Display.getDisplay(this);
        // The score loads during construction, before startApp first shows the canvas.
        getHighScores();
    }

    public void startApp()
    {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean flag)
    {
    }

    public void exit()
    {
        // The disconnect message and the discoverable-mode restore happen only when the canvas
        // flags a pending disconnect; the app closes either way.
        if(gameCanvas.disconnectPending)
        {
            gameCanvas.sendMessage(-1);
            if(bluetoothAvailable)
                try
                {
                    // Restores the discoverable mode captured in the constructor, so leaving the
                    // game returns the device to its earlier setting.
                    LocalDevice.getLocalDevice().setDiscoverable(discoverableMode);
                }
                catch(BluetoothStateException _ex)
                {
                    System.out.println("Error BluetoothStateException");
                }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public void vibrate()
    {
        // Vibration is skipped entirely when the options menu has it switched off.
        if(gameCanvas.menuScreen.vibrateOn)
            try
            {
                display.vibrate(300);
            }
            catch(Exception _ex)
            {
                display.vibrate(300);
            }
    }

    public void getHighScores()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("SCORE", true);
            // An empty store gets one record holding a zero int, so record 1 exists for the later
            // setRecord calls.
            if(recordstore.getNumRecords() == 0)
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(60);
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(0);
                dataoutputstream.flush();
                dataoutputstream.close();
                byte abyte1[] = bytearrayoutputstream.toByteArray();
                bytearrayoutputstream.close();
                recordstore.addRecord(abyte1, 0, abyte1.length);
            } else
            {
                // Walks record IDs downward to 1, so when several records exist the score left in
                // highScore comes from the lowest ID read; any read error drops out through the
                // catch and leaves the previous value.
                for(int i = recordstore.getNextRecordID() - 1; i > 0; i--)
                {
                    byte abyte0[] = recordstore.getRecord(i);
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
                    highScore = datainputstream.readInt();
                    datainputstream.close();
                }

            }
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    public void resetHighScore()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("SCORE", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(60);
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            highScore = 0;
            dataoutputstream.writeInt(0);
            dataoutputstream.flush();
            dataoutputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            // Overwrites record 1 only; this assumes getHighScores has already created it,
            // otherwise setRecord throws and the silent catch leaves the store as it was.
            recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    public void setHighScore()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("SCORE", true);
            // Writes the same score into records 1 to 5, as many of them as the store holds.
            for(int i = 1; i < 6 && i < recordstore.getNextRecordID(); i++)
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(60);
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeInt(highScore);
                dataoutputstream.flush();
                dataoutputstream.close();
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                bytearrayoutputstream.close();
                recordstore.setRecord(i, abyte0, 0, abyte0.length);
            }

            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }
}
