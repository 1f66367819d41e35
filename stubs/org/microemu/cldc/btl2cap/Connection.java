/*
 * Part of the radio stand-in, not of the game: MicroEmulator opens a "btl2cap:" URL through a class
 * of this name and ships none, so this one hands each such URL on to BlueCove's emulated radio.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // BlueCove's emulator gives the accepted side a transmit MTU of -1, and so no send, unless
        // the server URL names one: 672 is the L2CAP default.
        if (name.startsWith("btl2cap://localhost:") && name.indexOf(";TransmitMTU=") < 0) {
            name += ";TransmitMTU=672";
        }
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
