package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

/** Server statistics, traffic, ping; update notices, client info; log to BUGREPORT. */
public class ServerTest {
    /**
     * Starts the shared online setup once for the whole class; each test then logs in under its
     * own nick.
     */
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
    }

    /**
     * Row i of a menu's items vector as text; the cast fails if that row is not a String.
     */
    private static String item(MenuScreen list, int i) {
        return (String) list.items.elementAt(i);
    }

    /**
     * Text of the form's last item, or "" for an empty form; it assumes that item is a StringItem.
     */
    private static String last(Form f) {
        return f.size() == 0 ? "" : ((StringItem) f.get(f.size() - 1)).getText();
    }

    @Test
    public void statisticsTrafficAndPing() throws Exception {
        Online.login("STAT");
        // Set before the stats request so the JM total row reads 1234, since the server reports 0
        // for any nick without a balance.
        Online.server.setBalance("STAT", 1234);
        Phone.choose("stat");
        Online.expectLog("IN  STAT [4:821][800:12][34:{0}]");
        MenuScreen stats = (MenuScreen) Phone.waitScreen(ScrollableList.class);
        // For a fresh nick, row 0 is the games count (0), row 5 is the starting rating (1500) and
        // row 6 is the balance set above.
        assertEquals(Localization.get("s_g_amount") + "|0", item(stats, 0));
        assertEquals(Localization.get("s_rating") + "|1500", item(stats, 5));
        assertEquals(Localization.get("jm_total") + "|1234", item(stats, 6));
        Phone.key(Phone.RIGHT);
        // Blocks until the multiplayer menu is back, so the next choice is made from it.
        Online.waitMultiMenu();

        Phone.choose("traffic");
        MenuScreen traffic = (MenuScreen) Phone.waitScreen(TextScreen.class);
        // Traffic is already above 0 from the login and stats exchange, and row 0 shows it with
        // its byte unit.
        assertTrue(item(traffic, 0), ChunkConnection.sessionTraffic > 0
                && item(traffic, 0).equals(Localization.get("session") + "  " + ChunkConnection.sessionTraffic + " "
                + Localization.get("byte") + "\n"));
        Phone.key(Phone.LEFT);           // Clear
        // Confirms the clear in dialog 7; afterwards both the total row and the stored total read
        // 0.
        Online.dialog(7);
        Phone.key(Phone.LEFT);
        Phone.waitScreen(TextScreen.class);
        assertEquals(Localization.get("total") + "        0 " + Localization.get("byte") + "\n", item(traffic, 1));
        assertEquals(0, LoginForm.loadTrafficTotal());
        Phone.key(Phone.RIGHT);
        Online.waitMultiMenu();

        Phone.choose("check_ping");
        final Form ping = (Form) Phone.waitDisplay(Form.class);
        assertEquals(Localization.get("check_ping"), ping.getTitle());
        // Lines are added as replies arrive; a last line that starts with a lost count of 0 marks
        // the end of the run.
        Phone.waitFor("ten pings", () -> last(ping).startsWith(Localization.get("ping_lost") + ": 0"));
        // Each of the ten pings shows up as its own logged message.
        for (int i = 0; i < 10; i++) {
            Online.expectLog("IN  STAT [4:8][10:");
        }
        // Item 9 is the tenth result, so the lost-count line comes after all ten.
        assertTrue(last(ping), ((StringItem) ping.get(9)).getText().startsWith(Localization.get("ping") + " #10: "));
        Phone.command("OK");
        Online.waitMultiMenu();
    }

    @Test
    public void debugLogIsSentToBugreport() throws Exception {
        Online.login("DEBUG");
        // A marker line that must reappear in the report the server logs.
        DebugLog.addMessage("marker");
        Phone.key('*');
        Form log = (Form) Phone.waitDisplay(Form.class);
        Phone.command("Send log to server");
        // A message to BUGREPORT is logged by the server instead of relayed; it starts with client
        // details and carries the log lines.
        Online.expectLog("BUGREPORT from DEBUG: backend: 12\nPort: Nokia 5800 V.1.0.0");
        Online.expectLog(" - marker");
        assertEquals("log has been sent to server", last(log));
        Phone.command("OK");
        Online.waitMultiMenu();
    }

    /** Login to a server with a newer version: optional (38, "no" goes on) and critical (39, "no" disconnects);
     *  the client info asked by 40 comes back as 41. */
    @Test
    public void updateNoticesAndClientInfo() throws Exception {
        try {
            // Not critical: the login reply carries notice 38 and the update URL.
            Online.start(new GameServer(0, "9.9.9", false));
            Online.submit("NEWER");
            Online.expectLog("OUT NEWER 14 ");
            Online.expectLog(" 38 \"http://localhost/LongNardy-9.9.9.jad\"");
            // The server asks with 40, and the client answers with 41 carrying its port and
            // platform.
            Online.expectLog("IN  NEWER [4:40][41:\"Port: Nokia 5800 V.1.0.0\\nmicroedition.platform: ");
            assertEquals(Localization.get("reg_update_t"), (String) Online.dialog(12).items.elementAt(0));
            assertEquals("http://localhost/LongNardy-9.9.9.jad", GameLogic.serverUrl);
            Phone.key(Phone.RIGHT);
            Online.waitMultiMenu();

            // Critical: notice 39, and declining it drops to the main menu with the connection out
            // of state 2.
            Online.start(new GameServer(0, "9.9.9", true));
            Online.submit("NEWER");
            Online.expectLog(" 39 \"http://localhost/LongNardy-9.9.9.jad\"");
            assertEquals(Localization.get("crit_update_t"), (String) Online.dialog(13).items.elementAt(0));
            Phone.key(Phone.RIGHT);
            Phone.waitScreen(MainMenu.class);
            assertTrue(GameLogic.session.connectionState != 2);
        } finally {
            // Runs even if an assertion fails, so later tests get a server without an update
            // notice.
            Online.start(new GameServer(0));
        }
    }
}
