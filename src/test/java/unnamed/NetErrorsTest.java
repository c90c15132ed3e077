package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Error paths of the online games: a join that fails (401 421), a recover (37) after a join. */
public class NetErrorsTest {
    @BeforeClass
    public static void start() throws Exception {
        Online.start();
    }

    /** 401 421 on a join (the invited game went away): the error, then the multiplayer menu, no opponent kept. */
    @Test
    public void failedJoinReturnsToTheMenu() throws Exception {
        Peer p = Net.peer("IVAN");
        // IVAN's game for ANNA exists before ANNA logs in.
        Net.create(p, "ANNA", 0, 0, 0);
        Online.login("ANNA");
        Phone.choose("invited_game");
        Phone.choose("play_no_rat");
        Online.waitMenu(7);
        p.send(815, new RecordValue[0]);              // the game goes away
        Online.expectLog("IN  IVAN [4:815]");
        // Picks the game the server no longer has.
        GameLogic.getInstance().menu.setSelectedIndex(0, true);
        Phone.key(Phone.FIRE);
        Online.expectLog(" 401 421 ");
        Phone.waitFor("error", () -> Phone.current() instanceof Form
                && Localization.get("error").equals(((Form) Phone.current()).getTitle()));
        assertEquals("421: Game not available", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.command("OK");
        Online.waitMultiMenu();
        // The failed join keeps no opponent and leaves no listener on the join timer.
        assertEquals("", ChunkConnection.opponentNick);
        assertEquals(null, GameLogic.session.timer.listener);
        p.close();
    }

    /** The recover envelope {37, record} clears the 40 s join timer. A fake server answers
     *  the login and lists one saved game; its first join (806/840) starts it ({20}), the one after
     *  leaving it recovers it ({37}). */
    @Test
    public void recoverClearsTheJoinTimer() throws Exception {
        // Port 0 takes any free port.
        final ServerSocket fake = new ServerSocket(0);
        final ByteArrayOutputStream saved = new ByteArrayOutputStream(), rec = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(saved);
        d.writeInt(1);                                   // one saved set: 7, "OLGA", date 0
        d.writeLong(7);
        d.writeUTF("OLGA");
        d.writeLong(0);
        rec.write(37);
        for (String x : new String[] {"1.2.0", "", "FAKE", "OLGA"}) {
            Utils.writeString(rec, x);
        }
        rec.write(new byte[] {3, 0, 1, -1, 4, 13, 0, 0, 0});   // waiting for OLGA's move, no cube, empty packet
        byte[] board = new byte[45];                     // 26 points, 4 dice, 2 used, long, byte, no conventions
        Board.setCount(board, 23, 15, (byte) 0);
        Board.setCount(board, 11, 15, (byte) 1);
        board[26] = board[28] = board[29] = 3;
        board[27] = 4;
        rec.write(board);
        new Thread(() -> {
            try (Socket s = fake.accept()) {
                for (int joins = 0; true; ) {
                    RecordValue v = ChunkReader.readChunk(s.getInputStream());
                    byte[] start = rec.toByteArray();
                    start[0] = (byte) (v.tag == 817 && joins++ == 0 ? 20 : 37);   // start it, later recover it
                    // The fake server answers the login (4:6 or 4:7) with 14, the saved list (838)
                    // with 839, and a join (817) with 17 and the start; anything else gets no
                    // answer.
                    RecordValue[] r = v.tag == 4 && (v.value.equals(6) || v.value.equals(7))
                            ? new RecordValue[] {new RecordValue(4, 14), new RecordValue(0, 5L), new RecordValue(0, 37)}
                            : v.tag == 4 && v.value.equals(838) ? new RecordValue[] {new RecordValue(4, 839), new RecordValue(0, saved.toByteArray())}
                            : v.tag == 817 ? new RecordValue[] {new RecordValue(4, 17), new RecordValue(0, start)}
                            : new RecordValue[0];
                    // The 400 ms pause leaves time to see the join timer set before the answer
                    // arrives.
                    Thread.sleep(r.length > 0 ? 400 : 0);
                    for (int i = 0; i < r.length; i++) {
                        s.getOutputStream().write(r[i].serialize());
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        // The MIDlet connects to the fake server until the finally block restores the real one.
        Online.setServer(fake.getLocalPort());
        try {
            Online.login("FAKE");
            // The first pass starts the saved game ({20}); the second leaves it and joins again,
            // which recovers it ({37}).
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    Net.leave();
                    Online.waitMultiMenu();
                }
                Phone.choose("saved_game");
                Online.waitMenu(8);
                Phone.key(Phone.FIRE);
                Phone.waitFor("join timer", () -> GameLogic.session.timer != null && GameLogic.session.timer.listener != null);
                // The timer is kept by reference, because the session may hold another one once
                // the game starts.
                final ProgressScreen timer = GameLogic.session.timer;
                NetGameTest.await("game", () -> GameLogic.running && Phone.screen() instanceof GameCanvas);
                // Whether started or recovered, the game must leave the join timer without a
                // listener.
                assertEquals(null, timer.listener);
            }
            assertEquals("OLGA", ChunkConnection.opponentNick);
            Net.leave();
            Online.waitMultiMenu();
            Online.logout();
        } finally {
            fake.close();
            Online.setServer(Online.server.getPort());
        }
    }
}
