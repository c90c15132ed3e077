/*
 * Runs the game's chunk exchange over a Bluetooth serial port link. As host, createGame makes the
 * device discoverable, opens a service notifier and, in a thread, accepts one joiner, then sends
 * the saved game and the nick. As joiner, joinGame runs a device inquiry and then one service
 * search per found device; each step waits on this object until the synchronized DiscoveryListener
 * callbacks call notifyAll. The devices that offer the service are passed with their URLs to
 * app.showGameList, and connect(url) opens the chosen one. startIo then starts a reader thread and
 * a writer thread that drains outQueue while connectionState is 2, until disconnect closes
 * everything.
 */
package unnamed;

import java.io.IOException;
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

/**
 * Bluetooth channel (JSR-82, serial port profile): the host offers the game's service,
 * the joiner finds it by device inquiry and service search. Both sides exchange the same chunks.
 */
public final class NetConnection extends ChunkConnection implements DiscoveryListener {
    /** UUID of the game's service. */
    private static final UUID SERVICE_UUID = new UUID("73B58071713B4B549C24C5ABE75A052A", false);

    /**
     * This is used only on the joiner side.
     */
    private DiscoveryAgent agent;
    /**
     * This is kept so that disconnect can close it and withdraw the offered service.
     */
    private StreamConnectionNotifier notifier;
    /** Devices found by the inquiry. */
    private Vector found;
    /** Service URLs found on the device being searched. */
    private Vector urls;

    /**
     * getLocalDevice throws BluetoothStateException when the stack is unavailable, so construction
     * fails.
     */
    public NetConnection(GameLogic app) throws Exception {
        super(app);
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    }

    public int getChannelType() {
        return 7;
    }

    /** Host: waits for the opponent in a thread; {20} with the saved game starts him. */
    public int createGame(final byte[] saved) {
        // For example, with jmGames 10 and netGames 9 no thread starts; 0 is returned on both
        // paths.
        if (GameLogic.jmGames >= 10 && GameLogic.netGames < 10) {
            return 0; // startGame refuses the game (trial limit)
        }
        new Thread() {
            public final void run() {
                try {
                    // GIAC discoverability is what the joiner's GIAC inquiry finds.
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=LongNardy");
                    // This blocks until one joiner connects; a single connection is accepted.
                    connection = notifier.acceptAndOpen();
                    openStreams();
                    // State 2 must be set before startIo, because the writer loops only while it
                    // holds.
                    connectionState = 2;
                    // The saved game goes first and the nick after it, which is the order a joiner
                    // receives.
                    sendCustomData(saved);
                    sendNickname();
                    startIo();
                } catch (Exception e) {
                    DebugLog.addMessage("BT accept: " + e.toString());
                }
            }
        }.start();
        return 0;
    }

    /** Joiner: looks for hosts and lists them (DeviceSelectScreen). */
    public int joinGame() {
        // The joiner's variant is 2; createGame leaves the variant alone.
        GameLogic.gameVariant = 2;
        timer = new ProgressScreen();
        timer.listener = app;
        GameLogic.setScreen(timer);
        // The progress screen times out after 40 seconds.
        timer.startTimeout(40000);
        new Thread() {
            public final void run() {
                Vector names = new Vector();
                Vector urlLists = new Vector();
                found = new Vector();
                try {
                    // The monitor is held from startInquiry until wait releases it.
                    // inquiryCompleted is synchronized, so its notifyAll cannot run before this
                    // thread waits, and no wake-up is lost.
                    synchronized (NetConnection.this) {
                        agent.startInquiry(DiscoveryAgent.GIAC, NetConnection.this);
                        NetConnection.this.wait();
                    }
                    // Service searches run one at a time, each waiting for serviceSearchCompleted.
                    for (int i = 0; i < found.size(); i++) {
                        RemoteDevice device = (RemoteDevice) found.elementAt(i);
                        // Each device gets a fresh Vector that servicesDiscovered fills, so the
                        // URL lists stay separate per device.
                        urls = new Vector();
                        synchronized (NetConnection.this) {
                            agent.searchServices(null, new UUID[] { SERVICE_UUID }, device, NetConnection.this);
                            NetConnection.this.wait();
                        }
                        // Only devices that offer the service are listed; the name falls back to
                        // the address if the friendly-name query fails.
                        if (urls.size() > 0) {
                            String name = device.getBluetoothAddress();
                            try {
                                name = device.getFriendlyName(false);
                            } catch (IOException e) {
                            }
                            names.addElement(name);
                            urlLists.addElement(urls);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.addMessage("BT search: " + e.toString());
                }
                // This runs after an exception too, so the list shows whatever was gathered,
                // possibly nothing.
                GameLogic.clearConnectionDialog();
                app.showGameList(names, urlLists);
            }
        }.start();
        return 0;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        found.addElement(device);
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            // The URLs ask for no authentication or encryption and do not require the master role.
            urls.addElement(records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
        }
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        notifyAll();
    }

    public synchronized void inquiryCompleted(int discType) {
        notifyAll();
    }

    /** Joiner: connects to the host's url. */
    public void connect(String url) throws IOException {
        // This blocks until connected; an IOException goes to the caller before any state changes.
        connection = (StreamConnection) Connector.open(url);
        openStreams();
        connectionState = 2;
        // The joiner sends only its nick; the saved game comes from the host.
        sendNickname();
        startIo();
    }

    /** Starts the reader (ChunkConnection.run) and the writer of outQueue. */
    private void startIo() {
        // The flags are reset before either thread starts.
        disconnecting = false;
        // Received chunks reach app until disconnect sets this to null.
        receiver = app;
        new Thread(this).start();
        ioThread = new Thread() {
            public final void run() {
                try {
                    while (connectionState == 2) {
                        // The thread locks itself only so that it can wait(200), which makes a 200
                        // ms poll.
                        synchronized (this) {
                            wait(200);
                        }
                        if (outQueue.size > 0) {
                            outQueue.writeTo(outputStream);
                            outputStream.flush();
                        }
                        // disconnecting is checked after the write, so chunks already queued are
                        // flushed before the loop ends.
                        if (disconnecting) {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        ioThread.start();
    }

    public void disconnect() {
        // Leave is sent only while the link is up.
        if (connectionState == 2) {
            sendLeave();
        }
        // State 1 ends the writer loop at its next poll.
        connectionState = 1;
        receiver = null; // the reader's end of stream after this is no news ({16})
        try {
            // The first close that throws skips the closes after it.
            if (notifier != null) {
                notifier.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        notifier = null;
        connection = null;
        // Any chunks not yet written are discarded.
        outQueue.reset();
    }
}
