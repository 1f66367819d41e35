/*
 * Plays one game between two emulated phones over BlueCove's emulated radio. This JVM runs the
 * radio's server and the hosting phone, which is driven through Phone's direct calls. The joining
 * phone runs in a child JVM; it takes text commands on its stdin and answers with STATE lines on
 * stdout, which a reader thread queues. The test walks the link through a search, a cancelled
 * wait, a real connection, moves in both directions, a crafted message and leaving, and checks
 * both sides' state after the steps.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

/**
 * Two phones on BlueCove's emulated radio: the hosting phone in this JVM, the joining one in a
 * JVM of its own (SecondPhone), both seeing the radio's server, which runs here.
 */
public class BluetoothTest {

    /**
     * The child JVM, killed after the test so it cannot outlive it.
     */
    private Process second;
    private OutputStream commands;
    /**
     * Each STATE line of the second phone, with its prefix removed, in the order printed.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();

    @After
    public void stopTheSecondPhone() {
        if (second != null) {
            second.destroyForcibly();
        }
    }

    private void startTheRadio(String port) throws Exception {
        // These properties make BlueCove in this JVM use the emulator stack and find the radio's
        // RMI registry on localhost at the chosen port; the child gets the same ones on its
        // command line.
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        Thread server = new Thread(() -> {
            try {
                EmuServer.main(new String[] {"--port", port});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread, so the radio's server does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        Phone.waitFor("the radio's server", () -> {
            // The server counts as up once its port accepts a TCP connection.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private void startTheSecondPhone(String port) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Djava.rmi.server.hostname=localhost",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "game.SecondPhone");
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        second = builder.start();
        commands = second.getOutputStream();
        // Reading stdout on its own thread keeps the child from stalling on a full pipe and lets
        // second() wait on the queue with a timeout.
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    if (line.startsWith("STATE ")) {
                        // substring(6) drops the six characters of the "STATE " prefix.
                        states.add(line.substring(6));
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one command to the second phone and returns its state after it. */
    private String second(String command) throws Exception {
        commands.write((command + "\n").getBytes());
        commands.flush();
        // The next queued state is taken as the answer, so each command is expected to produce
        // exactly one STATE line; if none arrives within 60 seconds, the test fails.
        String state = states.poll(60, TimeUnit.SECONDS);
        if (state == null) {
            fail("the second phone does not answer " + command);
        }
        return state;
    }

    /** Waits until the second phone's state holds every part. */
    private String secondShows(String... parts) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            String state = second("state");
            boolean all = true;
            for (String part : parts) {
                // Every part must appear somewhere in the same state string, in any order.
                all &= state.contains(part);
            }
            if (all) {
                return state;
            }
            if (System.currentTimeMillis() > end) {
                fail("the second phone shows " + state + ", not " + String.join(" ", parts));
            }
            Phone.sleep(100);
        }
    }

    private static String sides() throws Exception {
        String state = Phone.state();
        // Cuts the sides field out of the state, from "sides=" up to the space before
        // "discoverable". For example, "... sides=hv.. discoverable=0" gives "sides=hv..", which
        // both phones' states must contain when their boards match.
        return state.substring(state.indexOf("sides="), state.indexOf(" discoverable"));
    }

    private static int btMenuState() {
        return ((Integer) Phone.get("btMenuState")).intValue();
    }

    /** A line message from the other phone: the top side of cell (0, 2) drawn by the given owner. */
    private static byte[] topSideOfCell02(int owner) throws Exception {
        // The message reuses the host's own cell position, scores and turn, so the side's owner is
        // the only value the test varies.
        Sprite cell = Phone.cell(0, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 0}); // the cursor: on the top side
        out.writeInt(2);
        out.writeInt(cell.posX);
        out.writeInt(cell.posY);
        out.writeInt(53);
        out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, -1, -1, -1, (byte) owner, 0}); // the cell: top side drawn, its owner last
        out.writeInt(2);
        out.writeInt(cell.posX);
        out.writeInt(cell.posY);
        out.writeInt(Phone.score(0));
        out.writeInt(Phone.score(1));
        out.writeByte(Phone.turn());
        out.writeInt(0);
        return bytes.toByteArray();
    }

    @Test
    public void twoPhonesPlayOneBoardOverTheEmulatedRadio() throws Exception {
        String port;
        // Binding port 0 lets the system choose a free loopback port; the socket is closed again
        // before the radio's server takes that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = String.valueOf(free.getLocalPort());
        }
        startTheRadio(port);
        Phone.atTheMainMenu();
        BoardCanvas host = Phone.canvas;
        Phone.tap(host.menuScreen.playButton);
        Phone.tap(host.menuScreen.multiPlayerButton);
        Phone.tap(host.menuScreen.bluetoothButton);
        Phone.tap((Button) Phone.get("newGameButton"));
        // The search has begun once the Bluetooth menu state is 1 and a ServerConnection exists;
        // the second phone is not started yet, so no device can be listed.
        Phone.waitFor("SEARCHING", () -> btMenuState() == 1 && Phone.get("serverConnection") != null);
        assertEquals(0, host.foundServices.size());
        Phone.tap((Button) Phone.get("cancelButton"));
        assertEquals("Cancel while SEARCHING", 0, btMenuState());

        startTheSecondPhone(port);
        secondShows("screen=0 menu=1");
        // The second phone runs in another JVM, so it is driven by screen positions; each
        // secondShows after a run of taps checks where they led.
        second("tap 180 165");
        second("tap 180 379");
        second("tap 180 298");
        second("tap 100 430");
        secondShows("screen=5", "link=false");
        second("tap 180 525");
        secondShows("screen=10", "bt=0");

        Phone.tap((Button) Phone.get("newGameButton"));
        Phone.waitFor("the second phone in the list", () -> host.foundServices.size() > 0);
        // Taps the first entry of the host's device list to connect to the second phone.
        Phone.tap(180, 365);
        // Gives the host time to act on the pick before both sides are checked.
        Phone.sleep(3000);
        assertTrue("Cancel while WAITING closes the waiting link", second("state").contains("screen=10 menu=6 bt=0 link=false"));
        assertEquals(10, host.screenMode);

        second("tap 100 430");
        secondShows("screen=5");
        Phone.tap(180, 365);
        // The link is up when the host has moved to screen 5 with disconnectPending set.
        Phone.waitFor("the link", () -> host.screenMode == 5 && host.disconnectPending);
        secondShows("screen=5", "link=true");

        Phone.touchToPlay();
        secondShows("screen=1");
        Phone.draw(0, 0, 0, 1);
        Phone.waitFor("the turn passes", () -> Phone.turn() == 1 && Phone.phase() == 0);
        // The first side closes no box, so the turn passes to player 1 and both boards must show
        // the same sides.
        secondShows("turn=1", sides());
        second("draw 0 0 1 0");
        Phone.waitFor("the second phone's side", () -> Phone.drawn(0, 0, 1, 0) && Phone.turn() == 0);
        assertTrue(second("state").contains(sides()));
        // The message is handed to handleMessage directly, not over the radio; owner 7 is no
        // player, so the cursor moves but the side must stay undrawn even after a paint.
        host.handleMessage(topSideOfCell02(7));
        assertEquals("the message is taken", 2, ((Sprite) Phone.get("cursor")).index);
        host.paint(Image.createImage(360, 640).getGraphics());
        assertFalse("a side whose owner is no player is not drawn", Phone.drawn(0, 2, 0, 3));

        Phone.tap((Button) Phone.get("homeButton"));
        Phone.waitFor("the main menu", () -> host.screenMode == 0);
        secondShows("screen=0 menu=1");
        second("tap 180 508");
        secondShows("discoverable=0");
        // Once the second phone stops being discoverable, the host drops the link and carries on
        // as a local game.
        Phone.waitFor("the host goes on alone", () -> host.localOnly && !host.disconnectPending);
    }
}
