package game;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

/**
 * The second phone of the Bluetooth test, in a JVM of its own: it takes "tap x y" and
 * "draw r c r2 c2" on standard input, and answers each line with a line "STATE ...".
 */
public final class SecondPhone {

    public static void main(String[] args) throws Exception {
        // a phone whose owner had switched discovery off, which Join switches on and Exit restores
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        Phone.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until standard input closes; a line with too few numbers throws and ends this JVM.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.split(" ");
            if (words[0].equals("tap")) {
                Phone.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("draw")) {
                Phone.draw(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            }
            // Every line read, known command or not, gets exactly one STATE line.
            System.out.println("STATE " + Phone.state());
        }
        // Ends the JVM even if other threads are still running.
        System.exit(0);
    }
}
