package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import standin.GameServer;

/**
 * Test helper for the online tests: the stand-in server in the test JVM, the MIDlet pointed at it through
 * Settings > server, and logged in through its own screens (agree text, login menu, register or login form).
 */
final class Online {
    static final String PASSWORD = "secret42";
    static GameServer server;
    private static final Vector known = new Vector();   // nicks registered on this server
    private static final StringBuffer log = new StringBuffer();   // what the server printed
    private static int logMark;

    /** Starts the phone and a stand-in server on a free port (once per JVM); the main menu is left on screen. */
    static synchronized void start() throws Exception {
        if (server == null) {
            start(new GameServer(0));
        }
    }

    /** Starts this server (stopping the one before) and points the game at it (a running session is dropped). */
    static synchronized void start(GameServer s) throws Exception {
        if (server != null) {
            logout();                      // first, or the client reconnects to the server going away
            server.stop();
        } else {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                public void write(byte[] b, int off, int len) {
                    out.write(b, off, len);
                    synchronized (log) {
                        log.append(new String(b, off, len));
                    }
                }
            }, true));
        }
        Phone.start();
        s.start();
        server = s;
        known.removeAllElements();
        logout();
        setServer(s.getPort());
    }

    /** Types 127.0.0.1 and this port into Settings > server; leaves the main menu on screen. */
    static void setServer(int port) throws Exception {
        mainMenu();
        Phone.choose("settings");
        SettingsList list = (SettingsList) Phone.waitScreen(SettingsList.class);
        list.setSelectedIndex(5, true);
        Phone.key(Phone.FIRE);
        Phone.waitDisplay(LoginForm.class);
        Phone.type(Localization.get("serverA"), "127.0.0.1");
        Phone.type(Localization.get("port"), String.valueOf(port));
        Phone.command("OK");
        Phone.waitScreen(SettingsList.class);
        mainMenu();
    }

    /** Waits until the server has printed text since the last match (or since start); returns what came between. */
    static String expectLog(final String text) throws Exception {
        final int from = logMark;
        Phone.waitFor("server log: " + text, () -> {
            synchronized (log) {
                int i = log.indexOf(text, logMark);
                if (i >= 0) {
                    logMark = i + text.length();
                }
                return i >= 0;
            }
        });
        synchronized (log) {
            return log.substring(from, logMark - text.length());
        }
    }

    /** Logs in as nick (registering it when new to this server); leaves the multiplayer menu on screen. */
    static void login(String nick) throws Exception {
        submit(nick);
        waitMultiMenu();
    }

    /** From the login menu: the register form when nick is new to this server (after the connection check),
     *  else the login form; types nick and PASSWORD and presses OK. */
    static void submit(String nick) throws Exception {
        start();
        toLoginMenu();
        if (known.contains(nick)) {
            Phone.choose("enter");
        } else {
            Phone.choose("register");
            Phone.waitFor("connection check", () -> Phone.current() instanceof LoginForm || isDialog(21));
            if (isDialog(21)) {            // no link yet: check the connection first
                Phone.key(Phone.RIGHT);
                dialog(22);
                Phone.key(Phone.RIGHT);
            }
        }
        Phone.waitDisplay(LoginForm.class);
        Phone.type(Localization.get("u_name"), nick);
        Phone.type(Localization.get("pswd"), PASSWORD);
        Phone.command("OK");
        known.addElement(nick);
    }

    /** Logs out, then Game > Multiplayer: the agree text, "yes": the login menu (enter, register). */
    static void toLoginMenu() throws Exception {
        logout();
        mainMenu();
        Phone.choose("game");
        Phone.choose("mult_game");
        dialog(20);
        Phone.key(Phone.LEFT);
        waitMenu(13);
    }

    /** Drops the session and forgets the stored nick and password, so the next login goes through the screens. */
    static void logout() throws Exception {
        if (GameLogic.session != null) {
            GameLogic.session.disconnect();
        }
        LoginForm.deleteRecords();
    }

    static void mainMenu() throws Exception {
        GameLogic.getInstance().menu.showMainMenu();
        GameLogic.getInstance().refreshScreen();
        Phone.waitScreen(MainMenu.class);
    }

    static void waitMultiMenu() throws Exception {
        waitMenu(5);
    }

    /** Waits for the menu view (MainMenu.currentView: 5 multiplayer, 7 invited, 8 saved, 11 join list, 13 login). */
    static void waitMenu(final int view) throws Exception {
        Phone.waitFor("menu view " + view, () -> MainMenu.currentView == view
                && Phone.screen() == GameLogic.getInstance().menu && Phone.current() == GameLogic.canvas);
    }

    static boolean isDialog(int type) {
        return Phone.screen() instanceof ConfirmScreen && ((ConfirmScreen) Phone.screen()).type == type
                && Phone.current() == GameLogic.canvas;
    }

    /** Waits for the ConfirmScreen dialog of this type. */
    static ConfirmScreen dialog(final int type) throws Exception {
        Phone.waitFor("dialog " + type, () -> isDialog(type));
        return (ConfirmScreen) Phone.screen();
    }

    /** Waits for the ConfirmScreen dialog of this type and returns its text. */
    static String text(int type) throws Exception {
        return (String) dialog(type).items.elementAt(0);
    }

    private Online() {
    }
}
