/*
 * Client-side session over a StreamConnection that turns requests into tagged RecordValue records
 * in the shared outQueue, and turns incoming record sequences into calls on the game logic and
 * screens. Each send method appends, under the outQueue lock, a header record with tag 0x04 whose
 * value is a message code, then that message's fields, and then calls wakeIoThread so the I/O
 * thread can drain the queue. run() calls readChunks() while connectionState is 2, and each
 * incoming tag-4 header's code decides how many more records are read. connectionState is 1 before
 * a session, 2 after the server's code 14, and 3 once suspended, when the idle thread starts
 * reconnecting. Subclasses supply the channel type (4 and 7 behave differently here), connect,
 * disconnect, createGame and joinGame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Most fields are static, so the outgoing queue, session id, user and opponent names, room state
 * and ping statistics are shared by every instance. Streams, connectionState, the idle thread and
 * clocks belong to one connection.
 */
public abstract class ChunkConnection implements Constants, GameLink, Runnable {
    /** True until the first room join has been announced. */
    public static boolean firstOnline = true;
    
    /** Set true while the disconnect request is being sent. */
    public boolean disconnecting;
    
    /** Set true when thread is trying to reconnect */
    public static boolean reconnectPending;
    
    /** ID of session. */
    public static long sessionId = 0L;
    
    /** Queue of outgoing messages. */
    public static ByteBuffer outQueue;
    
    /**
     * Count incoming bytes on channel type 4 only: readChunk adds 7 plus the record's size for
     * each record, so a record of size 10 adds 17 to both counters.
     */
    public static int sessionTraffic;
    public static int totalTraffic;
    /** Used to detect gaps in connection. */
    public static long lastReadTime;
    
    /** Name of current user. */
    public static String userName;
    /** Nick of the opponent. */
    public static String opponentNick = "";
    /**
     * Set to null by the constructor and to an empty string by resetCredentials; this class never
     * reads it.
     */
    public static String password;
    /** State of current connection. */
    public int connectionState;
    /** State of currently joined room. */
    public static int roomState;
    /**
     * Sent as the 0x0331 field of sendConventions; nothing in this class assigns it.
     */
    public static int joinHash;
    /**
     * Reset to 1 by measurePing and incremented on each ping reply, lost or not. It numbers the
     * log lines, and the summary is written when the reply numbered 10 is logged.
     */
    public static int pingCount;
    /** Last ping value. */
    public static long lastPing = 0L;

    /**
     * The GameLogic passed to the constructor, which also becomes the initial receiver. Stats,
     * balance, invitations, saved games and game over always go to app, while game messages go to
     * receiver, so replacing receiver redirects only the latter.
     */
    public GameLogic app;
    
    /** Game logic class */
    public GameLogic receiver;
    
    /** Opened streams */
    public InputStream inputStream = null;
    /**
     * Must be assigned, normally by a subclass, before openStreams is called.
     */
    public StreamConnection connection;
    /**
     * Opened by openStreams; this class only queues records and leaves writing them to the thread
     * woken by wakeIoThread.
     */
    public OutputStream outputStream = null;
    
    /**
     * Static thread whose own monitor is notified by wakeIoThread and which sendLeave joins; it is
     * shared by all instances.
     */
    public static Thread ioThread = null;
    /**
     * Created by startIdleTimer; suspend notifies this object so a pending 20 second wait ends at
     * once.
     */
    public Thread idleThread = null;
    
    /** Each player's time left, in ms, by nick */
    public Hashtable clocks;
    
    public ProgressScreen timer;
    
    /**
     * connectionState and the static roomState both start at 1. outQueue is static, so creating a
     * connection replaces it with a new empty buffer for every instance and discards anything
     * queued before.
     */
    public ChunkConnection(GameLogic app) {
        this.app = app;
        connectionState = 1;
        roomState = 1;
        password = null;
        outQueue = new ByteBuffer();
        outputStream = null;
        disconnecting = false;
        receiver = app;
    }
    
    /**
     * Input is opened before output; if opening output fails, inputStream stays set and the
     * IOException reaches the caller.
     */
    public final void openStreams() throws IOException {
        inputStream = connection.openInputStream();
        outputStream = connection.openOutputStream();
    }
    
    /**
     * Notifies whatever waits on the ioThread object's monitor. It does nothing while ioThread is
     * null and swallows any exception, so the send methods that call it while holding outQueue
     * never fail at this step.
     */
    public static void wakeIoThread() {
        if (ioThread != null) {
            try {
                synchronized (ioThread) {
                    ioThread.notifyAll();
                }
            } catch (Exception e) {
            }
        }
    }
        
    /**
     * This class compares the result with 4 and 7. Type 4 updates the traffic counters and
     * suspends when input ends. Type 7 makes this side draw the random values for commands 27 and
     * 28 and reports end of input to the receiver as message 16.
     */
    public abstract int getChannelType();
    
    /**
     * Gets one line per ping reply while pingStopped is false, plus a summary after the tenth, so
     * it must be set before measurePing runs.
     */
    public static Form logForm;
    
    /** Sequence number of the next ping. */
    private static int pingSeq = 0;

    /**
     * Ping statistics reset by measurePing. minPing starts at 10000 so any faster reply replaces
     * it; maxPing starts at 0.
     */
    private static long minPing;
    private static long maxPing;
    private static long totalPing;
    /**
     * Counts replies whose sequence number is older than the latest ping sent.
     */
    private static byte pingsLost;
    /**
     * Set right after each ping is queued. A reply is timed against the most recent send, not
     * against the ping it answers.
     */
    public static long pingSentTime;

    /** Lock used to wait for ping replies. */
    private static Object pingLock = new Object();

    /** Set true when ping measure is stopped. */
    public static boolean pingStopped;
    
    
    /**
     * Returns 15 without queuing anything unless connectionState is 2, otherwise 0. The group is
     * header 0x012C, sender, date as a long and text. Incoming code 300 reads name, date and text
     * in the same order. The sender field is the user's own name under 0x012D when
     * GameLogic.session has channel type 7, and the opponent argument under 0x012E otherwise.
     */
    public final int sendMessage(String opponent, long date, String text) {
        if (connectionState != 2) {
            return 15;
        }
        
        // All records of one message are appended inside one lock, so messages from concurrent
        // senders cannot interleave in the queue.
        synchronized (ChunkConnection.outQueue) {
            // group of data
            RecordValue msg = new RecordValue(0x04, 0x012C);
            outQueue.append(msg);
            // sender
            RecordValue sender;
            // The channel type is taken from GameLogic.session, not from this object's
            // getChannelType.
            if (GameLogic.session.getChannelType() == 7) {
                sender = new RecordValue(0x012D, userName);
            } else {
                sender = new RecordValue(0x012E, opponent);
            }
            outQueue.append(sender);

            RecordValue dateVal = new RecordValue(0x012F, date);
            outQueue.append(dateVal);
            
            RecordValue msgText = new RecordValue(0x0130, text);
            outQueue.append(msgText);

            ChunkConnection.wakeIoThread();
        }

        return 0;
    }
    
    /**
     * Queues code 0x10 with the user name under tag 0x08. Nothing is queued or woken while
     * userName is null.
     */
    public static void sendNickname() {
        synchronized (outQueue) {
            if (userName != null) {
                RecordValue msg = new RecordValue(0x04, 0x10);
                outQueue.append(msg);
                RecordValue name = new RecordValue(0x08, userName);
                outQueue.append(name);
                ChunkConnection.wakeIoThread();
            }
        }
    }
    
    /**
     * Marks disconnecting and queues code 15 with the user name, then blocks until ioThread
     * finishes. The join runs outside the outQueue lock, so the I/O thread can still lock the
     * queue to send the leave message. It runs even when userName is null and nothing was queued.
     */
    public final void sendLeave() {
        synchronized (outQueue) {
            if (userName != null) {
                disconnecting = true;
                RecordValue msg = new RecordValue(0x04, 15);
                outQueue.append(msg);
                RecordValue name = new RecordValue(0x08, userName);
                outQueue.append(name);
                ChunkConnection.wakeIoThread();
            }
        }

        try {
            ioThread.join();
        } catch (Exception e) {
        }
    }
        
    /** Common method for sending information to the opponent. */
    public static void sendCustomData(byte[] msgData) {
        // Puts type byte 20 before the payload, so {5, 6} goes out as {20, 5, 6} and a null
        // payload as {20}. It is sent under header code 18 with the bytes in field 0x0322.
        byte[] data;
        if (msgData == null) {
            // no payload: only the type byte is sent
            data = new byte[1];
        } else {
            data = new byte[msgData.length + 1];
            System.arraycopy(msgData, 0, data, 1, msgData.length);
        }
        // Written after the copy, which starts at index 1, so index 0 holds the type in both
        // branches.
        data[0] = 20;
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(4, 18);
            outQueue.append(msg);
            RecordValue value = new RecordValue(0x0322, data);
            outQueue.append(value);
            ChunkConnection.wakeIoThread();
        }
    }
    
    /**
     * Uses the same header 0x032B and field 0x0322 as sendData, so sendByteCommand(v) puts the
     * same records in the queue as sendData on the one-byte array {v}.
     */
    public static void sendByteCommand(byte value) {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x032B);
            outQueue.append(msg);

            byte[] bt = new byte[1];
            bt[0] = value;
            RecordValue cmd = new RecordValue(0x0322, bt);
            outQueue.append(cmd);
            ChunkConnection.wakeIoThread();
        }
    }
    
    /**
     * Answers incoming code 40. The device text is built before the lock is taken, so the property
     * lookups in describeDevice do not hold up other senders.
     */
    private void sendClientInfo() {
        final String clientInfo = describeDevice();
        
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(4, 40);
            outQueue.append(msg);
            RecordValue info = new RecordValue(41, clientInfo);
            outQueue.append(info);
            wakeIoThread();
        }
    }
    
    /**
     * Uses an empty string, unlike the null set by the constructor.
     */
    public static void resetCredentials() {
        password = "";
    }

    /**
     * The platform field 0x2D is never null: a thrown exception is replaced by its error text and
     * a null property by the text "null". Code 0x2C also carries fixed brand and model strings
     * under 0x15 and 0x16, protocol value 12 under 0x0320 and GameLogic.version under 0x0321.
     */
    public static void sendPlatformInfo() {
        String platform = null;
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception ex) {
            platform = "error obtaining platform: " + ex.toString();
        }
        if (platform == null) {
            platform = "null";
        }
        
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x2C);
            outQueue.append(msg);
            RecordValue brand = new RecordValue(0x15, "Nokia");
            outQueue.append(brand);
            RecordValue model = new RecordValue(0x16, "5800");
            outQueue.append(model);
            RecordValue platformData = new RecordValue(0x2D, platform);
            outQueue.append(platformData);
            // requestStats sends the same value 12 under the same tag.
            RecordValue version = new RecordValue(0x0320, 12);
            outQueue.append(version);
            RecordValue clientVersion = new RecordValue(0x0321, GameLogic.version);
            outQueue.append(clientVersion);
            wakeIoThread();
        }
    }
    
    /**
     * Queues code 0x2A, the number of names, then each name under tag 0x08, so the reader can stop
     * after exactly that many. userNames must not be null. Incoming code 42 uses the same
     * count-then-names layout.
     */
    public static void sendNameList(String[] userNames) {
        synchronized (ChunkConnection.outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x2A);
            ChunkConnection.outQueue.append(msg);
            
            RecordValue amount = new RecordValue(0x2B, userNames.length);
            ChunkConnection.outQueue.append(amount);
            
            for (int i = 0; i < userNames.length; ++i) {
                RecordValue name = new RecordValue(0x08, userNames[i]);
                ChunkConnection.outQueue.append(name);
            }
            
            wakeIoThread();
        }
    }
    
    /**
     * Code 0x0335 with protocol value 12 and a one-byte zero status under 0x22. Its reply, code
     * 821, is handed to app.showStats.
     */
    public static void requestStats() {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x0335);
            outQueue.append(msg);
            RecordValue version = new RecordValue(0x0320, 12);
            outQueue.append(version);
            byte[] bStatus = new byte[1];
            bStatus[0] = 0;
            RecordValue status = new RecordValue(0x22, bStatus);
            outQueue.append(status);
            ChunkConnection.wakeIoThread();
        }
    }
    
    /**
     * The request is only a header. Its reply, code 826, carries a long that goes to
     * app.setBalance.
     */
    public static void requestBalance() {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x0339);
            outQueue.append(msg);
            ChunkConnection.wakeIoThread();
        }
    }
    
    /**
     * Code 0x0384 with GameLogic.pendingBonus under field 0x0333.
     */
    public static void sendClientStatus() {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x0384);
            outQueue.append(msg);	// 0x0384
            RecordValue config = new RecordValue(0x0333, GameLogic.pendingBonus);
            outQueue.append(config);
            ChunkConnection.wakeIoThread();
        }
    }
    
    /**
     * Code 0x0344 with joinHash and a byte block of game terms in the count, type, int layout that
     * code 836 parses. For game type 2, count 1, type 21 and the stake give six bytes, so stake
     * 500 gives 01 15 00 00 01 F4. Types 0 and 1 give the single byte 00, and any other type gives
     * an empty array. It ends with sendAck instead of waking the I/O thread itself.
     */
    public static void sendConventions() {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x0344);
            outQueue.append(msg);
            
            RecordValue version = new RecordValue(0x0331, ChunkConnection.joinHash);
            outQueue.append(version);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            
            try {
                switch (GameLogic.jagGameType) {
                    case 2:
                        daos.writeByte(1);
                        daos.writeByte(21);
                        daos.writeInt(GameLogic.myStake);
                        break;
                    
                    case 0:
                    case 1:
                        daos.writeByte(0);
                        break;
                }
                
                // The stream writes to memory; any exception is ignored and the bytes written so
                // far are sent.
                daos.close();
            } catch (Exception e) {
            }
            
            RecordValue game = new RecordValue(0x0322, baos.toByteArray());
            outQueue.append(game);
            // Called while this thread holds the outQueue lock. Java monitors are reentrant, so
            // sendAck's own synchronized block proceeds, and its session-id and code-13 records
            // follow this message with no other sender in between.
            ChunkConnection.sendAck();
        }
    }
    
    
    /**
     * Code 0x0345 with the opponent's name and the choice under 0x0332, followed by an ack.
     * Incoming code 837 carries a name and a choice in the same order.
     */
    public static void sendOpponentChoice(String opponentName, int choice) {
        synchronized (ChunkConnection.outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x0345);
            outQueue.append(msg);
            RecordValue opponent = new RecordValue(0x08, opponentName);
            outQueue.append(opponent);
            RecordValue gameChoice = new RecordValue(0x0332, choice);
            outQueue.append(gameChoice);
            ChunkConnection.sendAck();
        }
    }
    
    /**
     * Describes current device
     */
    public final String describeDevice() {        
        // Builds a multi-line text: the port and version line, a system line from getSystemInfo,
        // an extra property, an app property and the canvas size. extraProperty is read only when
        // app.checkResource() is false; otherwise it is appended as "null". Any exception stops
        // the build and appends an error line, so the text returned keeps every line added before
        // the failure.
        String extraProperty = null;
        String clientInfo = "";
        
        try {
            if (!app.checkResource()) {
                extraProperty = ((MIDlet)app.midlet).getAppProperty(StringCipher.decode("|xs=6E\\y2C\\&#{"));
            }
            String propertyKey = StringCipher.decode("|xs=6E\\'6CD:@?");
            clientInfo += "Port: Nokia 5800 V." + ((MIDlet)app.midlet).getAppProperty(propertyKey);
            
            String systemLabel = StringCipher.decode(">:4C@65:E:@?]A=2E7@C>");
            clientInfo += "\n" + systemLabel + ": " + getSystemInfo();
            
            // This is the same decoded string used as the property key above, now used as the
            // label for that value.
            String extraLabel = StringCipher.decode("|xs=6E\\y2C\\&#{");
            clientInfo += "\n" + extraLabel + ": " + extraProperty;
            
            String appLabel = StringCipher.decode("|xs=6E\\y2C\\$:K6");
            // appLabel serves both as the printed label and as the key of the app property looked
            // up.
            clientInfo += "\n" + appLabel + ": " + ((MIDlet)app.midlet).getAppProperty(appLabel);
            
            // The canvas is cast to Displayable to read its width and height, giving for example
            // "Screen Size: 360x640".
            clientInfo += "\nScreen Size: " + ((Displayable) GameLogic.canvas).getWidth()
                    + "x" + ((Displayable) GameLogic.canvas).getHeight();
        } catch (Exception e) {
            clientInfo += "\n Error while obtaining midlet info: " + e.toString() + ". Answer data may be incomplete";
        }
        
        return clientInfo;
    }
    
    /** Returns system information */
    private static String getSystemInfo() {
        // Chooses one description from several system properties, in the order of the branches
        // below. mainKey is the same decoded key used as the system label in describeDevice. The
        // decoded prefix is returned as is when no usable property exists.
        String mainKey = StringCipher.decode(">:4C@65:E:@?]A=2E7@C>");
        String mainProperty = System.getProperty(mainKey);
        String prefix = StringCipher.decode(";a>6");
        
        String detailProperty = System.getProperty(StringCipher.decode("56G:46]>@56="));
        String suffixProperty = System.getProperty(StringCipher.decode("56G:46]D@7EH2C6]G6CD:@?"));
        String flagProperty = System.getProperty(StringCipher.decode(">:4C@65:E:@?]9@DE?2>6"));
        
        String result = prefix;
        // Without the main property, the detail property is used, with one more fallback key. The
        // result is a fixed decoded label, a space and the detail, plus "//" and the suffix when
        // present. A detail "X" with suffix "Y" gives the label followed by " X//Y".
        if (mainProperty == null) {
            if (detailProperty == null) {
                detailProperty = System.getProperty(StringCipher.decode("7F?=:89ED]AC@5F4E"));
            }
            if (detailProperty == null) {
                // Neither detail key is set, so only the prefix is returned.
                return result;
            }
            
            
            result = StringCipher.decode("|@E@C@=2") + " " + detailProperty;
            
            if (suffixProperty != null) {
                result += "//" + suffixProperty;
            }
            
        } else {
            // The main property is used as is unless it starts with the prefix and a detail
            // property exists.
            if (mainProperty.startsWith(prefix) && detailProperty != null) {
                // A detail value starting with this decoded marker is returned alone.
                if (detailProperty.startsWith(StringCipher.decode("HE<\\6>F=2E@C"))) {
                    result = detailProperty;
                } else {
                    // With no flag property the result takes the same label, detail and optional
                    // suffix form as the branch without a main property.
                    if (flagProperty == null) {
                        result = StringCipher.decode("|@E@C@=2")
                                + " " + detailProperty;
                        if (suffixProperty != null) {
                            result += "//" + suffixProperty;
                        }
                    } else {
                        // With the flag property set, a different fixed label is used, followed by
                        // "/" and the detail unless the detail contains "(none)".
                        result = StringCipher.decode("|@E@C@=2\\t+)");
                        
                        if (detailProperty.indexOf("(none)") < 0) {
                            result += "/" + detailProperty;
                        }
                    }
                }
            } else {
                result = mainProperty;
            }
        }
        
        return result;
    }
    
    /**
     * Code 0x032B with the raw bytes in field 0x0322. Unlike sendMessage it queues whatever the
     * connection state is and always returns 0.
     */
    public final int sendData(byte[] data) {
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 0x032B);
            outQueue.append(msg);
            RecordValue cmd = new RecordValue(0x0322, data);
            outQueue.append(cmd);
            wakeIoThread();
        }

        return 0;
    }
    
    /**
     * Not called in this class; reconnect asks app.connect() to reconnect instead.
     */
    public abstract void connect(String s) throws IOException;

    /**
     * Called by reconnect before the app reconnects.
     */
    public abstract void disconnect();

    /**
     * sendCommand calls this with the saved record for command 8 and with null for command 9. Only
     * for command 9 does its result become sendCommand's return value.
     */
    public abstract int createGame(byte[] command);
    
    /**
     * Dispatches on data[0], which must exist. 8 loads saved record -1, starts that game and
     * creates it; 7 saves and resumes; 9 creates a game; 10 joins one; 15 queues code 0x032E with
     * data[1], so data needs two bytes; 19 queues header 0x032F; 29 to 31 become one-byte
     * commands; 28 and 27 produce random pairs. Commands 9 and 10 return the subclass result, all
     * others 0.
     */
    public final int sendCommand(byte[] data) {
        int res = 0;
        
        switch (data[0]) {
            case 8:
                // The same record goes to startGame, with mode byte 8, and to createGame.
                byte[] sval = SaveSlotScreen.readRecord(-1);
                app.startGame(sval, data[0]);
				createGame(sval);
                break;
            case 7:
                SaveSlotScreen.saveGame();
                ProgressPopup.show(Localization.get("saved"), true);
                app.resumeGame();
                break;
            case 9:
                res = createGame(null);
                break;
            case 10:
                ProgressScreen.text = Localization.get("connect");
                res = joinGame();
                break;
            default:
                switch (data[0]) {
                    case 15:
                        synchronized (outQueue) {
                            RecordValue msg = new RecordValue(0x04, 0x032E);
                            outQueue.append(msg);
                            RecordValue value = new RecordValue(0x032E, data[1]);
                            outQueue.append(value);
                        }
                        break;
                    case 19:
                        synchronized (outQueue) {
                            RecordValue msg = new RecordValue(0x04, 0x032F);
                            outQueue.append(msg);
                            ChunkConnection.wakeIoThread();
                        }
                        break;
                    case 29:
                    case 30:
                    case 31:
                        ChunkConnection.sendByteCommand(data[0]);
                        break;
                    case 28:
                        // On channel type 4 the three-byte reply goes out with zeros in bytes 1
                        // and 2. On type 7 each byte is one plus the absolute value of
                        // Utils.randomInt(5), so a draw of -3 gives 4. It is handed to the local
                        // receiver first, then sent, so both sides see the same pair. Other
                        // channel types send nothing.
                        byte[] reply = new byte[3];
                        reply[0] = 28;

                        switch(getChannelType()) {
                            case 4:
                                sendData(reply);
                                break;
                            case 7:
                                reply[1] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                                reply[2] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                                receiver.handleMessage(reply);
                                sendData(reply);
                                break;
                        }
                        break;
                    case 27:
                        // Same scheme as command 28, except that on channel type 7 the pair is
                        // drawn again until the two values differ; a draw of 3 and 3 is repeated.
                        final byte[] timeArray = new byte[3];
                        timeArray[0] = 27;
                        switch(getChannelType()) {
                            case 4:
                                sendData(timeArray);
                                break;
                            case 7:
                                do {
                                    timeArray[1] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                                    timeArray[2] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                                } while(timeArray[1] == timeArray[2]);
                                receiver.handleMessage(timeArray);
                                sendData(timeArray);
                                break;
                        }

                        break;
                }

                break;
        }
        
        return res;
    }
    
    /**
     * Reads one chunk; on TCP channels also updates the traffic counters.
     * @return read record
     */
    private RecordValue readChunk(InputStream is) {
        // Returns null when ChunkReader returns null or throws IOException, which is logged; a
        // null ends the loop in readChunks. On channel type 4 each record also refreshes
        // lastReadTime, which the idle timer uses to detect silence.
        RecordValue rv = null;
        try {
            if (getChannelType() == 4) {
                rv = ChunkReader.readChunk(is);
                if (rv != null) {
                    int incr = 7 + rv.size;
                    sessionTraffic += incr;
                    totalTraffic += incr;
                    lastReadTime = System.currentTimeMillis();
                }
            } else {
                rv = ChunkReader.readChunk(is);
            }
        } catch (IOException ex) {
            DebugLog.addMessage("readChunk(): " + ex.toString());
        }
        return rv;
    }
    
    /**
     * First sends message 18 to the receiver, then starts a thread that checks about every 20
     * seconds whether 120 seconds have passed since lastReadTime. With the last read at 0 s, the
     * check at or after 120 s leaves the loop. The thread waits on itself, the same object suspend
     * notifies, so a suspend ends the wait early.
     */
    public final void startIdleTimer() {
        final byte[] request = new byte[1];
        request[0] = 18;
        receiver.handleMessage(request);
        
        idleThread = new Thread() {
            public final void run() {
                lastReadTime = System.currentTimeMillis();
                
                while (connectionState == 2) {
                    if (System.currentTimeMillis() - lastReadTime < 120000L) {
                        synchronized (this) {
                            try {
                                wait(20000L);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        break;
                    }
                }
                // The first loop also ends when another path changed the state, so only state 2 is
                // lowered to 3 here. Any state other than 2 or 3 ends the thread without
                // reconnecting.
                if (connectionState == 2) {
                    connectionState = 3;
                }
                
                // Only the first pass with reconnectPending false calls reconnect. The flag is not
                // cleared here, so later passes poll every 200 ms until the state leaves 3.
                while (connectionState == 3) {
                    if (reconnectPending) {
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        reconnectPending = true;
                        reconnect();
                    }
                }
            }
        };
        
        idleThread.start();
    }
    
    /**
     * Reads incoming chunks.
     */
    public final void readChunks() {
        // Reads records until readChunk returns null. Only tag-4 headers are acted on; records
        // with other tags are skipped. Each code then reads a fixed number of field records, for
        // example three for 300 and 1 + 2n for 830. A code not listed reads no fields, so its
        // fields are taken as the next headers.
        if (inputStream != null) {
            RecordValue rv = readChunk(inputStream);
            
            while (rv != null) {
                switch (rv.tag) {
                    case 4:
                        // The header value is unboxed as an Integer message code; other value
                        // types fail the cast and end run()'s loop through its catch.
                        switch ((Integer) rv.value) {
                            case 300:
                                String fromName;
                                long date;
                                String text;
                                
                                // Chat message: name, date and text in the order sendMessage
                                // writes them, with the date formatted by Utils.formatDate.
                                RecordValue nameVal = readChunk(inputStream);
                                fromName = (String) nameVal.value;
                                RecordValue dateVal = readChunk(inputStream);
                                date = (Long) dateVal.value;
                                RecordValue textVal = readChunk(inputStream);
                                text = (String) textVal.value;
                                
                                receiver.showChatMessage(fromName, text, Utils.formatDate(date));                                
                                break;
                                
                            case 305:
                                String toName;
                                String error;
                                
                                // Delivery error: the recipient's name and the error text are
                                // shown in a DebugLog on the display.
                                RecordValue toVal = readChunk(inputStream);
                                toName = (String) toVal.value;
                                RecordValue errVal = readChunk(inputStream);
                                error = (String) errVal.value;
                                
                                new DebugLog(GameLogic.getDisplay(), toName, error);
                                break;
                                
                            // Codes 17, 18 and 20 each carry one byte array that goes straight to
                            // the receiver.
                            case 17:
                                byte[] fromMsg;
                                
                                RecordValue fromMsgVal = readChunk(inputStream);
                                fromMsg = (byte[]) fromMsgVal.value;
                                
                                receiver.handleMessage(fromMsg);
                                break;
                                
                            case 18:
                                byte[] escapeMsg;
                                
                                RecordValue escapeVal = readChunk(inputStream);
                                escapeMsg = (byte[]) escapeVal.value;
                                
                                receiver.handleMessage(escapeMsg);
                                break;
                                
                            
                            case 20:
                                byte[] waitingGames;
                                
                                RecordValue waitingGamesVal = readChunk(inputStream);
                                waitingGames = (byte[]) waitingGamesVal.value;
                                
                                receiver.handleMessage(waitingGames);
                                break;
                                
                                
                            // Statistics bytes, the reply to requestStats.
                            case 821:
                                byte[] message;
                                
                                RecordValue messageVal = readChunk(inputStream);
                                message = (byte[]) messageVal.value;
                                
                                app.showStats(message);
                                break;
                                
                            case 826:
                                // The connection dialog is closed before the balance long is read
                                // and passed on.
                                GameLogic.clearConnectionDialog();
                                RecordValue balanceVal = readChunk(inputStream);
                                app.setBalance((Long) balanceVal.value);
                                break;
                                
                            case 829:
                                byte[] friends;
                                
                                RecordValue friendsVal = readChunk(inputStream);
                                friends = (byte[]) friendsVal.value;
                                
                                app.handleInvitedList(friends);
                                break;
                                
                            // Clocks: a count, then that many nick and long pairs, so a count of 2
                            // reads four more records. Each pair replaces that nick's entry, and
                            // entries for other nicks stay. app.lastTime records the arrival time
                            // and the board is told its times changed.
                            case 830:
                                int scoresCount;
                                String opponentName;
                                Long score;
                                
                                RecordValue scoresVal = readChunk(inputStream);
                                scoresCount = (Integer) scoresVal.value;
                                
                                // clocks is created on the first clock message only.
                                if (clocks == null) {
                                    clocks = new Hashtable();
                                }
                                for (int i = 0; i < scoresCount; i++) {
                                    RecordValue opponentnameVal = readChunk(inputStream);
                                    opponentName = (String) opponentnameVal.value;
                                    RecordValue scoreVal = readChunk(inputStream);
                                    score = (Long) scoreVal.value;
                                    
                                    clocks.put(opponentName, score);
                                }
                                app.lastTime = System.currentTimeMillis();
                                Board.markTimesDirty();
                                break;
                                
                            case 831:
                                // The conventions bytes are parsed by GameLogic.parseConventions.
                                byte[] conventions;
                                
                                RecordValue conventionsVal = readChunk(inputStream);
                                conventions = (byte[]) conventionsVal.value;
                                
                                GameLogic.parseConventions(conventions);
                                break;
                                
                            case 832:
                                // Game over: an int result, then the bonus bytes, both passed to
                                // app.handleGameOver.
                                int result;
                                
                                RecordValue resultVal = readChunk(inputStream);
                                result = (Integer) resultVal.value;
                                
                                byte[] userBonuses;
                                RecordValue userBonusesVal = readChunk(inputStream);
                                userBonuses = (byte[]) userBonusesVal.value;
                                
                                app.handleGameOver(result, userBonuses);
                                break;
                                
                            case 836: {
                                // challenge offer: opponent name and a list of conventions
                                RecordValue offerNameVal = readChunk(inputStream);
                                String offerName = (String) offerNameVal.value;
                                RecordValue offerDataVal = readChunk(inputStream);
                                byte[] offerData = offerDataVal.getBytes();
                                String offerText = offerName;
                                
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(offerData));
                                try {
                                    byte count = dis.readByte();
                                    for (int i = 0; i < count; i++) {
                                        byte type = dis.readByte();
                                        switch (type) {
                                            case 21:
                                                offerText = offerText + " " + dis.readInt() + " JM";
                                                break;
                                            case 22:
                                                offerText = offerText + " " + dis.readInt() + " ";
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                
                                // The offer is dropped without notice while a type-14 confirm
                                // screen is showing or capStake or timedWait is set. Otherwise the
                                // device alerts and a confirm screen shows the text, with the name
                                // kept in pendingName.
                                CanvasScreen current = GameLogic.canvas.screen;
                                if ((current instanceof ConfirmScreen && ((ConfirmScreen) current).type == 14)
                                        || GameLogic.capStake || GameLogic.timedWait) {
                                    break;
                                }
                                FeedbackManager.stopSound();
                                FeedbackManager.vibrate();
                                FeedbackManager.playDefaultSound();
                                ConfirmScreen.pendingName = offerName;
                                ConfirmScreen.show(14, offerText);
                                break;
                            }
                                
                            case 837:
                                String nickName = null;
                                int choice;
                                
                                // The name is read with getString and the choice as an Integer.
                                // 823 shows a message, 824 starts a connection, and any other
                                // value is ignored.
                                RecordValue nickNameVal = readChunk(inputStream);
                                nickName = nickNameVal.getString();
                                
                                RecordValue choiceVal = readChunk(inputStream);
                                choice = (Integer) choiceVal.value;
                                
                                switch (choice) {
                                    case 823:
                                        GameLogic.showMessage(nickName);
                                        break;
                                        
                                    case 824:
                                        GameLogic.startConnect(nickName);
                                        break;
                                        
                                        
                                    default:
                                        break;
                                }
                                break;
                                
                            case 839:
                                byte[] opponentsMessage;
                                
                                // The saved-games bytes go to app.handleSavedGames.
                                RecordValue opponentsValue = readChunk(inputStream);
                                opponentsMessage = (byte[]) opponentsValue.value;
                                
                                app.handleSavedGames(opponentsMessage);
                                break;
                                
                            case 401:
                                int errorCode;
                                String errorMsg;
                                
                                // Server error: the code and text are read and the dialog is
                                // closed. Codes 412 and 413 are not shown. The code is then packed
                                // low byte first after type 17, so 401 (0x191) becomes 17, 0x91,
                                // 0x01, 0, 0.
                                RecordValue errCodeVal = readChunk(inputStream);
                                errorCode = ((Integer) errCodeVal.value).intValue();
                                RecordValue errStringVal = readChunk(inputStream);
                                errorMsg = (String) errStringVal.value;
                                GameLogic.clearConnectionDialog();
                                if (errorCode != 412 &&
                                        errorCode != 413) {
                                    new DebugLog(GameLogic.getDisplay(),
                                            Localization.get("error"),
                                            errorCode + ": " + errorMsg);
                                }
                                
                                byte[] errMessage = new byte[5];
                                errMessage[0] = 17;
                                errMessage[1] = (byte) (errorCode & 255);
                                errMessage[2] = (byte) ((errorCode & 65280) >>> 8);
                                errMessage[3] = (byte) ((errorCode & 16711680) >>> 16);
                                errMessage[4] = (byte) ((errorCode & -16777216) >>> 24);
                                
                                receiver.handleMessage(errMessage);
                                break;
                                
                            case 42:
                                String opponents[];
                                
                                // Online contacts: a count, then that many names, copied into an
                                // array of exactly the names read and stored in MessageStore.
                                RecordValue opponentsCountVal = readChunk(inputStream);
                                int opponentsCount = (Integer) opponentsCountVal.value;
                                Vector opponentList = new Vector();
                                for (int i = 0; i < opponentsCount; i++) {
                                    RecordValue opponentVal = readChunk(inputStream);
                                    opponentList.addElement((String) opponentVal.value);
                                }
                                opponents = new String[opponentList.size()];
                                opponentList.copyInto(opponents);
                                
                                MessageStore.setOnlineContacts(opponents);
                                break;
                                
                            case 46:
                                // Nickname check: true shows the nick_free text and false the
                                // nick_busy text on confirm screen 19.
                                GameLogic.clearConnectionDialog();
                                RecordValue nicknameValue = readChunk(inputStream);
                                boolean nicknameStatus = (Boolean) nicknameValue.value;
                                String response = Localization.get("nick_free");
                                if (!nicknameStatus) {
                                    response = Localization.get("nick_busy");
                                }
                                
                                ConfirmScreen.show(19, response);
                                break;
                                
                            case 9:
                                // The delay is measured from the latest send. pingSeq was
                                // incremented after that send, so pingSeq - 1 is the number of the
                                // latest ping. After three sends pingSeq is 3, so a reply to ping
                                // 2 is timed and a reply to ping 1 is counted lost. Only timed
                                // replies notify pingLock, ending measurePing's 10-second wait
                                // early, but lastPing is set in both cases.
                                long delay = System.currentTimeMillis() - pingSentTime;
                                lastPing = delay;

                                RecordValue pingNum = readChunk(inputStream);
                                String pingStr = null;

                                if (((Integer) pingNum.value).intValue() < pingSeq - 1) {
                                    pingStr = Localization.get("ping") + " #" + pingCount + ": "
                                            + Localization.get("lost");
                                    pingCount++;
                                    pingsLost++;
                                } else {
                                    pingStr = Localization.get("ping") + " #" + pingCount + ": "
                                            + delay + Localization.get("ms");
                                    pingCount++;
                                    totalPing += delay;
                                    if (delay < minPing) {
                                        minPing = delay;
                                    }
                                    if (delay > maxPing) {
                                        maxPing = delay;
                                    }
                                    synchronized (pingLock) {
                                        pingLock.notifyAll();
                                    }
                                }
                                
                                // The summary follows the line for reply 10. The average divides
                                // by the number of answered pings, so ten replies totalling 1500
                                // ms with none lost give 150 ms.
                                if (!pingStopped) {
                                    logForm.append(pingStr + "\n");
                                    if (pingCount - 1 == 10) {
                                        logForm.append("---------------\n");
                                        logForm.append(Localization.get("ping_min") + ": " + minPing +
                                                Localization.get("ms") + "\n");
                                        logForm.append(Localization.get("ping_max") + ": " + maxPing +
                                                Localization.get("ms") + "\n");
                                        logForm.append(Localization.get("ping_aver") + ": " + (totalPing / (10 - pingsLost))
                                                + Localization.get("ms") + "\n");
                                        logForm.append(Localization.get("ping_lost") + ": " + pingsLost);
                                    }
                                }
                                
                                break;
                                
                            case 14:
                                // Session start: the state becomes 2 before the session id long is
                                // read. Mode 37 starts the idle timer. Modes 38 and 39 read a
                                // server address into GameLogic.serverUrl and show confirm screen
                                // 12 or 13. Any other mode does nothing extra, and
                                // GameConnection.onSessionStarted runs in every case.
                                connectionState = 2;
                                RecordValue sessionIdVal = readChunk(inputStream);
                                ChunkConnection.sessionId = ((Long) sessionIdVal.value).longValue();
                                RecordValue mode = readChunk(inputStream);
                                
                                switch ((Integer) mode.value) {
                                    case 37:
                                        startIdleTimer();
                                        break;
                                        
                                    case 38:
                                        RecordValue address = readChunk(inputStream);
                                        GameLogic.serverUrl = (String) address.value;
                                        GameLogic.clearConnectionDialog();
                                        ConfirmScreen.show(12, null);
                                        break;
                                        
                                    case 39:
                                        RecordValue switchTarget = readChunk(inputStream);
                                        GameLogic.serverUrl = (String) switchTarget.value;
                                        GameLogic.clearConnectionDialog();
                                        ConfirmScreen.show(13, null);
                                        break;
                                                                                
                                }
                                GameConnection.onSessionStarted();
                                break;
                                
                            case 15:
                                // Someone left: the name is uppercased before comparing, matching
                                // opponentNick, which codes 16 and 818 also store uppercased. Only
                                // the current opponent resets roomState to 1 and sends message 12
                                // to the receiver.
                                RecordValue leavedNameVal = readChunk(inputStream);
                                String leavedName = ((String) leavedNameVal.value).toUpperCase();

                                if (leavedName.equals(opponentNick)) {
                                    roomState = 1;
                                    if (receiver != null) {
                                        final byte[] reply = new byte[1];
                                        reply[0] = 12;
                                        receiver.handleMessage(reply);
                                    }
                                }
                                
                                break;
                                
                            case 16:
                                // Opponent joined the room: roomState becomes 3 when
                                // GameLogic.connection has channel type 7 and 2 otherwise, and the
                                // receiver gets message 11. The online popup appears only once per
                                // process, because firstOnline is static and never set back here.
                                RecordValue opponentNickVal = readChunk(inputStream);
                                opponentNick = ((String) opponentNickVal.value).toUpperCase();
                                roomState = GameLogic.connection.getChannelType() == 7 ? 3 : 2;
                                if (receiver != null) {
                                    final byte[] reply = new byte[1];
                                    reply[0] = 11;
                                    receiver.handleMessage(reply);
                                }
                                
                                if (firstOnline) {
                                    firstOnline = false;
                                    ProgressPopup.show(opponentNick + " " + Localization.get("online"), true);
                                }
                                if (GameLogic.running) {
                                    SlotNavigator.resume();
                                }
                                break;
                                
                            case 811:
                                // Game data: a null or empty array is ignored. A first byte of 13
                                // goes to handleBoardUpdate and any other to handleMessage.
                                byte[] receivedData;
                                
                                RecordValue receivedDataVal = readChunk(inputStream);
                                receivedData = (byte[]) receivedDataVal.value;
                                
                                if (receivedData == null || receivedData.length == 0) {
                                    break;
                                }
                                switch (receivedData[0]) {
                                    case 13:
                                        receiver.handleBoardUpdate(receivedData);
                                        break;
                                    default:
                                        receiver.handleMessage(receivedData);
                                        break;
                                }
                                
                                break;
                                
                            case 814:
                                // A single Byte value is repackaged as {15, value}, the same first
                                // byte sendCommand uses for its 0x032E request.
                                final RecordValue value = readChunk(inputStream);
                                byte[] switchRandomCmd = new byte[2];
                                switchRandomCmd[0] = 15;
                                switchRandomCmd[1] = (Byte) value.value;
                                receiver.handleMessage(switchRandomCmd);
                                break;
                                
                            case 815:
                                // Opponent left: timedWait is cleared and roomState stays 1 if it
                                // was 1, otherwise it becomes 2, so 3 drops to 2. A popup appears
                                // during a running game, confirm screen 18 otherwise.
                                GameLogic.timedWait = false;
                                RecordValue kickedByVal = readChunk(inputStream);
                                String name = ((String) kickedByVal.value).toUpperCase();
                                
                                roomState = (roomState == 1) ? 1 : 2;
                                if (GameLogic.running) {
                                    Board.setBlackLabel();
                                    ProgressPopup.show(name + " " + Localization.get("left"), true);
                                } else {
                                    ConfirmScreen.show(18, name + "\n" + Localization.get("left"));
                                }
                                break;
                                
                            case 818:
                                // Opponent joined a game: capStake is set, which also makes later
                                // 836 offers be dropped. The uppercased nick becomes opponentNick
                                // and is added to contacts with value 0, and roomState becomes 3.
                                GameLogic.capStake = true;
                                GameLogic.timedWait = false;
                                RecordValue opponentNameVal = readChunk(inputStream);
                                opponentNick = ((String) opponentNameVal.value).toUpperCase();
                                MessageStore.addContact(opponentNick, (byte) 0);
                                roomState = 3;
                                Board.setBlackLabel();
                                ProgressPopup.show(opponentNick + " " + Localization.get("joined"), true);
                                break;
                                
                            case 40:
                                // The server asks for the client description built by
                                // describeDevice.
                                sendClientInfo();
                                break;

                            case 370:
                                // The player name string goes to GameLogic.setPlayerName.
                                RecordValue userNameStatistics = readChunk(inputStream);
                                final String userNameStatisticsVal = (String) userNameStatistics.value;
                                GameLogic.setPlayerName(userNameStatisticsVal);
                                break;
                                
                            case 901:
                                // The int goes to GameLogic.setOppAdd; one more record follows,
                                // and it is read and dropped so the next read starts at a header.
                                RecordValue statusVal = readChunk(inputStream);
                                GameLogic.setOppAdd(((Integer) statusVal.value).intValue());
                                readChunk(inputStream);
                                break;
                                
                        }
                        break;
                    default:
                        break;
                }
                
                rv = readChunk(inputStream);
            }
            
            // Input has ended. Channel type 7 tells the receiver with message 16 and returns
            // without suspending; any other type suspends if still connected, which also ends
            // run()'s loop.
            if (getChannelType() == 7) {
                final byte[] finishedMessage = new byte[1];
                finishedMessage[0] = 16;
                if (receiver != null) {
                    receiver.handleMessage(finishedMessage);
                }
                return;
            }

            if (connectionState == 2) {
                suspend();
            }
        }
    }
    
    /**
     * sendCommand returns its result for command 10.
     */
    public abstract int joinGame();
    
    /**
     * Moves to state 3 and wakes the idle thread, which then skips its downgrade and starts
     * reconnecting. If no idle thread was started, the exception from locking null is swallowed
     * and only the state changes.
     */
    public final void suspend() {
        connectionState = 3;
        try {
            synchronized (idleThread) {
                idleThread.notifyAll();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Called from the idle thread with reconnectPending already set. The subclass closes the link,
     * pendingAction is set to 6, and the app connects again.
     */
    public final void reconnect() {
        DebugLog.addMessage("Reconnect!");
        disconnect();
        GameLogic.pendingAction = 6;
        app.connect();
    }
    
    /**
     * The session id under tag 3 is queued before the code 13 header, unlike other messages, where
     * the header comes first. sendConventions and sendOpponentChoice call this while already
     * holding the lock.
     */
    public static void sendAck() {
        synchronized (outQueue) {
            RecordValue sessionID = new RecordValue(3, sessionId);
            outQueue.append(sessionID);
            RecordValue msg = new RecordValue(0x04, 13);
            outQueue.append(msg);
            wakeIoThread();
        }
    }
    
    /**
     * Keeps reading while connected. readChunks usually leaves state 2 when input ends, which ends
     * this loop. An exception, such as a failed cast of a record value, is logged and also ends
     * it. Only channel type 4 still in state 2 is suspended afterwards.
     */
    public void run() {
        try {
            while (connectionState == 2) {
                readChunks();
            }
        } catch (Exception e) {
            DebugLog.addMessage("StreamConnection.run():\n reading chunk: " + e.toString());
        }
        
        DebugLog.addMessage("run() completed...");
        
        if (getChannelType() == 4 && connectionState == 2) {
            suspend();
        }
    }
    
    /**
     * Sends up to ten pings, about one per second, waiting up to 10 sec for each reply.
     */
    public static void measurePing() {
        // Blocks the calling thread for up to ten rounds, so it must not run on the thread that
        // reads replies. Each round waits up to 10 s for a timed reply, then for what remains of
        // one second: a 300 ms reply adds 700 ms, and a reply over 1000 ms adds nothing. Resetting
        // lastPing makes a round with no reply wait the full 1000 ms. pingStopped is checked only
        // between rounds.
        pingCount = 1;
        minPing = 10000;
        maxPing = 0;
        totalPing = 0;
        pingsLost = 0;
        int attempts = 0;
        pingStopped = false;
        
        while (attempts < 10 && !pingStopped) {
            sendPing();
            attempts++;
            synchronized (pingLock) {
                try {
                    pingLock.wait(10 * 1000);
                } catch (InterruptedException ex) {
                }
            }
            long pause = 1000 - lastPing;
            if (pause > 0) {
                synchronized (pingLock) {
                    try {
                        pingLock.wait(pause);
                    } catch (InterruptedException ex) {
                    }
                }
            }
            lastPing = 0;
        }
    }
    
    /** Sends a ping message. */
    public static void sendPing() {
        // Queues code 8 with the current sequence number, then increments it; the reply, code 9,
        // carries that number. The send time is taken inside the lock, after queuing, so it cannot
        // mix with another sender's ping.
        synchronized (outQueue) {
            RecordValue msg = new RecordValue(0x04, 8);
            outQueue.append(msg);
            RecordValue pingID = new RecordValue(10, pingSeq++);
            outQueue.append(pingID);
            ChunkConnection.wakeIoThread();
            pingSentTime = System.currentTimeMillis();
        }
    }
}
