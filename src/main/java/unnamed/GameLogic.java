/*
 * Coordinates a backgammon game on a MIDP device. The constructor restores stored settings and
 * shows the shared GameView canvas; newGame picks a mode and a connection, and startGame sets up
 * the board for the connection's channel type (0 local, 4 network, 7 the other link) before
 * starting a thread. That thread's run loop calls tick and redraws about every 50 ms, moving the
 * game through numbered states. Meanwhile the connection thread calls handleMessage and
 * handleBoardUpdate with incoming packets, and both threads read and write the same static fields:
 * state, turn colour, cube, stakes and clocks. Network packets parsed by parseConventions and the
 * data handlers feed the JM stake math in getMaxStake, the text built by getGameInfo, and the
 * saved and waiting game lists.
 */
package unnamed;

import zaldaLia.ZaldaLia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-level coordinator for the backgammon game; runs the game loop.
 */
public final class GameLogic implements Runnable, Constants, Refreshable {

    // --- Program flags ---
    public static boolean running;
    /**
     * Cleared by the constructor when the javax.bluetooth.LocalDevice class cannot be loaded on
     * this device.
     */
    public static boolean bluetoothSupported = true;
    /**
     * Loaded from SettingsStore and changed by setOption; when true, switchTurn also calls
     * Board.switchTurn so the board view follows the side to move.
     */
    public static boolean flipBoard;
    public static boolean autoRoll;
    public static boolean loadedGame;
    /**
     * When still true at the end of startGame, allOnHead is computed for the side to move;
     * switchTurn clears it each turn.
     */
    public static boolean diceRolled = false;
    /**
     * True when the side to move has all 15 of its checkers on point pointOrder[color][23];
     * switchTurn resets it.
     */
    public static boolean allOnHead = false;
    /**
     * When set, getMaxStake caps its result at the smaller of myStake and oppStake; refresh and
     * error codes 419, 421 and 422 clear it.
     */
    public static boolean capStake = false;
    public static boolean isLogin;
    /**
     * While set in state 12, tick increments timeoutCounter and clears this flag once the counter
     * reaches 200, which is about 10 s at 50 ms per tick.
     */
    public static boolean timedWait;

    // --- Game state ---
    private static int gameState;
    /**
     * Paired with gameState. Both setters are synchronized on the class, but the getters are not,
     * so a reader on another thread can see a new state with the old sub-state.
     */
    private static int gameSubState;
    /**
     * newGame assigns only 0 (single player), 2 (hot seat) or 4 (network or linked play); several
     * branches treat 2 as "both sides are local".
     */
    public static int gameMode = 0;

    // --- JM (cash game) settings ---
    public static byte jagGameType;
    /**
     * Milliseconds of game time from the network conventions. A nonzero value makes tick run
     * updateClock; parseConventions resets it to 0 before reading, so a game without a time
     * convention has no clock.
     */
    public static long totalTimeMs;
    /**
     * Chooses the side and save behaviour on channel 7: 1 plays white and autosaves on disconnect,
     * 2 plays black. newGame sets 1 for menu actions 7 and 8.
     */
    public static int gameVariant;
    /**
     * Chooses what runPendingAction does once a server session exists, from 1 (waiting games) to 9
     * (multi-game menu).
     */
    public static int pendingAction;
    /**
     * Side to move, 0 or 1; switchTurn toggles it and the opening roll in tick sets it from the
     * dice.
     */
    public static byte turnColor;
    /**
     * Side the local player controls; startGame sets 0 or 1 per channel and start mode, and
     * comparing it with turnColor decides between playing and waiting.
     */
    public static byte myColor;
    /**
     * Counts ticks in the dice animation states 8 and 11, which end after 12 ticks (about 0.6 s);
     * states 14 and 15 also increment it without a limit.
     */
    public static byte tickCounter;
    /**
     * -1 means nobody owns the doubling cube; an accepted double (message 31) gives it to the side
     * not on move.
     */
    public static byte cubeOwner;
    /**
     * -1 means the cube has not been doubled; each accepted double adds 1, and getMaxStake scales
     * the base stake by Utils.power(2, cubeLevel + 1) whenever this is not -1.
     */
    public static byte cubeLevel;
    /**
     * Result of detectLightingMode; 0 keeps the constructor from creating the LightController.
     */
    public static byte lightingMode;
    /**
     * JM balance set through setBalance, which notifies listeners; refresh treats 0 and values
     * below 10 as not enough to play.
     */
    public static long balance;
    /**
     * Own and opponent buy-ins read from player conventions; getMaxStake uses the smaller one as
     * the cap.
     */
    public static int myStake;
    public static int oppStake;
    public static int myRating;
    public static int oppRating;
    /**
     * Base stake from convention 3; getMaxStake multiplies it by the cube factor and a
     * caller-supplied multiplier.
     */
    public static int stake;
    /**
     * Added to myStake when a JM rematch starts (start mode 4 with jagGameType 2); every network
     * startGame clears it afterwards.
     */
    public static int pendingBonus;
    /**
     * Opponent's top-up announced by setOppAdd; folded into oppStake at a JM rematch and then
     * cleared.
     */
    public static int oppAdd;
    /**
     * Server set number; getGameInfo prints " - " instead when it is -1.
     */
    public static long setNumber;

    // --- Timer state ---
    private int timerTicks;
    /**
     * Time of the last clock subtraction, so each update removes the wall-clock time actually
     * passed rather than a fixed amount.
     */
    public long lastTime;

    // --- Pending message ---
    public int pendingMsgType;
    public byte[] pendingPayload = null;

    // --- Timeout ---
    public int timeoutCounter;

    // --- Per-mode game counters ---
    public static int localGames;
    public static int jmGames;
    public static int netGames;

    // --- Board move data ---
    public static byte[] boardState;

    // --- Version ---
    public static String version;

    // --- Server data ---
    public static String serverUrl = null;
    /**
     * Used as the player name in the constructor, read from and written to the SettingsStore
     * referral URL slot; setPlayerName keeps the two in step.
     */
    public static String friendName = "";

    // --- Player name ---
    public static String playerName = "";

    // --- Saved game list ---
    private static long[] gameHashes;
    private static String[] gameDescriptions;

    // --- Listeners ---
    public Vector listeners;

    // --- MIDlet ---
    public ZaldaLia midlet;

    // --- Singleton ---
    public static GameLogic instance;

    // --- Display and screens ---
    public static GameCanvas gameScreen = null;
    private static Display display = null;
    /**
     * Screen set by the last setScreen call; restoreScreen returns to it when GameView was brought
     * up over it.
     */
    public static Displayable previousScreen;
    public static GameView canvas = null;

    // --- Threads ---
    private Thread thread;

    // --- Connection references ---
    public static ChunkConnection session = null;
    public static GameLink connection = null;

    // --- Menu references ---
    public MainMenu menu = null;
    public LoginForm dialog;
    private SettingsList settingsScreen = null;
    private ProgressForm progressScreen = null;
    /**
     * Kept so that showChatMessage and the menus can tell which screen is current.
     */
    public TextScreen trafficScreen = null;
    public ScrollableList statsScreen = null;

    // =========================================================
    // Constructor
    // =========================================================

    public GameLogic(ZaldaLia midlet) {
        // Order matters here: instance and display must exist before any static helper below is
        // used, and the canvas must be current before screens are swapped into it.
        this.midlet = midlet;
        instance = this;
        boardState = new byte[2];

        // Probes for the optional Bluetooth API by class name; Throwable is caught so that a
        // missing class of any kind only clears the flag.
        try {
            Class.forName("javax.bluetooth.LocalDevice");
        } catch (Throwable t) {
            bluetoothSupported = false;
        }

        // An exception here leaves version as it was; showAbout appends whatever value remains.
        try {
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
        }

        ConfirmScreen.setGame(this);
        display = Display.getDisplay(midlet);
        // One GameView is shared for the whole run; setScreen later draws CanvasScreen objects
        // inside it instead of replacing it.
        canvas = new GameView();
        display.setCurrent(canvas);
        FeedbackManager.setDisplay(display);
        flipBoard = SettingsStore.isFlipOn();
        // Localization is loaded before anything that calls Localization.get, such as the popups
        // shown from tick.
        Localization.load(this, SettingsStore.getLanguage());
        isLogin = SettingsStore.isLoginMode();
        // The GameLoop object is built with this instance and not stored in a field here.
        new GameLoop(this);
        // Computed once; the debug log records the value right after.
        lightingMode = detectLightingMode();

        new StringBuffer().append("lighting mode: ").append(lightingMode).toString();
        DebugLog.addMessage(new StringBuffer().append("lighting mode: ").append(lightingMode).toString());

        // The light controller is created only when the device mode is nonzero and the stored
        // backlight setting is on; setOption later starts or stops it.
        if (lightingMode != 0 && SettingsStore.isBacklightOn()) {
            LightController.getInstance();
        }

        MessageStore.autoRefresh = SettingsStore.isAutoRefreshOn();
        // Restoring the counters here keeps the 10-game limit in startGame across application
        // restarts.
        localGames = SettingsStore.getSingleGamesAmount();
        jmGames = SettingsStore.getBluetoothGamesAmount();
        netGames = SettingsStore.getNetworkGamesAmount();
        // The stored referral URL value is reused as the player name.
        playerName = SettingsStore.getReferalURL();
    }

    /**
     * Maps a vendor string and a model string to a small backlight mode code, with 0 meaning no
     * control. With the values fixed just below, the first test fails on the vendor, the second
     * fails because the model is one of its two excluded models, and no later vendor test matches,
     * so the method returns 0.
     */
    private static byte detectLightingMode() {
        // Vendor and model are fixed strings in this build
        String platform = "Nokia";
        String model = "5800";

        if (platform.equals("Siemens") || platform.equals("Benq-Siemens")) {
            return 1;
        }

        // For this vendor, only models other than the two excluded ones get a mode: 5 for one
        // listed model, 2 for the rest.
        if (platform.equals("Nokia") && !model.equals("6600") && !model.equals("5800")) {
            return model.equals("6270") ? (byte) 5 : (byte) 2;
        }

        if (platform.equals("Motorola")) {
            return 5;
        }
        if (platform.equals("Samsung")) {
            return 4;
        }
        if (platform.equals("SonyEricsson")) {
            return 5;
        }

        return 0;
    }

    // =========================================================
    // Game loop
    // =========================================================

    @Override
    public final void run() {
        // Each pass runs tick and the screen update under the lock on this, then waits out the
        // rest of a 50 ms frame. If a pass took 20 ms the loop waits 30 ms; at 60 ms sleepTime is
        // -10 and it only yields.
        try {
            long sleepTime;
            while (running) {
                long startTime = System.currentTimeMillis();
                // Holding the lock on this while ticking and drawing keeps the two steps together;
                // the wait below also releases this lock between frames.
                synchronized (this) {
                    tick();
                    // GameCanvas screen update
                    gameScreen.update();
                }

                sleepTime = 50L - (System.currentTimeMillis() - startTime);
                if (sleepTime > 0L) {
                    synchronized (this) {
                        this.wait(sleepTime);
                    }
                } else {
                    Thread.yield();
                }
            }

            // Reached only when running becomes false; an exception skips this cleanup and ends
            // the loop after logging.
            this.cleanupGame();
        } catch (Exception ex) {
            DebugLog.addMessage(
                    new StringBuffer().append("GameLogic.run() loop: ").append(ex.toString()).toString());
        }
    }

    /**
     * running is set before start so the new thread's loop condition is already true when it
     * begins.
     */
    private synchronized void startThread() {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    /**
     * Ends the loop by clearing running. With playAgain, it wakes any wait on the thread object,
     * such as the 1.5 s pause in state 13, joins the thread so cleanupGame has run, then asks the
     * server for a rematch (byte command 36) on the network channel or restarts locally. Because
     * of the join, call it with playAgain true only from a thread other than the loop thread.
     */
    public final void stopThread(boolean playAgain) {
        running = false;

        if (playAgain) {
            try {
                synchronized (thread) {
                    thread.notifyAll();
                }
                thread.join();
            } catch (InterruptedException ignored) {
            }

            // Local rematch reuses gameMode as the menu action: mode 0 maps to action 0 and mode 2
            // to action 2, both of which start a board at once, while mode 4 maps to action 4,
            // which sends command 9 first.
            if (connection.getChannelType() == 4) {
                ChunkConnection.sendByteCommand((byte) 36);
            } else {
                this.newGame(gameMode);
            }
        } else {
            // Without playAgain no join happens, so tick can call this from the loop thread
            // itself; backToMenu then sees running false and shows the menu for the channel.
            this.backToMenu();
        }
    }

    /**
     * Stops the loop and waits for the thread to finish, so cleanupGame has released the previous
     * board before a recovered game is started.
     */
    private void joinThread() {
        running = false;
        try {
            this.thread.join();
        } catch (InterruptedException ignored) {
        }
    }

    // =========================================================
    // Lifecycle
    // =========================================================

    public static void cleanup() {
        FeedbackManager.releaseSound();
        Resources.releaseAll();
        System.gc();
    }

    // =========================================================
    // Tick - called every 50ms from game thread
    // =========================================================

    private void tick() {
        // Progress popup update
        if (ProgressPopup.getState() != 4) {
            // While the popup is not in state 4 it advances one step per tick. Once it reaches
            // state 4 and the game is in state 5, which showGameOver sets, the loop is stopped and
            // the menu shown.
            ProgressPopup.tick();
        } else if (gameState == 5) {
            this.stopThread(false);
        }

        // Clock countdown when the game has a time limit
        if (totalTimeMs > 0L) {
            // Clocks run only for games whose conventions set a total time.
            updateClock();
        }

        switch (gameState) {
            // Replays received moves one step per tick under the queue's lock: while the navigator
            // index is before the last queued slot the cursor moves back one slot, otherwise the
            // cursor jumps to the target of move movesMade+1 (index 4*(movesMade+1)+1) and
            // Board.makeMove applies it.
            case 4:
                synchronized (SlotNavigator.queue) {
                    if (SlotNavigator.queueIndex < SlotNavigator.queue.size() - 1) {
                        SlotNavigator.move(-1);
                    } else {
                        SlotNavigator.setSlot(boardState[4 * (Board.movesMade + 1) + 1]);
                        Board.makeMove();
                    }
                }
                break;

            case 6:
                // After a game ends in state 6, tick waits for the popup to reach state 4, then
                // showGameOver sets state 5, and the top of the next tick stops the loop.
                if (ProgressPopup.getState() == 4) {
                    showGameOver();
                    return;
                }
                break;

            // States 8 (opening roll) and 11 (a normal roll) animate the dice for 12 ticks, then
            // start the turn.
            case 8: // opening dice animation
            case 11:
                if (tickCounter < 12) {
                    tickCounter++;
                    Board.markDiceDirty();
                    return;
                }
                tickCounter = 0;
                // Only the opening roll decides who moves: the side with the higher die. Dice 5
                // and 3 give turnColor 0; a tie or a higher second die gives 1.
                if (gameState == 8) {
                    turnColor = Board.dice[0] > Board.dice[1] ? (byte) 0 : (byte) 1;
                }
                // Clears the dice marker and sets both bar counters back to 1 before the turn
                // starts.
                Board.setDie(-1, (byte) 0);
                Board.startTurn();
                Board.announceMove();
                Board.setBarCount(28, (byte) 1);
                Board.setBarCount(27, (byte) 1);
                SlotNavigator.setSlot(Board.getHighestPoint(turnColor));
                // totalMoves of 0 means the roll has no legal move; state 13 pauses and passes the
                // turn on the next tick.
                if (Board.totalMoves == 0) {
                    this.setState(13);
                    this.setSubState(0);
                } else {
                    switch (gameMode) {
                        // In hot seat both sides are local, so the cursor is always enabled.
                        case 2: // hot seat - always the local player's turn
                            this.setState(1);
                            this.setSubState(1);
                            SlotNavigator.resume();
                            break;
                        default:
                            // The local player's turn goes to state 1, sub-state 1 with the cursor
                            // resumed; otherwise state 3 waits for the opponent, and only
                            // single-player mode activates the Sensor.
                            if (turnColor == myColor) {
                                this.setState(1);
                                this.setSubState(1);
                                SlotNavigator.resume();
                            } else {
                                this.setState(3);
                                this.setSubState(0);
                                if (gameMode == 0) {
                                    Sensor.activate();
                                }
                            }
                            break;
                    }
                }
                // Die positions are updated after the state change so the redraw shows them for
                // the side now moving.
                Board.updateDiePositions();
                Board.markDiceDirty();
                return;

            case 12:
                // Counts 200 ticks and then stops the timed wait; the state itself stays 12 until
                // a message changes it.
                if (timedWait) {
                    timedWait = ++timeoutCounter < 200;
                }
                break;

            // Pauses 1.5 s on the thread's monitor so the player sees the roll; stopThread's
            // notifyAll on the thread ends the pause early. The lock on this taken by run stays
            // held during the pause.
            case 13: // no legal move: pause, then pass the turn
                synchronized (thread) {
                    try {
                        thread.wait(1500L);
                    } catch (Exception ignored) {
                    }
                }
                // Alerts the local player only when it was the opponent who could not move, and
                // never in hot seat.
                if (gameMode != 2 && turnColor != myColor) {
                    FeedbackManager.playDefaultSound();
                    FeedbackManager.vibrate();
                }
                ProgressPopup.show(Localization.get("no_move"), true);
                // Passes the turn while still in state 13, which makes switchTurn roll for the
                // local side or wait for the remote one.
                switchTurn();
                return;

            // States 14 and 15 only advance the counter and request a dice redraw each tick.
            case 14:
            case 15:
                tickCounter++;
                Board.markDiceDirty();
                return;

            default:
                break;
        }
    }

    /**
     * Runs down the moving player's clock in the playing and rolling states. Every 18 ticks it
     * subtracts the real time since lastTime from that player's entry in session.clocks and clamps
     * at 0: 4000 ms left with 950 ms passed leaves 3050.
     */
    private void updateClock() {
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 11:
                timerTicks++;
                // The early returns below leave timerTicks at 18 or more and lastTime unchanged,
                // so the next tick tries again and then subtracts the full elapsed time.
                if (timerTicks >= 18) {
                    String name = ChunkConnection.userName;
                    // State 3, and state 10 with sub-state 0, are the opponent's time; every other
                    // listed state charges the local user.
                    if (gameState == 3 || (gameState == 10 && gameSubState == 0)) {
                        name = ChunkConnection.opponentNick;
                    }

                    long timeDiff = System.currentTimeMillis() - lastTime;
                    if (session.clocks == null) {
                        return;
                    }

                    // Clocks are keyed by player name; a missing entry skips the update.
                    Long timeLeft = (Long) session.clocks.get(name);
                    if (timeLeft == null) {
                        new StringBuffer().append("time value is null for name: ").append(name).toString();
                        return;
                    }

                    long newTimeLeft = timeLeft.longValue() - timeDiff;
                    if (newTimeLeft < 0L) {
                        newTimeLeft = 0L;
                    }
                    session.clocks.put(name, new Long(newTimeLeft));
                    // lastTime moves only after a successful subtraction, so no time is counted
                    // twice.
                    lastTime = System.currentTimeMillis();
                    Board.markTimesDirty();
                    timerTicks = 0;
                }
                break;
        }
    }

    // =========================================================
    // Static accessors
    // =========================================================

    public static GameLogic getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Both setters are synchronized on the class so tick and the message handlers do not
     * interleave writes; callers normally set the state and then the sub-state.
     */
    public static final synchronized void setState(int state) {
        gameState = state;
    }

    public static final synchronized void setSubState(int subState) {
        gameSubState = subState;
    }

    public static final int getState() {
        return gameState;
    }

    public static final int getSubState() {
        return gameSubState;
    }

    // =========================================================
    // Screen management
    // =========================================================

    public static void setScreen(Object screen) {
        if (screen instanceof CanvasScreen) {
            previousScreen = canvas;
            canvas.screen = (CanvasScreen) screen;
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
            canvas.repaint();
        } else {
            previousScreen = (Displayable) screen;
            display.setCurrent((Displayable) screen);
        }
    }

    // =========================================================
    // Game result handlers
    // =========================================================

    public static void showResult(int result) {
        // On the network channel the result waits for the server: the game is reset to state 0 and
        // resumed under a waiting popup. Otherwise the game is counted and a loss message is
        // shown, with the gammon text added when result is 2.
        if (session.getChannelType() == 4) {
            setState(0);
            setSubState(0);
            // Resume the game screen
            instance.resumeGame();
            ProgressPopup.show(Localization.get("wait_ans"), false);
        } else {
            countGame();
            String loseMsg = new StringBuffer()
                    .append(Localization.get("loose")).toString();
            if (result == 2) {
                loseMsg = new StringBuffer().append(loseMsg).append(" ")
                        .append(Localization.get("win_gammon")).toString();
            }
            ConfirmScreen.show(3, loseMsg);
        }
    }

    // =========================================================
    // New game
    // =========================================================

    public final void newGame(int menuAction) {
        // The first switch maps the menu action to a mode and the second opens or uses a
        // connection: 0 to 3 are local (0 and 1 single player, 2 and 3 hot seat), 4 to 8 are
        // network or linked play and reset the opponent name. Actions without a case change
        // nothing.
        switch (menuAction) {
            case 0:
            case 1:
                gameMode = 0;
                break;
            case 2:
            case 3:
                gameMode = 2;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ChunkConnection.opponentNick = "";
                ChunkConnection.roomState = 1;
                gameMode = 4;
                break;
            default:
                break;
        }

        // Any exception from the commands below, for example when actions 4 to 8 run without a
        // connection, is only logged.
        try {
            switch (menuAction) {
                case 0:
                case 2:
                    // Actions 0 and 2 use a fresh MoveHandler and start the board at once with no
                    // saved data.
                    connection = new MoveHandler(this);
                    this.startGame(null, (byte) -1);
                    break;

                case 1:
                case 3:
                    connection = new MoveHandler(this);
                    // Actions 1 and 3 also create a MoveHandler but only send it command 8; the
                    // board is set up later by a reply that arrives through handleMessage.
                    byte[] buf = new byte[] { (byte) 8 };
                    connection.sendCommand(buf);
                    break;

                case 4:
                case 7:
                    // Action 7 is action 4 on variant 1. The board starts only when sendCommand
                    // returns 0, and a popup reports the new game.
                    if (menuAction == 7) {
                        gameVariant = 1;
                    }
                    byte[] rollCmd = new byte[] { (byte) 9 };
                    int result = connection.sendCommand(rollCmd);
                    if (result == 0) {
                        this.startGame(null, (byte) -1);
                        ProgressPopup.show(Localization.get("game_created"), true);
                    }
                    break;

                // Actions 5 and 6 only send command 10 on the existing connection.
                case 5:
                case 6:
                    byte[] cmd = new byte[] { (byte) 10 };
                    connection.sendCommand(cmd);
                    break;

                // Action 8 sets variant 1 and sends command 8 on the existing connection.
                case 8:
                    gameVariant = 1;
                    byte[] cubeCmd = new byte[] { (byte) 8 };
                    connection.sendCommand(cubeCmd);
                    break;
            }
        } catch (Exception ex) {
            DebugLog.addMessage(
                    new StringBuffer().append("Menu new game failure!\n").append(ex.toString()).toString());
        }
    }

    // =========================================================
    // Start game - set up board, screen, thread
    // =========================================================

    public final void startGame(byte[] loadData, byte msgType) {
        // Builds a new board for the connection's channel type, shows the game screen and starts
        // the loop thread. Non-null loadData means a saved or recovered game:
        // SaveSlotScreen.loadGame reads it, and msgType 37 picks the "recover" popup instead of
        // "loaded". The limit checks can return before any screen or thread is created.
        loadedGame = false;

        if (loadData != null) {
            loadedGame = true;
        }

        // Initialize board
        Board.initialize();
        // Per-game flags are reset here so a new game does not inherit auto-roll or the timed wait
        // of the last one.
        autoRoll = SettingsStore.isAutoRollOn();
        timedWait = false;
        timeoutCounter = 0;

        // connection must already be set, since its channel type selects the setup.
        switch (connection.getChannelType()) {
            case 0: // Local game
                // The free limit: with localGames at 10 and netGames at 3 the confirm screen 27
                // appears and nothing starts, but once netGames reaches 10 the local count no
                // longer matters.
                if (localGames >= 10 && netGames < 10) {
                    ConfirmScreen.show(27,
                            new StringBuffer()
                                    .append(Localization.get("limit_game_1"))
                                    .append(" ").append(10).append(" ")
                                    .append(Localization.get("limit_game_2"))
                                    .toString());
                    return;
                } else {
                    // Local statistics are loaded from storage (null data) before play.
                    Statistics.load(null);
                    myColor = 0;

                    if (loadedGame) {
                        SaveSlotScreen.loadGame(this, loadData);
                    } else {
                        // A new local game puts both sides in starting position with the cursor on
                        // slot 28, the slot whose counter is set to 2 here, and waits in state 7,
                        // sub-state 7 for the opening roll with the cube unowned.
                        Board.placeStartingCheckers();
                        Board.setBarCount(28, (byte) 2);
                        SlotNavigator.setSlot(28);
                        Board.setMessage(Localization.get("rolldices1"), "");
                        cubeOwner = -1;
                        cubeLevel = -1;
                        this.setState(7);
                        this.setSubState(7);
                        GameCanvas.acceptOffer();
                    }
                }
                break;

            case 4: // Network
                // Network clocks are created on first use; start mode 1 below replaces them with
                // an empty table.
                if (session.clocks == null) {
                    session.clocks = new Hashtable();
                }

                pendingPayload = null;

                // GameConnection.startMode picks the network setup: 1 creator as white, 2 joiner
                // as black, 3 recovered from data, 4 rematch. With 0 none of the cases runs and
                // only the clocks and payload are reset.
                switch (GameConnection.startMode) {
                    // The creator plays white and waits in state 12 for an opponent, with fresh
                    // clocks.
                    case 1:
                        session.clocks = new Hashtable();
                        myColor = 0;
                        Board.placeStartingCheckers();
                        Board.setMessage(Localization.get("wait"), "");
                        this.setState(12);
                        this.setSubState(0);
                        cubeOwner = -1;
                        cubeLevel = -1;
                        break;

                    // The joiner plays black; Board.switchTurn flips the view to that side.
                    case 2:
                        myColor = 1;
                        Board.placeStartingCheckers();
                        Board.setMessage(Localization.get("wait"), "");
                        this.setState(12);
                        this.setSubState(0);
                        Board.switchTurn();
                        cubeOwner = -1;
                        cubeLevel = -1;
                        break;

                    // A recovered game takes its state from loadData; the view is flipped when the
                    // loaded colour is black.
                    case 3:
                        SaveSlotScreen.loadGame(this, loadData);
                        if (myColor == 1) {
                            Board.switchTurn();
                        }
                        break;

                    // Rematch: start mode is cleared so a later start is not treated as a rematch,
                    // and the user is alerted.
                    case 4:
                        GameConnection.startMode = 0;
                        FeedbackManager.vibrate();
                        FeedbackManager.playDefaultSound();
                        Board.placeStartingCheckers();

                        if (myColor == 1) {
                            Board.switchTurn();
                        }

                        cubeOwner = -1;
                        cubeLevel = -1;

                        // In a JM game the pending bonus and the opponent's announced top-up are
                        // added to the stakes; the top-up is cleared here and the bonus just
                        // below.
                        if (jagGameType == 2) {
                            myStake += pendingBonus;
                            oppStake += oppAdd;
                            oppAdd = 0;
                        }

                        // White rolls for the opening in sub-state 7; black waits in sub-state 0
                        // for the opponent's roll.
                        this.setState(7);

                        switch (myColor) {
                            case 0: // White: roll for opening
                                Board.setBarCount(28, (byte) 2);
                                SlotNavigator.setSlot(28);
                                Board.setMessage(Localization.get("rolldices1"), "");
                                this.setSubState(7);
                                GameCanvas.acceptOffer();
                                break;
                            case 1: // Black: wait for opponent
                                Board.setMessage(Localization.get("wait"), "");
                                this.setSubState(0);
                                break;
                        }
                        break;
                }
                // Cleared for every network start, so a bonus applies to one rematch only.
                pendingBonus = 0;
                break;

            case 7: // Bluetooth
                // Same free limit as local play, counted with jmGames.
                if (jmGames >= 10 && netGames < 10) {
                    ConfirmScreen.show(27,
                            new StringBuffer()
                                    .append(Localization.get("limit_game_1"))
                                    .append(" ").append(10).append(" ")
                                    .append(Localization.get("limit_game_2"))
                                    .toString());
                    return;
                }

                Statistics.load(null);

                // Variant 1 plays white; a loaded game keeps its state and only resets the
                // sub-state, while a new one waits in state 12.
                switch (gameVariant) {
                    case 1:
                        myColor = 0;
                        if (loadedGame) {
                            SaveSlotScreen.loadGame(this, loadData);
                            this.setSubState(0);
                        } else {
                            Board.placeStartingCheckers();
                            this.setState(12);
                            this.setSubState(0);
                            cubeOwner = -1;
                            cubeLevel = -1;
                        }
                        Board.setMessage(Localization.get("wait"), "");
                        break;
                    // Variant 2 plays black. A loaded game undoes every move already made in its
                    // turn, so the turn restarts from its first move; the view is then flipped to
                    // black.
                    case 2:
                        if (loadedGame) {
                            SaveSlotScreen.loadGame(this, loadData);
                            while (Board.movesMade > 0) {
                                Board.undoMove();
                            }
                        } else {
                            Board.placeStartingCheckers();
                            Board.setMessage(Localization.get("wait"), "");
                            this.setState(12);
                            this.setSubState(0);
                            cubeOwner = -1;
                            cubeLevel = -1;
                        }
                        myColor = 1;
                        Board.switchTurn();
                    default:
                        break;
                }
                break;
        }

        // Set up player names
        Board.setWhiteLabel();
        Board.setBlackLabel();
        Board.updateDiePositions();
        SlotNavigator.setCursorSprite(Resources.getSprite(2));

        // Create game screen
        gameScreen = new GameCanvas(this);
        this.setScreen(gameScreen);
        GameCanvas.requestFullRedraw();

        // Start game thread
        this.startThread();

        // The popup is shown after the thread starts so that tick animates it.
        if (loadedGame) {
            ProgressPopup.show(Localization.get(msgType == 37 ? "recover" : "loaded"), true);
        }

        // For a game loaded with dice already rolled, allOnHead is worked out for the side to
        // move; it stays false for other colour values.
        if (diceRolled) {
            switch (turnColor) {
                case 0:
                    allOnHead = Board.getCountForSide(Board.pointOrder[0][23], 0) == 15;
                    break;
                case 1:
                    allOnHead = Board.getCountForSide(Board.pointOrder[1][23], 1) == 15;
                    break;
            }
        }
    }

    // =========================================================
    // Navigation
    // =========================================================

    public final void backToMenu() {
        // Outside a game (running false) it resets all network match state and shows the menu for
        // the channel type the game used, with hot seat and single player told apart by gameMode.
        // During a game it shows the finish menu over a capture of the board. Either way
        // refreshScreen then shows the menu.
        if (!running) {
            this.setState(0);
            FeedbackManager.stopSound();
            GameConnection.startMode = 0;
            ChunkConnection.opponentNick = "";
            ChunkConnection.firstOnline = true;
            LoginForm.setOpponentName("");
            // Splash 1 is the menu background; resumeGame switches to splash 2.
            CanvasScreen.setBackground(Resources.getSplash(1));

            // connection must be non-null here, since its channel picks the menu.
            switch (connection.getChannelType()) {
                case 0: // Local
                    if (gameMode == 2) {
                        menu.showHotSeatMenu();
                    } else {
                        menu.showSingleGameMenu();
                    }
                    break;
                case 4: // Network
                    menu.showMultiGameMenu();
                    break;
                case 7: // Bluetooth
                    menu.showBluetoothMenu();
                    break;
                default:
                    menu.showMainMenu();
                    break;
            }
        } else {
            // The current board is captured as the background so the in-game menu appears over it.
            menu.showFinishMenu();
            CanvasScreen.setBackground(GameCanvas.captureScreen());
        }

        this.refreshScreen();
    }

    // =========================================================
    // Turn management
    // =========================================================

    public static void switchTurn() {
        // Passes the turn: toggles the colour, updates the message, flips the view when enabled,
        // then decides by state what happens next. Per-turn fields are reset at the very end,
        // after any dice roll, so those values always start the new turn at zero or false.
        turnColor = turnColor == 0 ? (byte) 1 : (byte) 0;

        Board.setMessage(Localization.get(turnColor == 0 ? "move_white" : "move_black"), "");

        if (flipBoard) {
            Board.switchTurn();
        }

        // Bar counter 26 is set to 1 for the new turn before the dice are placed.
        Board.setBarCount(26, (byte) 1);
        Board.updateDiePositions();

        // State 2 is a finished local move: hot seat rolls at once for the other side, while
        // against an opponent the game waits in state 3 and sends the move packet with its CRC
        // appended.
        if (gameState == 2) {
            switch (gameMode) {
                case 2: // hot seat - roll directly
                    Board.rollDice();
                    break;
                default:
                    setState(3);
                    setSubState(0);
                    SlotNavigator.suspend();
                    writeBoardCrc();
                    connection.sendData(boardState);
                    break;
            }
        } else if (gameState == 13) {
            // State 13 is a pass after a roll with no legal move: roll when the turn now belongs
            // to a local side, otherwise wait; only single-player mode sends null to its
            // connection here.
            switch (gameMode) {
                case 2: // hot seat
                    Board.rollDice();
                    break;
                default:
                    if (turnColor == myColor) {
                        Board.rollDice();
                    } else {
                        setState(3);
                        setSubState(0);
                        SlotNavigator.suspend();
                        if (gameMode == 0) {
                            connection.sendData(null);
                        }
                    }
                    break;
            }
        } else {
            Board.rollDice();
        }

        // movesMade, diceRolled, headBlocked and allOnHead are reset for the new turn.
        Board.movesMade = 0;
        diceRolled = false;
        Board.headBlocked = false;
        allOnHead = false;
    }

    // =========================================================
    // Save board state
    // =========================================================

    public static final void writeBoardCrc() {
        // Stores a CRC-16 of Board.pointStates after the last move in boardState, low byte first.
        // With 2 moves and a CRC of 0x1A2B, index 10 gets 0x2B and index 11 gets 0x1A. boardState
        // must hold at least 4*totalMoves+4 bytes.
        short crc = (short) Utils.crc16(Board.pointStates);
        int index = Board.totalMoves * 4 + 2;
        boardState[index] = (byte) (crc & 0xFF);
        boardState[index + 1] = (byte) ((crc & 0xFF00) >>> 8);
    }

    // =========================================================
    // Menu action handler
    // =========================================================

    public final void handleMenuAction(int action) {
        // Action 4 connects to the server: an existing session is reused only when its channel
        // type is 4, it becomes the game connection, and pendingAction 9 makes connect open the
        // multi-game menu once logged in. Action 7 shows the channel 7 menu.
        switch (action) {
            case 4:
                // The inner null check is always true at that point; the test passes for a missing
                // session or one on another channel.
                if (session == null || (session != null && session.getChannelType() != 4)) {
                    session = new GameConnection(this);
                }
                connection = session;
                pendingAction = 9;
                instance.connect();
                break;

            case 7:
                menu.showBluetoothMenu();
                this.refreshScreen();
                break;
        }
    }

    // =========================================================
    // Connection
    // =========================================================

    public static void clearConnectionDialog() {
        // Removes the listener from the session's progress timer, if a timer exists; session must
        // not be null.
        if (session.timer != null) {
            session.timer.listener = null;
        }
    }

    /**
     * Uses the current session when it is in connectionState 2 with a nonzero session id.
     * Otherwise it makes sure a channel 4 session exists, reads the stored user (upper-cased) and
     * password, and connects on a new thread so the UI does not wait. A login success later
     * reaches runPendingAction through message 18.
     */
    public final void connect() {
        if (session == null || session.connectionState != 2 || ChunkConnection.sessionId == 0L) {
            if (session == null || session.getChannelType() != 4) {
                session = new GameConnection(this);
            }

            // Records 2 and 3 of LoginForm's store hold the credentials, and records 4 and 5 hold
            // the host and port used below.
            ChunkConnection.userName = LoginForm.readRecord(2).toUpperCase();
            ChunkConnection.password = LoginForm.readRecord(3);

            // With no stored user or password, the agree text (confirm screen 20) is shown instead
            // of connecting.
            if (ChunkConnection.userName.length() != 0 && ChunkConnection.password.length() != 0) {
                new Thread() {
                    @Override
                    public final void run() {
                        String url = new StringBuffer()
                                .append("socket://").append(LoginForm.readRecord(4))
                                .append(":").append(LoginForm.readRecord(5))
                                .toString();

                        // Mode 6 is used in login mode and mode 7 otherwise; a failure in either
                        // comes back as error 413, which shows the login or the registration error
                        // text. Only the non-login path also sends the friend request.
                        if (GameLogic.isLogin) {
                            ((GameConnection) session).connectServer(6, url, ChunkConnection.userName, ChunkConnection.password, false);
                        } else {
                            ((GameConnection) session).connectServer(7, url, ChunkConnection.userName, ChunkConnection.password, false);
                            GameConnection.sendFriendRequest();
                        }
                    }
                }.start();
            } else {
                showAgreeText();
            }
        } else {
            // Already connected: the pending action runs at once.
            this.runPendingAction();
        }
    }

    /**
     * Carries out pendingAction once a session exists. Actions 1 to 3 and 5 send list or stats
     * requests and then show a 40 s connecting screen until the reply arrives; 4 and 6 skip that
     * screen; 8 and 9 return before it. Action 7 registers this object so the balance reply
     * reaches refresh.
     */
    public final void runPendingAction() {
        switch (GameLogic.pendingAction) {
            case 1:
                GameConnection.requestWaitingGames();
                break;
            case 2:
                GameConnection.requestInvitedGames();
                break;
            case 3:
                GameConnection.requestSavedGames();
                break;
            case 4:
                MessageStore.showContacts();
                break;
            case 5:
                ChunkConnection.requestStats();
                break;
            case 6:
                // Reconnect: inside a running network game with a known opponent, the loop flag is
                // cleared and the game is rejoined at join stage 2, keeping the opponent name;
                // otherwise the game simply ends and the menu is shown.
                if (connection.getChannelType() == 4 && GameLogic.running && !ChunkConnection.opponentNick.equals("")) {
                    GameLogic.running = false;
                    LoginForm.setOpponentName(ChunkConnection.opponentNick);
                    new StringBuffer().append("RECONNECT: opponentName = ")
                            .append(LoginForm.getOpponentName()).toString();
                    GameConnection.joinStage = 2;
                    session.joinGame();
                } else {
                    GameLogic.running = false;
                    this.backToMenu();
                }
                break;
            case 7:
                // addListener ignores duplicates, so repeating action 7 registers this object only
                // once.
                this.addListener(this);
                ChunkConnection.requestBalance();
                break;
            case 8:
                // Both of these clear the dialog and return before the connecting screen is shown.
                clearConnectionDialog();
                this.showPing();
                return;
            case 9:
                clearConnectionDialog();
                menu.showMultiGameMenu();
                this.refreshScreen();
                return;
            default:
                break;
        }

        // Run for actions 1 to 7 and for unknown values before the connecting screen may appear.
        clearConnectionDialog();

        // Actions 4 and 6 show their own screens, so no progress screen is put over them.
        if (GameLogic.pendingAction != 4 && GameLogic.pendingAction != 6) {
            new Thread() {
                @Override
                public final void run() {
                    GameLogic.session.timer = new ProgressScreen(Localization.get("connect"));
                    GameLogic.setScreen(GameLogic.session.timer);
                    // 40000 ms gives the server 40 s to answer before the progress screen times
                    // out.
                    GameLogic.session.timer.startTimeout(40000);
                }
            }.start();
        }
    }

    /**
     * Builds the selection screen from two lists whose entries are expected to match by index.
     */
    public final void showGameList(Vector gameList, Vector gameDescs) {
        DeviceSelectScreen selectScreen = new DeviceSelectScreen(this, gameList, gameDescs);
        CustomList.repaintAll();
        this.setScreen(selectScreen);
    }

    /**
     * Confirm screen 20 with the agree text; shown when there are no stored credentials and after
     * a failed login.
     */
    private static void showAgreeText() {
        ConfirmScreen.show(20, Localization.get("agree_txt"));
    }

    public final void showLogin() {
        LoginForm loginForm;
        loginForm = new LoginForm(this, 1, Localization.get("login"));
        this.setScreen(loginForm);
    }

    public final void showRegister() {
        this.dialog = new LoginForm(this, 2, Localization.get("register"));
        this.setScreen(this.dialog);
    }

    public final void showJoinGame() {
        MoneyForm moneyForm;
        moneyForm = new MoneyForm(this, (byte) 1, Localization.get("join_game2"));
        this.setScreen(moneyForm);
    }

    /**
     * Matches the option by its localized label, so the labels must come from the same
     * Localization data the settings list uses. settingsScreen must exist, which showSettings
     * ensures, and each branch both stores the value and updates that screen.
     */
    public final void setOption(String optionName, boolean value) {
        if (optionName.equals(Localization.get("vibra"))) {
            SettingsStore.setVibraOn(value);
            this.settingsScreen.updateVibra(value);
        } else if (optionName.equals(Localization.get("flip"))) {
            flipBoard = value;
            SettingsStore.setFlipOn(value);
            this.settingsScreen.updateFlip(value);
        } else if (optionName.equals(Localization.get("autoroll"))) {
            autoRoll = value;
            SettingsStore.setAutoRollOn(value);
            this.settingsScreen.updateAutoroll(value);
        } else if (optionName.equals(Localization.get("light"))) {
            if (!value) {
                LightController.getInstance().stop();
            } else {
                LightController.getInstance();
            }
            SettingsStore.setBacklightOn(value);
            this.settingsScreen.updateLight(value);
        } else if (optionName.equals(Localization.get("auto_refresh_contacts"))) {
            MessageStore.autoRefresh = value;
            SettingsStore.setAutoRefreshOn(value);
            this.settingsScreen.updateAutoRefresh(value);
        }
    }

    /**
     * Shows session and total traffic in bytes. OK returns to the menu; Clear opens confirm screen
     * 7, which decides whether the counters are cleared.
     */
    public final void showTraffic() {
        trafficScreen = new TextScreen(Localization.get("traffic")) {
            private final GameLogic owner;
            public Command okCommand = new Command("OK", Command.OK, 1);
            public Command clearCommand = new Command(Localization.get("clear"), Command.OK, 2);

            {
                owner = GameLogic.this;
                this.addItem(new StringBuffer()
                        .append(Localization.get("session")).append("  ")
                        .append(ChunkConnection.sessionTraffic).append(" ")
                        .append(Localization.get("byte")).append("\n").toString());
                this.addItem(new StringBuffer()
                        .append(Localization.get("total")).append("        ")
                        .append(ChunkConnection.totalTraffic).append(" ")
                        .append(Localization.get("byte")).append("\n").toString());
                this.setCommand(this.okCommand, 1);
                this.setCommand(this.clearCommand, 3);
            }

            @Override
            public final void handleCommand(Command cmd) {
                // Any command other than Clear, including OK, returns to the menu.
                if (cmd == this.clearCommand) {
                    ConfirmScreen confirmScreen = new ConfirmScreen(7, Localization.get("clear_conf"));
                    GameLogic.setScreen(confirmScreen);
                } else {
                    owner.refreshScreen();
                }
            }
        };
        this.setScreen(this.trafficScreen);
    }

    /**
     * Loads statistics from the given bytes, builds the report rows and lists them. Null rows are
     * skipped, so the list can be shorter than the report.
     */
    public final void showStats(byte[] statsData) {
        Statistics.load(statsData);
        String[] statsRows = Statistics.buildReport();
        int[] flags = new int[] { 1, 0 };
        this.statsScreen = new ScrollableList(Localization.get("stat"), Resources.getSprite(1), Constants.statsColumnX, flags) {
            private final String[] labels;
            private final GameLogic owner;
            public Command okCommand = new Command("OK", Command.OK, 1);
            public Command wapCommand = new Command(Localization.get("wap"), Command.SCREEN, 1);
            public Command clearCommand = new Command(Localization.get("clear"), Command.OK, 2);

            {
                owner = GameLogic.this;
                labels = statsRows;

                // buildReport can leave gaps, and addItem receives only the non-null rows.
                for (int i = 0; i < labels.length; i++) {
                    if (labels[i] != null) {
                        this.addItem(labels[i]);
                    }
                }

                this.setCommand(this.okCommand, 1);
                // Outside gameMode 4, or in mode 4 without a channel 4 session, the screen offers
                // Clear (confirm 11); with a network session it offers the web link instead, since
                // those statistics are not stored on the device.
                if (GameLogic.gameMode != 4) {
                    this.setCommand(this.clearCommand, 3);
                } else if (GameLogic.session != null && GameLogic.session.getChannelType() == 4) {
                    this.setCommand(this.wapCommand, 5);
                } else {
                    this.setCommand(this.clearCommand, 3);
                }
            }

            @Override
            public final void handleCommand(Command cmd) {
                if (cmd == this.clearCommand) {
                    ConfirmScreen confirm = new ConfirmScreen(11, Localization.get("clear_stat"));
                    GameLogic.setScreen(confirm);
                } else if (cmd == this.wapCommand) {
                    owner.openWapSite();
                } else {
                    owner.refreshScreen();
                }
            }
        };
        this.setScreen(this.statsScreen);
    }

    /**
     * Shows an empty log form first, then measures ping on its own thread so that ChunkConnection
     * can write results into that form while it is on screen. OK returns to the menu.
     */
    private void showPing() {
        ChunkConnection.logForm = new Form(Localization.get("check_ping"));
        Command okCmd = new Command("OK", Command.OK, 1);
        ChunkConnection.logForm.addCommand(okCmd);
        ChunkConnection.logForm.setCommandListener(new CommandListener() {
            private final Command okCommand;
            private final GameLogic owner;

            {
                owner = GameLogic.this;
                okCommand = okCmd;
            }

            @Override
            public final void commandAction(Command cmd, Displayable displayable) {
                if (cmd == this.okCommand) {
                    owner.refreshScreen();
                }
            }
        });
        this.setScreen(ChunkConnection.logForm);

        // Measuring in the background keeps the UI thread free during network round trips.
        new Thread() {
            @Override
            public final void run() {
                ChunkConnection.measurePing();
            }
        }.start();
    }

    /**
     * Types 1 and 2 get a title; any other value leaves it empty.
     */
    public final void showWaitDialog(int dialogType) {
        String dialogTitle = "";
        switch (dialogType) {
            case 1:
                dialogTitle = Localization.get("game_order_title");
                break;
            case 2:
                dialogTitle = Localization.get("sms_sending");
                break;
        }

        progressScreen = new ProgressForm(this, dialogType, dialogTitle);
        // Set directly on the display, so previousScreen is not updated and restoreScreen will not
        // return here.
        display.setCurrent(progressScreen);
    }

    /**
     * Shows the main menu and repaints the shared canvas.
     */
    public final void refreshScreen() {
        this.setScreen(this.menu);
        canvas.repaint();
    }

    /**
     * A JM game (type 2) is created through a money form in mode 4, other types through LoginForm
     * mode 3, which is also kept in dialog.
     */
    public final void showCreateGame() {
        Form form;
        if (jagGameType == 2) {
            form = new MoneyForm(this, (byte) 4, Localization.get("create_game_label"));
        } else {
            this.dialog = new LoginForm(this, 3, Localization.get("create_game_label"));
            form = this.dialog;
        }
        this.setScreen(form);
    }

    public final void showNetSettings() {
        this.dialog = new LoginForm(this, 5, Localization.get("net_settings"));
        this.setScreen(this.dialog);
    }

    /**
     * Returns from a menu to the board: stops sound, sets the in-game background and forces a full
     * redraw.
     */
    public final void resumeGame() {
        FeedbackManager.stopSound();
        CanvasScreen.setBackground(Resources.getSplash(2));
        this.setScreen(gameScreen);
        GameCanvas.requestFullRedraw();
    }

    public final void showSettings() {
        this.settingsScreen = new SettingsList(this);
        this.setScreen(this.settingsScreen);
        CustomList.repaintAll();
    }

    /**
     * Joins the localized parts for the chosen topic; an unknown type gives an empty text.
     */
    public final void showInstructions(byte instructionType) {
        StringBuffer sb = new StringBuffer(500);
        switch (instructionType) {
            case 1:
                sb.append(Localization.get("control_t"));
                break;
            case 2:
                sb.append(Localization.get("instr_conv"));
                sb.append(Localization.get("instr_conv1"));
                sb.append(Localization.get("instr_conv2"));
                sb.append(Localization.get("instr_conv3"));
                break;
            case 3:
                sb.append(Localization.get("instr_net"));
                sb.append(Localization.get("instr_net1"));
                sb.append(Localization.get("instr_net2"));
                break;
            case 4:
                sb.append(Localization.get("instr_jm"));
                break;
            case 5:
                sb.append(Localization.get("instr_bt"));
                break;
        }

        TextForm textForm = new TextForm(this, Localization.get("instr"), sb.toString(),
                Localization.get("back"));
        setScreen(textForm);
    }

    public final void showAbout() {
        String aboutText = new StringBuffer()
                .append(Localization.get("about_text1"))
                .append(" ").append(version)
                .append(Localization.get("about_text2"))
                .toString();
        TextForm aboutForm = new TextForm(this, Localization.get("about"), aboutText,
                Localization.get("wap"), Localization.get("back"));
        aboutForm.wapEnabled = true;
        this.setScreen(aboutForm);
    }

    /**
     * The label depends on gameMode; modes 4 and 7 share one label and other values leave it
     * empty.
     */
    public final void showGameInfo(int slot) {
        String gameInfo = "";
        switch (gameMode) {
            case 0:
                gameInfo = Localization.get("single_game");
                break;
            case 2:
                gameInfo = Localization.get("hot_seat");
                break;
            case 4:
            case 7:
                gameInfo = Localization.get("bt");
                break;
        }

        SaveSlotScreen saveSlotScreen = new SaveSlotScreen(this, gameInfo, slot);
        CustomList.repaintAll();
        this.setScreen(saveSlotScreen);
    }

    public final void showForm(CustomList list) {
        list.resetSelection();
        this.setScreen(list);
    }

    /**
     * Shows the game-over popup and sets state 5. Once the popup reaches state 4, tick stops the
     * loop and backToMenu runs. The opponent data is cleared so the next match starts without a
     * name.
     */
    private static void showGameOver() {
        GameCanvas.requestFullRedraw();
        String gameOverText;
        switch (connection.getChannelType()) {
            case 4:
                gameOverText = "net_game_over";
                break;
            default:
                gameOverText = "game_over";
                break;
        }

        // The network channel uses its own game-over text.
        ProgressPopup.show(Localization.get(gameOverText), true);
        setSubState(0);
        setState(5);
        ChunkConnection.opponentNick = "";
        ChunkConnection.firstOnline = true;
        LoginForm.setOpponentName("");
    }

    /**
     * Ends the game with a winner. It counts the game, resets the state to 0, builds the winner
     * text, adds gammon unless the game ended by surrender, records local statistics and shows
     * confirm screen 3. For a surrender in a two-party game the text is replaced completely.
     */
    public static final void showWinner(byte winnerColor, boolean bySurrender) {
        countGame();
        int wonStatus = 1;
        setState(0);
        setSubState(0);

        String winnerName = null;
        String prefix = Localization.get("winp1");

        // Local modes name the winning colour; other modes name the player, using the white label
        // for the local side.
        switch (gameMode) {
            case 0:
            case 2:
                prefix = Localization.get("winp");
                winnerName = Localization.get(winnerColor == 0 ? "win_wh" : "win_bl");
                break;
            default:
                winnerName = winnerColor == myColor ? Board.whiteName : ChunkConnection.opponentNick;

                // When the local player won by moving, the final packet with its CRC is sent so
                // the opponent sees the last move.
                if (!bySurrender && turnColor == myColor) {
                    writeBoardCrc();
                    connection.sendData(boardState);
                }
                break;
        }

        String resultDetails = new StringBuffer().append(prefix).append("  ").append(winnerName).toString();

        // Gammon is checked only for a normal finish: a win type of 2 adds the gammon text and
        // records a status of 2 instead of 1.
        if (!bySurrender) {
            switch (Board.getWinType(winnerColor)) {
                case 2:
                    wonStatus = 2;
                    resultDetails = new StringBuffer().append(resultDetails)
                            .append("\n").append(Localization.get("win_gammon")).toString();
                    break;
            }
        }

        resultDetails = new StringBuffer().append(resultDetails).append("!").toString();

        // Network results are kept by the server, so only other channels update local statistics.
        if (connection.getChannelType() != 4) {
            Statistics.recordResult(winnerColor, wonStatus);
        }


        if (bySurrender) {
            switch (gameMode) {
                case 2:
                    break;
                default:
                    // turnColor equal to myColor means the opponent gave up on the local player's
                    // turn; otherwise the local side surrendered and sees the loss text.
                    if (turnColor == myColor) {
                        resultDetails = new StringBuffer()
                                .append(Localization.get("enemy")).append(" ")
                                .append(Localization.get("enemy_give_up")).append("\n").toString();
                    } else {
                        resultDetails = Localization.get("loose");
                    }
                    break;
            }
        }

        ConfirmScreen.show(3, resultDetails);
    }

    /**
     * Builds the JM result text. msgType 833 is a timeout and 835 a surrender; a surrender of
     * sub-type 4 by the opponent uses the enemy_cand text. Then the loss with lostAmount, or the
     * win with wonAmount and rake, is appended, and a balance request is sent before confirm
     * screen 3 appears.
     */
    private static void showJmResult(String loserName, int msgType, byte subType,
            int wonAmount, int lostAmount, int rake) {
        String msgText = "";

        switch (msgType) {
            case 833: // Timeout
                new StringBuffer().append("TIME EXPIRED! LOOSER: ").append(loserName).toString();
                msgText = Localization.get("t_exp");
                break;
            case 835: // Give up
                // Only the opponent's surrender adds a prefix; the local player's own surrender
                // adds nothing here.
                if (subType == 4) {
                    if (loserName.equals(ChunkConnection.opponentNick)) {
                        msgText = new StringBuffer().append(loserName).append(" ")
                                .append(Localization.get("enemy_cand")).toString();
                    }
                } else if (loserName.equals(ChunkConnection.opponentNick)) {
                    msgText = new StringBuffer().append(loserName).append(" ")
                            .append(Localization.get("enemy_give_up")).append("\n").toString();
                }
                break;
        }

        // A loss reads as prefix, loss text, optional gammon text, then the amount with " JM".
        if (loserName.equals(ChunkConnection.userName)) {
            String resultText = new StringBuffer().append(msgText).append(Localization.get("loose")).append(" ").toString();
            if (subType == 2) {
                resultText = new StringBuffer().append(resultText).append(Localization.get("win_gammon")).append(" ").toString();
            }
            msgText = new StringBuffer().append(resultText).append(lostAmount).append(" JM").toString();
        } else if (loserName.equals(ChunkConnection.opponentNick)) {
            String resultText = new StringBuffer().append(msgText).append(Localization.get("win")).append(" ").toString();
            if (subType == 2) {
                resultText = new StringBuffer().append(resultText).append(Localization.get("win_gammon")).append(" ").toString();
            }
            msgText = new StringBuffer().append(resultText).append(wonAmount).append(" JM (")
                    .append(Localization.get("rake")).append(": ").append(rake).append(" JM)").toString();
        } else {
            DebugLog.addMessage(new StringBuffer().append("Unknown looser name: ").append(loserName).toString());
            new StringBuffer().append("Unknown looser name: ").append(loserName).toString();
        }

        // The balance is asked for again so the next refresh shows the amount after this game.
        ChunkConnection.requestBalance();
        ConfirmScreen.show(3, msgText);
    }

    /**
     * Builds the result text for games without money: 834 is a normal win with an optional gammon
     * note, and 835 a surrender shown from the local player's side. Then the two stat lines are
     * appended.
     */
    private static void showGameOverResult(String winnerName, String loserName, int msgType,
            byte subType, int[] winnerStats, int[] loserStats) {
        String resultMsg = "";
        new StringBuffer().append("goStatus: ").append(msgType).toString();

        // Other message types start from an empty text and show only the stat lines.
        switch (msgType) {
            case 834:
                resultMsg = new StringBuffer().append(winnerName).append(" ").append(Localization.get("winp1")).toString();
                if (subType == 2) {
                    resultMsg = new StringBuffer().append(resultMsg).append(" ").append(Localization.get("win_gammon")).toString();
                }
                break;
            case 835:
                if (loserName.equals(ChunkConnection.opponentNick)) {
                    if (subType == 2) {
                        resultMsg = new StringBuffer().append(loserName).append(" ").append(Localization.get("enemy_give_up_g")).toString();
                    } else {
                        resultMsg = new StringBuffer().append(loserName).append(" ").append(Localization.get("enemy_give_up")).toString();
                    }
                } else {
                    resultMsg = Localization.get("loose");
                    if (subType == 2) {
                        resultMsg = new StringBuffer().append(resultMsg).append(" ").append(Localization.get("win_gammon")).toString();
                    }
                }
                break;
        }

        // Stat lines are added only when the loser sent stats, and they read winnerStats[0] and
        // [1], so the winner must then carry at least two values. Each line reads "name: a (b)".
        if (loserStats.length > 0) {
            resultMsg = new StringBuffer()
                    .append(resultMsg).append("\n").append(winnerName).append(": ")
                    .append(winnerStats[0]).append(" (").append(winnerStats[1]).append(")").toString();
            resultMsg = new StringBuffer()
                    .append(resultMsg).append("\n").append(loserName).append(": ")
                    .append(loserStats[0]).append(" (").append(loserStats[1]).append(")").toString();
        }

        ConfirmScreen.show(3, resultMsg);
    }

    /**
     * Returns stake times the cube factor times multiplier, capped when capStake is set. With
     * cubeLevel -1, stake 50 and multiplier 2 the result is 100; with the cap on, myStake 80 and
     * oppStake 120, it becomes 80, the smaller stake.
     */
    public static int getMaxStake(int multiplier) {
        int cubeValue = stake;
        if (cubeLevel != -1) {
            cubeValue *= Utils.power(2, cubeLevel + 1);
        }

        int result = cubeValue * multiplier;

        // The cap applies if the result exceeds either stake, and it always uses the smaller of
        // the two.
        if (capStake && (result > myStake || result > oppStake)) {
            result = myStake >= oppStake ? oppStake : myStake;
        }

        return result;
    }

    /**
     * forceRestore sets the current screen to null, which MIDP treats as a request to put the
     * application in the background. Otherwise, if GameView was marked visible, it clears that
     * mark and returns to previousScreen. Each incoming message handler calls this first.
     */
    public static void restoreScreen(boolean forceRestore) {
        if (forceRestore) {
            display.setCurrent((Displayable) null);
        } else if (GameView.visible) {
            GameView.visible = false;
            display.setCurrent(previousScreen);
        }
    }

    /**
     * Opens the address from the "wap" application property, or a fixed fallback, and quits only
     * when platformRequest returns true, which in MIDP means the request can be served only after
     * the MIDlet exits. A missing connection handler is ignored.
     */
    public final void openWapSite() {
        try {
            String url = this.midlet.getAppProperty("wap");
            if (url == null) {
                url = "http://play.vendor.example";
            }
            // When false is returned the browser can open while the game keeps running, so no quit
            // is needed.
            if (this.midlet.platformRequest(url)) {
                this.midlet.quit();
            }
        } catch (ConnectionNotFoundException ex) {
        }
    }

    /**
     * Opens the JM page for the stored user name (record 2) in the same way, quitting only when
     * platformRequest asks for it.
     */
    public final void openJmSite() {
        try {
            String playerName = LoginForm.readRecord(2);
            String url = new StringBuffer().append("http://m.vendor.example/jm/").append(playerName).toString();
            if (this.midlet.platformRequest(url)) {
                this.midlet.quit();
            }
        } catch (ConnectionNotFoundException ex) {
        }
    }

    /**
     * Quits after the request whatever platformRequest returns, and ignores every exception,
     * including a failed request.
     */
    public final void openUrl() {
        try {
            if (serverUrl != null) {
                this.midlet.platformRequest(serverUrl);
                this.midlet.quit();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a resource bundled with the MIDlet byte by byte and checks whether any line starts
     * with a prefix. Bytes 32 and below are dropped, and LF or CR end a line. It returns true when
     * the resource is missing, when a line matches, or on a read error, and false only after
     * reading everything without a match.
     */
    public final boolean checkResource() {
        InputStream is = ((Object) this.midlet).getClass().getResourceAsStream(
                StringCipher.decode("^|t%p\\x}u^|p}xut$%]|u"));
        if (is == null) {
            return true;
        }

        StringBuffer sb = new StringBuffer();
        String prefix = StringCipher.decode("|xs=6E\\y2C\\&#{");

        try {
            int ch;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((ch = is.read()) >= 0) {
                // An empty line, as between CR and LF, is tested as an empty string and then
                // cleared.
                if (ch == 10 || ch == 13) {
                    String line = sb.toString();
                    if (line.startsWith(prefix)) {
                        return true;
                    }
                    sb.setLength(0);
                } else if (ch > 32) {
                    sb.append((char) ch);
                }
            }

            // The last line has no terminating newline and is tested after the loop.
            if (sb.length() > 0) {
                String line = sb.toString();
                if (line.startsWith(prefix)) {
                    return true;
                }
            }

            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Builds the game information text: set number, game type, then the players with ratings or JM
     * stakes depending on jagGameType. Unknown types give only the header.
     */
    public static String getGameInfo() {
        // setNumber -1 means no set number was received.
        String gameId = setNumber != -1L ? String.valueOf(setNumber) : " - ";
        StringBuffer sb = new StringBuffer(new StringBuffer()
                .append(Localization.get("game")).append(" #").append(gameId).append("\n\n").toString());

        // Type 0 is unrated, 1 rated and 2 a JM money game; the opponent line appears only once an
        // opponent name is known.
        switch (jagGameType) {
            case 0:
                sb.append(new StringBuffer().append(Localization.get("gametype")).append(": ").toString());
                sb.append(new StringBuffer().append(Localization.get("play_no_rat")).append("\n").toString());
                sb.append(new StringBuffer().append(ChunkConnection.userName).append("\n").toString());
                if (!ChunkConnection.opponentNick.equals("")) {
                    sb.append(ChunkConnection.opponentNick);
                }
                break;
            case 1:
                sb.append(new StringBuffer().append(Localization.get("gametype")).append(": ").toString());
                sb.append(new StringBuffer().append(Localization.get("play_rat")).append("\n").toString());
                if (myRating != 0) {
                    sb.append(new StringBuffer().append(ChunkConnection.userName).append(": ").append(myRating).append("\n").toString());
                }
                if (!ChunkConnection.opponentNick.equals("")) {
                    sb.append(new StringBuffer().append(ChunkConnection.opponentNick).append(": ").append(oppRating).toString());
                }
                break;
            case 2:
                sb.append(new StringBuffer().append(Localization.get("gametype")).append(": ").toString());
                sb.append(new StringBuffer().append(Localization.get("play_jm")).append("\n").toString());
                sb.append(new StringBuffer().append(Localization.get("jm_total")).append(": ").append(balance).append("\n").toString());
                sb.append(new StringBuffer().append(Localization.get("jm_stake")).append(": ").append(stake).append("\n").toString());
                // The bank shown is twice the current stake from getMaxStake(1), cube and cap
                // included: stake 50 with no double shows 100.
                sb.append(new StringBuffer().append(Localization.get("jm_bank")).append(": ").append(2 * getMaxStake(1)).append("\n").toString());
                sb.append(new StringBuffer().append(ChunkConnection.userName).append(": ").append(myStake).append("\n").toString());
                if (!ChunkConnection.opponentNick.equals("")) {
                    sb.append(new StringBuffer().append(ChunkConnection.opponentNick).append(": ").append(oppStake).toString());
                }
                break;
            default:
                new StringBuffer().append("getConventionText(): undefined jagGameType: ").append(jagGameType).toString();
                break;
        }

        return sb.toString();
    }

    /**
     * Called when the loop exits; releases the game canvas and board so the next startGame builds
     * fresh ones.
     */
    private static void cleanupGame() {
        if (gameScreen != null) {
            GameCanvas.release();
            gameScreen = null;
        }
        Board.release();
    }

    /**
     * Shows the connection error, disconnects, clears running and sets state 5, so backToMenu
     * takes its not-running branch and shows the menu for the channel.
     */
    public final void onConnectionError() {
        new DebugLog(display, Localization.get("error"), Localization.get("con_err"));
        connection.disconnect();
        running = false;
        this.setSubState(0);
        this.setState(5);
        this.backToMenu();
    }

    // --- Refreshable interface ---

    public final void refresh() {
        // Runs when setBalance notifies after action 7's balance request. A balance of 0 shows the
        // no-money screen and anything below 10 the low-money screen. Otherwise MainMenu.gameType
        // picks the join stage and list request (0 waiting, 1 invited), the cap is cleared and
        // connect runs. Each branch deregisters this object, so one request causes one reaction.
        if (balance == 0L) {
            this.removeListener(this);
            GameLogic.showNoMoney();
        } else if (balance < 10L) {
            this.removeListener(this);
            GameLogic.showLowMoney();
        } else {
            switch (MainMenu.gameType) {
                case 0:
                    GameConnection.joinStage = 0;
                    pendingAction = 1;
                    break;
                case 1:
                    GameConnection.joinStage = 1;
                    pendingAction = 2;
                    break;
            }
            capStake = false;
            this.connect();
            this.removeListener(this);
        }
    }

    // =========================================================
    // Static helper methods
    // =========================================================

    public static void showNoMoney() {
        // Inside a running game a different text is used.
        String key = "no_money";
        if (GameLogic.running) {
            key = "no_money_g";
        }
        ConfirmScreen.show(24, Localization.get(key));
    }

    public static void showLowMoney() {
        // The low-balance notice is suppressed while a game runs.
        if (!GameLogic.running) {
            ConfirmScreen.show(24, Localization.get("low_jm"));
        }
    }

    public static void showMessage(String message) {
        // Messages shown through confirm screen 15 only outside a game, clearing the stored
        // opponent name first.
        if (!GameLogic.running) {
            LoginForm.setOpponentName("");
            ConfirmScreen.show(15, message);
        }
    }

    public static void startConnect(String opponentNick) {
        // Joins the named opponent's game from stage 0, unless a game is already running.
        if (!GameLogic.running) {
            LoginForm.setOpponentName(opponentNick);
            GameConnection.joinStage = 0;
            ProgressScreen.text = Localization.get("connect");
            GameLogic.session.joinGame();
        }
    }

    /**
     * Creates the list on first use and skips listeners that are already present, so each is
     * notified once per balance change.
     */
    public final void addListener(Refreshable listener) {
        if (listeners == null) {
            this.listeners = new Vector();
        }
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
            new StringBuffer().append("Notifier has been added: ").append(listener).toString();
        }
    }

    /**
     * Safe to call before any listener was added.
     */
    public final void removeListener(Refreshable listener) {
        if (this.listeners != null) {
            this.listeners.removeElement(listener);
        }
    }

    /**
     * Stores the new balance and calls refresh on every registered listener, in the order they
     * were added.
     */
    public final void setBalance(long newBalance) {
        balance = newBalance;
        new StringBuffer().append("balance updated: ").append(GameLogic.balance).toString();

        if (this.listeners == null || this.listeners.size() == 0) {
            return;
        }

        for (int i = 0; i < this.listeners.size(); i++) {
            ((Refreshable) this.listeners.elementAt(i)).refresh();
        }
    }

    /**
     * Records the opponent's top-up and shows confirm screen 26 with their name and the amount;
     * the value reaches oppStake only at the next JM rematch.
     */
    public static void setOppAdd(int addValue) {
        oppAdd = addValue;
        String oppName = ChunkConnection.opponentNick;
        ConfirmScreen.show(26,
                new StringBuffer().append(oppName).append(" ")
                        .append(Localization.get("jm_oppadd")).append(" ")
                        .append(oppAdd).append(Localization.get("jm_oppadd2")).toString());
    }

    // =========================================================
    // Data handlers (called from GameConnection)
    // =========================================================

    public final void handleInvitedList(byte[] data) {
        // Packet layout: one leading byte (skipped), an int count, then per entry an int id, a UTF
        // description and a long that is read and skipped. Ids are widened to long when stored.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            // The leading byte is skipped so the count is read from the second byte.
            dis.readByte();
            int count = dis.readInt();
            new StringBuffer().append("INVITED_COUNT: ").append(count).toString();
            allocWaitingList(count);

            for (int i = 0; i < count; i++) {
                int hash = dis.readInt();
                String desc = dis.readUTF();
                dis.readLong();
                new StringBuffer().append("gameHash: ").append(hash).append(" player: ").append(desc).toString();
                gameHashes[i] = hash;
                gameDescriptions[i] = desc;
            }
        } catch (IOException ex) {
            DebugLog.addMessage("notifyInvitedInfo():Error reading data from stream!");
        }

        // The menu is shown even after a read error, with whatever entries were filled before it.
        this.menu.showInvitesMenu(gameDescriptions);
        this.refreshScreen();
    }

    /**
     * Shows the server's game-over result. While moves are being replayed (state 4) it only stores
     * the message. Otherwise it counts the game and reads a sub-type byte and a player count, then
     * per player a type (1 winner, 2 loser), a UTF name, a stat count byte and that many ints.
     */
    public final void handleGameOver(int msgType, byte[] data) {
        // State 4 stores the message type and data in the pending fields instead of showing them.
        if (gameState == 4) {
            this.pendingMsgType = msgType;
            this.pendingPayload = data;
        } else {
            countGame();
            ProgressPopup.reset();

            // Results that are not deferred clear the popup first so the confirm screen is not
            // hidden behind it.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            byte subType = 0;
            String winnerName = "";
            String loserName = "";

            int[] winnerStats = new int[0];
            int[] loserStats = new int[0];

            try {
                // Sub-type 2 means a gammon in both result texts; 4 marks a cancelled game in the
                // JM text.
                subType = dis.readByte();
                byte playerCount = dis.readByte();

                for (int p = 0; p < playerCount; p++) {
                    // Any other player type is only logged; its name and stats are not read.
                    byte playerType = dis.readByte();

                    switch (playerType) {
                        case 1: // Winner
                            winnerName = dis.readUTF();
                            new StringBuffer().append("WINNER: ").append(winnerName).toString();
                            byte winnerStatsCount = dis.readByte();
                            winnerStats = new int[winnerStatsCount];
                            for (int s = 0; s < winnerStatsCount; s++) {
                                winnerStats[s] = dis.readInt();
                            }
                            break;

                        case 2: // Loser
                            loserName = dis.readUTF();
                            new StringBuffer().append("LOOSER: ").append(loserName).toString();
                            byte loserStatsCount = dis.readByte();
                            loserStats = new int[loserStatsCount];
                            for (int s = 0; s < loserStatsCount; s++) {
                                loserStats[s] = dis.readInt();
                            }
                            break;

                        default:
                            new StringBuffer().append("notifyGameOver(): Invalid player status: ").append(playerType).toString();
                            break;
                    }
                }
            } catch (IOException ex) {
                DebugLog.addMessage(new StringBuffer().append("Can't read game over data!\n")
                        .append(ex.toString()).toString());
            }

            // Types 0 and 1 show the same text; type 2 passes winner stat 0 as the amount won,
            // winner stat 1 as the rake and loser stat 0 as the amount lost, so a JM packet must
            // carry at least two winner values and one loser value.
            switch (jagGameType) {
                case 0:
                    // Show result without rating
                    showGameOverResult(winnerName, loserName, msgType, subType, winnerStats, loserStats);
                    break;
                case 1:
                    // Show result with rating
                    showGameOverResult(winnerName, loserName, msgType, subType, winnerStats, loserStats);
                    break;
                case 2:
                    // Show JM result (timeout/giveup)
                    showJmResult(loserName, msgType, subType, winnerStats[0], loserStats[0], winnerStats[1]);
                    break;
            }
        }
    }

    /**
     * Layout: an int count, then per entry a long id, a UTF name and a long date, which is joined
     * to the name as "name date". The menu is shown only if the whole list parsed, unlike
     * handleInvitedList.
     */
    public final void handleSavedGames(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            int count = dis.readInt();
            new StringBuffer().append("num saved: ").append(count).toString();
            allocWaitingList(count);

            for (int i = 0; i < count; i++) {
                long hash = dis.readLong();
                String name = dis.readUTF();
                long date = dis.readLong();
                // Joining name and date with a space is what lets getHashByName find the name
                // again as the text before the first space.
                String desc = new StringBuffer().append(name).append(" ").append(Utils.formatDate(date)).toString();

                new StringBuffer().append(hash).append("  ").append(desc).toString();
                gameHashes[i] = hash;
                gameDescriptions[i] = desc;
            }

            bais.close();
            dis.close();
            // Streams are closed before the menu is shown; a read error skips both steps and is
            // logged.
            this.menu.showSavedGames(gameHashes, gameDescriptions);
            this.refreshScreen();
        } catch (IOException ex) {
            DebugLog.addMessage(new StringBuffer().append("Can't parse saved games info!\n")
                    .append(ex.toString()).toString());
        }
    }

    /**
     * Reads game conventions: a skipped type byte, a count byte, then per convention a type byte
     * and its value. 1 is the game type (byte), 2 the total time (long), 3 the stake (int), 4 the
     * set number (long) and 5 the player list. Unknown convention types read no value.
     */
    public static void parseConventions(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte(); // type
            byte convCount = dis.readByte();
            // Reset before reading so a game without a time convention gets no clock.
            totalTimeMs = 0L;
            new StringBuffer().append("Num conv: ").append(convCount).toString();

            for (int i = 0; i < convCount; i++) {
                byte convType = dis.readByte();

                switch (convType) {
                    // Values 0, 1 and 2 are handled by getGameInfo and handleGameOver.
                    case 1: // Game type
                        jagGameType = dis.readByte();
                        new StringBuffer().append("gameType: ").append(jagGameType).toString();
                        break;

                    case 2: // Total time
                        totalTimeMs = dis.readLong();
                        new StringBuffer().append("Total time: ").append(totalTimeMs).toString();
                        break;

                    case 3: // Stake
                        stake = dis.readInt();
                        new StringBuffer().append("stake: ").append(stake).toString();
                        break;

                    case 4: // Set number
                        setNumber = dis.readLong();
                        new StringBuffer().append("set number: ").append(setNumber).toString();
                        break;

                    // Player list: a count byte, then per player an int account number (ignored),
                    // a parameter count and typed parameters: 20 name (UTF), 21 buy-in (int), 22
                    // rating (int). Buy-in and rating start at -1 when the list begins.
                    case 5: // Player data
                        byte playerCount = dis.readByte();
                        String playerName = "";
                        int buyIn = -1;
                        int rating = -1;

                        for (int p = 0; p < playerCount; p++) {
                            int accountNum = dis.readInt();
                            byte paramCount = dis.readByte();

                            for (int j = 0; j < paramCount; j++) {
                                byte paramType = dis.readByte();

                                switch (paramType) {
                                    case 20: // Player name
                                        playerName = dis.readUTF();
                                        break;
                                    case 21: // Buy-in
                                        buyIn = dis.readInt();
                                        break;
                                    case 22: // Rating
                                        rating = dis.readInt();
                                        break;
                                    default:
                                        new StringBuffer()
                                                .append("Unknown player convension's type: ")
                                                .append(paramType).toString();
                                        // An unknown parameter type ends the whole parse at once,
                                        // leaving later players and conventions unread.
                                        return;
                                }
                            }

                            // Values go to the opponent or to the local user by name; any other
                            // name is logged and ignored.
                            if (playerName.equals(ChunkConnection.opponentNick)) {
                                oppStake = buyIn;
                                oppRating = rating;
                                new StringBuffer().append("opp buyIn: ").append(oppStake).toString();
                                new StringBuffer().append("opp rating: ").append(oppRating).toString();
                            } else if (playerName.equals(ChunkConnection.userName)) {
                                myStake = buyIn;
                                myRating = rating;
                                new StringBuffer().append("user buyIn: ").append(myStake).toString();
                                new StringBuffer().append("user rating: ").append(myRating).toString();
                            } else {
                                new StringBuffer().append("Wrong player name: ").append(playerName).toString();
                                DebugLog.addMessage(new StringBuffer()
                                        .append("Wrong player name: ").append(playerName).toString());
                            }
                        }
                        break;
                }
            }
        } catch (IOException ex) {
            DebugLog.addMessage(new StringBuffer().append("Can't parse game's conventions!\n")
                    .append(ex.toString()).toString());
        }
    }

    /**
     * Replaces both arrays together so their lengths always match; a negative size throws.
     */
    private static void allocWaitingList(int size) {
        gameHashes = new long[size];
        gameDescriptions = new String[size];
    }

    /**
     * Finds the id whose description matches exactly, or returns -1. The arrays must have been
     * allocated by a list handler first.
     */
    public static long getHashByData(String desc) {
        for (int i = 0; i < gameDescriptions.length; i++) {
            if (gameDescriptions[i].equals(desc)) {
                return gameHashes[i];
            }
        }
        new StringBuffer().append("getWaitingHashByData(): hash not found! Data: ").append(desc).toString();
        return -1L;
    }

    /**
     * Compares the name with each description up to its first space, the "name date" form from
     * handleSavedGames, and returns the id cut to int, or -1 if none match.
     */
    public static int getHashByName(String playerName) {
        for (int i = 0; i < gameDescriptions.length; i++) {
            String namePart = gameDescriptions[i].substring(0, gameDescriptions[i].indexOf(" "));
            if (playerName.equals(namePart)) {
                return (int) gameHashes[i];
            }
        }
        return -1;
    }

    /**
     * Adds one to the counter for the current channel type and stores it, so the free limit in
     * startGame survives restarts; other channel types count nothing.
     */
    public static void countGame() {
        switch (connection.getChannelType()) {
            case 0:
                ++localGames;
                SettingsStore.setSingleGamesAmount(localGames);
                break;
            case 4:
                ++netGames;
                SettingsStore.setNetworkGamesAmount(netGames);
                break;
            case 7:
                ++jmGames;
                SettingsStore.setBluetoothGamesAmount(jmGames);
                break;
        }
    }

    /**
     * Keeps the field and the stored referral URL value the same.
     */
    public static void setPlayerName(String name) {
        playerName = name;
        SettingsStore.setReferalURL(playerName);
    }

    // =========================================================
    // Message handler
    // =========================================================

    public final void handleMessage(byte[] data) {
        // A message first brings back the screen GameView was covering, then is dispatched on its
        // first byte read as unsigned (0 to 255).
        restoreScreen(false);
        int msgType = data[0] & 255;

        switch (msgType) {
            // 10: a new game with no saved data.
            case 10:
                clearConnectionDialog();
                startGame(null, (byte) msgType);
                break;

            // 11 alerts the user. For a new game on variant 1, or on the creating side (start mode
            // 1), it clears the start mode and enters the opening roll (state 7, sub-state 7). For
            // a loaded game it moves variant 1 to sub-state 1 in states 1, 10 and 7, and in state
            // 7 shows the roll prompt.
            case 11:
                FeedbackManager.vibrate();
                FeedbackManager.playDefaultSound();
                if (!loadedGame) {
                    if (gameVariant == 1 || GameConnection.startMode == 1) {
                        GameConnection.startMode = 0;
                        Board.setBarCount(28, (byte) 2);
                        SlotNavigator.setSlot(28);
                        Board.setMessage(Localization.get("rolldices1"), "");
                        this.setState(7);
                        this.setSubState(7);
                        GameCanvas.acceptOffer();
                    }
                } else {
                    if (gameVariant == 1 && (gameState == 1 || gameState == 10 || gameState == 7)) {
                        this.setSubState(1);
                    }
                    if (gameState == 7) {
                        Board.setMessage(Localization.get("rolldices1"), "");
                    }
                }

                // Player labels are redrawn only while a game is running.
                if (running) {
                    Board.setWhiteLabel();
                    Board.setBlackLabel();
                }
                break;

            // On the network only the opponent's label changes; on channel 7 the user is brought
            // back to the board, told the opponent left, the game is autosaved on variant 1 and
            // the link closed.
            case 12: // Opponent went offline
                switch (connection.getChannelType()) {
                    case 4:
                        Board.setBlackLabel();
                        break;
                    case 7:
                        if (canvas.screen != gameScreen) {
                            setScreen(gameScreen);
                        }
                        ProgressPopup.show(
                                new StringBuffer().append(ChunkConnection.opponentNick).append(" ")
                                        .append(Localization.get("offline")).toString(), false);
                        if (gameVariant == 1) {
                            SaveSlotScreen.saveAutosave(this);
                        }
                        connection.disconnect();
                        break;
                }
                break;

            // In gameMode 4 the board is shown with a notice, channel 7 variant 1 autosaves, and
            // state 6 lets tick reach game over. The session is disconnected in every mode.
            case 16: // Connection terminated
                if (gameMode == 4) {
                    if (!canvas.isCurrent(gameScreen)) {
                        setScreen(gameScreen);
                    }
                    ProgressPopup.show(Localization.get("conn_term"), false);
                    if (session.getChannelType() == 7 && gameVariant == 1) {
                        SaveSlotScreen.saveAutosave(this);
                    }
                    this.setSubState(0);
                    this.setState(6);
                }
                session.disconnect();
                break;

            case 17: { // Error code in the next four bytes, low byte first
                // The error code is read low byte first from bytes 1 to 4: bytes 0x9C, 0x01, 0x00,
                // 0x00 give 412.
                int errorCode = data[1] & 255
                        | (data[2] & 255) << 8
                        | (data[3] & 255) << 16
                        | (data[4] & 255) << 24;

                switch (errorCode) {
                    // When the user already exists, the same credentials are used to log in (mode
                    // 6) instead.
                    case 412: // User exists
                        DebugLog.addMessage("ER_USER_EXISTS");
                        String url = new StringBuffer()
                                .append("socket://").append(LoginForm.readRecord(4))
                                .append(":").append(LoginForm.readRecord(5)).toString();
                        ((GameConnection) session).connectServer(6, url,
                                ChunkConnection.userName, ChunkConnection.password, false);
                        break;

                    // The login or registration error text follows isLogin, and the agree screen
                    // comes next so the user can try again.
                    case 413: // Login failed
                        DebugLog.addMessage("ER_LOGIN_FAILED");
                        if (GameLogic.isLogin) {
                            new DebugLog(display, Localization.get("error"),
                                    Localization.get("log_err"));
                        } else {
                            new DebugLog(display, Localization.get("error"),
                                    Localization.get("reg_err"));
                        }
                        showAgreeText();
                        break;

                    // Returns to the board, disconnects and, in gameMode 4, ends the game through
                    // state 6.
                    case 414:
                        setScreen(gameScreen);
                        session.disconnect();
                        if (gameMode == 4) {
                            this.setSubState(0);
                            this.setState(6);
                        }
                        break;

                    // These end the timed wait: inside a game the board resumes with the stake cap
                    // off, otherwise the opponent is cleared and the multi-game menu shown.
                    case 419:
                    case 421:
                    case 422:
                        timedWait = false;
                        if (GameLogic.running) {
                            capStake = false;
                            instance.resumeGame();
                        } else {
                            ChunkConnection.opponentNick = "";
                            LoginForm.setOpponentName("");
                            menu.showMultiGameMenu();
                            this.refreshScreen();
                        }
                        break;

                    // Ends the loop and shows the menu.
                    case 420:
                        this.stopThread(false);
                        break;

                    // These send the user back to the agree screen.
                    case 427:
                    case 428:
                    case 429:
                    case 430:
                        showAgreeText();
                        break;
                }
                break;
            }

            // 18 switches to and stores login mode. If the stored credentials differ from those
            // typed in the login form, the stored records are deleted; if nothing is stored they
            // are deleted and the connection's credentials reset. Any exception from the deletion
            // is ignored, and the pending action then runs.
            case 18: {
                clearConnectionDialog();
                isLogin = true;
                SettingsStore.setLoginMode(isLogin);
                String login = LoginForm.readRecord(2);
                String password = LoginForm.readRecord(3);
                if (login.length() != 0 && password.length() != 0) {
                    // Stored credentials differ from the ones typed in
                    if (LoginForm.nickField != null && LoginForm.passwordField != null
                            && (!login.equals(LoginForm.nickField.getString())
                                    || !password.equals(LoginForm.passwordField.getString()))) {
                        try {
                            LoginForm.deleteRecords();
                        } catch (RecordStoreException ex) {
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    try {
                        LoginForm.deleteRecords();
                    } catch (RecordStoreException ex) {
                    } catch (Exception ex) {
                    }
                    ChunkConnection.resetCredentials();
                }
                this.runPendingAction();
                break;
            }

            // 19 ends the game per channel: a local game autosaves and shows game over at once;
            // the network replies with command 19 and waits in state 6; channel 7 disconnects,
            // autosaves on variant 1 and waits in state 6.
            case 19:
                switch (connection.getChannelType()) {
                    case 0:
                        canvas.screen = gameScreen;
                        SaveSlotScreen.saveAutosave(this);
                        showGameOver();
                        break;
                    case 4:
                        byte[] waitCmd = new byte[] { (byte) 19 };
                        connection.sendCommand(waitCmd);
                        canvas.screen = gameScreen;
                        this.setSubState(0);
                        this.setState(6);
                        GameConnection.startMode = 0;
                        break;
                    case 7:
                        canvas.screen = gameScreen;
                        connection.disconnect();
                        if (gameVariant == 1) {
                            SaveSlotScreen.saveAutosave(this);
                        }
                        this.setSubState(0);
                        this.setState(6);
                        break;
                }
                break;

            // 20 starts a game; bytes after the type byte are the saved game, and a one-byte
            // message starts a new one.
            case 20: {
                clearConnectionDialog();
                if (data.length == 1) {
                    startGame(null, (byte) msgType);
                    break;
                }
                byte[] gameData = new byte[data.length - 1];
                System.arraycopy(data, 1, gameData, 0, data.length - 1);
                startGame(gameData, (byte) msgType);
                break;
            }

            // data[1] is a signed byte, so only 1 to 127 choose action 5; 0 and values from 128 up
            // choose action 4.
            case 21:
                if (data[1] > 0) {
                    this.newGame(5);
                } else {
                    this.newGame(4);
                }
                break;

            // 26 is the waiting games list: after a skipped byte, an int count, then an int id and
            // a UTF name per entry.
            case 26: { // Waiting games list
                clearConnectionDialog();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    dis.readByte();
                    int count = dis.readInt();
                    // With no waiting games a new one is offered: the JM create form for money
                    // games, otherwise action 4.
                    if (count == 0) {
                        if (jagGameType == 2) {
                            MoneyForm.showCreateGameForm();
                        } else {
                            this.newGame(4);
                        }
                    } else {
                        allocWaitingList(count);
                        for (int i = 0; i < count; i++) {
                            int hash = dis.readInt();
                            String name = dis.readUTF();
                            new StringBuffer().append("gameHash: ").append(hash).append(" player: ").append(name)
                                    .toString();
                            gameHashes[i] = hash;
                            gameDescriptions[i] = name;
                        }
                        this.menu.showJoinList(gameDescriptions);
                        this.refreshScreen();
                    }
                    dis.close();
                    bais.close();
                } catch (IOException ex) {
                    DebugLog.addMessage(new StringBuffer().append("Error obtaining waiting info: ")
                            .append(ex.toString()).toString());
                }
                break;
            }

            // 27 and 28 carry both dice in bytes 1 and 2. 27 enters state 8, where tick also picks
            // the first player; 28 enters state 11 for a normal roll.
            case 27: // Opening dice
            case 28:
                Board.dice[0] = data[1];
                Board.dice[1] = data[2];
                Board.setDie(-1, (byte) 3);
                this.setState(msgType == 27 ? 8 : 11);
                this.setSubState(0);
                break;

            // 29 alerts and opens confirm screen 8 with the opponent's name, or the generic enemy
            // label locally.
            case 29:
                FeedbackManager.vibrate();
                FeedbackManager.playDefaultSound();
                String opp = connection.getChannelType() == 0 ? Localization.get("enemy") : ChunkConnection.opponentNick;
                ConfirmScreen.show(8, opp);
                break;

            // 30 ends the game by surrender with the side on move passed as winner.
            case 30: // Surrender
                showWinner(turnColor, true);
                break;

            // 31 acknowledges with command 28 and passes the cube to the side not on move: with
            // turnColor 0 the owner becomes 1, and cubeLevel goes from -1 to 0 on the first
            // double.
            case 31: // Double confirmed
                GameCanvas.requestFullRedraw();
                ProgressPopup.show(Localization.get("double_confirmed"), false);
                byte[] dblData = new byte[] { (byte) 28 };
                connection.sendCommand(dblData);
                cubeOwner = (byte) (1 - turnColor);
                ++cubeLevel;
                Board.markCubeDirty();
                break;

            // 32 alerts and opens confirm screen 5.
            case 32:
                FeedbackManager.vibrate();
                FeedbackManager.playDefaultSound();
                ConfirmScreen.show(5, null);
                break;

            // 33: the opponent gave up; the game is counted here and the result shown directly.
            case 33: // Opponent surrender
                FeedbackManager.vibrate();
                FeedbackManager.playDefaultSound();
                countGame();
                ConfirmScreen.show(3, new StringBuffer()
                        .append(ChunkConnection.opponentNick).append(" ")
                        .append(Localization.get("enemy_give_up_g")).toString());
                break;

            case 34:
                ProgressPopup.show(Localization.get("giveup_can"), false);
                break;

            // 35 shows a loss through showResult, which on the network only waits for the server.
            case 35:
                showResult(1);
                break;

            // 36 starts a rematch through start mode 4 of startGame.
            case 36:
                GameConnection.startMode = 4;
                startGame(null, (byte) msgType);
                break;

            case 37: // Recover
                // 37 recovers a game: the old loop is joined before startGame, since startGame
                // starts a new thread and writes the shared board state; the cursor resumes
                // afterwards.
                joinThread();
                clearConnectionDialog();
                byte[] recoverData = new byte[data.length - 1];
                System.arraycopy(data, 1, recoverData, 0, data.length - 1);
                GameConnection.startMode = 3;
                startGame(recoverData, (byte) msgType);
                SlotNavigator.resume();
                break;

            // 38: a declined double also answers with command 28 but leaves the cube unchanged.
            case 38: // Double declined
                GameCanvas.requestFullRedraw();
                ProgressPopup.show(Localization.get("double_wrong"), false);
                byte[] declData = new byte[] { (byte) 28 };
                connection.sendCommand(declData);
                break;

            default:
                break;
        }
    }

    /**
     * In states 3 and 11 the received packet becomes boardState: byte 1 is the move count and the
     * cursor starts at the source point of the first move (index 4). Packets in other states only
     * alert the user.
     */
    public final void handleBoardUpdate(byte[] data) {
        restoreScreen(false);
        FeedbackManager.vibrate();
        FeedbackManager.playDefaultSound();

        switch (getState()) {
            case 3:
            case 11:
                boardState = data;
                Board.totalMoves = data[1];
                Board.movesMade = 0;
                SlotNavigator.startBuild();
                SlotNavigator.setSlot(boardState[4 * (Board.movesMade + 1)]);
                Board.selectDestinations();
                SlotNavigator.resume();
                SlotNavigator.dirty = true;
                break;
        }
    }

    /**
     * Handles an incoming chat or news item; null or empty text is ignored. After alerting and
     * redrawing, the text goes to the popup and message store on the board, to the news list on
     * channel 7, or into the open chat when it comes from the contact being chatted with.
     */
    public final void showChatMessage(String sender, String text, String timestamp) {
        if (text != null && text.length() != 0) {
            restoreScreen(false);
            FeedbackManager.vibrate();
            FeedbackManager.playDefaultSound();
            GameCanvas.showOverlay();
            MenuScreen.beginScroll(0, 0, 35, 616);
            canvas.repaint();

            // A text starting with the template marker is expanded before it is stored or shown.
            if (text.charAt(0) == MessageScreens.TEMPLATE_SWITCH) {
                text = MessageScreens.expandTemplate(text);
            }

            // On the board a popup names the sender; channel 7 messages go to the news list,
            // others to the store.
            if (canvas.isCurrent(gameScreen)) {
                ProgressPopup.show(
                        new StringBuffer().append(Localization.get("msg")).append(": ")
                                .append(sender.toUpperCase()).toString(), true);
                if (session.getChannelType() == 7) {
                    MessageScreens.appendNewsItem(text, timestamp);
                } else {
                    MessageStore.addMessage(sender, text, timestamp, true, false);
                }
            } else if (!canvas.isCurrent(this.menu) && !canvas.isCurrent(this.settingsScreen)) {
                // When the contact list is showing, the message is stored and the list rebuilt to
                // show it.
                if (canvas.isCurrent(MessageStore.currentList)) {
                    MessageStore.addMessage(sender, text, timestamp, true, false);
                    MessageStore.showContacts();
                } else if (MessageScreens.screenType != MessageScreens.CHAT && MessageScreens.screenType != MessageScreens.COMPOSER) {
                    // On screens other than chat and composer the message is stored in the same
                    // way as on the board.
                    if (session.getChannelType() == 7) {
                        MessageScreens.appendNewsItem(text, timestamp);
                    } else {
                        MessageStore.addMessage(sender, text, timestamp, true, false);
                    }
                } else {
                    if (session.getChannelType() == 7) {
                        MessageScreens.appendNewsItem(text, timestamp);
                    } else {
                        // In the chat or composer screen the message is stored with its fourth
                        // argument false, unlike every other call here.
                        MessageStore.addMessage(sender, text, timestamp, false, false);
                        // A message from the contact in the open chat is put at the top of the
                        // form, and the last element of MessageStore.pendingIds is removed.
                        if (sender.equals(MessageScreens.contactName)) {
                            MessageScreens.chatForm.insert(0,
                                    new StringItem(null,
                                            new StringBuffer().append(sender).append(" ").append(timestamp)
                                                    .append(": ").append(text).append("\n").toString()));
                            MessageStore.pendingIds.removeElementAt(MessageStore.pendingIds.size() - 1);
                        }
                    }
                }
            } else {
                // On the menu or settings screen the message is only stored, with no screen
                // change.
                if (session.getChannelType() == 7) {
                    MessageScreens.appendNewsItem(text, timestamp);
                } else {
                    MessageStore.addMessage(sender, text, timestamp, true, false);
                }
            }
        }
    }
}
