package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * Test helper: the other phone of a Bluetooth game, a second device of BlueCove's emulator in the test JVM
 * (its own stack, used from its own threads; the MIDlet's threads use the default stack). It speaks the game's
 * chunks with RecordValue and ChunkReader; expect(id, n) waits for message id and returns its next n chunks.
 */
final class BtPeer implements Runnable, DiscoveryListener {
    interface Op {
        void run() throws Exception;
    }

    /**
     * false means a 128-bit UUID from the 32 hex digits. The phone must search for and offer this
     * same UUID, or find() sees nothing.
     */
    static final UUID GAME = new UUID("73B58071713B4B549C24C5ABE75A052A", false);

    /**
     * A field initialiser, so the stack exists before the constructor body's onStack call uses it.
     */
    private final Object stack = newStack();
    private final Vector chunks = new Vector();   // RecordValue, in arrival order
    private final Vector found = new Vector(), urls = new Vector();
    private StreamConnection link;
    private InputStream in;
    private OutputStream out;
    String name;

    /** Before the MIDlet first uses Bluetooth: the in-process emulator (1 s inquiries), the phone's stack as the default. */
    static void setUp() throws Exception {
        // The emulator reads its settings from a file named by a system property, so they are
        // written to a temporary file first.
        File f = File.createTempFile("bluecove", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
        w.close();
        System.setProperty("bluecove.emulator.properties", f.getPath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        // Threads that never set a stack of their own, the MIDlet's included, use this one.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(newStack());
    }

    private static Object newStack() throws Exception {
        // A lambda cannot assign a local, so the id comes out through a one-element array.
        final Object[] id = new Object[1];
        onStack(null, () -> id[0] = BlueCoveImpl.getThreadBluetoothStackID());
        return id[0];
    }

    /** Runs op in a thread of its own on this stack and waits for it. */
    private static void onStack(final Object stack, final Op op) throws Exception {
        // Carries op's exception out of the thread so the caller sees it.
        final Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                if (stack != null) {
                    BlueCoveImpl.setThreadBluetoothStackID(stack);
                }
                op.run();
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.start();
        // After 20 s this returns even if op is still running; only an exception thrown by then is
        // rethrown.
        t.join(20000);
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    BtPeer() throws Exception {
        onStack(stack, () -> name = LocalDevice.getLocalDevice().getFriendlyName());
    }

    /** The game's service URL on the devices around, or null. */
    String find() throws Exception {
        // Results of an earlier search are dropped first.
        found.removeAllElements();
        urls.removeAllElements();
        onStack(stack, () -> {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // The lock is held from startInquiry to wait(). The completion callbacks are
            // synchronized on this, so their notifyAll cannot come before the wait and be lost.
            synchronized (this) {
                agent.startInquiry(DiscoveryAgent.GIAC, this);
                wait();
                for (int i = 0; i < found.size(); i++) {
                    // One service search at a time, each waited for before the next starts.
                    agent.searchServices(null, new UUID[] {GAME}, (RemoteDevice) found.elementAt(i), this);
                    wait();
                }
            }
        });
        // Only the first URL counts when several devices offer the game.
        return urls.isEmpty() ? null : (String) urls.elementAt(0);
    }

    /** Calls url (closing its last link: the emulator takes one link per port). */
    void connect(final String url) throws Exception {
        // Streams are closed before the link.
        if (link != null) {   // the link goes when its streams go
            in.close();
            out.close();
            link.close();
        }
        // Connector.open runs on the peer's stack thread.
        onStack(stack, () -> open((StreamConnection) Connector.open(url)));
    }

    /** Offers the game's service and takes the first caller (in a thread). */
    void host() throws Exception {
        final StreamConnectionNotifier[] n = new StreamConnectionNotifier[1];
        onStack(stack, () -> n[0] = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + GAME));
        new Thread(() -> {
            try {
                // Takes only one caller. Any failure ends the thread silently and leaves link
                // unset.
                open(n[0].acceptAndOpen());
                n[0].close();
            } catch (Exception e) {
            }
        }).start();
    }

    private void open(StreamConnection c) throws Exception {
        // Chunks of an earlier link are dropped.
        chunks.removeAllElements();
        in = c.openInputStream();
        out = c.openOutputStream();
        // Set last, since connect treats a non-null link as having streams to close.
        link = c;
        new Thread(this).start();
    }

    public void run() {
        // A local copy, so a later open() replacing in does not redirect this reader. The loop
        // ends on the first read error, such as a closed stream.
        InputStream from = in;
        try {
            while (true) {
                RecordValue v = ChunkReader.readChunk(from);
                synchronized (chunks) {
                    chunks.addElement(v);
                    chunks.notifyAll();
                }
            }
        } catch (Exception e) {
        }
    }

    /** Sends [4:id] and the chunks. */
    void send(int id, RecordValue... params) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Every message starts with a tag-4 chunk holding its id.
        b.write(new RecordValue(4, id).serialize());
        for (int i = 0; i < params.length; i++) {
            b.write(params[i].serialize());
        }
        // One write, so the header and its chunks go out together.
        out.write(b.toByteArray());
        out.flush();
    }

    /** Sends command bytes in an 811 envelope. */
    void command(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // Ints above 127 wrap when cast, e.g. 200 becomes -56.
            b[i] = (byte) bytes[i];
        }
        send(811, new RecordValue(802, b));
    }

    /** Its turn: one checker from its head (point 11 Black, 23 White) by a, then by b. */
    void move(int head, int a, int b) throws Exception {
        // E.g. head 23, a 5, b 3 gives 13,2,0,1,23,18,1,0,18,15,0,0.
        command(13, 2, 0, 1, head, head - a, 1, 0, head - a, head - a - b, 0, 0);
    }

    /** Waits for message id (cmd -1) or for an envelope whose bytes start with cmd; drops what came before. */
    RecordValue[] expect(int id, int n, int cmd) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        synchronized (chunks) {
            while (true) {
                // The header needs n chunks after it. With n = 1 the last header tried is at size
                // - 2.
                for (int i = 0; i + n < chunks.size(); i++) {
                    RecordValue v = (RecordValue) chunks.elementAt(i), p = (RecordValue) chunks.elementAt(i + 1);
                    // cmd is matched against the first byte of the chunk right after the header.
                    if (v.tag == 4 && ((Integer) v.value).intValue() == id
                            && (cmd < 0 || p.value instanceof byte[] && ((byte[]) p.value)[0] == cmd)) {
                        RecordValue[] r = new RecordValue[n];
                        for (int j = 0; j < n; j++) {
                            r[j] = (RecordValue) chunks.elementAt(i + 1 + j);
                        }
                        // Removes i + n + 1 chunks: everything before the match, the header and
                        // its n chunks.
                        for (int j = 0; j <= i + n; j++) {
                            chunks.removeElementAt(0);
                        }
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails once 15 s have passed since the call.
                assertTrue("timed out waiting for message " + id + "/" + cmd + ", got " + chunks.size(), left > 0);
                // Woken by run()'s notifyAll on each new chunk.
                chunks.wait(left);
            }
        }
    }

    /** The value of the single chunk of message id. */
    Object expect(int id) throws Exception {
        return expect(id, 1, -1)[0].value;
    }

    /** The bytes of the next 811 envelope starting with cmd. */
    byte[] expectCommand(int cmd) throws Exception {
        return expect(811, 1, cmd)[0].getBytes();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        found.addElement(device);
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        // Only the first record of each batch is kept.
        urls.addElement(records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        notifyAll();
    }

    public synchronized void inquiryCompleted(int discType) {
        notifyAll();
    }
}
