package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New online games, free and rated, against a Peer through the stand-in server. */
public class NetGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
        SettingsStore.setAutoRollOn(false);   // auto-roll off: the MIDlet may double before it rolls
    }

    /** Waits for c, tapping away a popup that waits for a tap and skipping the replay of a move (key 2). */
    static void await(String what, final Phone.Condition c) throws Exception {
        Phone.waitFor(what, () -> {
            synchronized (GameLogic.getInstance()) {
                if (ProgressPopup.getState() == 2 && Phone.screen() instanceof GameCanvas) {
                    Phone.tap(180, 300);
                } else if (GameLogic.getState() == 4 && ProgressPopup.getState() == 4) {
                    Phone.key('2');
                }
            }
            return c.holds();
        });
    }

    static void awaitState(final int state) throws Exception {
        await("game state " + state, () -> GameLogic.getState() == state && Phone.screen() instanceof GameCanvas);
    }

    /** Presses a key on the board once no popup shows (GameCanvas takes one key per 0.3 s). */
    static void boardKey(int code) throws Exception {
        await("no popup", () -> ProgressPopup.getState() == 4 && Phone.screen() instanceof GameCanvas);
        Thread.sleep(310);
        Phone.key(code);
    }

    /** Selects a slot as a tap on it does. */
    static void select(int slot) {
        if (Board.legalTargets != null) {
            Board.markLegal(slot);
        }
        SlotNavigator.setSlot(slot);
        GameCanvas.handleAction();
    }

    /** The MIDlet plays its whole turn by the input handlers: each step the checker nearest its head that can move. */
    static void myMove() throws Exception {
        awaitState(1);
        for (int i = 0; GameLogic.getState() == 1; i++) {
            assertTrue("no step found", i < 8);
            synchronized (GameLogic.getInstance()) {
                int c = GameLogic.turnColor;
                for (int q = 23; q >= 0 && GameLogic.getState() == 1; q--) {
                    int from = Board.pointOrder[c][q];
                    if (Board.getCountForSide(from, c) > 0) {
                        select(from);
                        select(Board.legalTargets.length > 1 ? Board.legalTargets[1] : from);
                    }
                }
            }
        }
        p.expectCommand(13);
    }

    /** Black's board packet (head at raw point 11): one checker two steps, or two from the head (6-6). */
    static byte[] blackMove(byte[] dice) {
        int d1 = dice[1], d2 = dice[2], mid = 11 - d1;
        boolean chain = d1 != d2 || d1 < 6;
        return new byte[] {13, 2, 0, 1, 11, (byte) mid, 1, (byte) (chain ? 0 : 1), (byte) (chain ? mid : 11),
                (byte) (chain ? mid - d2 : mid), 0, 0};
    }

    static Peer p;

    /** Free: the MIDlet finds no game and creates one (804); a Peer asks to join (836), is accepted (837/806);
     *  a move each way, a double offered and accepted, the Peer gives up, one more game, game info (#), leave. */
    @Test
    public void freeGameCreatedAndPlayed() throws Exception {
        Online.login("ANNA");
        Phone.choose("new");
        Phone.choose("play_no_rat");
        Online.expectLog("IN  ANNA [4:20][800:12][801:\"1.0.0\"][802:{26,1,1,0}]");
        Online.expectLog("IN  ANNA [4:804][800:12][801:\"1.0.0\"][802:{10,1,1,0}][805:0]");
        awaitState(12);
        p = Net.peer("PETR");
        p.send(20, new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0"),
                new RecordValue(802, new byte[] {26, 1, 1, 0})});
        int hash = java.nio.ByteBuffer.wrap((byte[]) p.expect(20, 1)[0]).getInt(5);
        p.send(836, new RecordValue[] {new RecordValue(817, hash), new RecordValue(802, new byte[] {0})});
        assertEquals(Localization.get("join") + "\nPETR?", Online.text(14));
        Phone.key(Phone.LEFT);
        Online.expectLog("IN  ANNA [4:837][8:\"PETR\"][818:824]");
        assertEquals(824, p.expect(837, 2)[1]);
        Net.join(p, new Integer(hash));
        byte[] dice = p.expectCommand(27);
        if (dice[1] > dice[2]) {           // White (the MIDlet) moves first, then Black rolls
            myMove();
            awaitState(3);
            p.command(new byte[] {28, 0, 0});
            dice = p.expectCommand(28);
            Thread.sleep(1000);            // the MIDlet shows the dice, then waits for the move
        }
        awaitState(3);
        p.command(blackMove(dice));
        awaitState(10);                    // the MIDlet doubles
        select(27);
        Online.dialog(9);
        Phone.key(Phone.LEFT);
        p.expectCommand(29);
        p.command(new byte[] {31});
        myMove();
        awaitState(3);
        p.command(new byte[] {32});        // the Peer asks to give up
        Online.dialog(5);
        Phone.key(Phone.LEFT);
        p.expectCommand(35);
        assertEquals("PETR " + Localization.get("enemy_give_up") + "\n\n" + Localization.get("more_game"), Online.text(3));
        Phone.key(Phone.LEFT);            // one more game
        Online.dialog(17);
        p.command(new byte[] {36});
        p.expectCommand(36);
        dice = p.expectCommand(27);
        awaitState(dice[1] > dice[2] ? 1 : 3);
        boardKey('#');
        String info = Online.text(25);
        assertTrue(info, info.indexOf(Localization.get("play_no_rat") + "\nANNA\nPETR") > 0);
        Phone.key(Phone.RIGHT);
        boardKey(Phone.RIGHT);
        Phone.choose("postpone");
        Online.dialog(2);
        Phone.key(Phone.LEFT);
        assertEquals("ANNA", p.expect(815, 1)[0]);
        Online.waitMultiMenu();
        p.close();
    }

    /** Rated: the MIDlet asks to join a listed game (836), is declined (back to the list), asks again, is accepted
     *  (806), gives up by the Act menu, sees the ratings, wants one more game, and the Peer leaves (815). */
    @Test
    public void ratedJoinDeclinedThenAccepted() throws Exception {
        p = Net.peer("OLGA");
        Net.create(p, null, 1, 0, 0);
        Online.login("ANNA");
        Phone.choose("new");
        Phone.choose("play_rat");
        for (int answer = 823; answer <= 824; answer++) {
            Online.waitMenu(11);
            GameLogic.getInstance().menu.setSelectedIndex(0, true);
            Phone.key(Phone.FIRE);
            Online.expectLog("IN  ANNA [4:836][817:");
            Online.expectLog("][802:{0}]");
            assertEquals("ANNA", p.expect(836, 2)[0]);
            Online.dialog(16);
            p.send(837, new RecordValue[] {new RecordValue(8, "ANNA"), new RecordValue(818, answer)});
            if (answer == 823) {
                assertEquals("OLGA " + Localization.get("join_decl"), Online.text(15));
                Phone.key(Phone.RIGHT);
                Online.expectLog("IN  ANNA [4:20]");
            }
        }
        Online.expectLog("IN  ANNA [4:806][800:12][801:\"1.0.0\"][807:827][817:");
        p.expect(16, 1);
        p.command(new byte[] {27, 0, 0});
        p.expectCommand(27);
        await("opening roll", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
        assertEquals(1, GameLogic.myColor);
        boardKey(Phone.RIGHT);
        Phone.choose("act");
        Phone.choose("give_up");
        Online.dialog(4);
        Phone.key(Phone.LEFT);
        p.expectCommand(32);
        p.command(new byte[] {35});
        String result = Online.text(3);
        assertTrue(result, result.startsWith(Localization.get("loose") + "\nOLGA: 1510 (10)\nANNA: 1490 (-10)"));
        Phone.key(Phone.LEFT);
        Online.dialog(17);
        Online.expectLog("IN  ANNA [4:811][802:{36}]");
        p.send(815, new RecordValue[0]);
        assertEquals("OLGA\n" + Localization.get("left"), Online.text(18));
        Phone.key(Phone.RIGHT);
        Online.waitMultiMenu();
        p.close();
    }
}
