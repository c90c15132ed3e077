/*
 * Tests of messaging against the local server started by Online, with Peer clients acting as other
 * players. A peer sends message 300 with records 302 (recipient), 303 (time) and 304 (text), and
 * the tests wait on the Forms, lists and MessageStore state the MIDlet builds from it. Contacts
 * are checked both in MessageStore and in the "contacts" record store, where a saved name shows
 * that a contact persists. Names typed in lower case come back in upper case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Messages (contacts, writing and reading, the notice in game, who is online) and the rules of MessageStore. */
public class MessagesTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
    }

    /** The names in record store "contacts". */
    static String saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("contacts", true);
        String s = "";
        // IDs run from 1 up to the next free one; deleted IDs throw and are skipped, so the result
        // lists only stored names, each followed by a space.
        for (int i = 1; i < rs.getNextRecordID(); i++) {
            try {
                s += new String(rs.getRecord(i)) + " ";
            } catch (Exception e) {
            }
        }
        rs.closeRecordStore();
        return s;
    }

    /**
     * Waits until the current Displayable is a Form with exactly this title and returns it.
     */
    static Form form(final String title) throws Exception {
        Phone.waitFor("form " + title, () -> Phone.current() instanceof Form
                && title.equals(((Form) Phone.current()).getTitle()));
        return (Form) Phone.current();
    }

    static String line(Form f, int i) {
        // Gives an empty string, not an exception, when item i is not a StringItem.
        return f.get(i) instanceof StringItem ? ((StringItem) f.get(i)).getText() : "";
    }

    static void send(Peer p, String to, String text) throws Exception {
        p.send(300, new RecordValue[] {new RecordValue(302, to), new RecordValue(303, System.currentTimeMillis()),
                new RecordValue(304, text)});
    }

    /**
     * Fills the new-message form from the messages menu and sends it; the recipient goes in as
     * typed.
     */
    static void newMessage(String to, String text) throws Exception {
        Phone.choose("new_msg");
        form(Localization.get("new_msg"));
        Phone.type(Localization.get("to"), to);
        Phone.type(Localization.get("text"), text);
        Phone.command(Localization.get("send"));
    }

    @Test
    public void contactsWriteReadTemplateAndUnknown() throws Exception {
        Online.login("MIA");
        Peer p = Net.peer("MAX");
        Phone.choose("msgs");
        Phone.choose("add_cont");
        form(Localization.get("add_cont"));
        Phone.type(Localization.get("u_name"), "max");
        // The contact is typed as "max" but must appear and be saved as MAX.
        Phone.command(Localization.get("save"));
        Phone.waitFor("contact", () -> Net.index("MAX") >= 0);
        assertTrue(saved().indexOf("MAX ") >= 0);

        newMessage("max", "hello");
        // p.expect(300, 3) returns the three records of the peer's incoming 300; index 2 is the
        // text.
        assertEquals("hello", p.expect(300, 3)[2]);
        Form chat = form("MAX");
        // A chat line starts with the sender's name and ends with ": ", the text and a newline.
        assertTrue(line(chat, 0), line(chat, 0).startsWith("MIA ") && line(chat, 0).endsWith(": hello\n"));
        // Deleting drops the contact from the store while its chat stays open, and save_con writes
        // it back.
        Phone.command(Localization.get("del_con"));
        assertTrue(saved().indexOf("MAX ") < 0);
        Phone.command(Localization.get("save_con"));
        assertTrue(saved().indexOf("MAX ") >= 0);
        Phone.command(Localization.get("back"));
        Phone.waitScreen(MessageStore.class);
        send(p, "MIA", "hi there");   // read on the contacts list: the unread count
        // An unread message shows as " (1)" after the name on the contacts list.
        Net.pick("MAX (1)");
        chat = form("MAX");
        assertTrue(line(chat, 0), line(chat, 0).startsWith("MAX ") && line(chat, 0).endsWith(": hi there\n"));

        Phone.command(Localization.get("write"));
        Phone.waitDisplay(TextBox.class);
        Phone.command(Localization.get("template"));
        ((List) Phone.waitDisplay(List.class)).setSelectedIndex(3, true);
        Phone.command(Localization.get("send"));
        assertEquals("\u00a9S003", p.expect(300, 3)[2]);   // the template goes as its code
        chat = form("MAX");
        assertTrue(line(chat, 0), line(chat, 0).endsWith(": " + Localization.get("templ3") + "\n"));
        Phone.command(Localization.get("back"));

        newMessage("nobody", "anyone?");   // the server's 305 error for an unknown player
        // The error shows as a Form titled with the unknown name in upper case, its first line
        // naming that user.
        Phone.waitFor("the 305 error", () -> Phone.current() instanceof Form && ((Form) Phone.current()).size() > 0
                && "unknown user NOBODY".equals(line((Form) Phone.current(), 0)));
        assertEquals("NOBODY", ((Form) Phone.current()).getTitle());
        Phone.command("OK");
        p.close();
    }

    @Test
    public void noticeInGameAndOpponentStaysSaved() throws Exception {
        Online.login("NED");
        // NOR is a saved contact (mode 1) before the game against it starts.
        MessageStore.addContact("NOR", (byte) 1);
        Peer p = Net.peer("NOR");
        Net.invited(null, "nor");
        Net.join(p, Net.list(p, false)[0]);
        p.expect(16, 1);
        Play.await("818 and the opening", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
        // Starting a game with NOR keeps mode 1, so an opponent already saved stays saved.
        assertEquals(1, MessageStore.getContactById(MessageStore.findIdByName("NOR")).mode);   // not made temporary
        assertTrue(saved().indexOf("NOR ") >= 0);

        send(p, "NED", "your move");
        // overlayShown is private, so reflection reads it; the wait needs both the notice shown
        // and exactly one pending message.
        Field overlay = GameCanvas.class.getDeclaredField("overlayShown");
        overlay.setAccessible(true);
        Phone.waitFor("the notice", () -> overlay.getBoolean(null) && MessageStore.pendingIds.size() == 1);
        Play.settle();
        Play.key(Phone.LEFT);   // the blinking soft key: messages
        Net.pick("NOR (1)");
        assertTrue(line(form("NOR"), 0).endsWith(": your move\n"));
        Phone.command(Localization.get("back"));
        Phone.waitScreen(MessageStore.class);
        Phone.key(Phone.RIGHT);   // back to the game
        Net.board();
        Net.leave();
        p.close();
    }

    @Test
    public void autoRefreshMarksContactsOnline() throws Exception {
        Online.login("ONA");
        Peer p = Net.peer("OLE");
        MessageStore.addContact("OLE", (byte) 1);
        MessageStore.addContact("ZED", (byte) 1);
        Online.mainMenu();
        Phone.choose("settings");
        SettingsList list = (SettingsList) Phone.waitScreen(SettingsList.class);
        // Row 4 toggles auto refresh, so it is fired only when the setting is off.
        if (!MessageStore.autoRefresh) {
            list.setSelectedIndex(4, true);
            Phone.key(Phone.FIRE);
        }
        assertTrue(MessageStore.autoRefresh);
        Online.mainMenu();
        Phone.choose("msgs");
        // With auto refresh, opening the messages list must bring the 42 record for ONA into the
        // log.
        Online.expectLog("IN  ONA [4:42]");
        // An online contact is listed as "$OLE^" and offline ZED without marks; index also matches
        // names with the marks stripped.
        Phone.waitFor("OLE online", () -> Net.index("$OLE^") >= 0);
        assertTrue(Net.index("ZED") >= 0);
        p.close();
    }

    @Test
    public void contactModesUnreadAndTemplates() throws Exception {
        Phone.start();
        // No login is needed here: MessageStore is called directly.
        MessageStore.addContact("RAY", (byte) 0);   // an opponent (818): for this session only
        assertTrue(saved().indexOf("RAY ") < 0);
        MessageStore.addContact("RAY", (byte) 1);   // saved from now on (818 does not take it back: noticeInGame...)
        assertTrue(saved().indexOf("RAY ") >= 0);
        // "ray" and "RAY" reach the same contact; the two incoming messages count as unread, the
        // own one does not.
        MessageStore.addMessage("ray", "a", "t", true, false);
        MessageStore.addMessage("RAY", "b", "t", true, false);
        MessageStore.addMessage("RAY", "c", "t", false, true);   // own: not unread
        int id = MessageStore.findIdByName("RAY");
        int unread = 0;
        // pendingIds holds one entry per unread message, so counting entries equal to the
        // contact's ID gives 2.
        for (int i = 0; i < MessageStore.pendingIds.size(); i++) {
            unread += ((Integer) MessageStore.pendingIds.elementAt(i)).intValue() == id ? 1 : 0;
        }
        assertEquals(2, unread);
        // All three messages come back, and reading them removes the ID from pendingIds.
        assertEquals(3, MessageStore.getMessagesFrom(id).size());   // reading clears them
        assertFalse(MessageStore.pendingIds.contains(new Integer(id)));
        // expandTemplate turns a template code into its localized text.
        assertEquals(Localization.get("templ7"), MessageScreens.expandTemplate("\u00a9S007"));
    }
}
