package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Invited games, saved games and JM games, and MoneyForm's local rules; the other player is a Peer. */
public class InvitedSavedJmTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
    }

    static String text() {
        return LocalGameTest.text(Phone.screen());
    }

    @Test
    public void invitedGamesJoinAndInviteByName() throws Exception {
        Online.login("IVY");
        Peer p = Net.peer("PIA");
        Net.create(p, "IVY", 0, 0, 0);
        Net.invited(p, null);   // Invited game lists PIA's game for IVY; picking it joins
        // 818 carries the joining player's nick.
        assertEquals("IVY", p.expect(818, 1)[0]);
        assertEquals("PIA", ChunkConnection.opponentNick);
        // The player who joins plays colour 1.
        assertEquals(1, GameLogic.myColor);
        Net.leave();
        Peer q = Net.peer("QUIN");
        Net.invited(null, "quin");   // inv_create: a game for the player named in the form
        Object[] list = Net.list(q, false);
        assertEquals(2, list.length);
        assertTrue((String) list[1], ((String) list[1]).startsWith("IVY "));
        Net.leave();
        p.close();
        q.close();
    }

    /** The 26 point states of a saved record in a {20, record} envelope (PROTOCOL §7). */
    static byte[] board(byte[] env) throws Exception {
        // Skips the envelope's first byte, then four int-length fields, 4 bytes and one
        // byte-length field. The 26 point states follow.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(env, 1, env.length - 1));
        for (int i = 0; i < 4; i++) {
            in.skipBytes(in.readInt());
        }
        in.skipBytes(4);
        in.skipBytes(in.readByte());
        byte[] b = new byte[26];
        in.readFully(b);
        return b;
    }

    @Test
    public void postponeListAndResume() throws Exception {
        Online.login("SAM");
        Peer p = Net.peer("SUE");
        Net.create(p, "SAM", 0, 0, 0);
        Net.invited(p, null);
        p.expect(16, 1);
        p.command(new byte[] {27, 0, 0});
        byte[] d = p.expectCommand(27);
        if (d[1] > d[2]) {   // SUE (white) moves first: one checker from the head by both dice
            Play.await("SUE's turn", () -> GameLogic.getState() == 3);
            // PIA-side move by both dice from head 23, as BtPeer.move builds it.
            p.command(new byte[] {13, 2, 0, 1, 23, (byte) (23 - d[1]), 1, 0, (byte) (23 - d[1]), (byte) (23 - d[1] - d[2]), 0, 0});
            Play.await("SAM's turn", () -> {
                if (GameLogic.getState() == 4) {
                    // The replay is skipped so the turn change comes without waiting for it.
                    Phone.key('2');   // skips the replay
                }
                return GameLogic.turnColor == 1 && GameLogic.getSubState() != 0
                        && (GameLogic.getState() == 10 || GameLogic.getState() == 1);
            });
        } else {
            InGameTest.waitState(1);
            while (GameLogic.getState() == 1 && GameLogic.turnColor == 1) {
                Play.step();
            }
            p.expectCommand(13);
        }
        // Taken before postponing, to compare with the resumed board.
        byte[] position = Board.pointStates.clone();
        Play.key(Phone.RIGHT);
        Phone.choose("postpone");
        Online.dialog(2);
        Phone.key(Phone.LEFT);
        // 815 names the player who postponed.
        assertEquals("SAM", p.expect(815, 1)[0]);
        Online.waitMultiMenu();
        Object[] saved = Net.list(p, true);
        assertEquals(2, saved.length);
        Net.join(p, saved[0]);   // SUE asks to resume, then SAM
        Phone.choose("saved_game");
        Net.pick("SUE #");
        Net.board();
        assertArrayEquals(position, Board.pointStates);
        // The board SAM sends in the 20 envelope must match the resumed one.
        assertArrayEquals(position, board((byte[]) p.expect(20, 1)[0]));
        Net.leave();
        p.close();
    }

    /** Types value into the field of the MoneyForm on screen, OK: the error dialog with the text of key; back to the form. */
    static void refused(String field, String value, String key) throws Exception {
        Phone.type(Localization.get(field) + ":", value);
        Phone.command("OK");
        Phone.waitFor("error " + key, () -> Phone.current() instanceof Form
                && Localization.get("error").equals(((Form) Phone.current()).getTitle()));
        String t = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        assertTrue(t, t.startsWith(Localization.get(key)));
        Phone.command("OK");
        Phone.waitDisplay(MoneyForm.class);
    }

    static void addJm(String refuse, String key, int add) throws Exception {
        Play.key(Phone.RIGHT);
        Phone.choose("act");
        Phone.choose("jm_add");
        Phone.waitDisplay(MoneyForm.class);
        refused("jm_add", refuse, key);
        Phone.type(Localization.get("jm_add") + ":", String.valueOf(add));
        Phone.command("OK");
        Online.dialog(26);
        Phone.key(Phone.FIRE);
        Net.board();
    }

    @Test
    public void jmNoMoneyThenJoinAddAndResult() throws Exception {
        Online.login("JIM");
        Online.server.setBalance("JIM", 0);
        Phone.choose("new");
        Phone.choose("play_jm");
        Online.dialog(24);
        assertEquals(Localization.get("no_money"), text());
        Phone.key(Phone.LEFT);   // Buy
        // Buy opens the JM site with the player's nick in the address.
        Phone.waitFor("JM site", () -> Phone.opened.toString().indexOf("http://m.vendor.example/jm/JIM") >= 0);
        Phone.key(Phone.RIGHT);
        Online.waitMultiMenu();

        Online.server.setBalance("JIM", 5000);
        Online.server.setBalance("JOE", 5000);
        Peer p = Net.peer("JOE");
        Net.create(p, null, 2, 1000, 100);
        Phone.choose("new");
        Phone.choose("play_jm");
        Net.pick("JOE 1000/100/");
        Phone.waitDisplay(MoneyForm.class);   // the buy-in form
        refused("jm_buyin", "999", "err_buyin1");   // below 10 x stake
        Phone.type(Localization.get("jm_buyin") + ":", "2000");
        Phone.command("OK");
        Online.dialog(16);
        Object[] offer = p.expect(836, 2);   // the join request goes out as 836 (not as the 821 stats request)
        assertEquals("JIM", offer[0]);
        assertArrayEquals(new byte[] {1, 21, 0, 0, 7, -48}, (byte[]) offer[1]);
        p.send(837, new RecordValue[] {new RecordValue(8, "JIM"), new RecordValue(818, 824)});
        Net.board();
        p.expect(16, 1);
        // Our buy-in 2000, JOE's 1000, stake 100 as JOE created it.
        assertEquals(2000, GameLogic.myStake);
        assertEquals(1000, GameLogic.oppStake);
        assertEquals(100, GameLogic.stake);
        p.command(new byte[] {27, 0, 0});   // the opening roll (adds are open from then on)
        Play.await("the opening", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);

        p.send(900, new RecordValue[] {new RecordValue(819, 300)});   // JOE adds 300 JM
        Online.dialog(26);
        assertEquals("JOE " + Localization.get("jm_oppadd") + " 300" + Localization.get("jm_oppadd2"), text());
        assertEquals(300, GameLogic.oppAdd);
        Phone.key(Phone.FIRE);
        Net.board();
        addJm("0", "err_mf_invdata", 500);   // adds go out as 900 (not as the 16 hello)
        assertEquals(500, p.expect(901, 2)[0]);
        // 5000 balance less the 500 already added allows at most 4500, so 4501 is refused.
        addJm("4501", "err_addjm", 4500);   // at most the balance less what is pending
        // 901 carries the running total of our adds: 500 + 4500 = 5000.
        assertEquals(5000, p.expect(901, 2)[0]);

        p.command(new byte[] {30});   // JOE resigns
        Online.dialog(3);
        // The 100 stake less 10 rake: 90 won.
        assertTrue(text(), text().indexOf(Localization.get("win") + " 90 JM (" + Localization.get("rake") + ": 10 JM)") > 0);
        // 5000 + 90 = 5090.
        Phone.waitFor("balance", () -> GameLogic.balance == 5090);
        Phone.key(Phone.RIGHT);
        Online.waitMultiMenu();
        p.close();
    }

    @Test
    public void createFormRules() throws Exception {
        Online.login("KIM");
        Online.server.setBalance("KIM", 3000);
        Phone.choose("new");
        Phone.choose("play_jm");
        Phone.waitDisplay(MoneyForm.class);   // no JM game waits: the buy-in and stake form creates one
        Phone.type(Localization.get("jm_buyin") + ":", "1000");
        refused("jm_stake", "0", "err_mf_invdata");   // stake > 0
        refused("jm_stake", "101", "err_stake1");   // buy-in >= 10 x stake
        Phone.type(Localization.get("jm_stake") + ":", "100");
        refused("jm_buyin", "0", "err_stake1");   // buy-in > 0 (caught by the rule above)
        Phone.type(Localization.get("jm_buyin") + ":", "9999");   // more than the balance: cut to it
        Phone.command("OK");
        Net.board();
        // The 9999 typed was cut to the 3000 balance.
        assertEquals(3000, GameLogic.myStake);
        assertEquals(3000, MoneyStore.getBuyIn());
        assertEquals(100, MoneyStore.getStake());
        Peer p = Net.peer("KAY");
        // KAY asks KIM's phone about its game. The reply is a 20 envelope with the game's line.
        p.send(20, new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0"),
                new RecordValue(802, new byte[] {26, 1, 1, 2})});
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p.expect(20, 1)[0]));
        assertEquals(26, in.readByte());
        assertEquals(1, in.readInt());
        in.readInt();
        assertEquals("KIM 3000/100/25'", in.readUTF());
        Net.leave();
        p.close();
    }
}
