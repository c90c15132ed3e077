/*
 * JUnit tests that drive the emulated phone through Phone key presses and Play helpers, covering
 * single games against the computer, its cube decisions, a hot-seat game with a double, and the
 * trial limit on local games. Each test writes a position with Play.save, opens it from a menu,
 * then waits on GameLogic state or on a ConfirmScreen of a given type before asserting.
 * Phone.start runs once for the class, and the static game counters are zeroed before every test.
 * The dialog, text and assertResult helpers are also used by other test classes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Games against the computer (with its doubling in MoveHandler), hot seat, and the trial limit. */
public class LocalGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Before
    public void belowTheLimit() {
        // Both counters feed the trial limit: trialLimitAfterTenLocalGames sets localGames to 10
        // to reach it and netGames to 10 to lift it. Zeroing them keeps every other test below the
        // limit, whatever ran before.
        GameLogic.localGames = 0;
        GameLogic.netGames = 0;
    }

    /**
     * Polls until the current screen is a ConfirmScreen of the given type and returns it. Types
     * used here are 3 (the result), 8 and 10 (an offer and its take-or-drop answer), 9 (own
     * double), 15 (a message) and 27 (the limit).
     */
    static ConfirmScreen dialog(final int type) throws Exception {
        Phone.waitFor("dialog " + type, () -> Phone.screen() instanceof ConfirmScreen
                && ((ConfirmScreen) Phone.screen()).type == type);
        return (ConfirmScreen) Phone.screen();
    }

    static String text(CanvasScreen dialog) {
        // The first item of a ConfirmScreen is its message text; a screen of any other class
        // throws ClassCastException.
        return (String) ((ConfirmScreen) dialog).items.elementAt(0);
    }

    static void assertResult(boolean white) {
        String t = text(Phone.screen());
        // The text must start with the win heading, two spaces, the winning side's word and "!",
        // and end with a blank line and the play-again question.
        assertTrue(t, t.startsWith(Localization.get("winp") + "  " + Localization.get(white ? "win_wh" : "win_bl") + "!"));
        assertTrue(t, t.endsWith("\n\n" + Localization.get("more_game")));
    }

    @Test
    public void againstTheComputerToTheEndAndOneMore() throws Exception {
        // Play.load opens the position Play.save stored; the assertions below show what it leads
        // to, not the arguments themselves.
        Play.save(0, 10, 0, -1, -1, 1, 2, 0, 0, 2, 1, 1, 3, 1, 5, 1, 12, -2, 14, -1, 16, -2);
        Play.toMenu("single_game");
        Play.load();
        // Read before play so the check after the game sees exactly one more played game, whatever
        // earlier tests counted.
        int played = Statistics.c[0];
        // Play.stepped counts hand moves; clearing it before playOn(false) lets the check below
        // confirm White moved once by hand while every Black turn was the computer's.
        Play.stepped = 0;
        assertEquals(3, Play.playOn(false).type);
        assertEquals("White by hand", 1, Play.stepped);
        assertTrue("Black by the computer", Board.pipBlack < 15);
        // Passes true when point 24 holds all 15 checkers, so assertResult expects White's heading
        // then and Black's otherwise.
        assertResult(Board.getPointCount(24) == 15);   // bearing off the last checker ends it
        assertEquals(played + 1, Statistics.c[0]);
        // The finished game is counted twice: in the in-memory counter zeroed before the test and
        // in the stored single-games amount.
        assertEquals(1, GameLogic.localGames);
        assertEquals(1, SettingsStore.getSingleGamesAmount());
        Phone.key(Phone.LEFT);   // one more: yes
        // A running game in state 8 marks the new game, whose board must equal the starting layout
        // built by Play.board.
        Phone.waitFor("a new game", () -> GameLogic.running && GameLogic.getState() == 8);
        assertArrayEquals(Play.board(23, 15, 11, -15), Board.pointStates);
        Phone.waitFor("the first turn", () -> GameLogic.getState() == 1 || GameLogic.getState() == 3);
    }

    /** White's 143 pips (+0/+1, less 3 for its move) against 30: the computer doubles above 110 if it may. */
    @Test
    public void computerDoublesAbove110() throws Exception {
        // Only the third row, with 111 pips and a centred cube, lets the computer offer: row one
        // stays at 110, not above it, and in row two White owns the cube (owner 0).
        int[][] cases = {{0, -1, -1}, {1, 0, 0}, {1, -1, -1}};   // extra pip, cube owner, exponent
        for (int i = 0; i < 3; i++) {
            Play.save(0, 1, 0, cases[i][1], cases[i][2], 1, 2, 2, 22, 5, 2, 9, cases[i][0], 1, 17, -5);
            Play.toMenu("single_game");
            Play.load();
            Play.step();
            Play.step();
            Phone.waitFor("the computer's turn", () -> GameLogic.getState() == 11 || Phone.screen() instanceof ConfirmScreen);
            // The measure is 110 plus the extra pip in every row, so the rows differ only in the
            // pip and the cube.
            assertEquals(110 + cases[i][0], Sensor.measure(Board.pointStates));
            assertEquals("offer", i == 2, Phone.screen() instanceof ConfirmScreen);
        }
        // The loop's last position left the offer on screen, so dialog(8) finds it at once; its
        // text opens with the opponent's label.
        assertTrue(text(dialog(8)).startsWith(Localization.get("enemy") + " "));
        // FIRE moves from the offer to dialog 10, where LEFT takes.
        Phone.key(Phone.FIRE);
        dialog(10);
        Phone.key(Phone.LEFT);   // take
        Phone.waitFor("the computer's roll", () -> GameLogic.getState() == 11 || GameLogic.getState() == 3);
        // Taking gives the cube to White (owner 0) at level 0, one step above the centred -1 it
        // started at.
        assertEquals(0, GameLogic.cubeOwner);
        assertEquals(0, GameLogic.cubeLevel);
    }

    /** White's 1 pip against Black's 71, then 72: the computer takes at -70 and drops below. */
    @Test
    public void computerTakesAtMinus70() throws Exception {
        // The measure is -54 - p: p = 16 gives -70, where the computer still takes, and p = 17
        // gives -71, where it drops.
        for (int p = 16; p <= 17; p++) {
            Play.save(0, 10, 0, -1, -1, 1, 2, 0, 0, 1, 22, -6, p, -1);
            Play.toMenu("single_game");
            Play.load();
            assertEquals(-54 - p, Sensor.measure(Board.pointStates));
            // Play.tap(27) opens dialog 9, the own-double question.
            Play.tap(27);
            dialog(9);
            Phone.key(Phone.LEFT);   // double: yes
            if (p == 16) {
                Phone.waitFor("taken", () -> GameLogic.cubeOwner == 1);
                assertEquals(0, GameLogic.cubeLevel);
                // Read before the doubled game is played out, so the win must add exactly 2
                // points, the cube's value after one double.
                int points = Statistics.c[7];
                assertEquals(3, Play.playOn(false).type);
                assertResult(true);
                assertEquals("a doubled game's points", points + 2, Statistics.c[7]);
            }
        }
        // dropped: the result (once hidden now and then, when ConfirmScreen case 9 resumed the game after sending 29)
        assertTrue(text(dialog(3)).startsWith(Localization.get("enemy") + " " + Localization.get("enemy_give_up")));
        // After the drop the board keeps a count of 1 on point 0, the game having ended without
        // more play.
        assertEquals(1, Board.getPointCount(0));
    }

    @Test
    public void hotSeatBothSidesByHandWithADouble() throws Exception {
        Play.toMenu("hot_seat");
        Phone.choose("new");
        // A new hot-seat game starts in gameMode 2 on a turn by hand; the loaded position then
        // replaces it.
        Phone.waitFor("a turn by hand", () -> GameLogic.getState() == 1 && GameLogic.getSubState() == 1);
        assertEquals(2, GameLogic.gameMode);
        Play.save(2, 10, 0, -1, -1, 1, 2, 0, 5, 5, 12, -1, 13, -1);   // Black wins on its first roll
        Play.toMenu("hot_seat");
        Play.load();
        Play.tap(27);
        dialog(9);
        Phone.key(Phone.LEFT);   // White doubles
        // In hot seat the double still goes through dialogs 8 and 10, with Black answering by
        // hand.
        assertTrue(text(dialog(8)).startsWith(Localization.get("enemy") + " "));
        Phone.key(Phone.FIRE);
        dialog(10);
        Phone.key(Phone.LEFT);   // Black takes
        Phone.waitFor("Black's cube", () -> GameLogic.cubeOwner == 1 && GameLogic.cubeLevel == 0);
        Play.stepped = 0;
        // playOn(true) plays both sides by hand, so three hand steps are counted before Black's
        // win, which assertResult(false) checks.
        assertEquals(3, Play.playOn(true).type);
        assertEquals("both by hand", 3, Play.stepped);
        assertResult(false);
        Phone.key(Phone.RIGHT);   // no more
        // Declining another game must end the game and bring back the hot-seat menu, which still
        // offers new.
        Play.await("hot seat menu", () -> Play.over() && Phone.screen() == GameLogic.getInstance().menu);
        assertTrue(GameLogic.getInstance().menu.indexOfItem(Localization.get("new")) >= 0);
    }

    /** The trial limit, and each channel's count in its own record (GameLogic.countGame, SettingsStore 10/11/12). */
    @Test
    public void trialLimitAfterTenLocalGames() throws Exception {
        // With ten local games counted, every start path below must stop on dialog 27 instead of
        // starting a game.
        GameLogic.localGames = 10;
        Play.save(0, 10, 0, -1, -1, 1, 2, 0, 0, 1, 12, -1);
        // Pairs of menu and item: a new single game, a new hot-seat game, and a loaded single
        // game, which also needs slot 0 chosen on the SaveSlotScreen.
        String[] paths = {"single_game", "new", "hot_seat", "new", "single_game", "load_game"};
        for (int i = 0; i < paths.length; i += 2) {
            Play.toMenu(paths[i]);
            Phone.choose(paths[i + 1]);
            if (i == 4) {
                ((CustomList) Phone.waitScreen(SaveSlotScreen.class)).setSelectedIndex(0, true);
                Phone.key(Phone.FIRE);
            }
            assertEquals(Localization.get("limit_game_1") + " 10 " + Localization.get("limit_game_2"),
                    text(dialog(27)));
            // The limit dialog comes before any game starts, so no game is running.
            assertFalse(GameLogic.running);
            Phone.key(Phone.FIRE);
            Phone.waitScreen(MainMenu.class);
        }
        GameLogic.netGames = 10;   // ten network games lift it
        Phone.choose("new");
        Phone.waitFor("a game", () -> GameLogic.running);

        // The real connection is kept and restored after the two proxies below.
        GameLink local = GameLogic.connection;
        GameLogic.netGames = 3;
        GameLogic.jmGames = 5;
        // ch takes only 4 and 7; each proxy answers every GameLink call with that number, so
        // countGame sees a connection of that type.
        for (int ch = 4; ch <= 7; ch += 3) {
            final int type = ch;
            GameLogic.connection = (GameLink) Proxy.newProxyInstance(GameLink.class.getClassLoader(),
                    new Class[] {GameLink.class}, (o, m, a) -> Integer.valueOf(type));
            GameLogic.countGame();
        }
        GameLogic.connection = local;
        // Type 4 is counted in the network record, giving 4, and type 7 in the Bluetooth record,
        // giving 6; localGames stays at 10, so neither counted as local.
        assertEquals(4, SettingsStore.getNetworkGamesAmount());
        assertEquals(6, SettingsStore.getBluetoothGamesAmount());
        assertEquals(10, GameLogic.localGames);
    }
}
