package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the local games rest on: Board's legal targets for the player, MoveSearch and Sensor for the
 *  computer (no emulator; Board's tables set as Board.initialize sets them). */
public class RulesTest {
    private static Method legal, count, clear, update;
    private static Field play;

    @BeforeClass
    public static void tables() throws Exception {
        // The Board methods are private; setAccessible lets the test invoke them.
        Method[] m = {legal = Board.class.getDeclaredMethod("getLegalTargets", int.class),
            count = Board.class.getDeclaredMethod("computeMoveCount"),
            clear = Board.class.getDeclaredMethod("clearUsedDice"), update = Board.class.getDeclaredMethod("updateHeadBlocked")};
        for (int i = 0; i < m.length; i++) {
            m[i].setAccessible(true);
        }
        (play = Sensor.class.getDeclaredField("play")).setAccessible(true);
        // Side 1's numbering runs 12 points ahead: its head, 23, is the board's 11, and (i + 12) %
        // 24 maps back as well.
        Board.bitMasks = new int[24];
        for (int i = 0; i < 24; i++) {
            Board.bitMasks[i] = 1 << i;
            Board.pointOrder[0][i] = i;
            Board.pointOrder[1][i] = (i + 12) % 24;
        }
    }

    /** Sets the position (Play.board; none: the board stays) and rolls d0-d1 for side c as Board.startTurn does;
     *  Sensor, which the computer's turn takes its count from, must count the steps as Board does. */
    static int roll(int c, int d0, int d1, int... pos) throws Exception {
        if (pos.length > 0) {
            Board.pointStates = Play.board(pos);
        }
        GameLogic.turnColor = (byte) c;
        // For other rolls only dice[0..1] count, as dieCount is 2.
        Board.dice = new byte[] {(byte) d0, (byte) d1, (byte) d0, (byte) d0};
        Board.dieUsed = new byte[2];
        Board.dieCount = d0 == d1 ? 4 : 2;
        Board.movesMade = 0;
        Board.headBlocked = false;
        GameLogic.allOnHead = Board.getCountForSide(Board.pointOrder[c][23], c) == 15;
        int n = ((Integer) count.invoke(null)).intValue();
        Sensor.plan(Board.pointStates, Board.dice);
        assertEquals("Sensor's step count", n, Sensor.stepCount());
        Board.totalMoves = n;
        // A 4-byte header and one 4-byte record per step: n = 2 gives 12 bytes.
        GameLogic.boardState = new byte[4 + 4 * n];
        if (n == 1 && d0 != d1) {
            Board.dice[0] = (byte) Math.min(d0, d1);
            Board.dice[1] = (byte) Math.max(d0, d1);
            Board.setDie(new MoveSearch(1).chooseMove(), (byte) 1);
        }
        return n;
    }

    /** Lifts a checker as Board.selectDestinations does: its legal targets, the point itself first. */
    static byte[] lift(int from) throws Exception {
        int c = GameLogic.turnColor;
        Board.setCount(Board.pointStates, from, Board.getPointCount(from) - 1, (byte) c);
        GameLogic.boardState[4 * Board.movesMade + 3] = (byte) (Board.pointOrder[c][from] == 23 ? 1 : 0);
        // Element 0 is the lifted point; targets start at index 1.
        return (byte[]) legal.invoke(null, from);
    }

    static String targets(int from) throws Exception {
        byte[] t = lift(from);
        Board.setCount(Board.pointStates, from, Board.getPointCount(from) + 1, GameLogic.turnColor);
        GameLogic.boardState[4 * Board.movesMade + 3] = 0;
        update.invoke(null);
        return Arrays.toString(Arrays.copyOfRange(t, 1, t.length));
    }

    /** A step as a tap on the checker and one on its target make it (Board.markLegal, makeMove). */
    static void move(int from, int to) throws Exception {
        byte[] t = lift(from);
        boolean legal = false;
        for (int i = 1; i < t.length; i++) {
            legal |= t[i] == to;
        }
        assertTrue(from + "->" + to + " not in " + Arrays.toString(t), legal);
        Board.legalTargets = t;
        Board.markLegal(to);
        Board.setCount(Board.pointStates, to, Board.getPointCount(to) + 1, GameLogic.turnColor);
        Board.movesMade++;
        clear.invoke(null);
    }

    /** Makes Sensor's play, the packet {13,n,(die,head,from,to)*n,crc}, by the player's rules. */
    static void replay(int c, int n) throws Exception {
        byte[] p = (byte[]) play.get(null);
        assertEquals(4 + 4 * n, p.length);
        assertEquals(13, p[0]);
        assertEquals(n, p[1]);
        // k is each record's from byte: die at k - 2, head at k - 1; the last two bytes are the
        // CRC.
        for (int k = 4; k < p.length - 2; k += 4) {
            int from = Board.pointOrder[c][p[k]], to = p[k + 1] > 23 ? -1 : Board.pointOrder[c][p[k + 1]];
            assertEquals(from == 23 ? 1 : 0, p[k - 1]);
            // A bear-off needs a die above the side's point (point 2: 3 or more); any other step
            // moves exactly the die.
            assertTrue(p[k + 1] > 23 ? p[k + 1] == 24 + c && p[k - 2] > from : p[k - 2] == from - to);
            move(p[k], p[k + 1]);
        }
        // The high byte sign-extends, so both CRCs are compared as shorts.
        assertEquals((short) Utils.crc16(Board.pointStates), (short) (p[p.length - 2] & 255 | p[p.length - 1] << 8));
    }

    @Test
    public void firstTurnStepsAndTheHead() throws Exception {
        int[][] start = {{23, 15, 11, -15}, {23, 15, 8, -1, 11, -14}, {23, 15, 3, -1, 11, -14}};
        for (int c = 0; c < 2; c++) {
            for (int d = 3; d <= 6; d++) {   // 3-3, 4-4, 5-5: 4 steps, 6-6: 2
                replay(c, roll(c, d, d, start[0]));
                assertEquals(d == 6 ? 2 : 4, Board.movesMade);
            }
        }
        for (int s = 0; s < 3; s++) {   // 5-5: a second checker off the head if Black holds its 20 or 15 point
            replay(0, roll(0, 5, 5, start[s]));
            roll(0, 5, 5, start[s]);
            move(23, 18);
            assertEquals(s == 0 ? "[]" : "[18]", targets(23));
        }
        roll(0, 3, 3, start[0]);   // 3-3 (4-4, 6-6): two off the head, not three
        move(23, 20);
        move(23, 20);
        assertEquals("[]", targets(23));
        roll(0, 6, 5, start[0]);   // other rolls: one
        move(23, 17);
        assertEquals("[]", targets(23));
        assertEquals("[12]", targets(17));
    }

    @Test
    public void noLandingOnTheOpponentAndBearingOff() throws Exception {
        roll(0, 3, 1, 15, 1, 23, 14, 12, -1, 11, -14);
        assertEquals("[14]", targets(15));
        roll(0, 6, 1, 6, 1, 0, 1);   // not all home: none
        assertEquals("[0, 5]", targets(6));
        assertEquals("[]", targets(0));
        roll(0, 3, 1, 2, 1, 4, 1);   // exact
        assertEquals("[24, 1]", targets(2));
        roll(0, 6, 5, 1, 1, 3, 1);   // a larger die only from the highest point
        assertEquals("[24, 24]", targets(3));
        assertEquals("[]", targets(1));
        // Black's 12 and 13 are its own 0 and 1: the 2 bears 13 off to 25, the 1 moves it to 12.
        roll(1, 2, 1, 12, -1, 13, -1);
        assertEquals("[25, 12]", targets(13));
    }

    @Test
    public void sixPrimeRefusedOnTheLastDie() throws Exception {
        roll(0, 2, 1, 23, 8, 20, 1, 17, 1, 16, 1, 15, 1, 14, 1, 13, 1, 11, -15);
        assertEquals("[18, 19]", targets(20));   // 20->18 makes 18-13, then the 1 can break it
        move(23, 22);
        // Now 20->18 would leave 18-13 standing with no die left to break it.
        assertEquals("[]", targets(20));
        roll(0, 2, 1, 23, 8, 20, 1, 17, 1, 16, 1, 15, 1, 14, 1, 13, 1, 12, -1, 11, -14);   // a Black checker past it
        move(23, 22);
        assertEquals("[18]", targets(20));
    }

    @Test
    public void allTheDiceAndTheLargerOne() throws Exception {
        assertEquals(2, roll(0, 4, 1, 8, 1, 2, 1, 3, -5, 15, -5));
        assertEquals("[4]", targets(8));   // 8->7 would leave the 4 unplayed
        // From 10 either order of 2-3 ends on Black's 5, so only one step is possible, and it is
        // the 3.
        for (int d = 2; d <= 3; d++) {
            assertEquals(1, roll(0, d, 5 - d, 10, 1, 5, -15));   // only one die: the larger
            assertEquals("[7]", targets(10));
            // 13, one step, die 3, not off the head, 10 to 7.
            assertEquals("[13, 1, 3, 0, 10, 7]", Arrays.toString(Arrays.copyOf((byte[]) play.get(null), 6)));
        }
    }

    /** MoveSearch.searchRoot must search the swapped dice afresh, not with the abort flag a search left. */
    @Test
    public void swappedDiceSearchedAfresh() throws Exception {
        assertEquals(2, roll(0, 6, 5, 23, 15, 11, -15));   // ends on a line that took the head
        // Black on 22 closes 23->22, so both dice play only with the 3 first.
        assertEquals(2, roll(0, 1, 3, 23, 15, 22, -1, 11, -14));   // 3 then 1, off the head
        assertEquals("[20]", targets(23));
    }

    /** Sensor against itself, its count and each of its steps as the player's; measure(): White's pips less Black's. */
    @Test
    public void sensorPlaysByTheRules() throws Exception {
        // Pips are point + 1 in each side's numbering: 15 x 24 = 360 for White, 15 x 1 for Black
        // on its 0.
        assertEquals(360 - 15, Sensor.measure(Play.board(23, 15, 12, -15)));
        Random r = new Random(7);
        for (int game = 0; game < 20; game++) {
            Board.pointStates = Play.board(23, 15, 11, -15);
            assertEquals(0, Sensor.measure(Board.pointStates));
            // 25 - c is the borne-off slot of the side that just moved.
            for (int c = game % 2, turn = 0; Board.getPointCount(25 - c) < 15; turn++, c = 1 - c) {
                assertTrue(turn < 300);
                replay(c, roll(c, r.nextInt(6) + 1, r.nextInt(6) + 1));
            }
        }
    }
}
