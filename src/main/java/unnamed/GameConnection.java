/*
 * Builds client messages as runs of RecordValue chunks appended to the shared outQueue, mostly
 * under its lock, then wakes the IO thread that writes them out. connect opens the stream
 * connection, starts GameLogic.session on its own thread and starts the IO thread, which polls
 * every 200 ms while connectionState is 2, flushes queued bytes, counts traffic and calls sendAck
 * after 20 s without a write; disconnect closes everything, waits for that thread and empties the
 * queue. Login, nick and connection checks queue their chunks first and connect only when not yet
 * connected, showing a ProgressScreen with a 40 s timeout and a localized error on failure.
 * startMode and joinStage carry create and join state between calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class GameConnection extends ChunkConnection
                                  implements GameLink
{
    /**
     * Static, so shared by every instance; the constructor, createGame and joinGame move it
     * through the CS_SEND values below.
     */
    public static int startMode = 0;
    /**
     * Read by joinGame to choose between a fresh join and a join to a saved party; nothing in this
     * class assigns it.
     */
    public static int joinStage;
    private static final int CS_SEND_IDLE      = 0;
    private static final int CS_SEND_CREATE    = 1;
    private static final int CS_SEND_JOIN      = 2;
    private static final int CS_SEND_ACCEPT    = 3;
    /**
     * The CS_TYPE codes mostly travel as the value of a CC_MESSAGE_ID chunk, while CS_TYPE_ACCOUNT
     * and the CC constants serve as chunk names, except CC_LOGATTEMPT and CC_VERSION_NUM2_LOW,
     * which are sent as values.
     */
    private static final int CS_TYPE_VALIDATE  = 804;
    private static final int CS_TYPE_WAITINGLIST= 20;
    private static final int CS_TYPE_CHEKOUT   = 369;
    private static final int CS_TYPE_CHEKOUT2  = 370;

    private static final int CS_TYPE_CHECKNICK      = 45;
    private static final int CS_TYPE_ACCOUNT   = 805;
    private static final int CS_TYPE_JOIN2     = 806;
    private static final int CS_TYPE_INVITEDLIST=828;
    private static final int CS_TYPE_SAVEDLIST = 838;

    private static final int CC_TYPE_OPPONENTNAME = 803;
    private static final int CC_TYPE_SETSESSION = 817;
    private static final int CC_DATA = 802;
    private static final int CC_CLIENT_VERSION = 801;
    private static final int CC_FW = 800;
    private static final int CC_MESSAGE_ID = 4;
    private static final int CC_LOG = 807;
    private static final int CC_LOGATTEMPT = 827;
    private static final int CC_VERSION_NUM2_LOW = 12;

    /**
     * Resetting the static startMode here affects every instance; totalTraffic resumes from the
     * stored total so the IO thread keeps adding to it.
     */
    public GameConnection(final GameLogic midlet)
    {
        super(midlet);
        startMode = CS_SEND_IDLE;
        totalTraffic = LoginForm.loadTrafficTotal();
    }

    /**
     * Always 4; the IO thread compares against 4 to decide whether to count traffic and whether to
     * suspend after an error.
     */
    public final int getChannelType()
    {
        return 4;
    }

    /**
     * Returns 0 at once; the chunks are queued on a separate thread, so they may reach the queue
     * after this returns. The request carries the validate code, version chunks, the
     * getGameConvention bytes and an account flag that is 1 exactly when an opponent name is set,
     * followed by that name.
     */
    public final int createGame(final byte[] param)
    {
        startMode = CS_SEND_CREATE;

        new Thread()
        {
            public final void run()
            {
                synchronized(outQueue)
                {
                    outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_VALIDATE));
                    outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
                    outQueue.append(new RecordValue(CC_CLIENT_VERSION, GameLogic.version));
                    outQueue.append(new RecordValue(CC_DATA, getGameConvention()));
                    final String enemy = LoginForm.getOpponentName();
                    outQueue.append(new RecordValue(CS_TYPE_ACCOUNT, enemy.equals("") ? 0 : 1));
                    if(!enemy.equals(""))
                    {
                        outQueue.append(new RecordValue(CC_TYPE_OPPONENTNAME, enemy));
                    }
                    wakeIoThread();
                }
            }
        }.start();
        return 0;
    }

    /**
     * Returns 0 at once; a new thread queues the request, then shows a ProgressScreen with a 40 s
     * timeout before waking the IO thread. joinStage 0 or 1 sends a session join with game data
     * and sets startMode to CS_SEND_JOIN; joinStage 2 sends the saved party number and sets
     * CS_SEND_ACCEPT; any other value queues only the three header chunks.
     */
    public final int joinGame()
    {

        new Thread()
        {
            public final void run()
            {
                byte[] data;
                synchronized(outQueue)
                {
                    outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_JOIN2));
                    outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
                    outQueue.append(new RecordValue(CC_CLIENT_VERSION, GameLogic.version));

                    switch(joinStage)
                    {
                        case CS_SEND_IDLE:
                        case CS_SEND_CREATE:
                        {
                            startMode = CS_SEND_JOIN;

                            final int hashCode = GameLogic.getHashByName(LoginForm.getOpponentName());
                            new StringBuffer().append("join to: ").append(hashCode).toString();
                            // A -1 lookup is only logged; the request still goes out with -1 as
                            // the session.
                            if (hashCode == -1)
                            {
                                DebugLog.addMessage("JOIN ERROR! hashCode == -1");
                            }
                            outQueue.append(new RecordValue(CC_LOG, CC_LOGATTEMPT));
                            outQueue.append(new RecordValue(CC_TYPE_SETSESSION, hashCode));
                            try
                            {
                                final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                                final DataOutputStream out = new DataOutputStream(byteArray);

                                //game data
                                out.writeByte(0);

                                // After the leading 0 byte, types 0 and 1 add 1, 1, type (4 bytes
                                // in all); type 2 adds 2, 1, 2, 5, 1, a length 6 and the nested
                                // bytes 1, 0x15, myStake, 16 bytes in all. Any other type leaves
                                // only the leading 0. DataOutputStream writes ints big-endian,
                                // unlike the little-endian chunk fields ChunkReader reads.
                                switch(GameLogic.jagGameType)
                                {
                                    case 0:
                                    case 1:
                                    {
                                        out.writeByte(1);
                                        out.writeByte(1);
                                        out.writeByte(GameLogic.jagGameType);
                                        break;
                                    }
                                    case 2:
                                    {
                                        out.writeByte(2);
                                        out.writeByte(1);
                                        out.writeByte(GameLogic.jagGameType);
                                        out.writeByte(5);
                                        out.writeByte(1);
                                        // nested chunk, written with its length
                                        ByteArrayOutputStream byteArray2 = new ByteArrayOutputStream();
                                        DataOutputStream out2 = new DataOutputStream(byteArray2);
                                        out2.writeByte(1);
                                        out2.writeByte(0x15);
                                        out2.writeInt(GameLogic.myStake);
                                        data = byteArray2.toByteArray();
                                        out.writeInt(data.length);
                                        out.write(data);
                                        break;
                                    }
                                }
                                outQueue.append(new RecordValue(CC_DATA, byteArray.toByteArray()));
                            }
                            catch(final IOException ioe)
                            {
                                // Only the data chunk is skipped; the chunks queued earlier for
                                // this request stay in the queue.
                                DebugLog.addMessage(
                                        new StringBuffer().append("joinGame(): Can't create game's data!")
                                                .append(ioe.toString()).toString());
                            }
                            break;
                        }
                        case CS_SEND_JOIN:
                        {
                            startMode = CS_SEND_ACCEPT;

                            outQueue.append(new RecordValue(CC_LOG, 840));
                            new StringBuffer().append("join to: ").append(GameLogic.setNumber).toString();
                            // A -1 party number is only logged and is still sent.
                            if(GameLogic.setNumber == -1)
                            {
                               DebugLog.addMessage("join saved party number == -1");
                            }
                            outQueue.append(new RecordValue(CC_TYPE_SETSESSION, GameLogic.setNumber));
                            break;
                        }
                    }
                }

                // Built after the queue lock is released, so this UI work does not hold up other
                // threads appending chunks.
                timer = new ProgressScreen();
                GameLogic.setScreen(timer);
                timer.listener = app;
                timer.startTimeout(40000);
                wakeIoThread();
            }
        }.start();

        return 0;
    }

    public static void onSessionStarted()
    {
        sendPlatformInfo();
    }

    /**
     * Builds the game settings blob sent by createGame. After a leading 10, types 0 and 1 add 1,
     * 1, type (4 bytes); type 2 adds 4, 1, 2, then 5, 1 with a length-prefixed nested block 1,
     * 0x15, myStake, then 3 with stake and 2 with the long 1500000, 30 bytes in all. The byte
     * after the leading one equals the number of keyed groups that follow. On an IOException the
     * bytes written so far are still returned.
     */
    public static byte[] getGameConvention()
    {
        final ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byteArray);

        try
        {
            out.writeByte(10);

            switch(GameLogic.jagGameType)
            {
                case 0:
                case 1:
                {
                    out.writeByte(1);
                    out.writeByte(1);
                    out.writeByte(GameLogic.jagGameType);
                    break;
                }
                case 2:
                {
                    out.writeByte(4);
                    out.writeByte(1);
                    out.writeByte(GameLogic.jagGameType);
                    out.writeByte(5);
                    out.writeByte(1);
                    // nested chunk, written with its length
                    ByteArrayOutputStream byteArray2 = new ByteArrayOutputStream();
                    DataOutputStream out2 = new DataOutputStream(byteArray2);
                    out2.writeByte(1);
                    out2.writeByte(0x15);
                    out2.writeInt(GameLogic.myStake);
                    byte[] bodyData = byteArray2.toByteArray();
                    out.writeInt(bodyData.length);
                    out.write(bodyData);
                    out.writeByte(3);
                    out.writeInt(GameLogic.stake);
                    out.writeByte(2);
                    out.writeLong(1500000);
                    break;
                }
            }

            // Closing a ByteArrayOutputStream keeps its contents, so toByteArray below still
            // returns them.
            out.close();
            byteArray.close();
        }
        catch(final IOException ioe)
        {
            DebugLog.addMessage(new StringBuffer().append("getGameConvention(): ").append(ioe.toString()).toString());
        }

        return byteArray.toByteArray();
    }

    /**
     * Runs on the calling thread and blocks until Connector.open returns; its exceptions reach the
     * caller before any thread starts. connectionState becomes 2 only once the streams are open,
     * and the IO loop runs only while it stays 2.
     */
    public final void connect(final String url) throws IOException
    {
        DebugLog.addMessage("connect()...");
        sessionTraffic = 0;
        connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE);
        openStreams();
        DebugLog.addMessage("Connection completed.");
        connectionState = 2;
        new Thread(GameLogic.session).start();
        ioThread = new Thread()
        {
            private final ChunkConnection owner;

            {
                owner = GameConnection.this;
            }

            public final void run()
            {
                long lastTime = System.currentTimeMillis();
                try
                {
                    for(;;)
                    {
                        if(owner.connectionState != 2)
                        {
                            return;
                        }

                        // Waits on the thread object itself for up to 200 ms, so a notify on this
                        // thread ends the wait early; otherwise the queue is polled five times a
                        // second.
                        synchronized(this)
                        {
                            wait(200);
                        }

                        // lastTime moves only when queued bytes are written, so once 20 s pass
                        // without a write, sendAck is called on every pass while sessionId is
                        // nonzero, until a write follows.
                        if((System.currentTimeMillis()- lastTime) > 20000)
                        {
                            // keep-alive
                            if(sessionId!=0)
                            {
                                sendAck();
                            }
                        }
                        if(outQueue.size>0 && owner.outputStream!=null)
                        {
                            if(owner.getChannelType()==4)
                            {
                                sessionTraffic+= outQueue.size;
                                totalTraffic+= outQueue.size;
                            }
                            outQueue.writeTo(owner.outputStream);
                            owner.outputStream.flush();
                            lastTime = System.currentTimeMillis();
                        }
                        // disconnecting ends the loop only after this pass has flushed any queued
                        // bytes.
                        if(owner.disconnecting)
                        {
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception ends the thread; suspend runs only if the state is still 2, so
                    // a disconnect that already changed the state does not trigger it.
                    if(owner.getChannelType()==4)
                    {
                        if(owner.connectionState == 2)
                        {
                            owner.suspend();
                        }
                    }
                }
            }
        };
        ioThread.start();
    }

    /**
     * Setting the state to 1 (unless it is 3) makes the IO loop return on its next pass, and
     * closing the streams can end it with an exception. Every close failure is swallowed; join
     * then waits for the IO thread before the queue is reset, so no write overlaps the reset. A
     * join failure is swallowed too.
     */
    public final void disconnect()
    {
        DebugLog.addMessage("disconnect()...");
        try
        {
            if(connectionState != 3)
            {
                connectionState = 1;
            }
            if(inputStream != null)
            {
                inputStream.close();
            }
            if(outputStream != null)
            {
                outputStream.close();
            }
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch(final Exception sokEx) {}
        try
        {
            ioThread.join();
        }
        catch(final Exception ioEx) {}
        ioThread = null;
        outQueue.reset();
    }

    /**
     * Queues the login chunks before connecting, so they go out on the first IO pass once
     * connected. When already connected it only shows progress and wakes the thread; otherwise
     * connect runs on the calling thread. The stored userName is upper-cased, while the chunk
     * named 8 carries the name as passed.
     */
    public final void connectServer(final int loginType, final String url, final String userName,
                              final String pwd, final boolean connectStart)
    {
        String errStr = null;
        this.userName = userName.toUpperCase();
        password = pwd;

        outQueue.append(new RecordValue(2, "0.3"));
        outQueue.append(new RecordValue(CC_MESSAGE_ID, loginType));
        outQueue.append(new RecordValue(8, userName));
        outQueue.append(new RecordValue(9, pwd));
        outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
        outQueue.append(new RecordValue(35, GameLogic.version));
        final String deviceInfo = describeDevice();
        outQueue.append(new RecordValue(44, deviceInfo));

        if (connectionState == 2)
        {
            timer = new ProgressScreen(Localization.get("connect"));
            timer.listener = app;
            timer.startTimeout(40000);
            GameLogic.setScreen(timer);
            wakeIoThread();
        }
        else
        {
            {
                try
                {
                    String label = Localization.get("connect");
                    // pendingAction 6 selects the reconnect label and, below, suppresses the error
                    // dialog.
                    if(GameLogic.pendingAction==6)
                    {
                        label = Localization.get("reconnect");
                    }
                    timer = new ProgressScreen(label);
                    timer.listener = app;
                    timer.startTimeout(40000);
                    GameLogic.setScreen(timer);
                    connect(url);
                }
                catch(final ConnectionNotFoundException cfEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_connfex")).append("\n").append(cfEx.toString()).toString();
                }
                catch(final IOException ioEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_ioex")).append("\n").append(ioEx.toString()).toString();
                }
                catch(final IllegalArgumentException iaEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_iaex")).append("\n").append(iaEx.toString()).toString();
                }
                catch(final SecurityException secEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_secex")).append("\n").append(secEx.toString()).toString();
                }
                // On failure disconnect also resets the queue, dropping the login chunks queued
                // above; runtime exceptions other than the two caught kinds propagate.
                if(errStr!= null)
                {
                    disconnect();
                    GameLogic.clearConnectionDialog();
                    DebugLog.addMessage(errStr);
                    if(GameLogic.pendingAction != 6)
                    {
                        new DebugLog(GameLogic.getDisplay(), Localization.get("error"),
                                     new StringBuffer().append(Localization.get("check_con_err")).append(errStr).toString());
                        // connectStart picks where to go after the error: the login screen or a
                        // refresh of the current one.
                        if(connectStart)
                        {
                            app.showLogin();
                        }
                        else
                        {
                            app.refreshScreen();
                        }
                    }
                }
                // Cleared after every connect attempt in this branch, whether or not it succeeded;
                // the already-connected branch leaves it unchanged.
                reconnectPending = false;
            }
        }
    }
    /** Asks the server whether a nick is free (connecting first);
    @param address - connection string;
    @param userN - the nick to check;
    */
    public final void checkNickname(final String userN, final String address)
    {
        // The nick chunks are queued before any connection exists and go out once the IO thread
        // runs. When connected, the thread is woken before the progress screen appears; otherwise
        // a new thread connects so this returns at once, and on failure the queue is reset, an
        // error dialog is shown and the register screen follows.
        outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_CHECKNICK));
        outQueue.append(new RecordValue(8, userN));

        if (connectionState == 2)
        {
            wakeIoThread();
            timer = new ProgressScreen(Localization.get("connect"));
            timer.listener = app;
            timer.startTimeout(40000);
            GameLogic.setScreen(timer);
            return;
        }

        new Thread()
        {
            private final GameConnection owner;

            {
                owner = GameConnection.this;
            }

            public final void run()
            {
                String errStr = null;
                try
                {
                    timer = new ProgressScreen(Localization.get("connect"));
                    timer.listener = app;
                    timer.startTimeout(40000);
                    GameLogic.setScreen(timer);
                    owner.connect(address);
                }
                catch (final ConnectionNotFoundException cfEx)
                {
                    errStr = new StringBuffer().append(
                            Localization.get("check_con_err_connfex"))
                            .append("\n").append(cfEx.toString())
                            .toString();
                }
                catch (final IOException ioEx)
                {
                    errStr = new StringBuffer().append(
                            Localization.get("check_con_err_ioex"))
                            .append("\n").append(ioEx.toString()).toString();
                }
                catch (final IllegalArgumentException iaEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_iaex"))
                                               .append("\n").append(iaEx.toString()).toString();
                }
                catch (final SecurityException secEx)
                {
                    errStr = new StringBuffer().append(Localization.get("check_con_err_secex"))
                                       .append("\n").append(secEx.toString()).toString();
                }
                if (errStr != null)
                {
                    disconnect();
                    DebugLog.addMessage(errStr);
                    GameLogic.clearConnectionDialog();
                    new DebugLog(GameLogic.getDisplay(), Localization.get("error"),
                                 new StringBuffer().append(Localization.get("con_err")).append(errStr).toString());
                    owner.app.showRegister();
                }
            }
        }.start();
    }

   /**
    * Connects on a new thread only to test reachability, and the connection stays open on success.
    * ConfirmScreen gets type 22 with the check_con_ok text after a successful connect, and 23 with
    * a composed error text after one of the four caught exceptions.
    */
   public final void checkConnection(final String address)
    {
        new Thread()
        {
            private final GameConnection owner;

            {
                owner = GameConnection.this;
            }

            public final void run()
            {
                String errStr = null;
                String msg = Localization.get("check_con_ok");
                int type = 23;

                try
                {
                    timer = new ProgressScreen(Localization.get("connect"));
                    timer.listener = app;
                    timer.startTimeout(40000);
                    GameLogic.setScreen(timer);
                    owner.connect(address);
                    // Reached only if connect returned without throwing.
                    type = 22;
                }
                catch(final ConnectionNotFoundException cfEx)
                {
                    errStr = cfEx.toString();
                    msg = new StringBuffer().append(Localization.get("check_con_err")).append(Localization.get("check_con_err_connfex")).toString();
                }
                catch(final IOException ioEx)
                {
                    errStr = ioEx.toString();
                    msg = new StringBuffer().append(Localization.get("check_con_err")).append(Localization.get("check_con_err_ioex")).toString();
                }
                catch(final IllegalArgumentException iaEx)
                {
                    errStr = iaEx.toString();
                    msg = new StringBuffer().append(Localization.get("check_con_err")).append(Localization.get("check_con_err_iaex")).toString();
                }
                catch(final SecurityException secEx)
                {
                    errStr = secEx.toString();
                    msg = new StringBuffer().append(Localization.get("check_con_err")).append(Localization.get("check_con_err_secex")).toString();
                }

                // Cleared on both outcomes, unlike connectServer and checkNickname, which clear
                // the dialog only on failure.
                GameLogic.clearConnectionDialog();
                if(errStr!= null)
                {
                    owner.disconnect();
                    DebugLog.addMessage(errStr);
                }
                ConfirmScreen.show(type, msg);
            }
        }.start();
    }

    /**
     * The pattern 26, 1, 1, type has the layout of the type 0 and 1 settings blob from
     * getGameConvention with 26 as the leading byte; for type 2 only these four bytes are sent.
     */
    public static void requestWaitingGames()
    {
        synchronized(outQueue)
        {
            outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_WAITINGLIST));
            outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
            outQueue.append(new RecordValue(CC_CLIENT_VERSION, GameLogic.version));
            final byte[] patternMsg = new byte[4];
            patternMsg[0] = 26;
            patternMsg[1] = 1;
            patternMsg[2] = 1;
            patternMsg[3] = GameLogic.jagGameType;
            outQueue.append(new RecordValue(CC_DATA, patternMsg));
            wakeIoThread();
        }
    }

    /**
     * Same shape as requestWaitingGames, with the CS_TYPE_INVITEDLIST code and 0 as the leading
     * pattern byte.
     */
    public static void requestInvitedGames()
    {
        synchronized(outQueue)
        {
            outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_INVITEDLIST));
            outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
            outQueue.append(new RecordValue(CC_CLIENT_VERSION, GameLogic.version));
            final byte[] patternMsg = new byte[4];
            patternMsg[0] = 0;
            patternMsg[1] = 1;
            patternMsg[2] = 1;
            patternMsg[3] = GameLogic.jagGameType;
            outQueue.append(new RecordValue(CC_DATA, patternMsg));
            wakeIoThread();
        }
    }

    /**
     * Sends only the three header chunks, with no pattern data.
     */
    public static void requestSavedGames()
    {
        synchronized(outQueue)
        {
            outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_SAVEDLIST));
            outQueue.append(new RecordValue(CC_FW, CC_VERSION_NUM2_LOW));
            outQueue.append(new RecordValue(CC_CLIENT_VERSION, GameLogic.version));
            wakeIoThread();
        }
    }

    /**
     * An empty name sends nothing; otherwise GameLogic.friendName is upper-cased in place before
     * it is queued, so later readers see the changed value.
     */
    public static void sendFriendRequest()
    {
        new StringBuffer().append("sendFriend: ").append(GameLogic.friendName).toString();
        if (GameLogic.friendName.length() <= 0)
        {
            return;
        }
        GameLogic.friendName = GameLogic.friendName.toUpperCase();
        synchronized(outQueue)
        {
            outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_CHEKOUT));
            outQueue.append(new RecordValue(8, GameLogic.friendName));
            wakeIoThread();
        }
    }

    /**
     * A one-chunk request carrying only the CS_TYPE_CHEKOUT2 code.
     */
    public static void sendCancel2()
    {
        synchronized(outQueue)
        {
            outQueue.append(new RecordValue(CC_MESSAGE_ID, CS_TYPE_CHEKOUT2));
            wakeIoThread();
        }
    }
}
