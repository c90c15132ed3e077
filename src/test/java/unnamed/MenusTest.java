/*
 * Tests of the main menu's screens on the emulated phone: minimizing and resuming, the settings
 * list and its record store, reading settings written by older versions, taps on list scroll
 * strips, cutting a too-wide word, instructions, about, the games ad pages and the debug log. Most
 * tests first force the main menu with backToMainMenu, so they can run in any order. Settings are
 * checked both through SettingsStore and directly in the "Settings" record store, whose record
 * numbers the tests depend on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, settings, instructions, about, more games, debug log (exit: ExitTest). */
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Shows the main menu, repaints and waits until it is current, so a test starts from the same
     * screen whatever the previous one left open.
     */
    private static void backToMainMenu() throws Exception {
        GameLogic.getInstance().menu.showMainMenu();
        GameLogic.getInstance().refreshScreen();
        Phone.waitScreen(MainMenu.class);
    }

    /**
     * Polls the strings recorded in Phone.opened for one containing url, up to 100 times with 50
     * ms pauses, about 5 s; false means none appeared in time.
     */
    private static boolean linkOpened(String url) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < Phone.opened.size(); j++) {
                if (((String) Phone.opened.elementAt(j)).indexOf(url) >= 0) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void minimizeThenResume() throws Exception {
        backToMainMenu();
        Phone.choose("minimize");
        // The wait treats GameView.visible becoming true as minimized; startApp through the MIDlet
        // access then resumes, after which the flag is false and the main menu returns.
        Phone.waitFor("minimized", new Phone.Condition() {
            public boolean holds() {
                return GameView.visible;
            }
        });
        MIDletBridge.getMIDletAccess(GameLogic.getInstance().midlet).startApp();
        assertFalse(GameView.visible);
        Phone.waitScreen(MainMenu.class);
    }

    @Test
    public void settingsChangeAndAreStored() throws Exception {
        backToMainMenu();
        Phone.choose("settings");
        SettingsList list = (SettingsList) Phone.waitScreen(SettingsList.class);
        // Current values are read first so every check is relative and the test passes whatever
        // the stored settings were.
        int sound = SettingsStore.getSoundLevel();
        boolean[] before = {SettingsStore.isVibraOn(), SettingsStore.isFlipOn(), SettingsStore.isAutoRollOn(),
                SettingsStore.isAutoRefreshOn()};
        // Firing rows 0 to 4 changes each setting once: sound cycles through four levels, so 3
        // wraps to 0, and the four switches toggle.
        for (int i = 0; i <= 4; i++) {
            list.setSelectedIndex(i, true);
            Phone.key(Phone.FIRE);
        }
        assertEquals((sound + 1) % 4, SettingsStore.getSoundLevel());
        assertEquals(!before[0], SettingsStore.isVibraOn());
        assertEquals(!before[1], GameLogic.flipBoard);
        assertEquals(!before[2], GameLogic.autoRoll);
        assertEquals(!before[3], MessageStore.autoRefresh);
        // a restart reads the record store: records 3 (sound level), 2 (vibration), 4 (flip), 7, 9
        RecordStore rs = RecordStore.openRecordStore("Settings", false);
        // The sound record holds the level byte and each switch holds 'T' or 'F', which must now
        // be the opposite of its old value.
        assertEquals((sound + 1) % 4, rs.getRecord(3)[0]);
        assertEquals(before[0] ? 'F' : 'T', rs.getRecord(2)[0]);
        assertEquals(before[1] ? 'F' : 'T', rs.getRecord(4)[0]);
        assertEquals(before[2] ? 'F' : 'T', rs.getRecord(7)[0]);
        assertEquals(before[3] ? 'F' : 'T', rs.getRecord(9)[0]);
        rs.closeRecordStore();

        // Row 5 opens the LoginForm for server and port instead of toggling anything.
        list.setSelectedIndex(5, true);
        Phone.key(Phone.FIRE);
        Phone.waitDisplay(LoginForm.class);
        Phone.type(Localization.get("serverA"), "127.0.0.1");
        Phone.type(Localization.get("port"), "7001");
        Phone.command("OK");
        Phone.waitScreen(SettingsList.class);   // the form saves, then returns here
        // LoginForm.readRecord reads the saved values back as records 4 and 5.
        assertEquals("127.0.0.1", LoginForm.readRecord(4));
        assertEquals("7001", LoginForm.readRecord(5));
    }

    /** Writes a settings store as an older version of the game left it: version, then records 2, 3, 4, 5, 6... */
    private static void oldSettings(int version, byte[]... records) throws Exception {
        // Deleting first makes record IDs start again at 1, so the version lands in record 1 and
        // the given arrays in records 2, 3 and on.
        RecordStore.deleteRecordStore("Settings");
        RecordStore rs = RecordStore.openRecordStore("Settings", true);
        rs.addRecord(new byte[] {(byte) version}, 0, 1);
        for (int i = 0; i < records.length; i++) {
            rs.addRecord(records[i], 0, records[i].length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void settingsOfOlderVersionsAndTheFirstRunAreRead() throws Exception {
        byte[] on = {'T'}, off = {'F'}, lang = {'r', 'u'};
        // Version 2 layout: vibration off, sound level 2, flip on, language, then record 6 on,
        // read as login mode.
        oldSettings(2, off, new byte[] {2}, on, lang, on);
        assertFalse(SettingsStore.isVibraOn());
        assertEquals(2, SettingsStore.getSoundLevel());
        assertTrue(SettingsStore.isFlipOn());
        assertTrue("record 6 of version 2", SettingsStore.isLoginMode());
        // Version 3 adds records 7 and 8: here record 6 is off, 7 (auto roll) off and 8 on, read
        // as backlight.
        oldSettings(3, off, new byte[] {2}, on, lang, off, off, on);
        assertFalse(SettingsStore.isVibraOn());
        assertTrue(SettingsStore.isFlipOn());
        assertFalse(SettingsStore.isLoginMode());
        assertFalse(SettingsStore.isAutoRollOn());
        assertTrue(SettingsStore.isBacklightOn());
        RecordStore rs = RecordStore.openRecordStore("Settings", false);
        // Reading the older store rewrites its version record to 4.
        assertEquals(4, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        RecordStore.deleteRecordStore("Settings");   // a first start: the defaults at once
        // With no store at all, login mode comes back on as a default.
        assertTrue(SettingsStore.isLoginMode());
    }

    @Test
    public void tapsOnTheScrollStripOfListsThatFit() throws Exception {
        backToMainMenu();
        MainMenu menu = GameLogic.getInstance().menu;
        // Taps at x 355, near the right edge, two pixels above the bottom of the last row; a menu
        // that fits on screen must not scroll, so topIndex stays 0.
        Phone.tap(355, menu.startY + menu.titleHeight + menu.size() * menu.rowHeight - 2);   // its last row
        assertEquals(0, menu.topIndex);
        Phone.choose("about");
        TextForm form = (TextForm) Phone.waitScreen(TextForm.class);
        // A tap on the about form's strip, then a paint into an offscreen 360x640 image, must
        // complete without an exception.
        Phone.tap(355, 550);
        form.paint(Image.createImage(360, 640).getGraphics());
        Phone.key(Phone.RIGHT);
        Phone.waitScreen(MainMenu.class);
    }

    /**
     * The timeout fails the test if laying out a word wider than the screen never ends.
     */
    @Test(timeout = 30000)
    public void aWordWiderThanTheScreenIsCut() throws Exception {
        backToMainMenu();
        // The URL is one word wider than 360 pixels; showMessage puts it in dialog 15, and
        // painting must cut it rather than loop.
        GameLogic.showMessage("see http://localhost/longnardy/download/LongNardy-1.2.0-for-touch-phones-360x640.jad now");
        ConfirmScreen dialog = LocalGameTest.dialog(15);
        dialog.paint(Image.createImage(360, 640).getGraphics());
    }

    @Test
    public void instructionsShowEachTopic() throws Exception {
        // The two arrays are parallel: each instructions item must open a TextForm whose text
        // starts with the matching string.
        String[] topics = {"control", "conventions", "net_game", "jm_game", "bt"};
        String[] texts = {"control_t", "instr_conv", "instr_net", "instr_jm", "instr_bt"};
        for (int i = 0; i < topics.length; i++) {
            backToMainMenu();
            Phone.choose("instr");
            Phone.choose(topics[i]);
            TextForm form = (TextForm) Phone.waitScreen(TextForm.class);
            assertTrue(((String) form.items.elementAt(0)).startsWith(Localization.get(texts[i])));
            Phone.key(Phone.RIGHT);
            Phone.waitScreen(MainMenu.class);
        }
    }

    @Test
    public void aboutShowsVersionAndOpensSite() throws Exception {
        backToMainMenu();
        Phone.choose("about");
        TextForm form = (TextForm) Phone.waitScreen(TextForm.class);
        // indexOf > 0 requires the version after some leading text, not at the very start.
        assertTrue(((String) form.items.elementAt(0)).indexOf("1.0.0") > 0);
        // The left soft key opens the site, checked through linkOpened.
        Phone.key(Phone.LEFT);
        assertTrue(linkOpened("http://localhost/"));
    }

    @Test
    public void moreGamesPageThroughAndLink() throws Exception {
        backToMainMenu();
        Phone.choose("more_g");
        GamesAdScreen ads = (GamesAdScreen) Phone.waitScreen(GamesAdScreen.class);
        // Nine pages are passed with the right key, each with its title and header image; page 3's
        // link opens with the left key, and the right key on the last page returns to the main
        // menu.
        for (int i = 0; i < 9; i++) {
            assertEquals(Localization.get("game_" + i), ads.title);
            assertTrue(ads.headerImage != null);
            if (i == 3) {
                Phone.key(Phone.LEFT);
                assertTrue(linkOpened(Localization.get("w_link_3")));
            }
            Phone.key(Phone.RIGHT);
        }
        Phone.waitScreen(MainMenu.class);
    }

    @Test
    public void starOpensTheDebugLog() throws Exception {
        backToMainMenu();
        // A marker is logged so the log has content; '*' opens a Form titled Debug, Clear must
        // empty both DebugLog.log and the form, and OK returns to the main menu.
        DebugLog.addMessage("marker");
        Phone.key('*');
        Form log = (Form) Phone.waitDisplay(Form.class);
        assertEquals("Debug", log.getTitle());
        Phone.command("Clear");
        assertEquals("", DebugLog.log);
        assertEquals(0, log.size());
        Phone.command("OK");
        Phone.waitScreen(MainMenu.class);
        assertFalse(Phone.current() instanceof Form);
    }
}
