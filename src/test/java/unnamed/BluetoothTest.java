/*
 * JUnit tests play Bluetooth games between the phone and an emulated second device (BtPeer) that
 * sends and expects the game's chunks. The tests run in name order because they share state: test
 * a stores the finished board in finished and test b loads the autosave and compares against it.
 * myTurn and peerTurn play one turn each and check the board packet and the head counts. The
 * helpers btMenu and toMenu bring the phone back to the Bluetooth menu between tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Bluetooth games against a second emulated device (BtPeer) that speaks the game's chunks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    static BtPeer bob;
    /**
     * Test a fills this and test b reads it.
     */
    static byte[] finished;   // the board when the host finished

    @BeforeClass
    public static void start() throws Exception {
        BtPeer.setUp();
        bob = new BtPeer();
        Phone.start();
        // With auto-roll off, the phone rolls only when the test plays.
        SettingsStore.setAutoRollOn(false);   // no auto-roll
        btMenu();
        // The nick form appears only on the first entry into the Bluetooth menu.
        Phone.waitDisplay(Form.class);   // the nick, asked once
        Phone.type(Localization.get("u_name"), "alice");
        Phone.command("OK");
        Phone.waitFor("the bt menu", () -> Phone.screen() == GameLogic.getInstance().menu
                && GameLogic.session instanceof NetConnection);
    }

    static void btMenu() throws Exception {
        // A game still running is finished first.
        if (GameLogic.running) {
            toMenu();
        }
        GameLogic.getInstance().menu.showMainMenu();
        GameLogic.getInstance().refreshScreen();
        Phone.choose("game");
        Phone.choose("bt");
    }

    static void toMenu() throws Exception {
        Play.settle();
        Play.key(Phone.RIGHT);
        Phone.choose("finish");
        // Dialog 2 confirms, and LEFT accepts.
        LocalGameTest.dialog(2);
        Phone.key(Phone.LEFT);
        Play.await("the menu", () -> Play.over() && Phone.screen() == GameLogic.getInstance().menu);
    }

    /** The phone's turn: plays by touch; the peer gets the board packet. */
    static void myTurn() throws Exception {
        InGameTest.waitState(1);
        // Play.step repeats until the turn passes.
        while (GameLogic.getState() == 1 && GameLogic.turnColor == GameLogic.myColor) {
            Play.step();
        }
        byte[] p = bob.expectCommand(13);
        // A packet is tag, count, 4 bytes per step and a 2-byte crc: 2 steps give 12 bytes. Index
        // 4n + 1 is the last step's target, which is index 9 for n = 2.
        assertEquals(4 + 4 * p[1], p.length);
        assertTrue(Board.getCountForSide(p[4 * p[1] + 1], GameLogic.myColor) > 0);   // the last move's target
    }

    /** The peer's turn (with its roll unless it plays the opening dice): the phone replays it, then may double
     *  (state 10) or, with the cube on the peer's side, rolls at once (state 1). */
    static void peerTurn(int a, int b, boolean roll) throws Exception {
        // The peer's head is point 11 for colour 1 and point 23 for colour 0; bob.move takes one
        // checker from the head to head - a - b.
        int peer = 1 - GameLogic.myColor, head = peer == 1 ? 11 : 23;
        int left = Board.getCountForSide(head, peer), at = Board.getCountForSide(head - a - b, peer);
        // With a roll, the test waits for a new boardState object.
        Object before = GameLogic.boardState;
        if (roll) {
            bob.command(28, a, b);
            Phone.waitFor("its dice", () -> GameLogic.boardState != before);
        }
        Phone.waitFor("its turn", () -> GameLogic.getState() == 3);
        bob.move(head, a, b);
        // skipReplay always returns true; it sits in the condition so that it presses 2 on each
        // poll while the replay runs.
        Play.await("my turn", () -> skipReplay() && GameLogic.turnColor == GameLogic.myColor
                && GameLogic.getSubState() != 0 && (GameLogic.getState() == 10 || GameLogic.getState() == 1)
                && ProgressPopup.getState() == 4);
        // For example, with peer colour 0 and dice 1 and 2, point 23 loses one checker and point
        // 20 gains one.
        assertEquals(left - 1, Board.getCountForSide(head, peer));
        assertEquals(at + 1, Board.getCountForSide(head - a - b, peer));
    }

    /** Key 2 skips the replay of the peer's move. */
    static boolean skipReplay() {
        if (GameLogic.getState() == 4 && ProgressPopup.getState() == 4) {
            Phone.key('2');
        }
        return true;
    }

    @Test
    public void aHostPlaysDoublesChatsAndFinishes() throws Exception {
        btMenu();
        Phone.choose("create_game");
        Phone.waitScreen(GameCanvas.class);
        // The host uses variant 1 and waits in state 12.
        assertEquals(1, GameLogic.gameVariant);
        assertEquals(12, GameLogic.getState());
        bob.connect(bob.find());
        // A new game's saved data is a single byte.
        assertEquals(1, bob.expect(18, 1, 20)[0].getBytes().length);
        assertEquals("ALICE", bob.expect(16));
        bob.send(16, new RecordValue(8, "bob"));
        // The opening dice differ, and a larger first die makes the phone white and first to move.
        byte[] open = bob.expectCommand(27);   // the host's opening roll
        assertNotEquals(open[1], open[2]);
        assertEquals("BOB", ChunkConnection.opponentNick);
        boolean white = open[1] > open[2];
        if (white) {
            myTurn();
            peerTurn(1, 2, true);
        } else {
            peerTurn(open[1], open[2], false);
        }
        // Tapping 27 offers a double, dialog 9 confirms it, the peer gets 29 and accepts with 31,
        // and then the doubler rolls (28).
        Play.tap(27);   // double
        LocalGameTest.dialog(9);
        Phone.key(Phone.LEFT);
        bob.expectCommand(29);
        bob.command(31);
        byte[] dice = bob.expectCommand(28);   // the doubler rolls
        assertTrue(dice[1] >= 1 && dice[1] <= 6 && dice[2] >= 1 && dice[2] <= 6);
        Phone.waitFor("the cube at 2, Bob's", () -> GameLogic.cubeLevel == 0 && GameLogic.cubeOwner == 1);
        myTurn();
        // If the peer moved first, it has one more turn here.
        if (!white) {
            peerTurn(3, 4, true);
        }

        Play.settle();
        Play.key(Phone.LEFT);   // chat
        ((TextBox) Phone.waitDisplay(TextBox.class)).setString("hello bob");
        Phone.command(Localization.get("send"));
        // A chat chunk is tag 300 with records 301 (sender), 303 (time) and 304 (text).
        RecordValue[] msg = bob.expect(300, 3, -1);
        assertEquals(301, msg[0].tag);
        assertEquals("ALICE", msg[0].value);
        assertEquals("hello bob", msg[2].value);
        bob.send(300, new RecordValue(301, "bob"), new RecordValue(303, System.currentTimeMillis()),
                new RecordValue(304, "hi alice"));
        final Form news = MessageScreens.newsForm;
        // The answer adds a second item to the news form.
        Phone.waitFor("the answer", () -> news.size() == 2);
        String text = ((StringItem) news.get(0)).getText();
        assertTrue(text, text.startsWith("BOB ") && text.endsWith(": hi alice\n"));
        Phone.command(Localization.get("back"));
        Phone.waitScreen(GameCanvas.class);

        // The board is copied before finishing, for test b.
        finished = Board.pointStates.clone();
        toMenu();
        assertEquals("ALICE", bob.expect(15));   // bye
    }

    @Test
    public void bHostLoadsTheGameForTheSameOpponentWhoLeaves() throws Exception {
        btMenu();
        Phone.choose("load_game");
        ((CustomList) Phone.waitScreen(SaveSlotScreen.class)).setSelectedIndex(5, true);   // autosave
        Phone.key(Phone.FIRE);
        Phone.waitScreen(GameCanvas.class);
        assertArrayEquals(finished, Board.pointStates);
        bob.connect(bob.find());
        byte[] saved = bob.expect(18, 1, 20)[0].getBytes();
        // The first byte is skipped. The strings are the version, one field left unchecked, the
        // host nick and the opponent nick.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved, 1, saved.length - 1));
        assertEquals("1.2.0", Utils.readString(in));
        Utils.readString(in);
        assertEquals("ALICE", Utils.readString(in));
        assertEquals("BOB", Utils.readString(in));
        assertEquals("ALICE", bob.expect(16));
        bob.send(16, new RecordValue(8, "bob"));
        // roomState becomes 3 after the nick exchange. When the peer leaves with 15, the phone
        // answers with its own 15, roomState drops to 1, the link closes and the game keeps
        // running.
        Phone.waitFor("online", () -> ChunkConnection.roomState == 3);
        bob.send(15, new RecordValue(8, "bob"));   // leaves
        assertEquals("ALICE", bob.expect(15));
        assertEquals(1, ChunkConnection.roomState);
        Phone.waitFor("the link closed", () -> GameLogic.session.connectionState != 2);
        assertTrue(GameLogic.running);
        toMenu();
    }

    @Test
    public void cJoinerFindsTheHostAndDeclinesItsDouble() throws Exception {
        btMenu();
        Phone.choose("join_game");   // no host yet: an empty list, and Back
        assertEquals(0, ((CustomList) Phone.waitScreen(DeviceSelectScreen.class)).size());
        Phone.key(Phone.RIGHT);
        Phone.waitScreen(MainMenu.class);
        // The counters are read so that the test can check the increments after the loss.
        Statistics.load(null);
        int games = GameLogic.jmGames, net = SettingsStore.getNetworkGamesAmount(), lost = Statistics.c[4];
        bob.host();
        Phone.choose("join_game");
        DeviceSelectScreen list = (DeviceSelectScreen) Phone.waitScreen(DeviceSelectScreen.class);
        list.setSelectedIndex(list.indexOfItem(bob.name.toUpperCase()), true);
        Phone.key(Phone.FIRE);
        assertEquals("ALICE", bob.expect(16));
        // As host, the peer sends {20} as the saved game and then its nick.
        bob.send(18, new RecordValue(802, new byte[] {20}));
        bob.send(16, new RecordValue(8, "bob"));
        Phone.waitFor("the game", () -> GameLogic.running && ChunkConnection.roomState == 3);
        assertEquals(2, GameLogic.gameVariant);
        // The joiner plays colour 1.
        assertEquals(1, GameLogic.myColor);
        bob.command(27, 1, 2);   // Black first
        myTurn();
        // The peer offers a double (29), dialog 8 and then dialog 10 appear, and RIGHT declines,
        // which sends 30 and loses the game.
        bob.command(29);
        LocalGameTest.dialog(8);
        Phone.key(Phone.FIRE);
        LocalGameTest.dialog(10);
        Phone.key(Phone.RIGHT);   // decline: lost
        bob.expectCommand(30);
        assertEquals(Localization.get("loose"), LocalGameTest.text(LocalGameTest.dialog(3)));
        // jmGames and the Bluetooth count each rise by one, the network count is unchanged, and
        // the loss statistic rises by one.
        assertEquals(games + 1, GameLogic.jmGames);
        assertEquals(games + 1, SettingsStore.getBluetoothGamesAmount());
        assertEquals(net, SettingsStore.getNetworkGamesAmount());
        Phone.key(Phone.LEFT);
        assertEquals("ALICE", bob.expect(15));
        Phone.choose("stat");
        String stats = ((MenuScreen) Phone.waitScreen(ScrollableList.class)).items.toString();
        assertTrue(stats, stats.indexOf(Localization.get("s_loose") + "|" + (lost + 1) + ",") > 0);
    }

    @Test
    public void dTrialLimitTakesNoPeer() throws Exception {
        // jmGames 10 with netGames 9 hits the limit in createGame; both are reset in finally.
        GameLogic.jmGames = 10;
        GameLogic.netGames = 9;
        try {
            btMenu();
            Phone.choose("create_game");
            String t = LocalGameTest.text(LocalGameTest.dialog(27));
            assertEquals(Localization.get("limit_game_1") + " 10 " + Localization.get("limit_game_2"), t);
            // No peer finds a host, because createGame returned without offering the service.
            assertNull(bob.find());
            Phone.key(Phone.FIRE);
            Phone.waitScreen(MainMenu.class);
        } finally {
            GameLogic.jmGames = 0;
            GameLogic.netGames = 0;
        }
    }
}
