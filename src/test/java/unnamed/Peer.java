package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a second player on the stand-in server, written against the wire protocol
 * (chunk framing by the game's own RecordValue and ChunkReader). Messages are read in a thread;
 * expect(id) waits for the next message with that id and returns its parameter values.
 */
public final class Peer implements Runnable {
    private final Socket socket;
    private final OutputStream out;
    private final InputStream in;
    private final Vector chunks = new Vector();   // RecordValue, in arrival order
    public final String name;
    public long sessionId;

    /** Connects and registers NAME (or logs in when it exists). */
    public Peer(int port, String name) throws Exception {
        this.name = name;
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        in = socket.getInputStream();
        new Thread(this).start();
        send(new Object[] {new RecordValue(2, "0.3"), new Integer(7), new RecordValue(8, name),
                new RecordValue(9, "secret1"), new RecordValue(800, 12), new RecordValue(35, "1.0.0"),
                new RecordValue(44, "test peer")});
        Object[] reply = expect(14, 2);
        sessionId = ((Long) reply[0]).longValue();
    }

    /** Sends [4:id] (an Integer in the array) and RecordValues, in order. */
    public synchronized void send(Object[] parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            RecordValue v = parts[i] instanceof Integer
                    ? new RecordValue(4, ((Integer) parts[i]).intValue()) : (RecordValue) parts[i];
            b.write(v.serialize());
        }
        out.write(b.toByteArray());
        out.flush();
    }

    /** Sends message id with its parameter chunks. */
    public void send(int id, RecordValue[] params) throws Exception {
        Object[] parts = new Object[params.length + 1];
        parts[0] = new Integer(id);
        System.arraycopy(params, 0, parts, 1, params.length);
        send(parts);
    }

    /** Sends command bytes in an 811 envelope (dice requests, board packets, doubles...). */
    public void command(byte[] bytes) throws Exception {
        send(811, new RecordValue[] {new RecordValue(802, bytes)});
    }

    public void run() {
        try {
            while (true) {
                RecordValue v = ChunkReader.readChunk(in);
                synchronized (chunks) {
                    chunks.addElement(v);
                    chunks.notifyAll();
                }
            }
        } catch (Exception e) {
        }
    }

    /** Waits for message id, drops what came before it, returns its next n chunk values. */
    public Object[] expect(int id, int n) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        synchronized (chunks) {
            while (true) {
                for (int i = 0; i < chunks.size(); i++) {
                    RecordValue v = (RecordValue) chunks.elementAt(i);
                    if (v.tag == 4 && ((Integer) v.value).intValue() == id && chunks.size() >= i + 1 + n) {
                        Object[] r = new Object[n];
                        for (int j = 0; j < n; j++) {
                            r[j] = ((RecordValue) chunks.elementAt(i + 1 + j)).value;
                        }
                        for (int j = 0; j <= i + n; j++) {
                            chunks.removeElementAt(0);
                        }
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                assertTrue(name + " timed out waiting for message " + id, left > 0);
                chunks.wait(left);
            }
        }
    }

    /** Waits for an 811/17/18/20 envelope whose first byte is cmd; returns its bytes. */
    public byte[] expectCommand(int cmd) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        synchronized (chunks) {
            while (true) {
                for (int i = 0; i + 1 < chunks.size(); i++) {
                    RecordValue v = (RecordValue) chunks.elementAt(i);
                    RecordValue p = (RecordValue) chunks.elementAt(i + 1);
                    if (v.tag == 4 && p.value instanceof byte[] && ((byte[]) p.value).length > 0
                            && ((byte[]) p.value)[0] == cmd) {
                        for (int j = 0; j <= i + 1; j++) {
                            chunks.removeElementAt(0);
                        }
                        return (byte[]) p.value;
                    }
                }
                long left = end - System.currentTimeMillis();
                assertTrue(name + " timed out waiting for command " + cmd, left > 0);
                chunks.wait(left);
            }
        }
    }

    public void close() throws Exception {
        socket.close();
    }
}
