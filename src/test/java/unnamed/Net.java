package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Test helper for the online game tests: games between the MIDlet (logged in by Online) and a Peer. */
final class Net {
    static Peer peer(String name) throws Exception {
        return new Peer(Online.server.getPort(), name);
    }

    /** The peer creates a game (804) of type jag (JM: buy-in and stake), for opp when not null; as GameConnection.getGameConvention. */
    static void create(Peer p, String opp, int jag, int buyIn, int stake) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The layout follows GameConnection.getGameConvention; a JM game (jag 2) carries more
        // entries, including buy-in and stake as ints and then a long.
        d.write(new byte[] {10, (byte) (jag == 2 ? 4 : 1), 1, (byte) jag});
        if (jag == 2) {
            d.write(new byte[] {5, 1, 0, 0, 0, 6, 1, 21});
            d.writeInt(buyIn);
            d.writeByte(3);
            d.writeInt(stake);
            d.writeByte(2);
            d.writeLong(1500000);
        }
        // Field 803 is sent only when there is an opponent, so the "null" of String.valueOf(null)
        // is never sent.
        RecordValue[] r = {new RecordValue(800, 12), new RecordValue(801, "1.0.0"), new RecordValue(802, b.toByteArray()),
                new RecordValue(805, opp == null ? 0 : 1), new RecordValue(803, String.valueOf(opp))};
        p.send(804, opp == null ? new RecordValue[] {r[0], r[1], r[2], r[3]} : r);
        // Waits until the server has logged the request, so later steps see the game.
        Online.expectLog("IN  " + p.name + " [4:804]");
    }

    /** The peer's list (828 invited / 838 saved): {hash or set number, "desc"} per game. */
    static Object[] list(Peer p, boolean saved) throws Exception {
        p.send(saved ? 838 : 828, saved ? new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0")}
                : new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0"),
                        new RecordValue(802, new byte[] {0, 1, 1, 0})});
        // Answer 829 has one leading byte before the count; answer 839 has none.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) p.expect(saved ? 839 : 829, 1)[0]));
        if (!saved) {
            in.readByte();
        }
        // Two slots per game: its id and its description.
        Object[] r = new Object[2 * in.readInt()];
        for (int i = 0; i < r.length; i += 2) {
            // Saved sets have long numbers and invited games have int hashes; the long after each
            // description is read and dropped.
            r[i] = saved ? (Object) new Long(in.readLong()) : new Integer(in.readInt());
            r[i + 1] = in.readUTF();
            in.readLong();
        }
        return r;
    }

    /** The peer joins a listed game (806/827) or resumes a saved set (806/840). */
    static void join(Peer p, Object id) throws Exception {
        // A Long id means a saved set (840) and an Integer means a listed game (827); join tells
        // them apart this way.
        p.send(806, id instanceof Long ? new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0"),
                new RecordValue(807, 840), new RecordValue(817, ((Long) id).longValue())}
                : new RecordValue[] {new RecordValue(800, 12), new RecordValue(801, "1.0.0"), new RecordValue(807, 827),
                        new RecordValue(817, ((Integer) id).intValue()), new RecordValue(802, new byte[] {0, 1, 1, 0})});
    }

    /** Picks the item of the list on screen that starts with text. */
    static void pick(final String text) throws Exception {
        // Also waits for the canvas to be the current display, so the key reaches the list.
        Phone.waitFor("item " + text, () -> index(text) >= 0 && Phone.current() == GameLogic.canvas);
        ((CustomList) Phone.screen()).setSelectedIndex(index(text), true);
        Phone.key(Phone.FIRE);
    }

    static int index(String text) {
        if (Phone.screen() instanceof CustomList) {
            CustomList l = (CustomList) Phone.screen();
            for (int i = 0; i < l.size(); i++) {
                String t = String.valueOf(l.getItemText(i));
                if (t.startsWith(text) || t.replace("$", "").replace("^", "").startsWith(text)) {   // "$NAME^": online
                    return i;
                }
            }
        }
        return -1;
    }

    /** From the multiplayer menu: Invited game > Free game, then the game of this peer (p) or a new one for opp. */
    static void invited(Peer p, String opp) throws Exception {
        Phone.choose("invited_game");
        Phone.choose("play_no_rat");
        if (p != null) {
            // The trailing space keeps one name from matching a longer one.
            pick(p.name + " ");
        } else {
            Phone.choose("inv_create");
            Phone.waitDisplay(LoginForm.class);
            Phone.type(Localization.get("opponent"), opp);
            Phone.command("OK");
            // Checks that the game request named the opponent.
            Online.expectLog("[805:1][803:\"" + opp + "\"]");
        }
        board();
    }

    /** Waits for the running game's board. */
    static void board() throws Exception {
        Play.await("the board", () -> GameLogic.running && Phone.screen() instanceof GameCanvas
                && Phone.current() == GameLogic.canvas);
        // Lets the board finish settling before any taps.
        Play.settle();
    }

    /** Leaves a running game as Finish/Postpone > Yes does; waits for the multiplayer menu. */
    static void leave() throws Exception {
        if (GameLogic.running) {
            synchronized (GameLogic.getInstance()) {
                GameLogic.getInstance().handleMessage(new byte[] {19});
            }
            Play.await("the menu", Play::over);
        }
    }

    /**
     * Holds static helpers only.
     */
    private Net() {
    }
}
